/*
 * Sets up the shared customize grid for novels. It passes 4 as the category id that keys the
 * most-recent-subscribed queue, and supplies the cell size from dimension resources plus the
 * normal and highlighted backgrounds.
 */
package com.priravia.widget.adapter;

import android.content.Context;

import com.priravia.R;
import com.priravia.object.Channel;

public class CustomizeNovelItemsAdapter extends CustomizeItemsAdapter {

	public CustomizeNovelItemsAdapter(Context c, Channel[] data) {
		super(4, c, data);
	}
	
	protected int getGridItemWidth() {
		return mContext.getResources().getDimensionPixelSize(R.dimen.customize_novel_grid_width);
	}

	protected int getGridItemHeight() {
		return mContext.getResources().getDimensionPixelSize(R.dimen.customize_novel_grid_height);
	}
	
	protected int getGridItemBgResource() {
		return R.drawable.novel_bg;
	}

	protected int getGridItemBgHighlightResource() {
		return R.drawable.novel_bg_highlight;
	}
}

/*
 * Sets up the shared customize grid for entertainment channels. It passes 3 as the category id
 * that keys the most-recent-subscribed queue, and supplies the cell size from dimension resources
 * plus the normal and highlighted toggle backgrounds.
 */
package com.priravia.widget.adapter;

import android.content.Context;

import com.priravia.R;
import com.priravia.object.Channel;

public class CustomizeEntertainmentItemsAdapter extends CustomizeItemsAdapter {

	public CustomizeEntertainmentItemsAdapter(Context c, Channel[] data) {
		super(3, c, data);
	}

	protected int getGridItemWidth() {
		return mContext.getResources().getDimensionPixelSize(R.dimen.customize_entertainment_grid_width);
	}

	protected int getGridItemHeight() {
		return mContext.getResources().getDimensionPixelSize(R.dimen.customize_entertainment_grid_height);
	}
	
	protected int getGridItemBgResource() {
		return R.drawable.entertainment_bg;
	}

	protected int getGridItemBgHighlightResource() {
		return R.drawable.entertainment_highlight;
	}
}

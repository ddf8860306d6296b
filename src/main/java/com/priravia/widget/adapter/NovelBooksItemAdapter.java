/*
 * Reuses the novel customize grid but replaces its subscription click flow. A tap on a toggle only
 * forwards the id, read from the toggle's tag, to the registered handler, and is dropped when no
 * handler is set.
 */
package com.priravia.widget.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ToggleButton;

import com.priravia.object.Channel;

public class NovelBooksItemAdapter extends CustomizeNovelItemsAdapter {

	public interface BookClickedHandler {
		public void onBookClicked(int bookId);
	}

	private BookClickedHandler handler;

	public NovelBooksItemAdapter(Context c, Channel[] data) {
		super(c, data);
		
	}

	@Override
	public void onClick(View v) {
		ToggleButton tb = (ToggleButton) v;
		int bookId = (Integer)tb.getTag();
		
		if (handler != null) {
			handler.onBookClicked(bookId);
		}
	}
	
	public void setBookClickedHandler(BookClickedHandler handler) {
		this.handler = handler;
	}
}

/*
 * Reuses the entertainment customize grid but replaces its subscription click flow. A tap on a
 * toggle only forwards the channel id, read from the toggle's tag, to the registered handler, and
 * is dropped when no handler is set.
 */
package com.priravia.widget.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ToggleButton;

import com.priravia.object.Channel;

public class EntertainmentChannelsItemAdapter extends CustomizeEntertainmentItemsAdapter {

	public interface ChannelClickedHandler {
		void onChannelClicked(int channelId);
	}
	
	private ChannelClickedHandler handler;
	
	public EntertainmentChannelsItemAdapter(Context c, Channel[] data) {
		super(c, data);
	}
	
	@Override
	public void onClick(View v) {
		ToggleButton tb = (ToggleButton) v;
		int channelId = (Integer)tb.getTag();
		
		if (handler != null) {
			handler.onChannelClicked(channelId);
		}
	}
	
	public void setChannelClickedHandler(ChannelClickedHandler handler) {
		this.handler = handler;
	}
}

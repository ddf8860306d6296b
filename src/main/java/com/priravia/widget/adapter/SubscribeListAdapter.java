/*
 * Shows channel categories as list rows, each with the category name and a block of channel
 * toggles laid out rowItemCount per line. Checked state lives in togglesState keyed by channel id,
 * and toggles are rebuilt on every bind, so they take their state from it. A click writes the new
 * state, reports a check to analytics and restyles the toggle. restoreState seeds the checked ids
 * and getCheckedChannels reads them back.
 */
package com.priravia.widget.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.priravia.R;
import com.priravia.StartActivity;
import com.priravia.object.Channel;
import com.priravia.object.ChannelCategory;
import com.priravia.utils.Lists;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class SubscribeListAdapter extends ArrayAdapter<ChannelCategory> implements View.OnClickListener {

	private ChannelCategory[] data;
	private Context context;
	private LayoutInflater inflater;
	
	/**
	 * Toggles per line. Only the second constructor sets it, and buildChannelsRow divides by it.
	 */
	private int rowItemCount = 0;
	private int layoutId;
	
	/**
	 * Checked flag per channel id, shared across all categories; ids never stored read as false.
	 */
	private SparseBooleanArray togglesState;
	
	public SubscribeListAdapter(Context context, int resource, int textViewResourceId, ChannelCategory[] data){
		super(context, resource, textViewResourceId, data);
		
		this.layoutId = resource;
		this.data = data;
		this.context = context;
		
		togglesState = new SparseBooleanArray();
		
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
	}
	
	public SubscribeListAdapter(Context context, ChannelCategory[] data, int rowItemCount){
		// Uses the subscription_grid layout, with catTitle as the view ArrayAdapter fills.
		this(context, R.layout.subscription_grid, R.id.catTitle, data);
		
		this.rowItemCount = rowItemCount;
	}
	
	/**
	 * Marks ids checked without clearing other ids or redrawing; toggles pick this up when their
	 * row is next bound.
	 */
	public void restoreState(Integer[] checkedChannels){		
		for(int i=0; i<checkedChannels.length; i++){
			togglesState.put(checkedChannels[i], true);
		}		
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent){
		
		SubscriptionGridViewHolder holder = null;
		if(v==null){
			// Inflating against parent without attaching gives the row layout params suited to the
			// list.
			v = inflater.inflate(this.layoutId, parent, false);
			
			holder = new SubscriptionGridViewHolder();
			holder.categoryTitle = (TextView)v.findViewById(R.id.catTitle);
			holder.itemsContainer = (ViewGroup)v.findViewById(R.id.channelItemsContainer);
			
			
			v.setTag(holder);
		}else{
			holder = (SubscriptionGridViewHolder)v.getTag();
		}
		
		ChannelCategory channelCategory = data[position];
		
		holder.categoryTitle.setText(channelCategory.name);

		List<Channel> channelsData = channelCategory.getChannels();
		
		// The toggles are rebuilt on every bind rather than recycled with the row.
		buildChannelsRow(channelsData, holder.itemsContainer);
		
		
		// v is passed as convertView, so ArrayAdapter reuses this row and writes the category's
		// toString() into the view with the textViewResourceId.
		return super.getView(position, v, parent);
	}
	
	private void buildChannelsRow(List<Channel> channels, ViewGroup container){
		// Clears the toggles left from the category this recycled row showed before.
		container.removeAllViews();
		
		// For example, 7 channels with rowItemCount 3 give ceil(7/3) = 3 lines, the last holding
		// only index 6. An empty list gives no lines.
		int numberOfRows = (int) Math.ceil((double)channels.size() / rowItemCount);
		for(int row=0; row<numberOfRows; row++){
			LinearLayout subscriptionRow = new LinearLayout(context);
			subscriptionRow.setOrientation(LinearLayout.HORIZONTAL);
			
			for(int rowIdx=0; rowIdx<rowItemCount; rowIdx++){
				int channelIndex = rowItemCount * row + rowIdx;
				// Skips the unused slots in the last line.
				if(channelIndex<channels.size()){
					Channel curChannel = channels.get(channelIndex);
					
					ToggleButton toggle = new ToggleButton(context);
					toggle.setTextOn(curChannel.name);
					toggle.setTextOff(curChannel.name);
					toggle.setText(curChannel.name);
					toggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
							context.getResources().getDimensionPixelSize(R.dimen.news_subscription_item_text_size));
					// The id in the tag is how onClick finds the channel.
					toggle.setTag(curChannel.id);
					
					if(togglesState.get(curChannel.id)){
						toggle.setChecked(true);
					}else{
						toggle.setChecked(false);
					}
					
					// Must follow setChecked, since the style depends on the checked flag.
					setToggleBg(toggle);
					
					toggle.setOnClickListener(this);
					
					LinearLayout.LayoutParams toggleLp = 
							new LinearLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.news_subscription_item_width), 
							context.getResources().getDimensionPixelSize(R.dimen.news_subscription_item_height));
					// Each toggle gets a top margin and a right margin from dimension resources.
					toggleLp.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen.subscription_items_margin_top), 
							context.getResources().getDimensionPixelSize(R.dimen.news_subscription_item_margin_right), 0);				
					subscriptionRow.addView(toggle, toggleLp);
				}
			}
			
			LinearLayout.LayoutParams rowLp = 
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			
			container.addView(subscriptionRow, rowLp);
		}
	}
	
	@Override
	public void onClick(View v) {
		ToggleButton tb = (ToggleButton)v;
		int channelId = (Integer)tb.getTag();
		
		// The toggle has already flipped, so isChecked is the new state. It is stored right away,
		// with no confirmation step.
		togglesState.put(channelId, tb.isChecked());
		
		if(tb.isChecked()){
			MobclickAgent.onEvent(context, StartActivity.PriraviaAnalysis.SubscribeByChannel.name(), String.valueOf(channelId));
			
			//For anlysis: subscribe num - per hour
			int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// The hour of day, 0 to 23, is sent as the attribute of a second event, only when
			// checking.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(StartActivity.PriraviaAnalysis.hours.name(), String.valueOf(hours));
			MobclickAgent.onEvent(context, StartActivity.PriraviaAnalysis.SumPlayDuration2.name(), map);
		}
		
		setToggleBg(tb);
		
	}
	
	private void setToggleBg(ToggleButton tb){
		if(tb.isChecked()){
			tb.setBackgroundResource(R.drawable.news_subscribed_bg);
			
			tb.setTextColor(context.getResources().getColor(R.color.color1));
			
		}else{
			tb.setBackgroundResource(R.drawable.news_unsubscribed_bg);
			tb.setTextColor(context.getResources().getColor(R.color.color2));
			
		}
	}
	
	/**
	 * Returns ids whose flag is true, in ascending id order since SparseBooleanArray keeps its
	 * keys sorted.
	 */
	public Integer[] getCheckedChannels(){
		ArrayList<Integer> retList = Lists.newArrayList();
		for(int i=0; i<togglesState.size(); i++){
			int channelId = togglesState.keyAt(i);
			boolean checked = togglesState.valueAt(i);
			if(checked){
				retList.add(channelId);
			}
		}

		return retList.toArray(new Integer[retList.size()]);
	}
	
	
	
	/**
	 * Holds the title and toggle container found once per inflated row.
	 */
	private static class SubscriptionGridViewHolder{
		public TextView categoryTitle;
		public ViewGroup itemsContainer;
	}
}

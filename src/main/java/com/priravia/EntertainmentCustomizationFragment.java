/*
 * Builds a screen where the user picks entertainment channels from a three-column grid and saves
 * the picks when the header's confirm button is pressed. onCreateView builds a vertical container
 * and adds the header and then the grid. The grid's adapter is filled by getChannels from the
 * database set through setDb, then preloaded with the saved selection. setDb therefore has to be
 * called before the view is created. The sliding-menu handler, taken from the host activity in
 * onAttach or set through the setter, is told when the screen resumes, when it is destroyed and
 * after a confirm.
 */
package com.priravia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.priravia.object.Channel;
import com.priravia.object.ChannelCategory;
import com.priravia.object.DatabaseHelper;
import com.priravia.object.DatetimeComparator;
import com.priravia.object.OrderComparator;
import com.priravia.object.StartStates;
import com.priravia.object.SubscriptionManager;
import com.priravia.object.SuperCategory;
import com.priravia.utils.Lists;
import com.priravia.widget.AudioListHeaderWidget;
import com.priravia.widget.SlidingMenu;
import com.priravia.widget.adapter.CustomizeEntertainmentItemsAdapter;
import com.priravia.widget.adapter.CustomizeItemsAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EntertainmentCustomizationFragment extends Fragment implements AudioListHeaderWidget.HeaderBackBtnListener{
	private AudioListHeaderWidget header;
	private CustomizeItemsAdapter channelDataAdapter;
	private SlidingMenu.SlidingMenuHandler slidingMenuHandler;
	private DatabaseHelper db;
	private LinearLayout contentContainer;
	
	
	public void setDb(DatabaseHelper db) {
		this.db = db;
	}

	public void setSlidingMenuHandler(SlidingMenu.SlidingMenuHandler slidingMenuHandler) {
		this.slidingMenuHandler = slidingMenuHandler;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Relies on slidingMenuHandler having been set, either by onAttach or by
		// setSlidingMenuHandler.
		slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.MENU_READY, null);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Clears the flag that JPushReceiver sets when a channel notification is opened. The
		// preference is only written when the flag is currently true.
		if (sp.getBoolean("playTriggeredByChannelPush", false)){
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("playTriggeredByChannelPush", false);
			editor.apply();
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps the fragment instance across configuration changes, so db and the handler set
		// through the setters stay in place.
		setRetainInstance(true);
		
		contentContainer=new LinearLayout(getActivity());
		contentContainer.setOrientation(LinearLayout.VERTICAL);
		contentContainer.setBackgroundResource(R.drawable.background1);
		
		// The header must be added before the grid so that it sits on top in the vertical
		// container.
		initHeader();
		initGridView();
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		contentContainer.setLayoutParams(lp);
		
		return contentContainer;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.MENU_REMOVED, null);
	}
	
	private void initGridView(){
		GridView gv = new GridView(getActivity());
		gv.setGravity(Gravity.CENTER);
		gv.setColumnWidth(GridView.AUTO_FIT);
		gv.setNumColumns(3);
		gv.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.customize_grid_horizontal_spacing));
		gv.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.customize_grid_vertical_spacing));
		
		// The adapter must exist before restoreAdapterState, because that method calls
		// restoreState on it.
		channelDataAdapter = new CustomizeEntertainmentItemsAdapter(getActivity(), getChannels());
		restoreAdapterState();
		gv.setAdapter(channelDataAdapter);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		contentContainer.addView(gv, lp);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity != null){
			try{
				// If the activity does not implement the handler interface, the exception is
				// ignored and any handler already given through the setter is kept.
				slidingMenuHandler = ((SlidingMenu.SlidingMenuHandler)activity);
			}catch (ClassCastException e){
			}
		}
	}

	/**
	 * Returns every channel of the entertainment super-category that is not in the top-priority
	 * list. Channels with a nonzero order come first, in OrderComparator DESC order, followed by
	 * order-zero channels sorted newest first. Example: A(order 2), B(order 0), C(order 5) and D
	 * (in topList) give A and C as OrderComparator DESC ranks them, then B; D is dropped.
	 */
	private Channel[] getChannels(){
		ArrayList<Channel> retList = Lists.newMutableEmptyList();
		List<Integer> topList = Lists.newImmutableEmptyList();
		try {
			// If this query throws, topList stays empty and no channel is excluded.
			topList  = SubscriptionManager.findTopPriorityChannelsForEntertainment(db);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		SuperCategory entertainment = SuperCategory.getSuperCategoryById(SuperCategory.Types.ENTERTAINMENT, db);
		List<ChannelCategory> channelCategories = entertainment.getChannelCategories();
		for (ChannelCategory channelCategory : channelCategories) {
			List<Channel> channels = channelCategory.getChannels();
			for (Channel channel : channels) {
				// A channel listed under two categories is added once for each category; nothing
				// here removes repeats.
				if(!topList.contains(channel.id)){
					retList.add(channel);
				}
			}
		}
		//order logic
		ArrayList<Channel> channelsWithOrder = Lists.newMutableEmptyList();
		ArrayList<Channel> channelsWithoutOrder = Lists.newMutableEmptyList();
		
		for (Channel channel : retList) {
			if (channel.order != 0){
				channelsWithOrder.add(channel);
			} else {
				channelsWithoutOrder.add(channel);
			}
		}
		// Ordered channels use OrderComparator DESC; unordered ones use DatetimeComparator NEWEST.
		Collections.sort(channelsWithOrder, new OrderComparator(OrderComparator.OrderType.DESC));
		Collections.sort(channelsWithoutOrder, new DatetimeComparator(DatetimeComparator.DateSortType.NEWEST));
		
		// Sized for both parts; the ordered part is copied to index 0 and the unordered part
		// starts right after it.
		Channel[] retListArray = new Channel[channelsWithOrder.size() + channelsWithoutOrder.size()];
		
		Channel[] channelsWithOrderArray = channelsWithOrder.toArray(new Channel[channelsWithOrder.size()]);
		Channel[] channelsWithoutOrderArray = channelsWithoutOrder.toArray(new Channel[channelsWithoutOrder.size()]);
		
		System.arraycopy(channelsWithOrderArray, 0, retListArray, 0, channelsWithOrderArray.length);
		System.arraycopy(channelsWithoutOrderArray, 0, retListArray, channelsWithOrderArray.length, channelsWithoutOrderArray.length);
		
		return retListArray;
	}
	
	private void restoreAdapterState(){
		// Marks as checked the channel ids that SubscriptionManager has stored for entertainment.
		List<Integer> list = SubscriptionManager.getListForEntertainment(getActivity());
		channelDataAdapter.restoreState(list.toArray(new Integer[list.size()]));
	}
	
	private void saveAdapterState(){
		SubscriptionManager.saveListForEntertainment(getActivity(), channelDataAdapter.getCheckedChannels(), db);
	}
	
	private void initHeader() {
		header = new AudioListHeaderWidget(getActivity());
		header.setBackBtnListener(this);
		header.setHasResult();
		//texts
		header.setTitle(getString(R.string.subscribe_entertainment_title));
		header.build();
		contentContainer.addView(header);
	}

	@Override
	public void onConfirmClicked() {
		// Clears the entertainment first-start state and saves the checked channels before the
		// handler is told about the result.
		StartStates.offEntertainmentSubNewStart(getActivity());
		saveAdapterState();
		slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.ENTERTAINMENT_CUSTOMIZATION_RESUSLT, null);
	}
}

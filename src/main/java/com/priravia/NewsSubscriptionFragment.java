/*
 * Lists news channel categories, two channels per row, so the user can subscribe to channels. On
 * confirm it saves the checked channels together with the channels of categories that have only
 * one channel. Single-channel categories are hidden and their channel is always saved. Categories
 * with no channels are dropped. On the first start every news channel is preselected; after that
 * the saved list is used. getDb falls back to StartActivity's helper when no database was set.
 */
package com.priravia;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.priravia.object.Channel;
import com.priravia.object.ChannelCategory;
import com.priravia.object.DatabaseHelper;
import com.priravia.object.StartStates;
import com.priravia.object.SubscriptionManager;
import com.priravia.object.SuperCategory;
import com.priravia.utils.Lists;
import com.priravia.widget.AudioListHeaderWidget;
import com.priravia.widget.SlidingMenu;
import com.priravia.widget.adapter.SubscribeListAdapter;

import java.util.List;

public class NewsSubscriptionFragment extends Fragment implements AudioListHeaderWidget.HeaderBackBtnListener{
	/**
	 * Passed to SubscribeListAdapter as the number of channels per row.
	 */
	private static final int ROW_ITEM_COUNT = 2;
	private DatabaseHelper db;
	private SubscribeListAdapter subscriptionAdapter;
	private SlidingMenu.SlidingMenuHandler slidingMenuHandler;
	private List<Integer> mandatorySubscription;

	//set db
	public void setDb(DatabaseHelper db) {
		this.db = db;
	}
	
	public void setSlidingHandler(SlidingMenu.SlidingMenuHandler slidingMenuHandler) {
		this.slidingMenuHandler = slidingMenuHandler;
	}
	
	private DatabaseHelper getDb(){
		if (db == null)
			db = ((StartActivity)getActivity()).getHelper();
		return db;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity != null){
			try{
				slidingMenuHandler = ((SlidingMenu.SlidingMenuHandler)activity);
			}catch (ClassCastException e){
			}
		}
	}
	
	private LinearLayout contentContainer;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setRetainInstance(true);
		
		contentContainer = new LinearLayout(getActivity());
		contentContainer.setBackgroundResource(R.drawable.background1);
		contentContainer.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		contentContainer.setLayoutParams(lp);
		
		initHeader();
		initList();
		
		return contentContainer;
	}

	private void initHeader() {
		AudioListHeaderWidget header = new AudioListHeaderWidget(getActivity());
		header.setBackBtnListener(this);
		header.setHasResult();
		//texts
		header.setTitle(getString(R.string.subscribe_news_title));
		header.build();
		contentContainer.addView(header);
	}
	
	private void initList(){
		ListView lv = new ListView(getActivity());
		lv.setCacheColorHint(0);
		lv.setBackgroundResource(android.R.color.transparent);
		lv.setDividerHeight(0);
		//set adapter
		SuperCategory superCategory = SuperCategory.getSuperCategoryById(SuperCategory.Types.NEWS, getDb());
		// Reset on each build, before getWithChildrenCategoryList fills it, so ids do not pile up
		// when the view is created again.
		mandatorySubscription = Lists.newMutableEmptyList();
		//hiding categories without children
		List<ChannelCategory> categoriesList = superCategory.getChannelCategories();
		List<ChannelCategory> withChidlrenCategoryList = getWithChildrenCategoryList(categoriesList);
		ChannelCategory[] categoriesArr = 
				withChidlrenCategoryList.toArray(new ChannelCategory[withChidlrenCategoryList.size()]);
		subscriptionAdapter = new SubscribeListAdapter(getActivity(), categoriesArr, ROW_ITEM_COUNT);
		restoreAdapterState();
		
		lv.setAdapter(subscriptionAdapter);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		contentContainer.addView(lv, lp);
	}
	
	/**
	 * Keeps categories with more than one channel and moves the channel of a single-channel
	 * category into mandatorySubscription. Example: categories with 3, 1 and 0 channels give the
	 * first category back, add the second one's channel id and drop the third.
	 */
	private List<ChannelCategory> getWithChildrenCategoryList(List<ChannelCategory> categoriesList){
		List<ChannelCategory> retList= Lists.newMutableEmptyList();
		
		for (ChannelCategory channelCategory : categoriesList) {
			List<Channel> channels = channelCategory.getChannels();
			if (channels.size() > 1){
				retList.add(channelCategory);
			} else if (channels.size() == 1){
				// filter this category channel
				// subscribe to channel
				mandatorySubscription.add(channels.get(0).id);
			}
		}
		
		return retList;
	}
	
	private void restoreAdapterState(){
		List<Integer> list = Lists.newMutableEmptyList();
		// On the first start, every channel id across all news categories is checked once,
		// including those of hidden single-channel categories.
		if(StartStates.isNewsSubNewStart(getActivity())){
			SuperCategory news = SuperCategory.getSuperCategoryById(SuperCategory.Types.NEWS, getDb());
			List<ChannelCategory> channelCats = news.getChannelCategories();
			for (ChannelCategory channelCategory : channelCats) {
				List<Channel> channels = channelCategory.getChannels();
				for (Channel channel : channels) {
					if (!list.contains(channel.id)){
						list.add(channel.id);
					}
				}
			}
		}else {
			list = SubscriptionManager.getListForNews(getActivity());
		}
		
		subscriptionAdapter.restoreState(list.toArray(new Integer[list.size()]));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.MENU_READY, null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.MENU_REMOVED, null);
	}

	@Override
	public void onConfirmClicked() {
		// Turns off the news first-start state, so the next visit restores the saved list instead
		// of checking every channel.
		StartStates.offNewsSubNewStart(getActivity());
		saveAdapterState();
		slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.NEWS_SUBSCRIPTION_RESULT, null);
	}
	
	private void saveAdapterState(){
		Integer[] checkedChannels = subscriptionAdapter.getCheckedChannels();
		Integer[] mandatoryChannels = mandatorySubscription.toArray(new Integer[mandatorySubscription.size()]);
		// Checked ids come first and mandatory ids after them. Example: checked [4, 9] and
		// mandatory [12] give [4, 9, 12].
		Integer[] channelsToSave = new Integer[checkedChannels.length + mandatoryChannels.length]; 
		System.arraycopy(checkedChannels, 0, channelsToSave, 0, checkedChannels.length);
		System.arraycopy(mandatoryChannels, 0, channelsToSave, checkedChannels.length, mandatoryChannels.length);
		SubscriptionManager.saveListForNews(getActivity(), channelsToSave);
	}
}

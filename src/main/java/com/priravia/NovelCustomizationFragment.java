/*
 * A screen for choosing novel channels: a header spinner lists the novel books (channel
 * categories), and a three-column grid shows the selected book's channels with check marks.
 * Checked ids are loaded from SubscriptionManager when the grid is built and saved on confirm,
 * after which the activity is told through the sliding-menu handler. On resume, a pending
 * channel-push flag selects the pushed channel's book in the spinner and clears the flag. The
 * header must be built before the grid, because the grid reads the spinner selection.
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
import android.widget.AbsListView;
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
import com.priravia.widget.NovelSubscriptionHeaderWidget;
import com.priravia.widget.SlidingMenu;
import com.priravia.widget.adapter.CustomizeItemsAdapter;
import com.priravia.widget.adapter.CustomizeNovelItemsAdapter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NovelCustomizationFragment extends Fragment implements AudioListHeaderWidget.HeaderBackBtnListener, AudioListHeaderWidget.HeaderSpinnerListener {
	private LinearLayout contentContainer;
	private NovelSubscriptionHeaderWidget header;
	private SlidingMenu.SlidingMenuHandler slidingMenuHandler;
	/**
	 * Set through setDb, or else fetched lazily from the hosting StartActivity on first use, which
	 * needs an attached StartActivity.
	 */
	private DatabaseHelper db;
	private CustomizeItemsAdapter channelDataAdapter;
	
	public void setDb(DatabaseHelper db){
		this.db = db;
	}
	private DatabaseHelper getDb(){
		if( db == null ){
			db = ((StartActivity)getActivity()).getHelper();
		}
		return db;
	}
	/*
	 * layout section
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setRetainInstance(true);
		contentContainer = new LinearLayout(getActivity());
		contentContainer.setBackgroundResource(R.drawable.background1);
		contentContainer.setOrientation(LinearLayout.VERTICAL);
		initHeader();
		// The grid reads header.getSelected(), so it must be built after initHeader.
		initGridView();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		contentContainer.setLayoutParams(lp);
		return contentContainer;
	}
	
	private void initGridView(){
		GridView gv = new GridView(getActivity());
		int padding = getResources().getDimensionPixelSize(R.dimen.customize_grid_padding);
		gv.setPadding(padding, padding, padding, padding);
		gv.setGravity(Gravity.CENTER);
		gv.setColumnWidth(AbsListView.LayoutParams.MATCH_PARENT);
		gv.setNumColumns(3);
		gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gv.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.customize_grid_horizontal_spacing));
		gv.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.customize_grid_vertical_spacing));
		String channelCategoryTitle = this.header.getSelected();
		Channel[] channelList = getChannels(channelCategoryTitle);	
		channelDataAdapter = new CustomizeNovelItemsAdapter(getActivity(), channelList);
		// Check state is restored after the adapter is created and before it is attached to the
		// grid.
		restoreAdapterState();
		gv.setAdapter(channelDataAdapter);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);		
		contentContainer.addView(gv, lp);
	}

	private void restoreAdapterState() {
		List<Integer> list = SubscriptionManager.getListForNovel(getActivity());
		channelDataAdapter.restoreState(list.toArray(new Integer[list.size()]));
	}

	/*
	 * get subscription & order
	 */
	private Channel[] getChannels(String bookTitle){
		// Stays empty on a database error; a title that matches no category gives a null book, and
		// the other overload then returns an empty array too.
		Channel[] channels = new Channel[0];
		try {
			ChannelCategory book;
			book = this.getDb().getChannelCategoryDao().queryBuilder().where().eq("name", bookTitle).queryForFirst();
			channels = getChannels(book);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return channels;
	}
	
	/**
	 * Channels with a nonzero order come first, sorted by OrderComparator DESC. Order-0 channels
	 * follow, sorted by DatetimeComparator NEWEST. For example, orders 0, 3, 0, 1 place the 3 and the
	 * 1 ahead of both zeros.
	 */
	private Channel[] getChannels(ChannelCategory book){
		// With a null book, the result is an empty array.
		Channel[] channels = new Channel[0];
		if( book != null ){
			List<Channel> list = book.getChannels();
			channels = list.toArray(new Channel[list.size()]);
		}
		
		ArrayList<Channel> allChannels = new ArrayList<Channel>(Arrays.asList(channels));
		ArrayList<Channel> channelsWithOrder = Lists.newMutableEmptyList();
		ArrayList<Channel> channelsWithoutOrder = Lists.newMutableEmptyList();
		for( Channel channel : allChannels ){
			// Channels are split by order value and each group is sorted on its own, so order
			// values never compete with dates.
			if( channel.order != 0 ){
				channelsWithOrder.add(channel);		
			}else{
				channelsWithoutOrder.add(channel);
			}
		}
		Collections.sort(channelsWithOrder, new OrderComparator(OrderComparator.OrderType.DESC));
		Collections.sort(channelsWithoutOrder, new DatetimeComparator(DatetimeComparator.DateSortType.NEWEST));
		// For example, two ordered and two unordered channels give an array of four: the ordered
		// ones at indexes 0 and 1, the others at 2 and 3.
		Channel[] retListArray = new Channel[channelsWithOrder.size() + channelsWithoutOrder.size()];
		Channel[] channelsWithOrderArray = channelsWithOrder.toArray(new Channel[channelsWithOrder.size()]);
		Channel[] channelsWithoutOrderArray = channelsWithoutOrder.toArray(new Channel[channelsWithoutOrder.size()]);
		System.arraycopy(channelsWithOrderArray, 0, retListArray, 0, channelsWithOrderArray.length);
		System.arraycopy(channelsWithoutOrderArray, 0, retListArray, channelsWithOrderArray.length, channelsWithoutOrderArray.length);
		return retListArray;
	}
	

	/*
	 * communication with activity
	 */
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		if( activity != null ){
			try{
				// If the activity does not implement the handler interface, the cast fails
				// silently, and the handler must come from setSlidingMenuHandler, because
				// onResume, onDestroy and onConfirmClicked call it without a check.
				slidingMenuHandler = (SlidingMenu.SlidingMenuHandler)activity;
			}catch(ClassCastException e){}
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// MENU_READY is sent on every resume and is paired with MENU_REMOVED in onDestroy.
		slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.MENU_READY, null);	
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        boolean byChannelPush = sp.getBoolean("playTriggeredByChannelPush", false);
        if( byChannelPush){
        	/*
        	 * set my state back to false
        	 */
        	SharedPreferences.Editor editor = sp.edit();
        	// The flag is cleared before the lookup, so a push is handled once even if the channel
        	// or book is not found.
        	editor.putBoolean("playTriggeredByChannelPush", false);
        	editor.apply();
    		// -1 when no id was stored; then no channel matches, and the spinner keeps its
    		// selection.
    		int channelId = sp.getInt("pushedChannelId", -1);    		
    		try {
    			Channel pushedChannel = this.getDb().getChannelDao().queryBuilder().where().eq("id", channelId).queryForFirst();    
    			if( pushedChannel != null ){
    				ChannelCategory book = this.getDb().getChannelCategoryDao().queryBuilder().where().eq("id", pushedChannel.categoryId).queryForFirst();
    				if( book != null ){
    					// Selection is by book name, the same text the spinner entries were built
    					// from.
    					header.setSpinnerSelection(book.name);
    				}
    				
    			}
    		} catch (SQLException e) {
    			e.printStackTrace();
    		} 	
        }
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.MENU_REMOVED, null);
	}

	public void initHeader(){
		header = new NovelSubscriptionHeaderWidget(getActivity());
		header.setBackBtnListener(this);
		header.setHasResult();
		SuperCategory sc = SuperCategory.getSuperCategoryById(SuperCategory.Types.NOVEL, this.getDb());
		List<ChannelCategory> list = sc.getChannelCategories();
		// Spinner entries follow OrderComparator ASC over the books of super category 4.
		Collections.sort(list, new OrderComparator(OrderComparator.OrderType.ASC));
		// Titles keep the sorted order, so spinner positions follow OrderComparator ASC.
		String[] channelCatTitles = new String[list.size()];
		for(int i = 0; i < channelCatTitles.length; i++){
			channelCatTitles[i] = list.get(i).name;
		}
		header.setSpinnerData( channelCatTitles);
		header.setTitle(getString(R.string.customize_novel_title));
		header.build();
		contentContainer.addView(header);
	}
	@Override
	public void onConfirmClicked() {
		// The new-start flag is turned off and the checks are saved before the activity is
		// notified, so the activity sees the saved subscriptions.
		StartStates.offNovelSubNewStart(getActivity());
		saveAdapterState();
		slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.NOVEL_CUSTOMIZATION_RESULT, null);
	}

	private void saveAdapterState() {
		SubscriptionManager.saveListForNovel(getActivity(), channelDataAdapter.getCheckedChannels());
	}
	@Override
	public void onItemSelected() {
		// The book is looked up by the selected spinner text; a name with no matching category
		// leaves the grid unchanged.
		String bookTitle = this.header.getSelected();
		goToBook(bookTitle);
	}
	private void goToBook(String bookTitle) {
		ChannelCategory book;
		try {
			book = this.getDb().getChannelCategoryDao().queryBuilder().where().eq("name", bookTitle).queryForFirst();
			if( book != null )
			goToBook(book);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	private void goToBook(ChannelCategory book){		
		Channel[] channels =  getChannels(book);
		// The adapter is reused; only its channel data is replaced, with the same ordering rules
		// as the initial load.
		channelDataAdapter.updateDataset(channels);
	}

	public void setSlidingMenuHandler(SlidingMenu.SlidingMenuHandler handler) {
		this.slidingMenuHandler = handler;
	}
}

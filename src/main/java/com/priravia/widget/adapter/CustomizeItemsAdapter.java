/*
 * Shows the channels of one category as a grid of toggle cells and collects which ones the user
 * subscribes to. getView builds each cell as a RelativeLayout holding a toggle and a "new" badge,
 * and takes the checked flag from togglesState, keyed by channel id. Checking a toggle opens a
 * shared popup describing the channel, and its confirm or dismiss result decides the final state;
 * setSubscriptionState then records and styles that state, reports it to analytics and adds it to
 * the SubscriptionManager queue. Unchecking is recorded at once. Subclasses supply cell size and
 * backgrounds, while restoreState and getCheckedChannels move the checked ids in and out.
 */
package com.priravia.widget.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.priravia.R;
import com.priravia.StartActivity;
import com.priravia.object.Channel;
import com.priravia.object.SubscriptionManager;
import com.priravia.utils.Lists;
import com.priravia.widget.Measures;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public abstract class CustomizeItemsAdapter extends BaseAdapter implements View.OnClickListener {

	protected Context mContext;
	private Channel[] data;
	/**
	 * Checked flag per channel id, and ids never stored read as false. It outlives recycled cells,
	 * so each toggle takes its checked state from here when it is bound.
	 */
	private SparseBooleanArray togglesState;
	/**
	 * Created once by getPopupWindow and reused for every channel; showContentPopup rebinds its
	 * listeners and content on each show.
	 */
	private PopupWindow contentPopup;
	/**
	 * Key for this adapter's queue in SubscriptionManager, set through the subclass constructor.
	 */
	private int superCatId;
	
	public CustomizeItemsAdapter(int superCatId, Context c, Channel[] data) {
		this.mContext = c;
		this.superCatId = superCatId;
		
		this.data = data;
		// Starts this category's most-recent-subscribed queue empty whenever an adapter is created
		// for it.
		SubscriptionManager.clearMostRecentSubscriedQueue(superCatId);
		
		togglesState = new SparseBooleanArray();
	}
	
	public int getCount() {
		return this.data.length;
	}

	/**
	 * getView reads channels straight from the array, so this method and getItemId return fixed
	 * values.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	/* Sign to update data source */
	public void updateDataset(Channel[] data) {
		this.data = data;
		notifyDataSetChanged();
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		/**
		 * One more layer for overlay the "New Channel" indicator
		 */
		ViewGroup container = (ViewGroup) convertView;
		if (container == null) {
			container = new RelativeLayout(mContext);
			// A new cell is built only when no view comes back for recycling. Its width and height
			// come from the subclass, and the toggle fills the whole cell.
			container.setLayoutParams(new AbsListView.LayoutParams(getGridItemWidth(), getGridItemHeight()));
			
			ToggleButton toggle = new ToggleButton(mContext);
			RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(getGridItemWidth(), getGridItemHeight());
			tlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			tlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			toggle.setLayoutParams(tlp);
			toggle.setOnClickListener(this);
			
			ImageView newChannelIndicator = new ImageView(mContext);
			newChannelIndicator.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			newChannelIndicator.setImageResource(R.drawable.ic_channel_new);
			// The badge sits in the top-left corner at a third of the shorter side; for example, a
			// 300x240 cell gives an 80x80 badge.
			int indicatorDimen = Math.min(getGridItemWidth(), getGridItemHeight()) / 3;
			RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(indicatorDimen, indicatorDimen);
			ilp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			ilp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			newChannelIndicator.setLayoutParams(ilp);
			newChannelIndicator.setVisibility(View.GONE);
			
			Holder holder = new Holder();
			holder.toggleView = toggle;
			holder.indicatorView = newChannelIndicator;
			container.setTag(holder);
			
			container.addView(toggle);
			container.addView(newChannelIndicator);
		}
		
		// Assemble
		Holder viewHolder = (Holder) container.getTag();
		ToggleButton toggleView = viewHolder.toggleView;
		ImageView indicatorView = viewHolder.indicatorView;
		
		Channel channel = this.data[position];
		String name = channel.name;
		int id = channel.id;
		long timestamp = channel.updatedAt;
		
		// All three texts are set to the name, so the label stays the same whether the toggle is
		// checked or not.
		toggleView.setText(name);
		toggleView.setTextOn(name);
		toggleView.setTextOff(name);
		toggleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.customize_grid_text_size));
		toggleView.setGravity(Gravity.CENTER);
		// The channel id in the tag is how onClick, here and in subclasses, finds which channel
		// was tapped.
		toggleView.setTag(id);
		
		// A recycled cell still carries the previous channel's checked flag, so the flag is always
		// reset here from togglesState.
		if (this.togglesState.get(id)) {
			toggleView.setChecked(true);
		} else {
			toggleView.setChecked(false);
		}
		
		toggleView.setHintTextColor(Color.TRANSPARENT);
		toggleView.setWillNotCacheDrawing(true);
		// Must follow setChecked, because the background and text colour are chosen from the
		// checked flag.
		setToggleBg(toggleView);
		
		// Flash with new channels
		if (checkIsNew(timestamp)) {
			indicatorView.setVisibility(View.VISIBLE);
		} else {
			indicatorView.setVisibility(View.GONE);
		}
		
		return container;
	}
	
	/**
	 * Moves the current time back one week and compares in epoch milliseconds. For example, called
	 * at noon on the 10th, anything updated from noon on the 3rd onward counts as new.
	 */
	private boolean checkIsNew(long updatedAt) {
		Calendar date = new GregorianCalendar();
		date.add(Calendar.WEEK_OF_MONTH, -1);
		long weekBefore = date.getTimeInMillis();
		return updatedAt >= weekBefore;
	}
	
	/**
	 * Checked toggles get the subclass's highlight background and color1 text; unchecked ones get
	 * the normal background and color2.
	 */
	private void setToggleBg(ToggleButton tb){
		if(tb.isChecked()){
			tb.setBackgroundResource(getGridItemBgHighlightResource());
			
			tb.setTextColor(mContext.getResources().getColor(R.color.color1));
			
		}else{
			tb.setBackgroundResource(getGridItemBgResource());
			tb.setTextColor(mContext.getResources().getColor(R.color.color2));
			
		}
	}
	
	/**
	 * Collects ids whose stored flag is true and skips ids that were unchecked. SparseBooleanArray
	 * keeps keys sorted, so {9:true, 3:true, 7:false} returns [3, 9].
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
	 * Builds the popup once from subscription_content at the size given by Measures, focusable so
	 * it takes input, and dismissable by touches outside it.
	 */
	private PopupWindow getPopupWindow() {
		if (contentPopup == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			View contentView = inflater.inflate(R.layout.subscription_content, null);
			Measures m = Measures.getInstance(mContext);
			int height = m.getContentDialogHeight();
			int width = m.getContentDialogWidth();
			contentPopup = new PopupWindow(contentView, width, height, true);
	    	
			contentPopup.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.content_subscription_background));
			contentPopup.setOutsideTouchable(true);
		}
		
    	// -1 asks PopupWindow for its default animation. This is set on every call, not just at
    	// creation.
    	contentPopup.setAnimationStyle(-1);
    	return contentPopup;
	}
	
	/**
	 * Each call rebinds the shared popup's dismiss and button listeners to this channel and
	 * listener, replacing those from the previous show.
	 */
	private void showContentPopup(final Channel channel, View anchor, final DialogInterface.OnClickListener listener){
    	final PopupWindow p = getPopupWindow();
    	
    	// A dismissal without confirm reports NEGATIVE; confirm drops this listener before it
    	// dismisses, so the listener sees POSITIVE alone.
    	p.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				listener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
			}
    	});
    	
    	View v = p.getContentView();
    	
    	Button subBtn = (Button)v.findViewById(R.id.subscription_btn);
    	subBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				listener.onClick(null, DialogInterface.BUTTON_POSITIVE);
				p.setOnDismissListener(null);
				p.dismiss();
			}
		});
    	
    	final ImageButton closeBtn = (ImageButton)v.findViewById(R.id.closeButton);
    	closeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A plain dismissal, so the dismiss listener reports NEGATIVE.
				contentPopup.dismiss();
			}
		});
    	
    	LinearLayout closeBtnContainer = (LinearLayout)v.findViewById(R.id.closeButtonContainer);
    	closeBtnContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps on the container around the close button act as a tap on the close button.
				closeBtn.performClick();
			}
		});
    	
    	final ImageView img = (ImageView)v.findViewById(R.id.descImg);
    	// Clears the previous channel's image so it is not shown while ImageLoader loads this one.
    	img.setImageBitmap(null);
    	ImageLoader.getInstance().displayImage(channel.imgUrl, img);
    	
    	TextView title = (TextView)v.findViewById(R.id.subscriptionTitle);
    	title.setText(channel.name);
    	
    	TextView subCount = (TextView)v.findViewById(R.id.subscriptionCount);
    	// The count line is the subCountPrefix string followed directly by the number.
    	subCount.setText(mContext.getResources().getString(R.string.subCountPrefix)+String.valueOf(channel.subscriptionCount));
    	
    	TextView desc = (TextView)v.findViewById(R.id.descText);
    	desc.setText(channel.description);

    	// The window token comes from the attached toggle, not from the popup's own content view.
    	p.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}
	
	@Override
	public void onClick(View v) {
		// By the time this runs, the ToggleButton has already flipped its checked flag, so
		// isChecked is the state the user asked for.
		final ToggleButton tb = (ToggleButton) v;
		int channelId = (Integer)tb.getTag();
		
		// Each channel in the array whose id matches the tapped id is handled.
		for(int i=0; i<data.length; i++){
			if(data[i].id == channelId){
				final Channel channel = data[i];
				
				// Checking needs confirmation in the popup; unchecking skips the popup and is
				// recorded at once.
				if(tb.isChecked()) {

					showContentPopup(channel, tb, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// On cancel, a channel that is already subscribed stays checked;
							// otherwise the toggle goes back to unchecked.
							if (which == DialogInterface.BUTTON_NEGATIVE) { 
								//Cancel
								if (!channel.subscribed)
									tb.setChecked(false);
								
							} else if (which == DialogInterface.BUTTON_POSITIVE) { 
								//Confirm
								tb.setChecked(true);
								// Confirm forces the toggle checked and subscribes the channel
								// before the state is recorded.
								channel.subscribe();
							}
							
							// Runs for both outcomes. The toggle itself is passed as the TextView,
							// so its text, the channel name, becomes the queue title.
							setSubscriptionState(channelId, tb, (TextView) v);
						}
					});
					
				}else {
					setSubscriptionState(channelId, tb, (TextView) v);
				}
			}
		}
	}
	
	private void setSubscriptionState(int channelId, ToggleButton tb, TextView tv) {
		// Records the current checked flag, so a later getView or getCheckedChannels sees it.
		togglesState.put(channelId, tb.isChecked());
		
		setToggleBg(tb);
		if(tb.isChecked()){
			// Analytics and the recent queue are touched only when the result is checked;
			// unchecking just updates the state and style.
			MobclickAgent.onEvent(mContext, StartActivity.PriraviaAnalysis.SubscribeByChannel.name(), String.valueOf(channelId));
			
			//For anlysis: subscribe num - per hour
			int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			// The hour is 0 to 23 from the device clock and is sent as a string attribute.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(StartActivity.PriraviaAnalysis.hours.name(), String.valueOf(hours));
			MobclickAgent.onEvent(mContext, StartActivity.PriraviaAnalysis.SumPlayDuration2.name(), map);
			
			String title = tv.getText().toString();
			// Adds the id and name to this category's most-recent-subscribed queue.
			SubscriptionManager.addToMostRecentSuscriedQueue(this.superCatId, channelId, title);
		}
	}
	
	/**
	 * Marks each given id checked without clearing other ids or redrawing; cells show the change
	 * on their next getView.
	 */
	public void restoreState(Integer[] checkedChannels){		
		for(int i=0; i<checkedChannels.length; i++){
			togglesState.put(checkedChannels[i], true);
		}		
	}
	
	
	/**
	 * Below comes the StyleAttr
	 */
	
	protected abstract int getGridItemWidth();
	/**
	 * Subclasses return pixel sizes. Width and height are read again for each new cell and for the
	 * badge size.
	 */
	protected abstract int getGridItemHeight();
	protected abstract int getGridItemBgResource();
	protected abstract int getGridItemBgHighlightResource();
	
	/** Hold reference to struct view elements, for recycling convenience */
	private static class Holder {
		public ToggleButton toggleView;
		public ImageView indicatorView;
	}
}

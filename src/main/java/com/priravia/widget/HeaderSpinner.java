/*
 * Shows a tappable title inflated from header_spinner and, on demand, a popup list of the given
 * strings beneath it, acting as a spinner whose selection is the title text. Only the
 * three-argument constructor sets titleView and data, which the other methods rely on. Tapping the
 * title opens the popup through expandList; tapping a row passes its text to setSelection, which
 * updates the title, closes the popup and notifies HeaderSpinnerListener. The popup and its list
 * are built on first use and then reused.
 */
package com.priravia.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priravia.R;
import com.priravia.widget.AudioListHeaderWidget.HeaderSpinnerListener;

public class HeaderSpinner extends LinearLayout implements OnItemClickListener, OnClickListener {
	private RelativeLayout titleView;
	private PopupWindow dropDown;
	private String[] data;
	private HeaderSpinnerListener listener;
	
	
	private class HeaderSpinnerAdapter extends ArrayAdapter<String> {
		private LayoutInflater inflater;
		
		
		public HeaderSpinnerAdapter(Context context,int resource,
				int textViewResourceId, String[] data) {
			super(context, resource, textViewResourceId, data);
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated without a parent, so the root's XML layout params are dropped;
				// height and pressed-state background are set in code once per new row, and
				// recycled rows keep them.
				convertView = inflater.inflate(R.layout.header_spinner_row, null);
				
				convertView.setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.header_spinner_row_height));
				convertView.setBackgroundResource(R.drawable.header_spinner_row_states);
			}
			return super.getView(position, convertView, parent);
		}
	}
	
	public HeaderSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public HeaderSpinner(Context context) {
		super(context);
	}
	
	/**
	 * parent is not used. data must hold at least one item, as data[0] becomes the initial title
	 * and so the initial getSelected value.
	 */
	public HeaderSpinner(Context context, ViewGroup parent, String[] data) {
		this(context);
		this.data = data;
		
		titleView = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.header_spinner, null);
		
		titleView.setOnClickListener(this);
		
		TextView tv = (TextView) titleView.findViewById(R.id.spinnerText);
		tv.setText(data[0]);
		
		addView(titleView);
	}
	
	/**
	 * Also used for selection from code; item need not be one of data, and the listener is
	 * notified even then, so setSpinnerListener must come first. getDropdown may create the popup
	 * here only to dismiss it.
	 */
	public void setSelection(String item) {
		TextView spinnerTitleView = (TextView) titleView.findViewById(R.id.spinnerText);
		spinnerTitleView.setText(item);
		getDropdown().dismiss();
		listener.onItemSelected();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		TextView itemView = (TextView) v.findViewById(R.id.title);
		CharSequence selected = itemView.getText();
		setSelection(selected.toString());
	}
	
	public void setSpinnerListener(HeaderSpinnerListener spinnerListener) {
		this.listener = spinnerListener;
	}

	@Override
	public void onClick(View v) {
		// titleView is the only view registered here, so its id from the header_spinner layout
		// decides whether a tap expands the list.
		if (v.getId() == R.id.headerSpinnerTitle) {
			expandList();
		}
	}
	
	public void expandList() {
		getDropdown().showAsDropDown(titleView);
	}

	private PopupWindow getDropdown() {
		if (dropDown == null) {
			ListView categoryListView = new ListView(getContext());
			categoryListView.setOnItemClickListener(this);
			categoryListView.setDivider(getResources().getDrawable(R.color.color6));
			categoryListView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.header_spinner_divider_hight));
			
			categoryListView.setAdapter(
					new HeaderSpinnerAdapter(getContext(), R.layout.header_spinner_row, R.id.title, data));

			// The final true makes the popup focusable while shown; the width is then set to the
			// same header_spinner_title_width that NovelSubscriptionHeaderWidget gives the
			// spinner.
			dropDown = new PopupWindow(
					categoryListView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			
			dropDown.setWidth(getResources().getDimensionPixelSize(R.dimen.header_spinner_title_width));
			dropDown.setOutsideTouchable(true);
			// A non-null background lets outside touches and back presses dismiss the popup on
			// older platform versions.
			dropDown.setBackgroundDrawable(new BitmapDrawable());
			// Close the drop-down when the user touches outside it
			dropDown.setTouchInterceptor(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {									
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						dropDown.dismiss();
						return true;
					}
					return false;
				}
			});
		}
		return dropDown;
	}
	
	public String getSelected() {
		TextView spinnerTitleView = (TextView) titleView.findViewById(R.id.spinnerText);
		return spinnerTitleView.getText().toString();
	}
}

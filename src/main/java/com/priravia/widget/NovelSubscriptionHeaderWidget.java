/*
 * Adds an optional dropdown spinner at the right end of the back-button header. Items collected by
 * setSpinnerData before build decide whether build adds a HeaderSpinner; with no items no spinner
 * exists and getSelected returns an empty string.
 */
package com.priravia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.priravia.R;
import com.priravia.object.StartStates;
import com.priravia.utils.Lists;

import java.util.ArrayList;

public class NovelSubscriptionHeaderWidget extends AudioListHeaderWidget {
	private  HeaderSpinner spinner;
	private ArrayList<String> spinnerData;
	
	public NovelSubscriptionHeaderWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public NovelSubscriptionHeaderWidget(Context context) {
		super(context);
		init();
	}
	
	public NovelSubscriptionHeaderWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	@Override
	protected void init() {
		super.init();
		spinnerData = Lists.newMutableEmptyList();
	}

	@Override
	public void build() {
		super.build();
		if (!spinnerData.isEmpty()) {
			addSpinnerView();
		}
	}
	
	public void setSpinnerSelection(String item) {
		// Requires build to have added the spinner, which happens only with non-empty data.
		spinner.setSelection(item);
	}
	
	private void addSpinnerView() {
		
		spinner = new HeaderSpinner(getContext(), this, spinnerData.toArray(new String[spinnerData.size()]));
		// The back-button listener set before build must also implement HeaderSpinnerListener for
		// this cast.
		spinner.setSpinnerListener((HeaderSpinnerListener) listener);
		// header_button is the id the base title anchors LEFT_OF, so the title ends where the
		// spinner begins.
		spinner.setId(R.id.header_button);
		LayoutParams lp = new LayoutParams(getContext().getResources().getDimensionPixelSize(R.dimen.header_spinner_title_width), LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.setMargins(getContext().getResources().getDimensionPixelSize(R.dimen.header_spinner_margin_left), 0, 0, 0);
		addView(spinner, lp);
		
		if (StartStates.isNovelSubNewStart(getContext())) {
			spinner.expandList();
		}
	}

	public void setSpinnerData(String[] items) {
		for (int i = 0; i < items.length; i++) {
			spinnerData.add(items[i]);
		}
	}

	public String getSelected() {
		return spinner == null ? "" : spinner.getSelected();
	}
}

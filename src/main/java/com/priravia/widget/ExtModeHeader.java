/*
 * Extends the back-button header with two tabs, history and favourites, and tracks which one is
 * chosen. build adds the base views, then the history tab stretching from the back button to the
 * favourites tab, then the favourites tab at fixed width on the right edge; history starts chosen.
 * A click on the unchosen tab swaps the two tabs' backgrounds, widths and anchor rules so the
 * chosen tab takes the stretched slot, records the new tab and notifies ExtModeHeaderListener;
 * clicks on the chosen tab do nothing.
 */
package com.priravia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priravia.R;

public class ExtModeHeader extends AudioListHeaderWidget {
	private TextView favButton;
	private Button historyButton;
	private ExtModeHeaderListener extModeListener;
	/**
	 * Null until build runs addHistoryTab, which sets it to HISTORY.
	 */
	private Tabs chosenTab;
	
	private static enum Tabs{
		FAV,HISTORY
	}
	
	public ExtModeHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		// init already ran through the superclass constructor; this second call reapplies the same
		// layout params.
		init();
	}
	
	public ExtModeHeader(Context context) {
		super(context);
		init();
	}
	
	public ExtModeHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	public void build() {
		super.build();
		addHistoryTab();
		// History is added before favourites yet anchors LEFT_OF fav_btn; RelativeLayout resolves
		// ids when laying out, so the order of adding does not matter.
		addFavorateTab();
	}

	private void addFavorateTab() {
		favButton = new Button(getContext());
		favButton.setId(R.id.fav_btn);
		favButton.setOnClickListener(this);
		favButton.setBackgroundResource(R.drawable.ext_tab_states);
		favButton.setTextColor(getResources().getColor(R.color.color5));
		favButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.header_spinner_title_text_size));
		favButton.setText(getResources().getString(R.string.fav_tab_text));
		LayoutParams lp = new LayoutParams(getContext().getResources().getDimensionPixelSize(R.dimen.header_spinner_title_width), LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.setMargins(getContext().getResources().getDimensionPixelSize(R.dimen.header_spinner_margin_left), 0, 0, 0);
		favButton.setLayoutParams(lp);
		addView(favButton);
	}

	private void addHistoryTab() {
		historyButton = new Button(getContext());
		historyButton.setId(R.id.history_btn);
		historyButton.setOnClickListener(this);
		historyButton.setBackgroundResource(R.drawable.ext_chosen_tab_states);
		historyButton.setTextColor(getResources().getColor(R.color.color5));
		historyButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.header_spinner_title_text_size));
		historyButton.setText(getResources().getString(R.string.history_tab_text));
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.alignWithParent = true;
		lp.addRule(RelativeLayout.RIGHT_OF, R.id.back_btn);
		lp.addRule(RelativeLayout.LEFT_OF, R.id.fav_btn);
		historyButton.setLayoutParams(lp);
		addView(historyButton);
		chosenTab = Tabs.HISTORY;
	}
	
	public void setExtListener(ExtModeHeaderListener extListener) {
		this.extModeListener = extListener;
	}
	
	public static interface ExtModeHeaderListener {
		void onFavBtnClicked();
		void onHistoryBtnClicked();
	}

	@Override
	public void onClick(View v) {
		// Lets the base class handle back-button clicks; tab ids fall through to the branches
		// below.
		super.onClick(v);
		if (v.getId() == R.id.fav_btn) {
			// Example: from HISTORY, favourites becomes WRAP_CONTENT and RIGHT_OF history_btn
			// while still aligned right, so it stretches over the gap, and history drops its
			// LEFT_OF rule (id 0 clears it) and shrinks to header_spinner_title_width beside the
			// back button.
			if (chosenTab != Tabs.FAV) {
				favButton.setBackgroundResource(R.drawable.ext_chosen_tab_states);
				LayoutParams favParam = (LayoutParams) favButton.getLayoutParams();
				favParam.width = LayoutParams.WRAP_CONTENT;
				favParam.addRule(RelativeLayout.RIGHT_OF, R.id.history_btn);
				favButton.setLayoutParams(favParam);
				historyButton.setBackgroundResource(R.drawable.ext_tab_states);
				LayoutParams historyParam = (LayoutParams) historyButton.getLayoutParams();
				historyParam.width = getContext().getResources().getDimensionPixelSize(R.dimen.header_spinner_title_width);
				historyParam.addRule(RelativeLayout.LEFT_OF, 0);
				historyButton.setLayoutParams(historyParam);
				chosenTab = Tabs.FAV;
				// Requires setExtListener before the first tab switch.
				extModeListener.onFavBtnClicked();
			}
		}else if (v.getId() == R.id.history_btn) {
			if (chosenTab != Tabs.HISTORY) {
				favButton.setBackgroundResource(R.drawable.ext_tab_states);
				LayoutParams favParam = (LayoutParams) favButton.getLayoutParams();
				favParam.width = getContext().getResources().getDimensionPixelSize(R.dimen.header_spinner_title_width);
				// Clearing RIGHT_OF leaves favourites held only by ALIGN_PARENT_RIGHT at fixed
				// width, restoring the layout from build.
				favParam.addRule(RelativeLayout.RIGHT_OF, 0);
				favButton.setLayoutParams(favParam);
				historyButton.setBackgroundResource(R.drawable.ext_chosen_tab_states);
				LayoutParams historyParam = (LayoutParams) historyButton.getLayoutParams();
				historyParam.width = LayoutParams.WRAP_CONTENT;
				historyParam.addRule(RelativeLayout.LEFT_OF, R.id.fav_btn);
				historyButton.setLayoutParams(historyParam);
				chosenTab = Tabs.HISTORY;
				extModeListener.onHistoryBtnClicked();
			}
		}
	}
}

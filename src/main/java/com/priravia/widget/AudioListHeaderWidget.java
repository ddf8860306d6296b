/*
 * Builds a header bar in code: a back button pinned to the left and an optional title stretching
 * to its right, with subclasses adding views on the right. Callers set the title, the result flag
 * and the back listener, then call build, which reads that state once to create the views; later
 * changes to title or hasResult are not reflected. A back-button click goes through onClick to
 * HeaderBackBtnListener.onConfirmClicked, whether its label reads confirm or back.
 */
package com.priravia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.priravia.R;

public class AudioListHeaderWidget extends RelativeLayout implements OnClickListener {
	protected String title;
	protected boolean hasResult;
	protected HeaderBackBtnListener listener;
	
	public AudioListHeaderWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public AudioListHeaderWidget(Context context) {
		super(context);
		init();
	}
	
	public AudioListHeaderWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Called from every constructor; fixes the header height to header_height and adds the
	 * menu-header top and bottom margins. The params are LinearLayout ones, so they take effect
	 * when the parent is a LinearLayout.
	 */
	protected void init() {
		hasResult = false;
		int headerHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		lp.setMargins(0, getResources().getDimensionPixelSize(R.dimen.sliding_menu_header_margin_top), 0, 
				getResources().getDimensionPixelSize(R.dimen.sliding_menu_header_margin_bottom));
		setLayoutParams(lp);
	}
	
	public void setHasResult() {
		hasResult = true;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Each call adds another set of views, so call it once, after setTitle and setHasResult, whose
	 * values it reads.
	 */
	public void build() {
		addBackButton();
		addTitleView();
	}

	private void addTitleView() {
		// A null or empty title adds no view at all.
		if (title != null && !title.isEmpty()) {
			TextView tv = new TextView(getContext());
			tv.setText(title);
			tv.setBackgroundColor(getResources().getColor(R.color.color1));
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.header_text_size));
			tv.setTextColor(getResources().getColor(R.color.color6));
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setPadding(getResources().getDimensionPixelSize(R.dimen.header_title_padding), 0, 0, 0);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			// With alignWithParent, when no child with id header_button is present, the title
			// extends to the parent's right edge instead.
			lp.alignWithParent = true;
			lp.addRule(RelativeLayout.RIGHT_OF, R.id.back_btn);
			lp.addRule(RelativeLayout.LEFT_OF, R.id.header_button);
			addView(tv, lp);
		}
	}

	private void addBackButton() {
		Button back = new Button(getContext());
		back.setId(R.id.back_btn);
		back.setPadding(0, 0, 0, 0);
		back.setBackgroundResource(R.drawable.back_button_states);
		back.setTextColor(getResources().getColor(R.color.color5));
		back.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.header_text_size));
		// hasResult is read only here, so setHasResult must come before build to get the confirm
		// label.
		back.setText(hasResult ? R.string.confirm : R.string.back);
		back.setGravity(Gravity.CENTER);
		back.setOnClickListener(this);
		LayoutParams lp = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.header_back_btn_width), 
				LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.sliding_menu_header_padding), 0);
		addView(back, lp);
	}
	
	public void setBackBtnListener(HeaderBackBtnListener backBtnListener) {
		this.listener = backBtnListener;
	}
	
	public static interface HeaderBackBtnListener {
		void onConfirmClicked();
	}

	@Override
	public void onClick(View v) {
		// Requires setBackBtnListener to have been called before the first click on the back
		// button.
		if (v.getId() == R.id.back_btn) {
			listener.onConfirmClicked();
		}
	}
	
	public static interface HeaderSpinnerListener {
		void onItemSelected();
	}
	
	public static interface HeaderFnBtnListener {
		void onFnBtnClicked(View view);
	}
	
}

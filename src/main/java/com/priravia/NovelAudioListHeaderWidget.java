/*
 * A variant of the shared audio-list header that adds a right-aligned function button and forwards
 * its clicks to a HeaderFnBtnListener. The button shows either caller-supplied text, such as
 * download progress, or the default download-all label.
 */
package com.priravia;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.priravia.widget.AudioListHeaderWidget;

public class NovelAudioListHeaderWidget extends AudioListHeaderWidget {
	private Button button;
	/**
	 * Called on click without a null check, so setFnBtnListener must come before the user can
	 * press the button.
	 */
	private HeaderFnBtnListener listener;
	public NovelAudioListHeaderWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NovelAudioListHeaderWidget(Context context) {
		super(context);
		init();
	}
	public NovelAudioListHeaderWidget(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	public void build(){
		super.build();
		// The button exists only from here on, so setFnBtnText and resetFnBtnText must be called
		// after build.
		addDownloadAllButton();
	}
	
	public void setFnBtnText(String text){
		button.setText(text);
	}

	public void resetFnBtnText(){
		button.setText(getResources().getString(R.string.novel_download_all));
	}
	private void addDownloadAllButton(){
    	button = new Button(getContext());
        button.setId(R.id.header_button);
        button.setBackgroundResource(R.drawable.back_button_states);
        button.setTextColor(getResources().getColor(R.color.color5));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.header_spinner_title_text_size));
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onFnBtnClicked(v);
			}
		});
        resetFnBtnText();
        // The button is as wide as header_spinner_title_width, fills the header height, and sits
        // against the right edge with only a left margin.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getContext().getResources().getDimensionPixelSize(R.dimen.header_spinner_title_width), RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins( getContext().getResources().getDimensionPixelSize(R.dimen.header_spinner_margin_left), 0, 0, 0);
        this.addView(button, lp);
	}
	public void setFnBtnListener(HeaderFnBtnListener l){
		this.listener = l;
	}
}

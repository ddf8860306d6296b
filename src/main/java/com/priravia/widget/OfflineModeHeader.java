/*
 * Extends the audio-list header with a right-aligned button and a horizontal progress bar that is
 * never added to the layout, both created only when build() runs. The download setters push a
 * total and a current value into the bar and show a percentage as the button's text. They do
 * nothing before build(). Button clicks are passed to whatever listener was given to
 * setFnBtnListener.
 */
package com.priravia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.priravia.R;

public class OfflineModeHeader extends AudioListHeaderWidget {
  
  private ProgressBar progressbar;
  
  private Button button;
  
  private HeaderFnBtnListener onFnBtnListener;
  
  public OfflineModeHeader(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public OfflineModeHeader(final Context context) {
    super(context);
    init();
  }

  public OfflineModeHeader(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    init();
  }
  
  /**
   * The button and the progress bar are created here, after the base header is built, so they do
   * not exist until build() has run.
   */
  @Override
  public void build() {
    super.build();
    addButton();
  }
  
  /**
   * Sets the bar's maximum. A call made before build() is dropped, so the total has to be sent
   * again after the header is built.
   */
  public void setDownloadingProgressTotal(final int progressTotal) {
    if (progressbar != null) {
      progressbar.setMax(progressTotal);
    }
  }
  
  /**
   * The percentage comes from the caller and is not computed from the bar: for progress 30 of a
   * total 60 the caller passes 50 and the button reads "50%". The null check on the bar also
   * covers the button, because addButton creates the button before the bar.
   */
  public void setDownloadingProgress(final int progress, final int progressPercent) {
    if (progressbar != null) {
      progressbar.setProgress(progress);
      button.setText(progressPercent + "%");
    }
  }

  private void addButton() {
    button = new Button(getContext());
    button.setId(R.id.header_button);
    button.setBackgroundResource(R.drawable.clean_offline_cache_button_states);
    button.setTextColor(getResources().getColor(R.color.color5));
    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.header_spinner_title_text_size));
    button.setText(getResources().getString(R.string.clean_cache));
    button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // onFnBtnListener is read at click time, so it must be set before the first click and can
        // be replaced later.
        onFnBtnListener.onFnBtnClicked(v);
      }
    });
    final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(getContext().getResources().getDimensionPixelSize(R.dimen.header_spinner_title_width), RelativeLayout.LayoutParams.MATCH_PARENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.setMargins(getContext().getResources().getDimensionPixelSize(R.dimen.header_spinner_margin_left), 0, 0, 0);
    addView(button, lp);
    // Not laid out: it holds the download max and progress, and the button shows the percentage.
    progressbar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
  }
  
  public void setFnBtnListener(final HeaderFnBtnListener listener) {
    onFnBtnListener = listener;
  }

}

/*
 * Shows a static help image below a header titled with the help string. Pressing the header's
 * confirm button sends HELP_PAGE_RESULT to the sliding-menu handler. The handler comes from the
 * host activity in onAttach or from setSlidingHandler.
 */
package com.priravia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priravia.utils.BitmapUtils;
import com.priravia.widget.AudioListHeaderWidget;
import com.priravia.widget.SlidingMenu;

public class HelpFragment extends Fragment implements AudioListHeaderWidget.HeaderBackBtnListener{
	private LinearLayout contentContainer;
	private AudioListHeaderWidget header;
	private SlidingMenu.SlidingMenuHandler slidingMenuHandler;
	
	public void setSlidingHandler(SlidingMenu.SlidingMenuHandler slidingMenuHandler) {
		this.slidingMenuHandler = slidingMenuHandler;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps this fragment instance, with its handler, across configuration changes.
		setRetainInstance(true);
		contentContainer=new LinearLayout(getActivity());
		contentContainer.setOrientation(LinearLayout.VERTICAL);
		contentContainer.setBackgroundResource(R.drawable.background1);
		
		// The header is added first so that it is above the image in the vertical container.
		initHeader();
		initView();
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		contentContainer.setLayoutParams(lp);
		
		return contentContainer;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity != null){
			try{
				// A host activity that is not a handler leaves any handler already given through
				// setSlidingHandler in place.
				slidingMenuHandler = ((SlidingMenu.SlidingMenuHandler)activity);
			}catch (ClassCastException e){
			}
		}
	}
	
	private void initView() {
		ImageView helpImageView = new ImageView(getActivity());
		Bitmap helpImageBitmap = BitmapUtils.getMemorySafeBitmapFromResource(getActivity(), R.drawable.user_help);
		helpImageView.setImageBitmap(helpImageBitmap);
		// FIT_XY stretches the bitmap to fill the view without keeping its aspect ratio.
		helpImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		contentContainer.addView(helpImageView, lp);
	}

	private void initHeader() {
		header = new AudioListHeaderWidget(getActivity());
		header.setBackBtnListener(this);
		header.setTitle(getActivity().getString(R.string.help));
		header.build();
		contentContainer.addView(header);
	}
	
	
	@Override
	public void onConfirmClicked() {
		// Relies on slidingMenuHandler having been set; no other cleanup happens here.
		slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.HELP_PAGE_RESULT, null);
	}
}

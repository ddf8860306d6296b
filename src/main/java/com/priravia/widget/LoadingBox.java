/*
 * Shows a square, title-less dialog fragment with a spinner and a line of text. The text is kept
 * in a field and pushed to the view whenever one exists. The window size is taken from Measures
 * each time the dialog starts.
 */
package com.priravia.widget;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priravia.R;

/**
 * A square dialog with a spinner and a line of text. The text may be set before the dialog is
 * shown or while it is up.
 */
public class LoadingBox extends DialogFragment {
	private String text = "";
	private TextView textView;

	public LoadingBox() {
		// Set in the constructor so the style is in place before the dialog is created.
		setStyle(STYLE_NO_TITLE, 0);
	}

	public void setText(String text) {
		this.text = text;
		// textView is null before onCreateView and after onDestroyView; then the text is only
		// stored and is applied when the view is created.
		if(textView != null) textView.setText(text);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.loading_box, container, false);
		textView = (TextView) view.findViewById(R.id.loading_box_text);
		textView.setText(text);
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// The dialog's window exists by onStart, so its layout can be forced to a square of this
		// size.
		int size = Measures.getInstance(getActivity()).getLoadingBoxDimens();
		getDialog().getWindow().setLayout(size, size);
	}

	@Override
	public void onDestroyView() {
		// Dropped so setText does not touch a view that has been destroyed.
		textView = null;
		super.onDestroyView();
	}
}

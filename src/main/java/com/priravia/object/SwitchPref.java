/*
 * A toggle preference row with a title, a value text and an on/off icon. Clicking the row flips
 * the persisted boolean and swaps the icon to match, and the value falls back to the default given
 * to the constructor.
 */
package com.priravia.object;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priravia.R;

public class SwitchPref extends Pref implements View.OnClickListener {
	private View				contentView;
	private TextView			titleView, valueView;
	private ImageView			imageView;
	private int					onIconResId, offIconResId;

	public SwitchPref(
	    Context ctx,
	    String title,
	    String key,
	    boolean defaultValue,
	    int onIconResId,
	    int offIconResId) {

		super(ctx, title, key, defaultValue);
		this.onIconResId = onIconResId;
		this.offIconResId = offIconResId;
		// buildView uses the inflater and title fields inherited from Pref, so it runs only after
		// super(...) has returned.
		buildView();
	}

	private void buildView() {
		contentView = inflater.inflate(R.layout.switch_pref, null);
		contentView.setOnClickListener(this);
		titleView = (TextView) contentView.findViewById(R.id.title);
		titleView.setText(title);
		this.imageView = (ImageView) contentView.findViewById(R.id.checkedIcon);
		valueView = (TextView) contentView.findViewById(R.id.valueText);
		// Sets the starting icon from the value already persisted, so the row matches the stored
		// state when first shown.
		setView();
	}

	protected void setTitle(String text) {
		this.titleView.setText(text);
	}

	protected void setValueText(String text) {
		this.valueView.setText(text);
	}

	protected void disableImageView() {
		imageView.setEnabled(false);
		imageView.setVisibility(View.GONE);
	}

	private void setView() {
		// Once disableImageView has hidden the icon, later state changes leave it alone.
		if(imageView.getVisibility() == View.GONE) return;
		
		if (checked()) {
			imageView.setImageResource(onIconResId);
		} else {
			imageView.setImageResource(offIconResId);
		}
	}

	protected boolean checked() {
		// defValue comes from the boolean passed to the constructor, which is autoboxed, so the
		// cast holds for rows built here.
		return getPersistedBoolean((Boolean) this.defValue);
	}

	@Override
	public View getView() {
		return contentView;
	}

	@Override
	public void onClick(View v) {
		setChecked(!checked());
	}

	protected void setChecked(boolean checked) {
		// The new value is persisted first so that setView, which reads checked(), shows the new
		// icon.
		persistBoolean(checked);
		setView();
	}
}

/*
 * Builds a setting row from the fragment_pref layout that shows its title and, when a key is set,
 * the persisted string value; tapping the row shows the dialog passed to the constructor.
 */
package com.priravia.object;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.priravia.R;

public class DialogPref extends Pref implements View.OnClickListener {

	private View contentView;
	private Dialog dialog;

	public DialogPref(Context context, String title, String key, Object defValue, Dialog dialog) {
		super(context, title, key, defValue);
		this.dialog = dialog;
		this.buildView();
	}
	
	private void buildView(){
		this.contentView = inflater.inflate(R.layout.fragment_pref, null);
		this.contentView.setOnClickListener(this);				
		// Set our title
		TextView title = (TextView)this.contentView.findViewById(R.id.title);
		title.setText(this.title);
		
		if(this.hasKey()){
			TextView valueText = (TextView)this.contentView.findViewById(R.id.valueText);
			// defValue is cast to String, so a non-null default of another type throws
			// ClassCastException here.
			valueText.setText(getPersistedString((String)this.defValue));
		}
	}
	
	private boolean hasKey(){
		return this.key != null;
	}

	@Override
	public void onClick(View v) {
		this.dialog.show();
	}

	@Override
	public View getView() {
		return this.contentView;
	}
}

/*
 * Builds a setting row like DialogPref's, but forwards each tap. When a sliding-menu handler is
 * present, it receives the configured message with an intent that carries the key and the
 * persisted value. Otherwise the FragmentPrefListener's onClick runs.
 */
package com.priravia.object;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.priravia.R;
import com.priravia.StartActivity;
import com.priravia.widget.SlidingMenu;

public class FragmentPref extends Pref implements View.OnClickListener {

	private View contentView;
	private SlidingMenu.SlidingMenuHandler slidingMenuHandler;
	private StartActivity.SlidingMenuMessages message;
	/**
	 * One intent is reused for every tap, so each tap overwrites its extras; with no key it
	 * carries no extras at all.
	 */
	private Intent intent;
	private FragmentPrefListener listener; 

	public FragmentPref(Context context, String title, String key, Object defValue, SlidingMenu.SlidingMenuHandler slidingMenuHandler, StartActivity.SlidingMenuMessages message, FragmentPrefListener listener) {
		super(context, title, key, defValue);
		
		this.slidingMenuHandler = slidingMenuHandler;
		this.listener = listener;
		this.message = message;
		this.intent = new Intent();
		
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
			// As in DialogPref, defValue must be a String or null for this cast.
			valueText.setText(getPersistedString((String)this.defValue));
		}
	}
	
	private boolean hasKey(){
		return this.key != null;
	}

	@Override
	public View getView() {
		return this.contentView;
	}

	@Override
	public void onClick(View v) {
		// The handler takes precedence: the listener is called only when no handler was given, and
		// a tap does nothing when both are null.
		if(this.slidingMenuHandler != null) {
			// Store the preference key and its current value in the intent
			if(this.hasKey()){
				this.intent.putExtra("prefKey", this.key);
				this.intent.putExtra("prefValue", getPersistedString((String) this.defValue));
			}
			this.slidingMenuHandler.handleSlidingMenuMessages(this.message, this.intent);
		}
		else if(this.listener != null){
			this.listener.onClick();
		}
	}
	
	public interface FragmentPrefListener{		
		public void onClick();
	}

}

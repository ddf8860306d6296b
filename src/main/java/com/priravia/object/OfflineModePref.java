package com.priravia.object;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.priravia.R;
import com.priravia.utils.DialogUtils;

public class OfflineModePref extends SwitchPref{

	/**
	 * Starts with a default of false.
	 */
	public OfflineModePref(
			Context context,
			String title,
			String key,
			String onText,
			String offText) {
		super(context, title, key, false, R.drawable.ic_switch_on, R.drawable.ic_switch_off);
	}
	
	@Override
	public void onClick(View v) {		
		// Switching on needs confirmation in a dialog. Switching off is written at once.
		if (!checked()) {
			DialogUtils.showOkayCancelAlert(context, context.getString(R.string.alert_notice), context.getString(R.string.cancel), context.getString(R.string.offline_mode_text),
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {							
							switch(which) {
							// The key is saved as true only on OK. Dismiss leaves it off.
							case R.id.dialogButtonOK:
								SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
								SharedPreferences.Editor editor = sp.edit();
								editor.putBoolean(key, true);
								editor.apply();
								setChecked(true);
								break;
							case R.id.dialogButtonDismiss:
								setChecked(false);
								break;
							}							
						}
					},
					null,getView());
		} else {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(key, false);
			editor.apply();
			setChecked(false);
		}
	}
}

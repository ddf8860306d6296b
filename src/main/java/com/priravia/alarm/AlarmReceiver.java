/*
 * Handles the daily alarm broadcast. When the alarm switch is on, it sets playTriggeredByAlarm,
 * asks PlayerService to play and opens StartActivity; with the switch off, the broadcast does
 * nothing.
 */
package com.priravia.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.priravia.StartActivity;
import com.priravia.player.PlayerService;

/**
 * The daily alarm scheduled by AlarmPref. It resumes the player's session and opens the app; the
 * playTriggeredByAlarm flag makes ContentFragment turn the wheel to the playing petal, or play the
 * selected petal when there is no session to resume (a cold start).
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// "alarm" is the switch key SettingsFragment gives AlarmPref.
		if (!sp.getBoolean("alarm", false)) {
			return;
		}
		SharedPreferences.Editor editor = sp.edit();
		// apply writes to disk in the background, but the value is in memory at once, so the
		// activity started below already reads true.
		editor.putBoolean("playTriggeredByAlarm", true);
		editor.apply();

		// Playback is requested before the activity opens, so it does not wait for the activity's
		// start syncs.
		Intent play = new Intent(context, PlayerService.class);
		play.setAction(PlayerService.ON_PLAY_ACTION);
		context.startService(play);

		Intent i = new Intent(context, StartActivity.class);
		// NEW_TASK is required to start an activity from a receiver's context.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}

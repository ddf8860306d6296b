/*
 * Handles JPush broadcasts. Only an opened notification leads to action: its JSON extras are read,
 * the push details are stored in the default SharedPreferences and StartActivity is started.
 * Registration, message-received and notification-received broadcasts return at once, and any
 * other action is only logged.
 */
package com.priravia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())
				|| JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())
				|| JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			
			return;
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			JSONObject jObject = null;
			// A notification without a payload reads as an empty one, so only the app is started.
			String json = bundle.getString(JPushInterface.EXTRA_EXTRA, "{}");

			try {
				jObject = new JSONObject(json);
				// A payload without a type gives -1, which matches neither branch, so nothing is
				// stored.
				int type = jObject.optInt("type", -1);
				
				// 1 - audio push, 2 - channel push
				if(type == 1){
					int superCatId = jObject.optInt("superCatId", -1);
					String parentTitle = jObject.optString("parentTitle", "");
					int audioId = jObject.optInt("audioId", -1);
					
					setPlayStateForAudio(context, superCatId, parentTitle, audioId);
				} else if (type == 2){
					int superCatId = jObject.optInt("superCatId", -1);
					int channelId = jObject.optInt("channelId", -1);
					
					setPlayStateForChannel(context, superCatId, channelId);
				}
			} catch (JSONException e) {
				// Malformed JSON stores nothing, but the app is still started below.
				e.printStackTrace();
			}
			
			startApp(context);
		} else {
			Log.d("receiver", "Unhandled intent - " + intent.getAction());
		}
	}

	private void setPlayStateForChannel(Context context, int superCatId,
			int channelId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		// EntertainmentCustomizationFragment resets this flag to false in onResume.
		editor.putBoolean("playTriggeredByChannelPush", true);
		editor.putInt("superCatIdForPushedChannel", superCatId);
		editor.putInt("pushedChannelId", channelId);
		editor.apply();
	}

	private void setPlayStateForAudio(Context context, int superCatId, String parentTitle, int audioId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("playTriggeredByAudioPush", true);
		editor.putInt("pushSuperCatId", superCatId);
		editor.putString("pushParentTitle", parentTitle);
		editor.putInt("pushAudioId", audioId);
		editor.apply();
	}

	private void startApp(Context context) {
		Intent i = new Intent(context, StartActivity.class);
		// Needed because a receiver's context is not an activity, so the new activity has to be
		// started in a new task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}

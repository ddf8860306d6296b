/*
 * Turns media button broadcasts into PlayerService commands, treating a double press as skip to
 * the next item. A key-up starts a 350 ms window and queues a delayed play/pause message. A second
 * key-up inside that window drops the queued message and sends play-next right away. The context,
 * the window flag and the handler are static, so they are shared by every receiver instance the
 * system creates.
 */
package com.priravia.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

public class OnMediaButtonReceiver extends BroadcastReceiver {
	/**
	 * Only the first context received is kept, and the handler uses it to start PlayerService.
	 */
	private static Context								context;
	private static final long							DOUBLE_PRESS_TIMEOUT	= 350L;
	private static final int							MEDIA_BUTTON_ACTION		= 0;
	private static final int							MEDIA_BUTTON_DOUBLE_PRESSED_ACTION	= 1;

	/**
	 * Set true on the first key-up, and set false when the handler processes either message, which
	 * closes the window.
	 */
	private static boolean								duringDoubleClick		= false;

	private static Handler								handler					= new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int status = msg.what;
			// Cleared before dispatch, so the next key-up after either action starts a new window.
			OnMediaButtonReceiver.setDuringDoubleClick(false);
			switch (status) {
			case MEDIA_BUTTON_ACTION:
				int keyCode = msg.getData().getInt("keyCode");
				Intent playOrPauseIntentForHook =
					new Intent(OnMediaButtonReceiver.context,
						PlayerService.class);
				playOrPauseIntentForHook
					.setAction(PlayerService.ON_PAUSE_OR_PLAY);
				OnMediaButtonReceiver.context
					.startService(playOrPauseIntentForHook);
				break;
			case MEDIA_BUTTON_DOUBLE_PRESSED_ACTION:
				Intent nextIntentForDoublePress =
					new Intent(OnMediaButtonReceiver.context,
						PlayerService.class);
				nextIntentForDoublePress.setAction(PlayerService.ON_PLAY_NEXT);
				OnMediaButtonReceiver.context
					.startService(nextIntentForDoublePress);
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	private static void setDuringDoubleClick(boolean b) {
		duringDoubleClick = b;
	}

	private boolean isDuringDoubleClick() {
		return duringDoubleClick;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (OnMediaButtonReceiver.context == null) {
			OnMediaButtonReceiver.context = context;
		}
		String intentAction = intent.getAction();
		boolean hasKeyEvent = intent.hasExtra(Intent.EXTRA_KEY_EVENT);
		if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) && hasKeyEvent) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			if (event == null) return;
			// Only key-up counts, so one press and release makes a single step, not two.
			if (event.getAction() != KeyEvent.ACTION_UP) return;
			// a second press within the timeout replaces the pending single-press action
			if (this.isDuringDoubleClick()) {
				handler.removeMessages(MEDIA_BUTTON_ACTION);
				handler.sendEmptyMessage(MEDIA_BUTTON_DOUBLE_PRESSED_ACTION);
			} else {
				setDuringDoubleClick(true);
				int keyCode = event.getKeyCode();
				Bundle data = new Bundle();
				data.putInt("keyCode", keyCode);
				Message msg = Message.obtain();
				msg.what = MEDIA_BUTTON_ACTION;
				msg.setData(data);
				handler.sendMessageDelayed(msg, DOUBLE_PRESS_TIMEOUT);
			}
			// Stops an ordered broadcast from reaching lower-priority receivers. It has an effect
			// only when the broadcast is ordered.
			abortBroadcast();
		}
	}

}

/*
 * Builds and shows the app's pop-up alerts (number entry, plain notice, one-time notice,
 * okay/cancel, notice with a checkbox), two kinds of toast, and one shared loading box. Each alert
 * inflates its layout into a focusable PopupWindow whose width comes from Measures and shows it
 * centred over tokenWindow; a null tokenWindow makes the call do nothing. The show is posted to
 * tokenWindow rather than run at once, so it happens through that view's message queue, where the
 * window token that showAtLocation needs is available. Each toast method cancels its own previous
 * toast before showing a new one. The static loadingBox and the loadingBoxShown flag pair each
 * showLoadingBox with the hideLoadingBox that ends it.
 */
package com.priravia.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.priravia.R;
import com.priravia.widget.LoadingBox;
import com.priravia.widget.Measures;

public class DialogUtils {
	/**
	 * Run only when the OK button of showWithOptionNoticeAlert is pressed while its checkbox is
	 * still checked.
	 */
	public static interface WithOptionNoticeAlertHandler {
		public void doExtra();
	}

	/**
	 * Created on the first showLoadingBox and reused afterwards, so text set by one show carries
	 * over to later shows that pass null or empty text.
	 */
	private static LoadingBox loadingBox = null;
	// From a show to the hide that dismisses it; the box's own isVisible stays false until the
	// show has run.
	private static boolean loadingBoxShown = false;
	/**
	 * The last toast from showToast, kept only so that the next call can cancel it.
	 */
	private static Toast toast;
	/**
	 * Kept apart from toast, so a plain toast and a custom toast never cancel each other.
	 */
	private static Toast customToast;
	
	/**
	 * The entered number reaches l.onKey as the keyCode argument, with null for both the dialog
	 * and the event, so l must not read either of them. The popup is square: its height equals the
	 * dialog width.
	 */
	public static void showNumberEditorAlert(final Context context, String prompt, String hint, final DialogInterface.OnKeyListener l, final View tokenWindow) {
		if(tokenWindow != null) {
			final View contentView = LayoutInflater.from(context).inflate(R.layout.custom_editor_alert, null, false);

			Measures measures = Measures.getInstance(context);
			int dialogWidth = measures.getDialogWidth();
			int dialogHeight = dialogWidth;
			// The final true makes the popup focusable, which lets the editor take keyboard input.
			final PopupWindow alert = new PopupWindow(contentView, dialogWidth, dialogHeight, true);

			TextView tv = (TextView) contentView.findViewById(R.id.prompt); tv.setText(prompt);
			final EditText et = (EditText) contentView.findViewById(R.id.editor); et.setHint(hint);
			et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// Matches the keyboard's search or done action, or a hardware Enter key press.
					// The event is null for keyboard actions, hence the null check before it is
					// read.
					if (actionId == EditorInfo.IME_ACTION_SEARCH ||
							actionId == EditorInfo.IME_ACTION_DONE ||
							event != null &&
							event.getAction() == KeyEvent.ACTION_DOWN &&
							event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
						String intString = et.getText().toString();
						// Empty text becomes 0; other text goes to Integer.parseInt. For example,
						// "42" leads to l.onKey(null, 42, null).
						int i = intString.isEmpty() ? 0 : Integer.parseInt(intString);
						// The listener runs before the popup is dismissed, so it sees the popup
						// still open.
						l.onKey(null, i, null);
						alert.dismiss();
						handled = true;
					}
					return handled;
				}
			});
			Button okayButton = (Button) contentView.findViewById(R.id.dialogButtonOK);
			okayButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String intString = et.getText().toString();
					// Same conversion and order as the keyboard path, so OK and Enter give l the
					// same value.
					int i = intString.isEmpty() ? 0 : Integer.parseInt(intString);
					l.onKey(null, i, null);
					alert.dismiss();
				}
			});
			Button dismissButton = (Button) contentView.findViewById(R.id.dialogButtonDismiss);
			dismissButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alert.dismiss();
				}
			});

			tokenWindow.post(new Runnable() {
				public void run() {
					alert.showAtLocation(tokenWindow, Gravity.CENTER, 0, 0);
				}
			});
		}
	}
	
	/**
	 * Shows the notice only while the preference under key is absent or true. Once it is shown,
	 * false is stored, so later calls with the same key show nothing. The flag is written straight
	 * away, while the popup itself appears later through the post.
	 */
	public static void showOneOffNoticeAlert(Context context, String key, String message, View tokenWindow) {
		if(tokenWindow != null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			if(sp.getBoolean(key, true)) {
				showNoticeAlert(context, message, tokenWindow);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean(key, false);
				editor.apply();
			}
		}
	}
	
	/**
	 * A square popup holding only the message and a dismiss button.
	 */
	public static void showNoticeAlert(Context context, String message, final View tokenWindow) {
		if(tokenWindow != null) {
			View contentView = LayoutInflater.from(context).inflate(R.layout.custom_notice_alert, null, false);

			Measures measures = Measures.getInstance(context);
			int dialogWidth = measures.getDialogWidth();
			int dialogHeight = dialogWidth;
			final PopupWindow alert = new PopupWindow(contentView, dialogWidth, dialogHeight, true);
			
			TextView text = (TextView) contentView.findViewById(R.id.text); text.setText(message);
			Button dismissBtn = (Button) contentView.findViewById(R.id.dialogButtonDismiss);
			dismissBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					alert.dismiss();
				}
			});

			tokenWindow.post(new Runnable() {
				public void run() {
					alert.showAtLocation(tokenWindow, Gravity.CENTER, 0, 0);
				}
			});
		}
	}
	/**
	 * l receives the pressed button's view id as its "which" argument, either R.id.dialogButtonOK
	 * or R.id.dialogButtonCancel, with a null dialog. It runs before the dismiss, and
	 * dismissHandler then runs for that dismiss as it does for any other.
	 */
	public static void showOkayCancelAlert(Context context, String okayText, String cancelText, String message,
			final DialogInterface.OnClickListener l, PopupWindow.OnDismissListener dismissHandler, final View tokenWindow) {
		if(tokenWindow != null) {
			View contentView = LayoutInflater.from(context).inflate(R.layout.custom_okay_cancel_alert, null, false);

			Measures measures = Measures.getInstance(context);
			int dialogWidth = measures.getDialogWidth();
			// Integer math: a dialog width of 600 gives a height of 400, and 500 gives 333.
			int dialogHeight = dialogWidth * 2 / 3;
			final PopupWindow alert = new PopupWindow(contentView, dialogWidth, dialogHeight, true);
			alert.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.alert_bg));
			alert.setOnDismissListener(dismissHandler);
			TextView text = (TextView) contentView.findViewById(R.id.text); text.setText(message);
			Button dialogOk = (Button) contentView.findViewById(R.id.dialogButtonOK);
			Button dialogCancel = (Button) contentView.findViewById(R.id.dialogButtonCancel);
			dialogOk.setText(okayText);
			dialogCancel.setText(cancelText);
			dialogCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					l.onClick(null, R.id.dialogButtonCancel);
					alert.dismiss();
				}
			});
			dialogOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					l.onClick(null, R.id.dialogButtonOK);
					alert.dismiss();
				}
			});

			tokenWindow.post(new Runnable() {
				public void run() {
					alert.showAtLocation(tokenWindow, Gravity.CENTER, 0, 0);
				}
			});
		}
	}
	/**
	 * The checkbox starts checked, so pressing OK without touching it runs doExtra. l may be null,
	 * in which case OK only dismisses.
	 */
	public static void showWithOptionNoticeAlert(Context context, final View tokenWindow, String alertText, String optionText, final WithOptionNoticeAlertHandler l) {
		if(tokenWindow != null) {
			View contentView = LayoutInflater.from(context).inflate(R.layout.custom_with_option_notice_alert, null, false);

			Measures measures = Measures.getInstance(context);
			int dialogWidth = measures.getDialogWidth();
			int dialogHeight = dialogWidth;
			final PopupWindow alert = new PopupWindow(contentView, dialogWidth, dialogHeight, true);
			
			TextView text = (TextView) contentView.findViewById(R.id.text); text.setText(alertText);
			final CheckBox cb = (CheckBox) contentView.findViewById(R.id.chkIos);
			cb.setText(optionText);
			cb.setChecked(true);
			Button dismissBtn = (Button) contentView.findViewById(R.id.dialogButtonOK);
			dismissBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(cb.isChecked()) {
						if(l != null) l.doExtra();
					}
					alert.dismiss();
				}
			});

			tokenWindow.post(new Runnable() {
				public void run() {
					alert.showAtLocation(tokenWindow, Gravity.CENTER, 0, 0);
				}
			});
		}
	}

	/**
	 * Shows the message in the custom_toast layout, centred vertically, for the given Toast
	 * duration.
	 */
	public static void showCustomToast(Context context, String message, int duration) {
		if(customToast != null) customToast.cancel();
		View layout = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);

		TextView text = (TextView) layout.findViewById(R.id.text); text.setText(message);
		
		customToast = new Toast(context);
		customToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		customToast.setDuration(duration);
		customToast.setView(layout);
		customToast.show();
	}
		
	/**
	 * A null activity is ignored. Because the box is cancelable, the user can close it, which
	 * detaches it from its fragment manager. That detachment is what lets the check below show it
	 * again.
	 */
	public static void showLoadingBox(FragmentActivity context, String text) {
    	if(context != null) {
    		if(loadingBox == null) {
    			loadingBox = new LoadingBox();
    			loadingBox.setCancelable(true);
    		}
    		if(text != null && !text.isEmpty()) loadingBox.setText(text);
    		// A box shown and not hidden is not shown again, unless it left its fragment manager
    		// (cancelled by the user, or its activity gone).
    		if(!loadingBoxShown || loadingBox.getFragmentManager() == null) loadingBox.show(context.getSupportFragmentManager(), "loadingBox");
    		// Set even when the show was skipped, because the box is then still counted as up.
    		loadingBoxShown = true;
    	}
	}

 	/**
 	 * Does nothing before the first show. When the check below fails, loadingBoxShown stays true,
 	 * so the next showLoadingBox does not add the box again while it is still attached.
 	 */
 	public static void hideLoadingBox() {
		if(loadingBox != null) {
			// Allowing state loss lets this run even after the activity has saved its state. The
			// fragment manager is set as soon as show is called, so a show not yet added is
			// dismissed too; one being added but not yet up is left alone.
			if(loadingBox.isVisible() || !loadingBox.isAdded() && loadingBox.getFragmentManager() != null) {
				loadingBox.dismissAllowingStateLoss();
				loadingBoxShown = false;
			}
		}
	} 	

	/**
	 * Replaces any plain toast still on screen with the new message.
	 */
	public static void showToast(Context context, CharSequence message, int duration) {
		if(toast != null) toast.cancel();
		toast = Toast.makeText(context, message, duration);
		toast.show();
	} 
	
}

/*
 * Shares text into WeChat by sending an explicit ACTION_SEND intent to one of two named activities
 * in its package, with the title as the subject when one is given. The share methods add the link
 * only when the text lacks it, while the recommend methods send the text as it is. When WeChat is
 * missing, the intent has no target and a toast says so.
 */
package com.priravia.sns;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.priravia.R;
import com.priravia.utils.DialogUtils;

/**
 * WeChat sharing without the WeChat SDK: the text is handed to the WeChat app's own share
 * screens, ShareImgUI for a friend and ShareToTimeLineUI for Moments.
 */
public class SnsTecentService {
	private static final String WX_PACKAGE = "com.tencent.mm";
	private static final String WX_FRIEND_UI = "com.tencent.mm.ui.tools.ShareImgUI";
	private static final String WX_TIMELINE_UI = "com.tencent.mm.ui.tools.ShareToTimeLineUI";

	public static void recommandToWX(Context context, String text) {
		send(context, WX_FRIEND_UI, null, text);
	}

	public static void recommandToPengyou(Context context, String text) {
		send(context, WX_TIMELINE_UI, null, text);
	}

	public static void shareToWX(Context context, String title, String text, int audioId, String url) {
		send(context, WX_FRIEND_UI, title, withLink(text, url));
	}

	public static void shareToPengyou(Context context, String title, String text, int audioId, String url) {
		send(context, WX_TIMELINE_UI, title, withLink(text, url));
	}

	/**
	 * Callers build the text with share_text_format, which already holds the link; it is appended
	 * only when missing.
	 */
	private static String withLink(String text, String url) {
		// For text "Listen x" and url u the result is "Listen x u". A null or empty url, or a text
		// that already contains u, leaves the text unchanged.
		if (url == null || url.isEmpty() || text.contains(url)) {
			return text;
		}
		return text + " " + url;
	}

	private static void send(Context context, String shareUi, String title, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// An explicit component, so only WeChat's share screen can receive the text and no chooser
		// is shown.
		intent.setComponent(new ComponentName(WX_PACKAGE, shareUi));
		intent.setType("text/plain");
		if (title != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The context may be a view's context rather than an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			DialogUtils.showCustomToast(context, context.getString(R.string.wechat_not_installed), Toast.LENGTH_SHORT);
		}
	}
}

package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Small working replacement for the Umeng feedback SDK (not served as a jar; its page and its
 * server can't be had): startFeedbackActivity opens a plain dialog of its own where the user writes
 * feedback and sends it. Sending posts the text as form field "content" to FEEDBACK_URL (here the
 * replacement server in stubs/java/stubs/server, reached through the JVM's proxy setting) on a
 * background thread; the dialog then says whether it was sent. An empty text is not sent.
 */
public class FeedbackAgent {
	private static final String FEEDBACK_URL = "http://feedback.umeng.example/feedback/send";

	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void startFeedbackActivity() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText input = new EditText(context);
		input.setHint("请写下您的意见或建议");
		input.setMinLines(3);
		final TextView status = new TextView(context);
		layout.addView(input);
		layout.addView(status);
		final AlertDialog dialog = new AlertDialog.Builder(context).setTitle("意见反馈").setView(layout)
				.setPositiveButton("发送", null).setNegativeButton("关闭", null).create();
		dialog.show();
		// Set after show, so that a tap on send leaves the dialog open to tell how it went.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View send) {
				final String content = input.getText().toString().trim();
				if (content.isEmpty()) {
					status.setText("请先写下反馈内容");
					return;
				}
				send.setEnabled(false);
				status.setText("正在发送…");
				new Thread() {
					@Override
					public void run() {
						final boolean sent = post(content);
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								send.setEnabled(true);
								if (sent) {
									input.setText("");
								}
								status.setText(sent ? "反馈已发送，谢谢！" : "发送失败，请稍后再试");
							}
						});
					}
				}.start();
			}
		});
	}

	private static boolean post(String content) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(FEEDBACK_URL).openConnection();
			try {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = c.getOutputStream();
				out.write(("content=" + URLEncoder.encode(content, "UTF-8")).getBytes("UTF-8"));
				out.close();
				return c.getResponseCode() == HttpURLConnection.HTTP_OK;
			} finally {
				c.disconnect();
			}
		} catch (IOException e) {
			return false;
		}
	}
}

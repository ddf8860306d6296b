package com.umeng.fb;

import android.content.Context;
import android.util.Log;

/**
 * Plain stand-in for the Umeng feedback SDK (not served as a jar): there is no feedback service to
 * open, so the request is only logged.
 */
public class FeedbackAgent {

	public FeedbackAgent(Context context) {
	}

	public void startFeedbackActivity() {
		Log.d("FeedbackAgent", "startFeedbackActivity");
	}
}

package com.iflytek.speech;

/**
 * Replacement for the iFlytek speech SDK's error (the SDK is not served as a jar): carries the
 * TextToSpeech error code.
 */
public class SpeechError extends Exception {

	public SpeechError(int errorCode) {
		super("TextToSpeech error " + errorCode);
	}
}

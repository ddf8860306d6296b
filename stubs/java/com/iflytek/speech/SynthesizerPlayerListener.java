package com.iflytek.speech;

/**
 * Replacement for the iFlytek speech SDK's player listener (the SDK is not served as a jar).
 * SynthesizerPlayer calls it on the main thread.
 */
public interface SynthesizerPlayerListener {
	void onEnd(SpeechError error);

	void onBufferPercent(int percent, int beginPos, int endPos);

	void onPlayBegin();

	void onPlayPaused();

	void onPlayResumed();

	void onPlayPercent(int percent, int beginPos, int endPos);
}

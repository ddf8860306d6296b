package com.iflytek.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;

/**
 * Replacement for the iFlytek speech SDK's synthesizer player (the SDK is not served as a jar): the
 * text is handed on to Android's own TextToSpeech, in Chinese, and the listener hears back on the
 * main thread.
 * TextToSpeech cannot pause, so pause stops the speech and resume speaks on from the last word
 * reached. cancel ends silently, without onEnd.
 */
public class SynthesizerPlayer {
	public enum State {
		IDLE, PLAYING, PAUSED
	}

	private final TextToSpeech tts;
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean ready;
	private State state = State.IDLE;
	private SynthesizerPlayerListener listener;
	private String text;
	private int offset; // where the utterance in the engine starts within text
	private int reached; // start of the last word spoken
	private int utterance; // only callbacks of this utterance id count
	private boolean begun;

	public static SynthesizerPlayer createSynthesizerPlayer(Context context, String params) {
		// params (the iFlytek app id) mean nothing to TextToSpeech
		return new SynthesizerPlayer(context);
	}

	private SynthesizerPlayer(Context context) {
		tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(final int status) {
				main.post(new Runnable() {
					public void run() {
						ready = status == TextToSpeech.SUCCESS;
						// the iFlytek voices are Mandarin ones, whatever the device's locale
						if (ready) tts.setLanguage(Locale.CHINA);
						if (state != State.PLAYING) return;
						if (ready) {
							speak();
						} else {
							end(new SpeechError(status));
						}
					}
				});
			}
		});
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String id) {
				onMain(id, new Runnable() {
					public void run() {
						if (!begun) {
							begun = true;
							listener.onBufferPercent(100, 0, text.length());
							listener.onPlayBegin();
						}
					}
				});
			}

			@Override
			public void onRangeStart(String id, final int start, final int end, int frame) {
				onMain(id, new Runnable() {
					public void run() {
						reached = offset + start;
						listener.onPlayPercent((offset + end) * 100 / text.length(), offset + start, offset + end);
					}
				});
			}

			@Override
			public void onDone(String id) {
				onMain(id, new Runnable() {
					public void run() {
						end(null);
					}
				});
			}

			@Override
			public void onError(String id) {
				onMain(id, new Runnable() {
					public void run() {
						end(new SpeechError(TextToSpeech.ERROR));
					}
				});
			}
		});
	}

	/** Runs r on the main thread if id is still the utterance playing. */
	private void onMain(final String id, final Runnable r) {
		main.post(new Runnable() {
			public void run() {
				if (state == State.PLAYING && id.equals(String.valueOf(utterance))) r.run();
			}
		});
	}

	private void speak() {
		utterance++;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(utterance));
		final int r = tts.speak(text.substring(offset), TextToSpeech.QUEUE_FLUSH, params);
		if (r != TextToSpeech.SUCCESS) {
			onMain(String.valueOf(utterance), new Runnable() {
				public void run() {
					end(new SpeechError(r));
				}
			});
		}
	}

	private void end(SpeechError error) {
		state = State.IDLE;
		utterance++;
		listener.onEnd(error);
	}

	public void setSpeed(int speed) {
		// iFlytek speed runs 0-100 with 50 as normal
		tts.setSpeechRate(speed / 50f);
	}

	public void setVoiceName(String voiceName) {
		// "xiaoyu" is the male voice, the others female
		tts.setPitch("xiaoyu".equals(voiceName) ? 0.7f : 1.0f);
	}

	public void playText(String text, String params, SynthesizerPlayerListener listener) {
		this.text = text;
		this.listener = listener;
		offset = 0;
		reached = 0;
		begun = false;
		state = State.PLAYING;
		if (ready) speak();
	}

	public void pause() {
		if (state != State.PLAYING) return;
		state = State.PAUSED;
		utterance++;
		tts.stop();
		offset = reached;
		listener.onPlayPaused();
	}

	public void resume() {
		if (state != State.PAUSED) return;
		state = State.PLAYING;
		listener.onPlayResumed();
		if (ready) speak();
	}

	public void cancel() {
		state = State.IDLE;
		utterance++;
		tts.stop();
	}

	public State getState() {
		return state;
	}

	public void Destory() {
		cancel();
		tts.shutdown();
	}
}

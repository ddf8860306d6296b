/*
 * Speaks the text of a TTSAudio through the iFlytek SynthesizerPlayer and reports its callbacks to
 * the UpdateListener. prepare only records the audio, and play applies the voice and speed before
 * speaking the source text. Progress arrives in percent, so onLoaded reports 100 as the duration
 * to put both on one scale. The pause and playing checks compare the synthesizer's state by its
 * name.
 */
package com.priravia.player;

import android.content.Context;
import android.preference.PreferenceManager;

import com.iflytek.speech.SpeechError;
import com.iflytek.speech.SynthesizerPlayer;
import com.iflytek.speech.SynthesizerPlayerListener;
import com.priravia.R;
import com.priravia.object.Audio;
import com.priravia.object.TTSAudio;

public class TTSPlayer extends Player implements SynthesizerPlayerListener {
	private Audio							audioInPlaying;

	private SynthesizerPlayer	ttsPlayer;

	public TTSPlayer(Context context, UpdateListener listener) {
		super(context, listener);
		ttsPlayer =
		    SynthesizerPlayer.createSynthesizerPlayer(context,
		        "appid=YOUR_APP_ID");
	}

	@Override
	public void prepare(Audio audio, boolean cache) {
		updateListener.onPrepareStart();
		this.audioInPlaying = audio;
	}

	@Override
	public void play() {
		if (audioInPlaying == null
		    || !TTSAudio.class.isInstance(audioInPlaying)) return;

		TTSAudio tts = (TTSAudio) audioInPlaying;
		// The preference tts_gender, true by default, picks "xiaoyan" when true and "xiaoyu" when
		// false. This overwrites any voice already set on the audio.
		tts.setVoice(PreferenceManager.getDefaultSharedPreferences(context)
		    .getBoolean("tts_gender", true) ? "xiaoyan" : "xiaoyu");

		// -1 means unset, so the synthesizer keeps its current speed.
		if (tts.getSpeed() != -1) {
			ttsPlayer.setSpeed(tts.getSpeed());
		}

		if (!tts.getVoice().isEmpty()) {
			ttsPlayer.setVoiceName(tts.getVoice());
		}

		// Cancels any text still playing so the new text does not overlap it. This object receives
		// the playback callbacks.
		ttsPlayer.cancel();
		ttsPlayer.playText(tts.getSource(), "bft=5", this);
	}

	@Override
	public void onEnd(SpeechError error) {
		// A non-null error reports speech_error; otherwise the text finished and completion is
		// reported.
		if (error != null) {
			updateListener.onError(R.id.speech_error);
		} else {
			updateListener.onPlayComplete();
		}
	}

	@Override
	public void onBufferPercent(int progress, int beginPos, int endPos) {
		updateListener.onBuffering(progress);
	}

	@Override
	public void onPlayBegin() {
		if (isPlaying()) {
			// Sends 100 as the duration because onPlayPercent reports progress from 0 to 100.
			updateListener.onLoaded(100);
			updateListener.onPlaying();
		}
	}

	@Override
	public void onPlayPaused() {
	}

	@Override
	public void onPlayPercent(int percent, int beginPos, int endPos) {
		updateListener.onProgress(percent);
	}

	@Override
	public void onPlayResumed() {
	}

	@Override
	public void destroy() {
		ttsPlayer.Destory();
	}

	@Override
	public void pause() {
		// Skips pause when the state name is already PAUSED.
		if (!ttsPlayer.getState().toString().equals("PAUSED")) {
			ttsPlayer.pause();
		}
	}

	@Override
	public void resume() {
		// Resumes only when the state name is not PLAYING.
		if (!this.isPlaying()) {
			ttsPlayer.resume();
		}
	}

	@Override
	public void stop() {
		ttsPlayer.cancel();
	}

	@Override
	public boolean isPlaying() {
		return ttsPlayer.getState().toString().equals("PLAYING");
	}

	@Override
	public void seekTo(int msec) {
		// seek is not supported
	}
}

/*
 * The contract every playback engine implements. Callers set the item with prepare and start it
 * with play, then control it with pause, resume, stop and seekTo. Engines report loading,
 * progress, completion and errors back through one UpdateListener given at construction.
 */
package com.priravia.player;

import android.content.Context;

import com.priravia.object.Audio;

public abstract class Player {
	protected UpdateListener	updateListener	= null;
	protected Context		context;

	public Player(Context context, UpdateListener listener) {
		updateListener = listener;
		this.context = context;
	}

	public abstract void prepare(Audio audio, boolean cache);

	public abstract void play();

	public abstract void pause();

	public abstract void resume();

	public abstract void stop();

	public abstract boolean isPlaying();

	public abstract void destroy();

	public abstract void seekTo(int msec);

	/**
	 * The callbacks an engine reports through. Units follow each engine: StreamPlayer reports
	 * milliseconds, while TTSPlayer reports percent and gives 100 as the duration.
	 */
	public interface UpdateListener {
		void onPlaying();

		void onLoaded(int duration);

		void onPlayComplete();
		
		void onNewPlaylist();

		void onPrepareStart();

		void onBuffering(int bufferPercent);

		void onProgress(int currentMiliSevonds);

		void onSeekComplete(int currentMiliSevonds);

		void onError(int errorCode);
	}
}

/*
 * Plays streamed or locally cached audio, and asset files, through one reused MediaPlayer. prepare
 * only records the audio and notifies the listener. play picks a cached file over the URL if one
 * exists, resets the player and starts asynchronous preparation. onPrepared then starts playback,
 * reports the duration and begins a progress loop every 500 ms that runs while the player is
 * playing. MediaPlayer errors reach the listener as one of two resource ids.
 */
package com.priravia.player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.priravia.R;
import com.priravia.object.Audio;
import com.priravia.object.StreamingAudio;
import com.priravia.utils.StorageUtils;

import java.io.File;
import java.io.IOException;

public class StreamPlayer extends Player implements MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
    MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener {

	/**
	 * Milliseconds between progress reports.
	 */
	private static final int		PROGRESS_REFRESH_RATE	= 500;
	private static final int		SHOW_PROGRESS			= 1;

	private MediaPlayer				mediaPlayer				= null;
	private Audio					audioInPlaying;

	public StreamPlayer(Context context, UpdateListener listener) {
		super(context, listener);
		// A single MediaPlayer serves every source. It is reset before each new data source and
		// released in destroy.
		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setOnCompletionListener(this);
		this.mediaPlayer.setOnErrorListener(this);
		this.mediaPlayer.setOnPreparedListener(this);
		this.mediaPlayer.setOnSeekCompleteListener(this);
		// STREAM_MUSIC is the starting stream type; playFromAsset replaces it with its own
		// argument.
		this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		this.mediaPlayer.setOnInfoListener(this);
		this.mediaPlayer.setOnBufferingUpdateListener(this);
		this.mediaPlayer.setOnSeekCompleteListener(this);
	}

	@Override
	public void pause() {
		if (isPlaying()) {
			try {
				mediaPlayer.pause();
			} catch (IllegalStateException e) {
				return;
			}
		}
	}

	@Override
	public void prepare(Audio audio, boolean cache) {
		// Nothing is loaded here; loading begins in play().
		updateListener.onPrepareStart();
		audioInPlaying = audio;
	}

	public void playFromAsset(int streamType, String fileName) {
		if (fileName == null || fileName.isEmpty()) return;
		try {
			mediaPlayer.setAudioStreamType(streamType);
			AssetFileDescriptor afd = context.getAssets().openFd(fileName);
			// reset returns the player to the idle state, where setDataSource is allowed.
			mediaPlayer.reset();
			try {
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			} finally {
				// The player keeps its own copy of the descriptor.
				afd.close();
			}
			// onPrepared starts playback once preparation finishes.
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void play() {
		// Anything that is not a StreamingAudio is ignored without telling the listener.
		if (audioInPlaying == null
		    || !StreamingAudio.class.isInstance(audioInPlaying)) return;

		try {
			StreamingAudio streamingAudio = (StreamingAudio) audioInPlaying;
			String uriString = streamingAudio.getSourceUri();
			// The cache file name comes from the URL, so the same URL always maps to the same file
			// under FILE_ROOT.
			String cacheFileName = StorageUtils.getFileNameFromUrl(uriString);

			// prefer a locally cached copy over streaming
			File cacheFile =
			    new File(StorageUtils.FILE_ROOT, cacheFileName);
			if (cacheFile.exists()) {
				uriString = cacheFile.getPath();
			}

			mediaPlayer.reset();
			mediaPlayer.setDataSource(uriString);
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// Only I/O failures reach the listener; argument and state errors are just logged.
			updateListener.onError(R.id.io_error);
		}
	}

	@Override
	public void resume() {
		if (!isPlaying()) {
			try {
				mediaPlayer.start();
			} catch (IllegalStateException e) {
				return;
			}

			// The progress loop restarts only if start actually took effect.
			if (isPlaying()) {
				progressHandler.sendEmptyMessage(SHOW_PROGRESS);
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Runs after prepareAsync finishes for both play() and playFromAsset, so either path
		// starts automatically.
		mediaPlayer.start();
		updateListener.onLoaded(mp.getDuration());
		if (isPlaying()) {
			updateListener.onPlaying();
			progressHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO or -1002 is reported as an I/O error, any
		// other error as unknown. Returning true marks every error as handled, so MediaPlayer does
		// not also call onCompletion.
		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN
		    && (extra == MediaPlayer.MEDIA_ERROR_IO || extra == -1002)) {
			updateListener.onError(R.id.io_error);
		} else {
			updateListener.onError(R.id.unknown_error);
		}
		return true;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		updateListener.onPlayComplete();
		// Ends the progress loop so no position is reported after completion.
		progressHandler.removeMessages(SHOW_PROGRESS);
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		updateListener.onBuffering(percent);
	}

	private void onProgressUpdate(int currentMiliSevonds) {
		updateListener.onProgress(currentMiliSevonds);
	}

	@Override
	public boolean isPlaying() {
		boolean playing = false;
		try {
			// MediaPlayer throws IllegalStateException in some states, for example after release.
			// That case counts as not playing.
			playing = mediaPlayer.isPlaying();
		} catch (IllegalStateException e) {
			return false;
		}

		return playing;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		updateListener.onSeekComplete(mp.getCurrentPosition());
	}

	@Override
	public void destroy() {
		// Pending progress messages are removed before the player is released, so no queued tick
		// reads the player after release.
		progressHandler.removeMessages(SHOW_PROGRESS);
		progressHandler = null;
		stop();
		// After release this player cannot be used again.
		mediaPlayer.release();
	}

	@Override
	public void stop() {
		try {
			mediaPlayer.stop();
		} catch (IllegalStateException e) {
			return;
		}
	}

	private Handler	progressHandler	= new Handler() {
										@Override
										public void handleMessage(Message msg) {
											switch (msg.what) {
											case SHOW_PROGRESS:
												// The loop stops itself as soon as playback is not
												// running.
												if (isPlaying()) {
													int pos =
													    mediaPlayer
													        .getCurrentPosition();
													onProgressUpdate(pos);
													msg = obtainMessage(SHOW_PROGRESS);
													// The delay lines the next tick up with the next 500
													// ms mark. For example, at position 1230 ms, 1230 %
													// 500 is 230, so the delay is 270 ms and the next
													// report lands near 1500 ms.
													sendMessageDelayed(msg,
													    PROGRESS_REFRESH_RATE
													        - (pos % PROGRESS_REFRESH_RATE));
												}
												break;
											}
										}
									};

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Every info event is marked as handled, and none triggers any action.
		return true;
	}

	@Override
	public void seekTo(int msec) {
		// The listener hears the new position from onSeekComplete once the seek finishes.
		this.mediaPlayer.seekTo(msec);

	}
}

/*
 * A mutable bean for the playing audio's parent title, its own title, its duration and its id; it
 * applies no checks to any of them.
 */
package com.priravia.object;

/**
 * What the player tells the screens about the audio in play.
 */
public class AudioUIControlParams {
	private String parentTitle;
	private String audioTitle;
	private int audioDuration;
	private int audioId;

	public String getParentTitle() {
		return parentTitle;
	}

	public void setParentTitle(String parentTitle) {
		this.parentTitle = parentTitle;
	}

	public String getAudioTitle() {
		return audioTitle;
	}

	public void setAudioTitle(String audioTitle) {
		this.audioTitle = audioTitle;
	}

	public int getAudioDuration() {
		return audioDuration;
	}

	public void setAudioDuration(int audioDuration) {
		this.audioDuration = audioDuration;
	}

	public int getAudioId() {
		return audioId;
	}

	public void setAudioId(int audioId) {
		this.audioId = audioId;
	}
}

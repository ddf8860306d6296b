/*
 * A text-to-speech audio that carries a voice name, a speed and the source text to speak. It
 * crosses process boundaries as a Parcelable. writeToParcel writes id, title, voice, speed and
 * source in that order, and the Parcel constructor reads them back in the same order.
 */
package com.priravia.object;

import android.os.Parcel;
import android.os.Parcelable;

public class TTSAudio extends Audio implements Audio.TTSable {
	private String					voice	= "";
	/**
	 * -1 means no speed has been set; TTSPlayer then leaves the synthesizer's speed unchanged.
	 */
	private int						speed	= -1;
	private String					source	= "";

	public static Parcelable.Creator<TTSAudio>	CREATOR	= new Parcelable.Creator<TTSAudio>() {

												@Override
												public TTSAudio createFromParcel(
													Parcel parcel) {
													return new TTSAudio(parcel);
												}

												@Override
												public TTSAudio[] newArray(
													int size) {
													return new TTSAudio[size];
												}

												public TTSAudio[] TTSAudio(
													int size) {
													return new TTSAudio[size];
												}

											};

	/**
	 * Reads must follow writeToParcel's order exactly. Swapping two reads of the same type would
	 * put wrong values into fields without any error.
	 */
	public TTSAudio(Parcel parcel) {
		setId(parcel.readInt());
		this.title = parcel.readString();
		this.voice = parcel.readString();
		this.speed = parcel.readInt();
		this.source = parcel.readString();
	}

	public TTSAudio() {
		super();
	}

	public void setVoice(String voice) {
		this.voice = voice;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@Override
	public String getVoice() {
		return voice;
	}

	@Override
	public int getSpeed() {
		return speed;
	}

	@Override
	public int describeContents() {
		// 0 means the parcel holds no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(getId());
		dest.writeString(this.title);
		dest.writeString(this.voice);
		dest.writeInt(this.speed);
		dest.writeString(this.source);
	}

	@Override
	public String getSource() {
		return this.source;
	}
}

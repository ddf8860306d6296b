/*
 * Links one audio id to one channel id as an ORMLite row. The empty constructor lets ORMLite
 * create instances when it reads rows back.
 */
package com.priravia.object;

import com.j256.ormlite.field.DatabaseField;

public class AudioChannels {

    @DatabaseField
    private int audioId;

    @DatabaseField
    private int channelId;

    public AudioChannels(int audioId, int channelId) {
        this.setAudioId(audioId);
        this.setChannelId(channelId);
    }

    public AudioChannels() {

    }

    public int getAudioId() {
        return audioId;
    }

    public void setAudioId(int audioId) {
        this.audioId = audioId;
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

}

/*
 * Abstract base for parcelable audio items stored with ORMLite. It holds the title and an integer
 * primary key, while the nested interfaces describe either a streamed source URI or the speed,
 * source and voice used for text-to-speech.
 */
package com.priravia.object;

import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;

public abstract class Audio implements Parcelable {

    public enum Types {
        TTS, STREAMING
    };

    // title of audio
    @DatabaseField
    public String title;

    public interface Streamable {
        public String getSourceUri();
    }

    public interface TTSable {
        public int getSpeed();

        public String getSource();

        public String getVoice();
    }

    @DatabaseField(id = true, index = true)
    private int id;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

}

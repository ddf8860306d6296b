/*
 * Stores playback memory in the default SharedPreferences: a resume position for each parent and
 * audio, and the last played audio id for each parent. For example, parent 12 and audio 7 give the
 * position key "playingStatus12-7" and the last-played key "playingStatus12". All writes use
 * apply, which updates memory at once and writes to disk in the background.
 */
package com.priravia.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PlayingStatus {
    private static final String PREF_PREFIX = "playingStatus";
    private int parentId;
    private int audioId;
    private int playingPos;

    public int getParentId() {
        return parentId;
    }

    public int getAudioId() {
        return audioId;
    }

    public int getPlayingPos() {
        return playingPos;
    }

    public PlayingStatus(int parentId, int audioId, int playingPos) {
        this.parentId = parentId;
        this.audioId = audioId;
        this.playingPos = playingPos;
    }

    public static PlayingStatus getInstance(Context context, int parentId, int audioId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        int pos = sp.getInt(getKey(parentId, audioId), 0);
        // A stored 0 and a missing key both read as 0, so position 0 returns null, the same as no
        // saved status.
        if (pos != 0) return new PlayingStatus(parentId, audioId, pos);
        else return null;
    }
    
    public static int getLastPlayed(Context context, int parentId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Returns 0 when no audio has been recorded for this parent.
        return sp.getInt(getLastPlayedKey(parentId), 0);
    }

    public static void saveLastPlayed(Context context, int parentId, int audioId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(getLastPlayedKey(parentId), audioId);
        editor.apply();
    }
    
    public static String getLastPlayedKey(int parentId) {
        return PREF_PREFIX + parentId;
    }
    
    public static void removeLastPlayed(Context context, int parentId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(getLastPlayedKey(parentId));
        editor.apply();
    }

    private static String getKey(int parentId, int audioId) {
        return PREF_PREFIX + parentId + "-" + audioId;
    }

    /**
     * A position of 0 saved here will read back from getInstance as null.
     */
    public void saveStatus(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(getKey(parentId, audioId), playingPos);
        editor.apply();
    }
    
    public static void removeStatus(Context context, int parentId, int audioId) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(getKey(parentId, audioId));
        editor.apply();
    }
}

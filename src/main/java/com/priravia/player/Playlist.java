/*
 * An ordered list of audios with a cursor that follows Iterator. The cursor starts at -1, before
 * the first item, and next moves it forward one step. Audios can be appended or inserted at any
 * time, and hasNext reads the current size on each call. Each constructor also records in
 * preferences whether offline mode was off when the list was made.
 */
package com.priravia.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.priravia.object.Audio;
import com.priravia.utils.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class Playlist implements Iterator<Audio> {
    private ArrayList<Audio> list = null;
    /**
     * -1 means before the first item, so the first next() returns index 0.
     */
    private int currentIndex = -1;
    
    public Playlist(Context context) {
        list = Lists.newArrayList(new Audio[0]);
        this.init(context);
    }

    public Playlist(Context context, Audio... audios) {
        list = Lists.newArrayList(audios);
        this.init(context);
    }
    
    private void init(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // Stores the opposite of offlineMode, which defaults to false, so the flag is true unless
        // offline mode is on.
        editor.putBoolean("playListCreatedWhenOnline", !sp.getBoolean("offlineMode", false));
        editor.apply();
    }
    
    public void rewind() {
        currentIndex = -1;
    }
    
    public void add(Audio audio) {
        list.add(audio);
    }
    
    public void addBulk(Collection<? extends Audio> audios) {
        list.addAll(audios);
    }
    
    public void insert(int index, Audio audio) {
        // Items at index and later move up one place, but the cursor does not, so an insert at or
        // before it changes which audio getCurrentAudio returns.
        list.add(index, audio);
    }
    
    public void insertBulk(int index, Collection<? extends Audio> audios) {
        list.addAll(index, audios);
    }
    
    public Audio getCurrentAudio() {
        // Returns null both before the first next() and when the cursor is past the end.
        return (currentIndex > -1 && currentIndex < list.size())? 
                list.get(currentIndex) : null;
    }
    
    public Audio getAudioAt(int index) {
        // Not bounds-checked; an index out of range throws IndexOutOfBoundsException from
        // ArrayList.
        return list.get(index);
    }
    
    /**
     * Once the cursor is at the last index or beyond it, hasNext is false. For example, with size 3
     * and position 2, hasNext is false.
     */
    public void moveToPosition(int position) {      
        // No range check here. getCurrentAudio returns null for an out-of-range cursor, while
        // next() will throw if position plus one is past the end.
        currentIndex = position;
    }
    
    private int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public boolean hasNext() {
        // Read from the cursor and the list as they are now, so a rewind or an added audio counts.
        return currentIndex < list.size() - 1;
    }

    @Override
    public Audio next() {
        this.moveToPosition(getCurrentIndex() + 1);
        // Example: with 2 items and the cursor at -1, next returns items 0 and then 1, after which
        // hasNext is false.
        return list.get(currentIndex);
    }

    @Override
    public void remove() {
       // not supported
    }
    
    public boolean isEmpty() {
        return size() == 0;
    }

    public int size() {
        return list.size();
    }
}

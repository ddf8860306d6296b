/*
 * Keeps the listening history in the AudioListened table. Reading it returns every row, newest
 * first. Adding an item either refreshes the time of the entry with the same source URI or inserts
 * a new entry. Rows not marked as favourite are capped at HISTORY_NUMBER, and the oldest of them
 * is deleted to make room.
 */
package com.priravia.object;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class AudioListenedHistory {
    /**
     * Limit on history rows that are not favourites; favourite rows do not count toward it.
     */
    private static final int HISTORY_NUMBER = 50;

    public static List<AudioListened> getListened(DatabaseHelper dbHelper) throws SQLException {
        Dao<AudioListened, Integer> listenedAudioDao = dbHelper.getAudioListenedDao();
        List<AudioListened> listenedAudios = listenedAudioDao.queryForAll();
        // order by timestamp desc
        Collections.sort(listenedAudios, new DatetimeComparator(DatetimeComparator.DateSortType.NEWEST));
        return listenedAudios;
    }

    public static void addAudioToHistory(Context context, int parentId, int superCategoryId,
            StreamingAudio inputAudio, DatabaseHelper dbHelper) throws SQLException {
        Dao<AudioListened, Integer> listenedAudioDao = dbHelper.getAudioListenedDao();
        List<AudioListened> listenedAudios = listenedAudioDao.queryForAll();
        for (AudioListened a : listenedAudios) {
            // Matching ignores case, so URIs that differ only in letter case count as one entry.
            if (a.getSourceUri().equalsIgnoreCase(inputAudio.getSourceUri())) {
                a.setListenedAt(System.currentTimeMillis());
                listenedAudioDao.update(a);
                // two or more same value in database column of sourceUri should be avoid
                return;
            }
        }
        List<AudioListened> listenedAudoNotFavorated = listenedAudioDao.queryBuilder().where()
                .eq("isFavorated", false).query();
        AudioListened la = new AudioListened();
        la.setParentId(parentId);
        la.setSuperCategoryId(superCategoryId);
        la.copyFromStreamingAudio(context, inputAudio);
        // Example: with 50 unfavourited rows, 50 + 1 > 50, so one row is deleted before the insert
        // and the count stays at 50.
        if (listenedAudoNotFavorated.size() + 1 > HISTORY_NUMBER) {
            // history is full: sort by timestamp and remove the entry that sorts last
            Collections.sort(listenedAudoNotFavorated, new DatetimeComparator(DatetimeComparator.DateSortType.NEWEST));
            // With NEWEST ordering, as used for getListened's newest-first list, the last element
            // is the least recently listened one.
            AudioListened oldest = listenedAudoNotFavorated.get(listenedAudoNotFavorated.size() - 1);
            DeleteBuilder<AudioListened, Integer> deleteBuilder = listenedAudioDao.deleteBuilder();
            // Deletes by sourceUri rather than by id, so every row with that URI is removed.
            deleteBuilder.where().eq("sourceUri", oldest.getSourceUri());
            deleteBuilder.delete();
        }
        listenedAudioDao.createOrUpdate(la);
    }
}

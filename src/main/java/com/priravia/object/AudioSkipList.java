/*
 * Stores a set of audio ids to skip for a channel or a channel category, kept as one
 * comma-separated string column in ORMLite. The row id combines the list type ordinal and the list
 * id, so load can find the row with queryForId. Each operation parses the string into a list and
 * writes it back joined. Changes are held only in the object until the caller saves it.
 */
package com.priravia.object;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.priravia.utils.Lists;

import java.sql.SQLException;
import java.util.List;

public class AudioSkipList {

    public static enum ListTypes {
        CHANNEL, CHANNEL_CATEGORY
    };

    @DatabaseField(id = true, index = true)
    private String id;

    @DatabaseField
    private int listType;

    @DatabaseField
    private int listId;

    @DatabaseField
    private String skipIds;

    public AudioSkipList() {

    }

    public AudioSkipList(ListTypes listType, int listId) {
        this.skipIds = "";
        this.listType = listType.ordinal();
        this.listId = listId;
        // Example: CHANNEL_CATEGORY with list id 7 gives the id "1-7".
        this.id = buildSkipListId(listType, this.listId);
    }

    public void clear() {
        this.skipIds = "";
    }

    public int size() {
        return this.buildIdList().size();
    }

    /**
     * Duplicates are ignored, so each id appears at most once; for example, "3,5" plus 5 stays
     * "3,5".
     */
    public void add(int id) {
        List<Integer> ids = this.buildIdList();
        if (!ids.contains(id)) {
            ids.add(id);
            this.skipIds = TextUtils.join(",", ids);
        }
    }

    public void remove(int id) {
        List<Integer> ids = this.buildIdList();
        if (ids.contains(id)) {
            // Boxing selects remove(Object); remove(int) would remove by index instead.
            ids.remove(Integer.valueOf(id));
            this.skipIds = TextUtils.join(",", ids);
        }
    }

    public boolean contains(int id) {
        List<Integer> ids = this.buildIdList();
        return ids.contains(id);
    }

    private List<Integer> buildIdList() {
        List<Integer> ids = Lists.newMutableEmptyList();
        // An empty string splits into no elements and gives an empty list; a part that is not a
        // number throws NumberFormatException.
        String[] idsStr = TextUtils.split(skipIds, ",");
        for (int i = 0; i < idsStr.length; i++) {
            ids.add(Integer.parseInt(idsStr[i]));
        }
        return ids;
    }

    public static AudioSkipList load(ListTypes listType, int listId, Dao<AudioSkipList, String> dao)
            throws SQLException {
        String skipListId = buildSkipListId(listType, listId);
        // Returns null when no list has been saved for that type and id.
        return dao.queryForId(skipListId);
    }

    private static String buildSkipListId(ListTypes listType, int listId) {
        return new StringBuilder().append(String.valueOf(listType.ordinal())).append("-")
                .append(String.valueOf(listId)).toString();
    }

    public ListTypes getListType() {
        return ListTypes.values()[listType];
    }

    public String getId() {
        return id;
    }

    public List<Integer> getSkipIds() {
        return buildIdList();
    }

    public String getSkipIdsString() {
        return this.skipIds;
    }

}

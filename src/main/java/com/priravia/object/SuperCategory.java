/*
 * Maps a top-level category row through ORMLite and loads categories either by id or as a full
 * list sorted ascending with an OrderComparator. It also loads the category's channel categories,
 * caching them after the first query, and its cached audios on every call. Both child lookups
 * filter on the superCategoryId column and read one static DatabaseHelper that every instance
 * shares. That helper must be set before either lookup runs. getSuperCategoryById sets it when it
 * finds a row, and setDbHelper sets it directly; getAllCategories does not set it.
 */
package com.priravia.object;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.priravia.utils.Lists;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class SuperCategory implements OrderComparable {
    /**
     * Interface fields are implicitly public static final, so these are compile-time int
     * constants.
     */
    public interface Types {
        public int NEWS = 1;
        public int ENTERTAINMENT = 3;
        public int NOVEL = 4;
        public int MUSIC = 5;
    }

    /**
     * The primary key is used by queryForId, and child queries match it against their
     * superCategoryId column.
     */
    @DatabaseField(id = true, index = true)
    private int id;
    @DatabaseField
    private String title;
    /**
     * Returned by getOrder, which the OrderComparator in getAllCategories reads.
     */
    @DatabaseField
    private int order;
    @DatabaseField
    private boolean canCustomize;
    @DatabaseField
    private boolean canSubscribe;
    /**
     * Starts false, and setHasCachedAudios can only turn it on; no method here turns it back off.
     */
    @DatabaseField
    private boolean hasCachedAudios = false;

    /**
     * Not a database column. It stays null until getChannelCategories succeeds once.
     */
    private List<ChannelCategory> channelCategories;
    /**
     * Static, so a setDbHelper call on any instance replaces the helper that all instances use.
     */
    private static DatabaseHelper dbHelper;


    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns null if no row has the id or the query throws. A found category also makes the given
     * helper the shared helper for every instance.
     */
    public static SuperCategory
        getSuperCategoryById(int id, DatabaseHelper db) {

        SuperCategory superCategory = null;
        try {
            superCategory =
                db.getSuperCategoryDao()
                    .queryForId(id);

            if (superCategory != null) {
                superCategory.setDbHelper(db);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return superCategory;
    }

    public static List<SuperCategory>
        getAllCategories(
            DatabaseHelper db) {

        // The query results are copied into a mutable list so that they can be sorted in place. If
        // the query throws, the empty list is sorted and returned instead of null.
        List<SuperCategory>
            retList = Lists.newMutableEmptyList();

        try {
            List<SuperCategory>
                superCategories =
                    db.getSuperCategoryDao()
                        .queryForAll();

            for (SuperCategory category : superCategories) {
                retList.add(category);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // For example, rows with order 3, 1 and 2 come back as 1, 2, 3 when sorted ascending.
        Collections.sort(
            retList,
            new OrderComparator(
                OrderComparator.OrderType.ASC));

        return retList;
    }

    public List<ChannelCategory>
        getChannelCategories() {

        // A successful query is cached and not repeated. If the query throws, the field stays
        // null, so this call returns null and the next call tries again.
        if (channelCategories == null) {
            try {
                Dao<ChannelCategory, Integer>
                    channelCategoryDao =
                        dbHelper.getChannelCategoryDao();

                QueryBuilder<ChannelCategory, Integer>
                    qb = channelCategoryDao.queryBuilder();

                channelCategories =
                    qb
                        .where()
                        .eq("superCategoryId", this.id)
                        .query();

                // Each child gets the same helper so it can run its own queries later.
                for (ChannelCategory category : channelCategories) {
                    category.setDbHelper(dbHelper);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return channelCategories;
    }

    @Override
    public String toString() {
        return title;
    }

    public void setDbHelper(DatabaseHelper helper) {
        dbHelper = helper;
    }

    public boolean hasCachedAudios() {
        return hasCachedAudios;
    }

    public void setHasCachedAudios() {
        hasCachedAudios = true;
    }

    public List<AudioCached> getCachedAudios() {
        // Returns this empty immutable list if the query throws. Results are not cached, so each
        // call queries again.
        List<AudioCached>
            retList = Lists.newImmutableEmptyList();

        try {
            Dao<AudioCached, Integer>
                cachedAudioDao =
                    dbHelper.getAudioCachedDao();

            retList =
                cachedAudioDao.queryBuilder()
                    .where()
                    .eq("superCategoryId", this.id)
                    .query();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return retList;
    }

    public boolean canCustomize() {
        return canCustomize;
    }

    public boolean canSubscribe() {
        return canSubscribe;
    }

    public void setCanCustomzie() {
        this.canCustomize = true;
    }

    public void setCanSubscribe() {
        this.canSubscribe = true;
    }
}

/*
 * Opens the app's SQLite database through ORMLite, creating seven tables and seeding default rows
 * when the database is first created. Each DAO getter builds its DAO on first use and caches it in
 * a field; close() clears those fields so that later calls build new ones. onUpgrade adds the
 * updatedAt column to the Channel table. emptyChannelTable and emptyChannelCategoryTable clear a
 * table by dropping it and creating it again.
 */
package com.priravia.object;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.priravia.R;
import com.priravia.io.RemoteExecutor;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper{
	
	private static final String DATABASE_NAME = "zhaibo.db";
	/**
	 * Raising this value makes the SQLite open helper call onUpgrade for an existing database the
	 * next time it is opened.
	 */
	private static final int DATABASE_VERSION = 73;
	
	/**
	 * Kept so that seeding can read localized titles from string resources.
	 */
	private Context context;
	
	private Dao<SuperCategory, Integer> superCategoryDao;
	private Dao<ChannelCategory, Integer> channelCategoryDao;
	private Dao<Channel, Integer> channelDao;
	private Dao<RemoteSyncStatus, Integer> remoteSyncStatusDao;
	private Dao<AudioCached, Integer> audioCachedDao;
	private Dao<AudioSkipList, String> audioSkipListDao;
	private Dao<AudioListened, Integer> audioListenedDao;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Tables are created before seeding because the default rows are inserted through DAOs for
		// the tables just made.
		try {
			this.createTables();
			this.setDefaultData();
		} catch(SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}
	
	private void setDefaultData() throws java.sql.SQLException {
		this.setDefSuperCategories();
		this.setDefSyncStatus();
	}
	
	/**
	 * Seeds one sync-status row for channel categories and one for channels, each with an empty
	 * hash.
	 */
	private void setDefSyncStatus() throws java.sql.SQLException{
		RemoteSyncStatus status = new RemoteSyncStatus();
		status.setSyncAction(RemoteExecutor.RemoteActions.SYNC_CHANNEL_CATEGORIES);
		status.setSyncHash("");
		this.getRemoteSyncStatusDao().create(status);
		
		RemoteSyncStatus status1 = new RemoteSyncStatus();
		status1.setSyncAction(RemoteExecutor.RemoteActions.SYNC_CHANNELS);
		status1.setSyncHash("");
		this.getRemoteSyncStatusDao().create(status1);
	}
	
	/**
	 * Seeds four super categories with orders NEWS 1, ENTERTAINMENT 2, NOVEL 3 and MUSIC 4; only
	 * NEWS calls setCanSubscribe, NOVEL and ENTERTAINMENT call setCanCustomzie, and all but MUSIC
	 * call setHasCachedAudios.
	 */
	private void setDefSuperCategories() throws java.sql.SQLException {
		SuperCategory newsCategory = new SuperCategory();
		newsCategory.setId(SuperCategory.Types.NEWS);
		newsCategory.setOrder(1);
		newsCategory.setTitle(this.context.getString(R.string.news_cat_title));
		newsCategory.setCanSubscribe();
		newsCategory.setHasCachedAudios();
		this.getSuperCategoryDao().create(newsCategory);
		
		SuperCategory novel = new SuperCategory();
		novel.setId(SuperCategory.Types.NOVEL);
		novel.setOrder(3);
		novel.setTitle(this.context.getString(R.string.novel_cat_title));
		novel.setCanCustomzie();
		novel.setHasCachedAudios();
		this.getSuperCategoryDao().create(novel);
		

		SuperCategory ent = new SuperCategory();
		ent.setId(SuperCategory.Types.ENTERTAINMENT);
		ent.setTitle(this.context.getString(R.string.entertainment_cat_title));
		ent.setCanCustomzie();
		ent.setOrder(2);
		ent.setHasCachedAudios();
		this.getSuperCategoryDao().create(ent);
		
		SuperCategory music = new SuperCategory();
		music.setId(SuperCategory.Types.MUSIC);
		music.setTitle(this.context.getString(R.string.music_cat_title));
		music.setOrder(4);
		this.getSuperCategoryDao().create(music);
	}

	
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion){
		try {
			Log.i(DatabaseHelper.class.getName(), "onUpgrade");
			// Runs for any version change and always issues the same statement, which adds
			// updatedAt to Channel; both version arguments are ignored and no other table is
			// altered.
			Dao<Channel, Integer> channelDao = this.getChannelDao();
			channelDao.executeRaw("ALTER TABLE `Channel` ADD COLUMN updatedAt LONG;");
			
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void emptyChannelTable() throws java.sql.SQLException {
		// The true flag makes dropTable ignore errors, such as a missing table, before the table
		// is created again empty.
		TableUtils.dropTable(connectionSource, Channel.class, true);
		
		TableUtils.createTableIfNotExists(connectionSource, Channel.class);
	}
	
	public void emptyChannelCategoryTable() throws java.sql.SQLException {
		// Same drop-and-recreate as emptyChannelTable, applied to categories; channel rows keep
		// their categoryId values.
		TableUtils.dropTable(connectionSource, ChannelCategory.class, true);
		
		TableUtils.createTableIfNotExists(connectionSource, ChannelCategory.class);
	}
	
	private void createTables() throws java.sql.SQLException {
		TableUtils.createTableIfNotExists(connectionSource, ChannelCategory.class);
		TableUtils.createTableIfNotExists(connectionSource, Channel.class);
		TableUtils.createTableIfNotExists(connectionSource, SuperCategory.class);
		TableUtils.createTableIfNotExists(connectionSource, RemoteSyncStatus.class);
		TableUtils.createTableIfNotExists(connectionSource, AudioCached.class);
		TableUtils.createTableIfNotExists(connectionSource, AudioSkipList.class);
		TableUtils.createTableIfNotExists(connectionSource, AudioListened.class);
	}
	
	private void dropTables() throws java.sql.SQLException{
		// Drops all seven tables with errors ignored; nothing here creates them again.
		TableUtils.dropTable(connectionSource, SuperCategory.class, true);
		TableUtils.dropTable(connectionSource, ChannelCategory.class, true);
		TableUtils.dropTable(connectionSource, Channel.class, true);
		TableUtils.dropTable(connectionSource, RemoteSyncStatus.class, true);
		TableUtils.dropTable(connectionSource, AudioCached.class, true);
		TableUtils.dropTable(connectionSource, AudioSkipList.class, true);
		TableUtils.dropTable(connectionSource, AudioListened.class, true);
	}
	
	@Override
	public void close(){
		// The parent closes first; then the cached DAOs are forgotten so that the next getter call
		// asks getDao again.
		super.close();
		this.dropDaoReferences();
	}
	
	private void dropDaoReferences(){
		channelCategoryDao = null;
		channelDao = null;
		superCategoryDao = null;
		audioCachedDao = null;
		remoteSyncStatusDao = null;
		audioSkipListDao = null;
		audioListenedDao = null;
	}

	public Dao<SuperCategory, Integer> getSuperCategoryDao() throws java.sql.SQLException {
		// Lazy getter: the first call asks ORMLite's getDao for the DAO and stores it, and later
		// calls return the stored DAO until close clears it. The getters below follow the same
		// pattern.
		if (null == this.superCategoryDao) {
			this.superCategoryDao = getDao(SuperCategory.class);
		}
		return this.superCategoryDao;
	}
	
	public Dao<RemoteSyncStatus, Integer> getRemoteSyncStatusDao() throws java.sql.SQLException {
		if (null == this.remoteSyncStatusDao) {
			this.remoteSyncStatusDao = getDao(RemoteSyncStatus.class);
		}
		return this.remoteSyncStatusDao;
	}

	public Dao<ChannelCategory, Integer> getChannelCategoryDao() throws java.sql.SQLException {
		if (null == this.channelCategoryDao) {
			this.channelCategoryDao = getDao(ChannelCategory.class);
		}
		return this.channelCategoryDao;
	}
	
	public Dao<Channel, Integer> getChannelDao() throws java.sql.SQLException {
		if(null == this.channelDao){
			this.channelDao = getDao(Channel.class);
		}
		return this.channelDao;
	}
	
	/**
	 * Keyed by String, unlike the other DAOs, which use Integer ids.
	 */
	public Dao<AudioSkipList, String> getAudioSkipListDao()
			throws java.sql.SQLException {
		if (null == this.audioSkipListDao) {
			this.audioSkipListDao = getDao(AudioSkipList.class);
		}
		return this.audioSkipListDao;
	}
	
	public Dao<AudioCached, Integer> getAudioCachedDao()
			throws java.sql.SQLException {
		if (null == this.audioCachedDao) {
			this.audioCachedDao = getDao(AudioCached.class);
		}
		return this.audioCachedDao;
	}
	
	public Dao<AudioListened, Integer> getAudioListenedDao()
			throws java.sql.SQLException {
		if (null == this.audioListenedDao) {
			this.audioListenedDao = getDao(AudioListened.class);
		}
		return this.audioListenedDao;
	}
	

}

/*
 * Builds a switch-style setting that shows the cache directory's size and, when tapped while
 * checked, asks for confirmation before clearing cached audio. On confirmation it deletes the
 * files and rows of cached audios that are not favorited. It then removes every remaining file
 * under the cache root except those named after a favorite's source, and resets the switch.
 */
package com.priravia.object;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;
import com.priravia.R;
import com.priravia.downloader.DownloadManager;
import com.priravia.utils.DialogUtils;
import com.priravia.utils.Lists;
import com.priravia.utils.StorageUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

public class CleanCachePref extends SwitchPref {

	private DatabaseHelper db;

	public CleanCachePref(Context context,
						  DatabaseHelper db,
						  String title) {
		super(context, title, "cache_clean", false, 0, 0);
		
		this.db = db;

		disableImageView();
		// The switch is checked and shows the formatted size when the cache root holds any bytes;
		// otherwise it is unchecked and shows the reset text, and a tap then does nothing.
		long size = StorageUtils.dirSize(new File(StorageUtils.FILE_ROOT));
		if (size > 0) {
			String cacheSize = StorageUtils.size(size);
			this.setValueText(cacheSize);
			this.setChecked(true);
		} else {
			this.setValueText(context.getResources().getString(
					R.string.cache_reset_text));
			this.setChecked(false);
		}
	}

	@Override
	public void onClick(View v) {
		if (this.checked()) {
			DialogInterface.OnClickListener positiveCallback = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						// The clearing runs only when which equals the dialogButtonOK id; any
						// other value leaves the cache and the switch untouched.
						if (which ==  R.id.dialogButtonOK) {
							Dao<AudioCached, Integer> audioCachedDao = db.getAudioCachedDao();
							
							// dont delete favorated audios
							List<AudioListened> favAudios = db.getAudioListenedDao().queryBuilder()
								.where().eq("isFavorated", true)
								.query();	
						    // The ids protect favorited audios' cached rows and files, and the
						    // names protect their files during the final sweep of the root.
						    List<Integer> audioIds = Lists.newMutableEmptyList();
						    List<String> favFileNames = Lists.newMutableEmptyList();
						    for(AudioListened audio : favAudios){
						    	audioIds.add(audio.getId());
						    	favFileNames.add(StorageUtils.getFileNameFromUrl(audio.getSourceUri()));
						    }
							// A cached row counts as favorited when its id equals the id of a
							// favorited listened row.
							List<AudioCached> audios = audioCachedDao.queryBuilder()
									.where().notIn("id", audioIds).query();
							for (AudioCached a : audios) {
								// Each path is FILE_ROOT joined with the name derived from the
								// source URL, the same naming used for the favorites' file names.
								File f = new File(StorageUtils.FILE_ROOT + StorageUtils.getFileNameFromUrl(a.getSourceUri()));
								if (f.exists()) {
									f.delete();
								}
							}
							// Removes rows that are not favorited and whose status is DOWNLOADED
							// or DOWNLOADING. Rows with other statuses stay.
							DeleteBuilder<AudioCached, Integer> deleteBuilder = audioCachedDao
									.deleteBuilder();
							Where<AudioCached, Integer> where = deleteBuilder.where();
							where.and(where.notIn("id", audioIds),
								 where.or(where
									.eq("cacheStatus",
									DownloadManager.CacheStatus.DOWNLOADED.ordinal()),
									where.eq("cacheStatus",
									DownloadManager.CacheStatus.DOWNLOADING.ordinal())));
							deleteBuilder.delete();
							// After the per-row deletes, the cache root's content is emptied, but
							// for the favorited audios' files, and the switch is reset to unchecked
							// with the reset text.
							File[] cacheFiles = new File(StorageUtils.FILE_ROOT).listFiles();
							// listFiles returns null when the root is missing or is not a
							// directory, and the null check then skips the sweep.
							for (int i = 0; cacheFiles != null && i < cacheFiles.length; i++) {
								if (!favFileNames.contains(cacheFiles[i].getName())) {
									StorageUtils.delete(cacheFiles[i]);
								}
							}
							setChecked(false);
							setValueText(context.getResources().getString(
									R.string.cache_reset_text));
						}
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
				}
			};
			
			
			DialogUtils.showOkayCancelAlert(
					context,
					context.getResources().getString(R.string.remove_cache_ok),
					context.getResources().getString(R.string.cancel),
					context.getResources().getString(R.string.remove_cache_text),
					positiveCallback,
					null,
					getView()
			);
		}

	}

}

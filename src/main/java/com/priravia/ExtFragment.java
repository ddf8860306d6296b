/*
 * Shows an audio list, based on AudioListFragment, that switches between listening history and
 * favourites through its ExtModeHeader, and opens on history. initListView runs the parent setup
 * first and then loads history. Each mode sets the download and favourite flags, the empty-list
 * text, play-single mode and the data source. It then expands the first group if that entry is the
 * audio now playing.
 */
package com.priravia;

import com.j256.ormlite.stmt.QueryBuilder;
import com.priravia.object.AudioListened;
import com.priravia.object.AudioListenedHistory;
import com.priravia.object.DatetimeComparator;
import com.priravia.widget.ExtModeHeader;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class ExtFragment extends AudioListFragment implements ExtModeHeader.ExtModeHeaderListener{
	
	@Override
	public void initListView() {
		super.initListView();
		onHistoryBtnClicked();
	}
	
	@Override
	protected void initHeader() {
		header = new ExtModeHeader(getActivity());
		((ExtModeHeader)header).setExtListener(this);
		header.setBackBtnListener(this);
		
		header.build();
		contentContainer.addView(header);
	}

	@Override
	public void onFavBtnClicked() {
		try {
			setCanDownload(true);
			setCanFavorate(true);
			setEmptyListText(getActivity().getString(R.string.empty_fav_list_textview_text));
			QueryBuilder<AudioListened, Integer> qb = getDb().getAudioListenedDao().queryBuilder();
			List<AudioListened> favAuiods = qb.where().eq("isFavorated", true).query();
			// Favourites are sorted with DatetimeComparator NEWEST; history keeps the order
			// getListened returns.
			Collections.sort(favAuiods, new DatetimeComparator(DatetimeComparator.DateSortType.NEWEST));
			audios = favAuiods.toArray(new AudioListened[favAuiods.size()]);
			setPlaySingle(false);
			setDatasource(audios, AudioListFragment.RemoveItemType.FAV);
			expandInPlayGroup();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the first entry is checked. Example: playing id 7 with audios[0] id 7 expands and
	 * selects group 0; if id 7 is at index 3, nothing changes.
	 */
	private void expandInPlayGroup(){
		if(inPlayingAudioId != -1 && !(audios == null || audios.length == 0)){
			if(audios[0].getId() == inPlayingAudioId){
				list.expandGroup(0);
				list.setSelectedGroup(0);
			}
		}
	}
	
	@Override
	public void onHistoryBtnClicked() {
		try {
			setCanDownload(false);
			setCanFavorate(true);
			setEmptyListText(getActivity().getString(R.string.empty_history_listview_text));
			List<AudioListened> audiosList = AudioListenedHistory.getListened(getDb());
			audios = audiosList.toArray(new AudioListened[audiosList.size()]);
			setPlaySingle(true);
			setDatasource(audios, AudioListFragment.RemoveItemType.NONE);
			expandInPlayGroup();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}

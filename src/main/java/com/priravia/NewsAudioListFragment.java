package com.priravia;

import android.os.Message;

/**
 * After each resume, the first set-on-play message scrolls the list to the playing audio's group.
 * The flag is then cleared, so later play messages leave the scroll position alone.
 */
public class NewsAudioListFragment extends AudioListFragment {
private boolean expandListOnPlayEnabled;
	
	private void scrollToPlayingAudioForNews(){ //scroll to the currently playing item
		if (inPlayingAudioId != -1){
			// Selects the first group whose id matches; if none matches, the list is left as it
			// is.
			for (int i = 0; i < audios.length; i++) {
				if (audios[i].getId() == inPlayingAudioId){
					list.setSelectedGroup(i);
					return;
				}
			}
		}
	}
	
	@Override
	protected void handleSetOnPlayMessage(Message message) {
		super.handleSetOnPlayMessage(message);
		if (expandListOnPlayEnabled){
			scrollToPlayingAudioForNews();
			expandListOnPlayEnabled = false;
		}
	}
	
	@Override
	public void onResume() {
		expandListOnPlayEnabled = true;
		super.onResume();
	}
}

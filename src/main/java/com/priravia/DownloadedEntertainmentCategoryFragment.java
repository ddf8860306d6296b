/*
 * Shows a grid of entertainment channels that have at least one fully downloaded audio and, on a
 * tap, sends that channel's downloaded audios to the hosting activity. onCreateView builds a
 * vertical container with a header and a three-column grid filled by getDownloadedChannels, which
 * reads the audio cache table and resolves each distinct parent id to a Channel. All talk with the
 * activity goes through the SlidingMenuHandler set in onAttach or setSlidingMenuHandler. It
 * carries readiness on resume, removal on destroy, the header confirm result and the audio list on
 * a channel click. The database helper comes lazily from the hosting StartActivity unless one was
 * injected through setDb.
 */
package com.priravia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.j256.ormlite.stmt.QueryBuilder;
import com.priravia.downloader.DownloadManager;
import com.priravia.object.AudioCached;
import com.priravia.object.Channel;
import com.priravia.object.DatabaseHelper;
import com.priravia.object.StreamingAudio;
import com.priravia.object.SuperCategory;
import com.priravia.utils.Lists;
import com.priravia.widget.AudioListHeaderWidget;
import com.priravia.widget.SlidingMenu;
import com.priravia.widget.adapter.EntertainmentChannelsItemAdapter;

import java.sql.SQLException;
import java.util.List;

public class DownloadedEntertainmentCategoryFragment extends Fragment
        implements AudioListHeaderWidget.HeaderBackBtnListener,
        EntertainmentChannelsItemAdapter.ChannelClickedHandler {
    /**
     * Receives every message this fragment sends; set in onAttach when the activity implements the
     * interface, or through setSlidingMenuHandler.
     */
    private SlidingMenu.SlidingMenuHandler slidingMenuHandler;
    private DatabaseHelper db;
    private AudioListHeaderWidget header;
    private EntertainmentChannelsItemAdapter channelDataAdapter;
    private LinearLayout contentContainer;

    public void setDb(DatabaseHelper db) {
        this.db = db;
    }

    /**
     * Falls back to the hosting activity's helper on first use, so a fragment without an injected
     * helper must be attached to a StartActivity or the cast throws ClassCastException.
     */
    private DatabaseHelper getDb() {
        if (this.db == null) {
            this.db = ((StartActivity) getActivity()).getHelper();
        }

        return this.db;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that does not implement the handler is ignored, leaving the field as it was.
        if (activity != null) {
            try {
                this.slidingMenuHandler = (SlidingMenu.SlidingMenuHandler)activity;
            } catch (ClassCastException cce) {

            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.MENU_REMOVED, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends MENU_READY on every resume; onDestroy sends MENU_REMOVED as its counterpart.
        this.slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.MENU_READY, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps the fragment instance across configuration changes, so the db and handler fields
        // survive while the view is rebuilt.
        setRetainInstance(true);
        contentContainer = new LinearLayout(getActivity());
        contentContainer.setBackgroundResource(R.drawable.background1);
        contentContainer.setOrientation(LinearLayout.VERTICAL);

        // The header is added before the grid, which fixes their top-to-bottom order in the
        // container.
        initHeader();
        initGridView();

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        contentContainer.setLayoutParams(lp);

        return contentContainer;
    }

    private void initHeader() {
        header = new AudioListHeaderWidget(getActivity());
        header.setBackBtnListener(this);
        header.setTitle(getString(R.string.entertainment_channels_title));
        header.build();
        contentContainer.addView(header);
    }

    /**
     * Returns each channel once, in the order its first downloaded audio appears in the query
     * result.
     */
    private Channel[] getDownloadedChannels() {
        List<Channel> channelList = Lists.newMutableEmptyList();
        List<Integer> channelIds = Lists.newMutableEmptyList();

        try {
            QueryBuilder<AudioCached, Integer> qb = this.getDb()
                    .getAudioCachedDao()
                    .queryBuilder();

            // Cache status is stored as the enum ordinal, so this filter depends on the
            // declaration order of DownloadManager.CacheStatus.
            List<AudioCached> downloadedAudios = qb.where()
                    .eq("superCategoryId", SuperCategory.Types.ENTERTAINMENT)
                    .and()
                    .eq("cacheStatus", DownloadManager.CacheStatus.DOWNLOADED.ordinal())
                    .query();
            for (AudioCached downloadedAudio : downloadedAudios) {
                int channelId = downloadedAudio.getParentId();
                // channelIds filters duplicates, so a channel is looked up only the first time its
                // parent id appears. Ids whose channel is missing are not recorded and are queried
                // again for each later audio that carries them.
                if (!channelIds.contains(channelId)) {
                    Channel channel = this.getDb().getChannelDao().queryBuilder()
                            .where()
                            .eq("id", channelId)
                            .queryForFirst();
                    if (channel != null) {
                        channelIds.add(channelId);
                        channelList.add(channel);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return channelList.toArray(new Channel[channelList.size()]);
    }

    @Override
    public void onConfirmClicked() {
        // Forwarded as the entertainment customization result with no payload.
        this.slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.ENTERTAINMENT_CUSTOMIZATION_RESUSLT, null);
    }

    public void setSlidingMenuHandler(SlidingMenu.SlidingMenuHandler handler) {
        this.slidingMenuHandler = handler;
    }

    private void initGridView() {
        GridView gv = new GridView(getActivity());
        int padding = getResources().getDimensionPixelSize(R.dimen.customize_grid_padding);
        gv.setPadding(padding, padding, padding, padding);
        gv.setGravity(Gravity.CENTER);
        // Fixed at three columns, each stretched to share the width left after padding and
        // spacing.
        gv.setColumnWidth(GridView.AUTO_FIT);
        gv.setNumColumns(3);
        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gv.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.customize_grid_horizontal_spacing));
        gv.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.customize_grid_vertical_spacing));

        // The database lookups run synchronously while the view is being created.
        Channel[] channelList = getDownloadedChannels();
        this.channelDataAdapter = new EntertainmentChannelsItemAdapter(getActivity(), channelList);
        this.channelDataAdapter.setChannelClickedHandler(this);
        gv.setAdapter(this.channelDataAdapter);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        contentContainer.addView(gv, lp);
    }

    @Override
    public void onChannelClicked(int channelId) {
        try {
            List<StreamingAudio> entertainmentList = Lists.newImmutableEmptyList();
            // An id with no channel row sends no message.
            Channel channel = this.getDb().getChannelDao().queryForId(channelId);
            if (channel != null) {
                // Same filter as the grid query, narrowed to this channel through parentId.
                List<AudioCached> downloadedAudios = this.getDb().getAudioCachedDao().queryBuilder()
                        .where()
                        .eq("superCategoryId", SuperCategory.Types.ENTERTAINMENT)
                        .and()
                        .eq("parentId", channelId)
                        .and()
                        .eq("cacheStatus", DownloadManager.CacheStatus.DOWNLOADED.ordinal())
                        .query();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sp.edit();
                // Sets this flag to true in default preferences, queued with apply() before the
                // message below is sent.
                editor.putBoolean("navigateFromEntertainmentChannels", true);
                editor.apply();

                // Copying into a StreamingAudio array requires each AudioCached to be a
                // StreamingAudio, or toArray throws ArrayStoreException; the pair carries the
                // array with the channel name.
                StreamingAudio[] audios = downloadedAudios.toArray(new StreamingAudio[downloadedAudios.size()]);
                Pair<StreamingAudio[], String> pair = new Pair<StreamingAudio[], String>(audios, channel.name);
                this.slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.SHOW_ENTERTAINMENT_CACHE_LIST, pair);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Shows a grid of novel books, stored as Channel rows, that have at least one fully downloaded
 * audio and, on a tap, passes that book's downloaded audios to the hosting activity. onCreateView
 * stacks a header and a three-column grid whose adapter gets its books from getDownloadedChannels,
 * which walks the downloaded novel cache entries and resolves each distinct parent id. Every
 * outgoing message goes through the SlidingMenuHandler from onAttach or setSlidingMenuHandler. It
 * covers readiness on resume, removal on destroy, the header confirm result and the audio list for
 * a tapped book. The database helper is injected through setDb or else fetched lazily from the
 * hosting StartActivity.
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
import com.priravia.widget.adapter.NovelBooksItemAdapter;

import java.sql.SQLException;
import java.util.List;

public class DownloadedNovelCategroyFragment extends Fragment implements AudioListHeaderWidget.HeaderBackBtnListener,
        NovelBooksItemAdapter.BookClickedHandler {
    /**
     * Target of all messages; assigned in onAttach only when the activity implements the
     * interface, otherwise through setSlidingMenuHandler.
     */
    private SlidingMenu.SlidingMenuHandler slidingMenuHandler;
    private DatabaseHelper db;
    private AudioListHeaderWidget header;
    private NovelBooksItemAdapter channelDataAdapter;
    private LinearLayout contentContainer;

    public void setDb(DatabaseHelper db) {
        this.db = db;
    }

    /**
     * An injected helper wins; otherwise the activity's helper is cached on first call, which
     * requires the host to be a StartActivity or the cast throws ClassCastException.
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
        // A host that is not a SlidingMenuHandler is skipped silently and the field keeps its
        // previous value.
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
        // Announces MENU_READY on each resume, paired with MENU_REMOVED sent from onDestroy.
        this.slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.MENU_READY, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Retained across configuration changes, so the injected fields outlive each rebuilt view.
        setRetainInstance(true);
        contentContainer = new LinearLayout(getActivity());
        contentContainer.setBackgroundResource(R.drawable.background1);
        contentContainer.setOrientation(LinearLayout.VERTICAL);

        // Order matters: the header must be added before the grid to appear above it.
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
        header.setTitle(getString(R.string.novel_books_title));
        header.build();
        contentContainer.addView(header);
    }

    /**
     * Collects each book once, ordered by the first downloaded novel audio that points to it.
     */
    private Channel[] getDownloadedChannels() {
        List<Channel> channelList = Lists.newMutableEmptyList();
        List<Integer> channelIds = Lists.newMutableEmptyList();

        try {
            QueryBuilder<AudioCached, Integer> qb = this.getDb()
                    .getAudioCachedDao()
                    .queryBuilder();

            // cacheStatus holds the enum ordinal, so this match relies on the order of
            // DownloadManager.CacheStatus.
            List<AudioCached> downloadedAudios = qb.where()
                    .eq("superCategoryId", SuperCategory.Types.NOVEL)
                    .and()
                    .eq("cacheStatus", DownloadManager.CacheStatus.DOWNLOADED.ordinal())
                    .query();
            for (AudioCached downloadedAudio : downloadedAudios) {
                int channelId = downloadedAudio.getParentId();
                // A parent id is looked up only the first time it is seen; an id with no matching
                // row is not added to channelIds and is looked up again for each later audio with
                // that id.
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
        // Forwards the novel customization result with no payload.
        this.slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.NOVEL_CUSTOMIZATION_RESULT, null);
    }

    public void setSlidingMenuHandler(SlidingMenu.SlidingMenuHandler handler) {
        this.slidingMenuHandler = handler;
    }

    private void initGridView() {
        GridView gv = new GridView(getActivity());
        int padding = getResources().getDimensionPixelSize(R.dimen.customize_grid_padding);
        gv.setPadding(padding, padding, padding, padding);
        gv.setGravity(Gravity.CENTER);
        // Three fixed columns stretched across the width that padding and spacing leave.
        gv.setColumnWidth(GridView.AUTO_FIT);
        gv.setNumColumns(3);
        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gv.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.customize_grid_horizontal_spacing));
        gv.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.customize_grid_vertical_spacing));

        // Book lookups run on the calling thread while the view is created.
        Channel[] channelList = getDownloadedChannels();
        this.channelDataAdapter = new NovelBooksItemAdapter(getActivity(), channelList);
        this.channelDataAdapter.setBookClickedHandler(this);
        gv.setAdapter(this.channelDataAdapter);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        contentContainer.addView(gv, lp);
    }

    @Override
    public void onBookClicked(int bookId) {
        try {
            List<StreamingAudio> novelList = Lists.newImmutableEmptyList();
            // A book id without a row produces no message.
            Channel book = this.getDb().getChannelDao().queryForId(bookId);
            if (book != null) {
                // The grid's filter plus parentId, so only this book's downloaded novel audios are
                // returned.
                List<AudioCached> novels = this.getDb().getAudioCachedDao().queryBuilder()
                        .where()
                        .eq("superCategoryId", SuperCategory.Types.NOVEL)
                        .and()
                        .eq("parentId", bookId)
                        .and()
                        .eq("cacheStatus", DownloadManager.CacheStatus.DOWNLOADED.ordinal())
                        .query();
                // Needs each AudioCached to be a StreamingAudio, since toArray throws
                // ArrayStoreException otherwise.
                StreamingAudio[] audios = novels.toArray(new StreamingAudio[novels.size()]);
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sp.edit();
                // Stored as true with apply() before the list message is sent.
                editor.putBoolean("navigateFromNovelBooks", true);
                editor.apply();
                // Pairs the audio array with the book name for SHOW_NOVEL_CACHE_LIST.
                Pair<StreamingAudio[], String> pair = new Pair<>(audios, book.name);
                this.slidingMenuHandler.handleSlidingMenuMessages(StartActivity.SlidingMenuMessages.SHOW_NOVEL_CACHE_LIST, pair);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Runs a queue of audio items for clients, choosing for each item one of two reusable players: a
 * text-to-speech player or a stream player. Commands come in two ways: Messenger messages from
 * bound clients and action intents sent to onStartCommand. Player and remote-request callbacks
 * come back to this service, which rebroadcasts them as intents using the ON_* action strings.
 * sessionPlaylist, sessionPlayer, superCategoryId/parentTitle and the loaded duration are shared
 * across all of these paths. The service also records listening history, skip lists and resume
 * positions in the ORMLite database, fetches the next page when a playlist runs out, and pauses
 * during phone calls.
 */
package com.priravia.player;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.FloatMath;
import android.util.Pair;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.priravia.R;
import com.priravia.StartActivity;
import com.priravia.downloader.DownloadManager;
import com.priravia.io.RemoteExecutor;
import com.priravia.io.RequestParams;
import com.priravia.io.StreamingAudioRequestParams;
import com.priravia.object.Audio;
import com.priravia.object.AudioCached;
import com.priravia.object.AudioListenedHistory;
import com.priravia.object.AudioSkipList;
import com.priravia.object.AudioUIControlParams;
import com.priravia.object.Channel;
import com.priravia.object.ChannelCategory;
import com.priravia.object.DatabaseHelper;
import com.priravia.object.IsolatedAudio;
import com.priravia.object.StreamingAudio;
import com.priravia.object.SuperCategory;
import com.priravia.object.TTSAudio;
import com.priravia.utils.DialogUtils;
import com.priravia.utils.ListPagingManager;
import com.priravia.utils.Lists;
import com.priravia.utils.NetworkUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives Player.UpdateListener callbacks from the stream and TTS players, which are both created
 * with this service as their listener, and RemoteExecutorListener callbacks from the next-page
 * request started in playNext.
 */
public class PlayerService extends OrmLiteBaseService<DatabaseHelper> implements Player.UpdateListener, RemoteExecutor.RemoteExecutorListener {

    private static final String TAG = PlayerService.class.getName();

    /**
     * Broadcast action: about new playlist created
     */
    public static final String ON_NEW_PLAYLIST_ACTION = "com.priravia.player.status.onNewPlaylist";
    /**
     * Broadcast action: about playlist is empty
     */
    public static final String ON_EMPYT_LIST = "com.priravia.player.status.onEmptyList";

    /**
     * Broadcast action: about play progress changed
     */
    public static final String ON_PROGRESS_ACTION = "com.priravia.player.status.onProgress";

    /**
     * Broadcast action: about seek complete
     */
    public static final String ON_SEEK_COMPLETE_ACTION = "com.priravia.player.status.onSeekComplete";

    /**
     * Broadcast action: Play begin on loading media
     */
    public static final String ON_PLAY_ACTION = "com.priravia.player.status.onPlaying";
    /**
     * Broadcast action: Pause on playing media
     */
    public static final String ON_PAUSE_ACTION = "com.priravia.player.status.onPause";
    /**
     * Broadcast action: Resume from pause
     */
    public static final String ON_RESUME_ACTION = "com.priravia.player.status.onResume";
    /**
     * Broadcast action: user action flipping play or pause
     */
    public static final String ON_PAUSE_OR_PLAY = "com.priravia.player.status.onPlayOrPause";
    /**
     * Broadcast action: when play complete
     */
    public static final String ON_PLAY_COMPLETE_ACTION = "com.priravia.player.status.onComplete";
    /**
     * Broadcast action: when media is loaded
     */
    public static final String ON_LOADED_ACTION = "com.priravia.player.status.onLoaded";
    /**
     * Broadcast action: on buffering for online streaming audio
     */
    public static final String ON_BUFFERING_ACTION = "com.priravia.player.status.onBuffered";
    /**
     * Broadcast action: on prepare start
     */
    public static final String ON_PREPARE_START_ACTION = "com.priravia.player.status.onPrepareStart";
    /**
     * Broadcast action: play next
     */
    public static final String ON_PLAY_NEXT = "com.priravia.player.status.onPrepareStart";

    /**
     * Broadcast action: on auto Off
     */
    public static final String AUTO_OFF_ACTION = "com.priravia.player.autoOff";
    /**
     * Broadcast action: on error
     */
    public static final String ON_ERROR = "com.priravia.player.status.onError";

    /**
     * The Message.what code for the delayed auto-off timer posted to handler.
     */
    private static final int AUTO_OFF = 0;

    /**
     * Plays short bundled cue files, such as the end-of-list and disconnected sounds. It has its
     * own no-op listener, so cue playback never reaches the session callbacks below.
     */
    private StreamPlayer assetAudioPlayer;

    /**
     * Set to the current session playlist by onNewPlaylist, so other code can read the same
     * playlist object without binding to the service.
     */
    public static Playlist readOnlyPlayList;
    /**
     * Reused across tracks and created lazily by getCachedStreamPlayer and getCachedTTSPlayer;
     * each one is created at most once per service instance.
     */
    private Player streamPlayer = null;
    private Player ttsPlayer = null;
    private Playlist sessionPlaylist = null;
    /**
     * Always one of the two cached players above, or null before the first play or for an audio of
     * neither playable kind, as returned by getPlayer.
     */
    private Player sessionPlayer = null;

    /**
     * Kept from the last play call so that playNext can reuse it, with a new offset and page size,
     * to request the next page.
     */
    private RequestParams requestParams;
    /**
     * Set in onDestroy so that late player callbacks skip the database work in setHistory and
     * onProgress.
     */
    private boolean destroyed = false;

    /**
     * Handles the auto-off timer. When it fires, it clears the "autoOff" preference so the timer
     * is not treated as still armed, tells the UI, and stops the service.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            int what = msg.what;
            switch (what) {
                case AUTO_OFF:

                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PlayerService.this);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putBoolean("autoOff", false);
                    editor.apply();

                    Intent autoOffIntent = new Intent(AUTO_OFF_ACTION);
                    sendBroadcast(autoOffIntent);

                    // Stopping the service leads to onDestroy, which stops and releases the
                    // players.
                    stopSelf();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Bound clients send these ordinals as Message.what, and the replies use them for what and
     * arg1. Changing the order of the constants changes the wire codes.
     */
    public enum PlayerMessages {
        GET_PLAYING_STATE, SET_PLAYING_STATE,
        PLAYING_STATE_PLAY, PLAYING_STATE_PAUSE,
        PLAY_FILE, PLAY_NEXT, PLAY_PREVIOUS, PLAY_PAUSE, PLAY_RESUME, PLAY_SEEK, SET_CUR_PLAYING_META
    }

    // super category id
    private int superCategoryId;
    /**
     * The display name of the parent channel or channel category. The database lookups in this
     * class match it against the name column.
     */
    protected String parentTitle = "";

    /**
     * Target we publish for clients to send messages to this service.
     */
    private final Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what must be a valid ordinal of PlayerMessages; any other value throws an index
            // exception before the switch.
            PlayerMessages message = PlayerMessages.values()[msg.what];
            switch (message) {
                case GET_PLAYING_STATE:
                    // The service reports PLAY or PAUSE only when both a session player and a
                    // playlist exist; otherwise the reply always says PAUSE.
                    if (sessionPlayer != null && sessionPlaylist != null) {
                        PlayerMessages playingStatus;

                        if (!sessionPlayer.isPlaying()) {
                            playingStatus = PlayerMessages.PLAYING_STATE_PAUSE;
                        } else {
                            playingStatus = PlayerMessages.PLAYING_STATE_PLAY;
                        }

                        try {
                            Audio currentAudio = sessionPlaylist.getCurrentAudio();
                            if (currentAudio != null) {
                                AudioUIControlParams uiControlparams = new AudioUIControlParams();
                                uiControlparams.setParentTitle(parentTitle);
                                uiControlparams.setAudioTitle(currentAudio.title);
                                uiControlparams.setAudioDuration(currentInPlayingTotalProgress);
                                uiControlparams.setAudioId(currentAudio.getId());

                                // The reply is SET_PLAYING_STATE, with the state ordinal in arg1,
                                // superCategoryId in arg2 and the UI params (or null) in obj. It
                                // is sent to msg.replyTo, so the client must set replyTo.
                                msg.replyTo.send(Message.obtain(null, PlayerMessages.SET_PLAYING_STATE.ordinal(), playingStatus.ordinal(), superCategoryId, uiControlparams));
                            } else {
                                msg.replyTo.send(Message.obtain(null, PlayerMessages.SET_PLAYING_STATE.ordinal(), playingStatus.ordinal(), superCategoryId, null));
                            }

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }

                    } else {
                        try {
                            // With no session, obj is null and the client gets only the paused
                            // state and the category id.
                            msg.replyTo.send(Message.obtain(null, PlayerMessages.SET_PLAYING_STATE.ordinal(), PlayerMessages.PLAYING_STATE_PAUSE.ordinal(), superCategoryId, null));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }

                    break;

                case PLAY_FILE:
                    // For PLAY_FILE, obj must be a Pair of the audio list and the request params
                    // to use later for paging. Each call starts a new session through play.
                    ArrayList<Audio> audiosToPlay = ((Pair<ArrayList<Audio>, RequestParams>) msg.obj).first;
                    RequestParams params = ((Pair<ArrayList<Audio>, RequestParams>) msg.obj).second;

                    play(audiosToPlay, params);
                    break;

                case PLAY_NEXT:
                    playNext();
                    break;
                case PLAY_PAUSE:
                    pause(true);
                    // Marks the pause as the user's own, so the phone listener does not resume
                    // playback when a call ends.
                    pausedByApp = true;
                    break;
                case PLAY_RESUME:
                    resume(true);
                    pausedByApp = false;
                    break;
                case PLAY_SEEK:
                    int pos = msg.arg1;
                    // For PLAY_SEEK, arg1 holds the position and obj holds a Boolean. True means
                    // arg1 is already in player units; false means it is a percentage to be
                    // converted.
                    boolean isRaw = (Boolean) msg.obj;

                    seekTo(pos, isRaw);
                    break;
                case SET_CUR_PLAYING_META:
                    // Stores the playlist's parent metadata sent by the client. onNewPlaylist
                    // clears these fields whenever a new list starts, so clients send them after
                    // PLAY_FILE.
                    superCategoryId = msg.arg1;
                    parentTitle = (String) msg.obj;

                    // When arg2 is 0, the current audio is also recorded in history and in the
                    // skip list at once, without waiting for the next onLoaded.
                    if (msg.arg2 == 0) {
                        Audio audio = sessionPlaylist.getCurrentAudio();
                        setHistory(audio);
                        addToSkipList(audio);
                    }
                    break;
                default:
                    // Ordinals with no case here, such as PLAY_PREVIOUS, go to the base Handler
                    // and do nothing.
                    super.handleMessage(msg);
            }

        }
    });
    /**
     * Filled in when the receiver is registered in onStartCommand and reset to null on unregister.
     * The null check in the unregister method depends on this.
     */
    private ComponentName onMediaButtonReceiver;
    private AudioManager audioManager;
    private NetworkUtils.OnNetworkChangeReceiver onNetworkChangeReceiver;
    private PhoneStateListener phoneStateListener;
    // current playing audio and its total progress in raw

    private int currentInPlayingTotalProgress = 0;
    /**
     * Set in onLoaded. A value of 0 means no audio has loaded yet, and onProgress will not save a
     * resume position in that case.
     */
    private int currentInPlayingAudioId = 0;

    /**
     * Returns true, and announces the end to both the UI and the listener, only when a playlist
     * exists and has no items. A null playlist returns false, so callers go on.
     */
    private boolean checkEmptyPlaylist() {
        if (sessionPlaylist != null && sessionPlaylist.isEmpty()) {
            // to notify it's the end of playlist
            Intent intent = new Intent(ON_EMPYT_LIST);
            sendBroadcast(intent);
            StreamPlayer player = getAssetAudioPlayer();
            // Picks the spoken cue by network state, so the listener can tell "no connection" from
            // "no more items".
            if (NetworkUtils.isDisconnected(this)) {
                // play not prepared asset audio
                player.playFromAsset(AudioManager.STREAM_MUSIC, "disconnect.mp3");
            } else {
                player.playFromAsset(AudioManager.STREAM_MUSIC, "no_more_audio.mp3");
            }

            return true;
        }

        return false;
    }

    /**
     * Creates the cue player on first use, so a service that never hits an empty list or an error
     * never makes one.
     */
    private StreamPlayer getAssetAudioPlayer() {
        if (assetAudioPlayer == null) {
            this.assetAudioPlayer = new StreamPlayer(this, new Player.UpdateListener() {
                @Override
                public void onPlaying() {
                }

                @Override
                public void onProgress(int pos) {

                }

                @Override
                public void onLoaded(int totalProgress) {

                }

                @Override
                public void onPrepareStart() {

                }

                @Override
                public void onBuffering(int percentage) {

                }

                @Override
                public void onPlayComplete() {

                }

                @Override
                public void onError(int error_raw) {

                }

                @Override
                public void onNewPlaylist() {

                }

                @Override
                public void onSeekComplete(int pos) {

                }
            });
        }

        return assetAudioPlayer;
    }

    /**
     * Replaces the whole session. A new Playlist is filled with the given audios in order (a null
     * list gives an empty playlist), the UI is told, and the first item starts.
     */
    private void play(ArrayList<Audio> audios, RequestParams params) {
        sessionPlaylist = new Playlist(this);
        this.requestParams = params;

        if (audios != null) {
            for (Audio audio : audios) {
                sessionPlaylist.add(audio);
            }
        }

        // For an empty list, checkEmptyPlaylist has already played the cue, so no new-playlist
        // broadcast and no player change happen.
        if (!checkEmptyPlaylist()) {
            // notify every body to add title
            onNewPlaylist();

            // next() moves the playlist cursor to the first item, so getCurrentAudio returns it
            // from here on.
            if (sessionPlaylist.hasNext()) {
                Audio audio = sessionPlaylist.next();
                sessionPlayer = getPlayer(audio);
                tryToPlayAudio(audio);
                // Puts the service in the foreground with the title as notification text. This
                // keeps playback running while no client is bound.
                startForeground(audio.title);
            }
        }
    }

    /**
     * Plays one item that is already current in the playlist, using sessionPlayer, which the
     * caller must have set with getPlayer first.
     */
    private void tryToPlayAudio(Audio audio) {
        if (shouldSkip(audio)) {
            DialogUtils.showCustomToast(PlayerService.this, getResources().getString(R.string.offline_mode_text), Toast.LENGTH_LONG);
            // Skipping goes to playNext, which calls this method again for the following item. In
            // offline mode, a run of uncached items is skipped one after another until a cached
            // one or the end is reached.
            playNext();
        } else {
            try {
                int parentId = getParentIdFromString(superCategoryId, parentTitle);
                if (parentId != -1) {
                    ListPagingManager lpm = ListPagingManager.getInstance(PlayerService.this, parentId);
                    int offset = lpm.getOffset();
                    int pageSize = lpm.getPageSize();
                    // Moves the stored page offset for this parent forward by one for each item
                    // started, keeping its page size. playNext reads this offset when it asks for
                    // more.
                    lpm.setPaging(offset + 1, pageSize);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // Prepare and play are called back to back. The player's callbacks (onPrepareStart,
            // onLoaded, onPlaying) drive the UI from here.
            sessionPlayer.prepare(audio, false);
            sessionPlayer.play();

            // A play that starts here counts as not paused by the user, so a phone call that ends
            // may resume it.
            pausedByApp = false;
        }
    }

    @Override
    public void onDestroy() {
        // Set first, so callbacks raised while the players stop are ignored by setHistory and
        // onProgress.
        destroyed = true;

        // Only the session player needs stop before destroy; the others are not playing.
        if (sessionPlayer != null) {
            sessionPlayer.stop();
            sessionPlayer.destroy();
        }

        // The other cached player, if one was made, is released too.
        if (streamPlayer != null && streamPlayer != sessionPlayer) {
            streamPlayer.destroy();
        }

        if (ttsPlayer != null && ttsPlayer != sessionPlayer) {
            ttsPlayer.destroy();
        }

        // The cue player is released on its own because it is never the session player.
        if (assetAudioPlayer != null) {
            assetAudioPlayer.destroy();
        }

        // Unregisters the network receiver, the media button receiver and the call-state listener
        // that onStartCommand registered.
        UnRegisterNetworkChangeReceiver();
        unRegisteronMediaButtonReceiver();
        unRegisterPhoneStateListener();
        super.onDestroy();
    }

    /**
     * True when the user paused, or before anything has been played. Only user commands and
     * tryToPlayAudio change it, so phone-call pauses leave it alone.
     */
    protected boolean pausedByApp = true;

    /**
     * @param updateUI pass false to pause without notifying the UI
     */
    private void pause(boolean updateUI) {
        // Pausing only happens while playing, so the UI gets ON_PAUSE_ACTION only when something
        // was actually paused.
        if (sessionPlayer != null && sessionPlayer.isPlaying()) {
            sessionPlayer.pause();
            if (updateUI) {
                Intent intent = new Intent(ON_PAUSE_ACTION);
                sendBroadcast(intent);
            }
        }

        // The foreground state is dropped on every call, even if nothing was playing, so a paused
        // service can be stopped by the system.
        stopForeground();
    }

    /**
     * @param updateUI pass false to resume without notifying the UI
     */
    private void resume(boolean updateUI) {
        // Resumes only a player that exists and is not playing. This stops a second resume or a
        // call-end event from restarting anything.
        if (sessionPlayer != null && !sessionPlayer.isPlaying()) {
            sessionPlayer.resume();
            if (updateUI) {
                Intent intent = new Intent(ON_RESUME_ACTION);
                sendBroadcast(intent);
            }

            Audio pausedAudio = sessionPlaylist.getCurrentAudio();
            // Goes back to the foreground with the current title, or an empty text if the playlist
            // has no current item.
            startForeground(pausedAudio == null ? "" : pausedAudio.title);
        }
    }

    /**
     * Converts a percentage into player units and rounds up. Example: total 1001 and 50% give
     * 500.5, which becomes 501. The result is capped at the total in case rounding goes past it.
     */
    private int getProgressRaw(int percentage) {
        float seekPos = (float) currentInPlayingTotalProgress * percentage / 100;
        int progressInRaw = (int) FloatMath.ceil(seekPos);
        if (progressInRaw > currentInPlayingTotalProgress) {
            progressInRaw = currentInPlayingTotalProgress;
        }

        return progressInRaw;
    }

    /**
     * The position is handed to sessionPlayer either as given or converted from a percent,
     * depending on isRaw. The result arrives later through onSeekComplete.
     */
    private void seekTo(int pos, boolean isRaw) {
        if (isRaw)
            sessionPlayer.seekTo(pos);
        else
            sessionPlayer.seekTo(getProgressRaw(pos));
    }

    /**
     * Builds a new playlist of items that have rows in the download cache. Only ids are matched
     * here; whether each one is fully downloaded is checked by shouldSkip when it comes up to
     * play.
     */
    private Playlist getSwitchedOfflinePlaylist() {
        Playlist offlinePlaylist = new Playlist(PlayerService.this);

        Audio currentPlayingAudio = sessionPlaylist.getCurrentAudio();

        // if playing audio already downloaded add it back after initializing playlist
        List<Integer> checkList = Lists.newMutableEmptyList();
        // collect ids of the session playlist to check their availability in offline
        sessionPlaylist.rewind();
        // Walks the whole session playlist after rewinding it, to collect every id, whatever item
        // was current.
        while (sessionPlaylist.hasNext()) {
            Audio audio = sessionPlaylist.next();
            checkList.add(audio.getId());
        }

        try {
            // Selects cache rows whose id is in the collected list. An empty list yields no rows.
            List<AudioCached> newList = getHelper().getAudioCachedDao().queryBuilder().where().in("id", checkList).query();

            // load checked audio to offline playlist
            offlinePlaylist.addBulk(newList);

        /* If switched to offline_mode, add current playing audio (has been cached) to playlist head,
         * as it has only been streamed */
            offlinePlaylist.insert(0, currentPlayingAudio);
            // Puts the item that was playing at index 0 and makes it current, so playNext's next()
            // moves on to the first cached item after it.
            offlinePlaylist.moveToPosition(0);
        } catch (SQLException e) {
            e.printStackTrace();
        }


        // If the query fails, the returned playlist has no items from the cache.
        return offlinePlaylist;
    }

    /**
     * Offline mode counts as "switched" only if the playlist was made while online. With neither
     * preference stored, the defaults make this false.
     */
    private boolean isSwitchedToOffline() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean createdOnOnline = sp.getBoolean("playListCreatedWhenOnline", true);
        boolean isOffline = sp.getBoolean("offlineMode", false);

        return createdOnOnline && isOffline;
    }

    /**
     * Advances the session: it checks for an empty list, swaps in the offline playlist if needed,
     * reports the finished item, then starts the next one or asks for the next page.
     */
    private void playNext() {
        if (!checkEmptyPlaylist()) {
            // Swapping the list here, before the completion broadcast, means the broadcast uses
            // the offline list's current item, which is the same item just played.
            if (isSwitchedToOffline()) {
                // playlist switched before played audio played complete
                sessionPlaylist = getSwitchedOfflinePlaylist();
            }

            if (sessionPlaylist != null) {
                Audio playedAudio = sessionPlaylist.getCurrentAudio();
                if (playedAudio != null) {
                    // playlistEOF is worked out before next() moves the cursor, so it is true when
                    // the finished item was the last one.
                    Intent intent = new Intent(ON_PLAY_COMPLETE_ACTION);
                    intent.putExtra("playlistEOF", !sessionPlaylist.hasNext());
                    intent.putExtra("playedAudioId", playedAudio.getId());
                    sendBroadcast(intent);
                }

                if (sessionPlaylist.hasNext()) {
                    Audio nextAudio = sessionPlaylist.next();
                    if (nextAudio != null) {
                        // The next audio may be of the other type, so its player is chosen again.
                        sessionPlayer = getPlayer(nextAudio);
                        tryToPlayAudio(nextAudio);
                    }
                } else {
                    // At the end of the list, more items are fetched only when online and not in
                    // offline mode. Otherwise playback just stops after the last item.
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    if (!sp.getBoolean("offlineMode", false) && !NetworkUtils.isDisconnected(this)) {
                        // if it's offline mode it is meaningless to load more play list automatically for the user
                        try {
                            int parentId = getParentIdFromString(superCategoryId, parentTitle);
                            // Paging needs a known parent and streaming request params, because
                            // only those can be re-sent with a new offset.
                            if (parentId != -1 && requestParams != null && StreamingAudioRequestParams.class.isInstance(requestParams)) {
                                //if play complete, load more audios automatically
                                ListPagingManager lpm = ListPagingManager.getInstance(PlayerService.this, parentId);
                                // The next page starts one past the stored offset, and that value
                                // is written back both to the paging manager and to the request
                                // params.
                                int offset = lpm.getOffset() + 1;
                                // The page size is 50 by default and 350 for the two listed news
                                // parent ids.
                                int pageSize = 50;

                        /* For certain channels, load more at one time */
                                if (superCategoryId == SuperCategory.Types.NEWS && (parentId == 10 || parentId == 108)) {
                                    pageSize = 350;
                                }

                                lpm.setPaging(offset, pageSize);

                                StreamingAudioRequestParams sqrp = (StreamingAudioRequestParams) requestParams;
                                sqrp.setOffset(offset);
                                sqrp.setPageSize(pageSize);

                                // The result arrives in onRemoteResultSuccess, which calls play
                                // and so replaces the current playlist with the new page. Failure
                                // or cancel plays a cue.
                                RemoteExecutor remote = new RemoteExecutor(this, this);
                                remote.requestStreamingAudios(sqrp);
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Plays the same cue choice as checkEmptyPlaylist but broadcasts nothing. It is used when a
     * remote request fails or is cancelled.
     */
    private void alertCanNotPlay() {
        StreamPlayer player = getAssetAudioPlayer();
        if (NetworkUtils.isDisconnected(this)) {
            player.playFromAsset(AudioManager.STREAM_MUSIC, "disconnect.mp3");
        } else {
            player.playFromAsset(AudioManager.STREAM_MUSIC, "no_more_audio.mp3");
        }
    }

    /**
     * Returns true only in offline mode, and only when the audio has no cache row or its status is
     * not DOWNLOADED. A failing query falls through to false, so the item is tried anyway.
     */
    private boolean shouldSkip(Audio audio) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (sp.getBoolean("offlineMode", false)) {
            try {
                AudioCached cachedAudio = getHelper().getAudioCachedDao().queryForId(audio.getId());
                return cachedAudio == null || cachedAudio.getCacheStatus() != DownloadManager.CacheStatus.DOWNLOADED;
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * @param id channel category id
     */
    private void addToSkipListForNews(int id, Audio playedAudio, Dao<AudioSkipList, String> dao) throws SQLException {
        // Adds the audio id to one channel category's skip list. The list is created if none is
        // stored, and it is written only when the id is new, so repeat plays cause no writes.
        AudioSkipList skipList = AudioSkipList.load(AudioSkipList.ListTypes.CHANNEL_CATEGORY, id, dao);
        if (skipList == null) {
            skipList = new AudioSkipList(AudioSkipList.ListTypes.CHANNEL_CATEGORY, id);
        }

        if (!skipList.contains(playedAudio.getId())) {
            skipList.add(playedAudio.getId());
            dao.createOrUpdate(skipList);
        }
    }

    /**
     * Records the audio in skip lists according to the current super category. Which list it goes
     * into depends on parentTitle, which SET_CUR_PLAYING_META sets.
     */
    private void addToSkipList(Audio audio) {
        if (audio != null) {
            try {
                Dao<AudioSkipList, String> dao = getHelper().getAudioSkipListDao();
                if (superCategoryId == SuperCategory.Types.NEWS || superCategoryId == SuperCategory.Types.MUSIC) {
                    QueryBuilder<ChannelCategory, Integer> channelCategoryQb = getHelper().getChannelCategoryDao().queryBuilder();
                    if (superCategoryId == SuperCategory.Types.NEWS) {
                        // A TTS news item is filed only under the category whose name equals
                        // parentTitle. A streaming item is filed under every category that the
                        // database links it to.
                        if (TTSAudio.class.isInstance(audio)) {
                            // if audio is TTSable it only belongs to it's channelCategory
                            ChannelCategory ttsChannelCategory = channelCategoryQb.where().eq("name", parentTitle).queryForFirst();
                            if (ttsChannelCategory != null) {
                                addToSkipListForNews(ttsChannelCategory.id, audio, dao);
                            }
                        } else {
                            StreamingAudio streamingAudio = (StreamingAudio) audio;
                            List<Integer> channelCategoriesBelongTo = streamingAudio.getChannelCategories(getHelper());

                        /* Save to skip list for every channel category that this audio belongs to */
                            for (int id : channelCategoriesBelongTo) {
                                addToSkipListForNews(id, audio, dao);
                            }
                        }
                    }
                } else if (superCategoryId == SuperCategory.Types.ENTERTAINMENT || superCategoryId == SuperCategory.Types.NOVEL) {
                    // For entertainment and novel, the skip list is per channel, found by name. If
                    // no channel matches, nothing is saved.
                    int channelId = -1;
                    Channel channel;
                    QueryBuilder<Channel, Integer> channelQb = getHelper().getChannelDao().queryBuilder();
                    channel = channelQb.where().eq("name", parentTitle).queryForFirst();
                    if (channel != null) {
                        channelId = channel.id;
                    }
                    if (channelId != -1) {
                        AudioSkipList skipList = AudioSkipList.load(AudioSkipList.ListTypes.CHANNEL, channelId, dao);
                        if (skipList == null) {
                            skipList = new AudioSkipList(AudioSkipList.ListTypes.CHANNEL, channelId);
                        }
                        if (!skipList.contains(audio.getId())) {
                            skipList.add(audio.getId());
                            dao.createOrUpdate(skipList);
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the current player first, so two players never play at once, then returns the cached
     * player for the audio's kind. TTSable is tested first, and an audio of neither kind yields
     * null.
     */
    private Player getPlayer(Audio audio) {
        if (sessionPlayer != null) {
            sessionPlayer.stop();
        }

        Player returnPlayer = null;
        if (audio instanceof Audio.TTSable) {
            returnPlayer = getCachedTTSPlayer();
        } else if (audio instanceof Audio.Streamable) {
            returnPlayer = getCachedStreamPlayer();
        }

        return returnPlayer;
    }

    /**
     * Lazy single instance; this service is its listener, so its events drive the session
     * callbacks.
     */
    private Player getCachedStreamPlayer() {
        if (streamPlayer == null) {
            streamPlayer = new StreamPlayer(this, this);
        }
        return streamPlayer;
    }

    private Player getCachedTTSPlayer() {
        if (ttsPlayer == null) {
            ttsPlayer = new TTSPlayer(this, this);
        }

        return ttsPlayer;
    }

    /**
     * Bound clients get the Messenger binder, so every command handled by the Messenger handler
     * above runs on the main thread.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * true also removes the notification.
     */
    private void stopForeground() {
        stopForeground(true);
    }

    /**
     * Pauses during a ringing or active call without telling the UI. When the line goes idle it
     * resumes, unless the user had paused.
     */
    private void registerPhoneStateListener() {
        // avoid stacking listeners when the service is started again
        unRegisterPhoneStateListener();
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    pause(false);
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    // Call-state pauses leave pausedByApp as it was, so only playback the user had
                    // not paused comes back after a call.
                    if (!pausedByApp) {
                        resume(false);
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    pause(false);
                }

                super.onCallStateChanged(state, incomingNumber);
            }
        };

        // If there is no telephony service, no listener is registered, and unregistering later
        // does nothing for the system.
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null) {
            mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    /**
     * Stops call-state events and clears the field, so a second call does nothing.
     */
    private void unRegisterPhoneStateListener() {
        if (phoneStateListener != null) {
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (mgr != null) {
                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }

            phoneStateListener = null;
        }
    }

    /**
     * Both title and content are shown. Tapping the notification brings StartActivity forward with
     * FLAG_ACTIVITY_SINGLE_TOP instead of stacking a new copy.
     */
    private Notification buildNotification(String title, String content) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
        notificationBuilder.setSmallIcon(R.drawable.ic_status);
        notificationBuilder.setLargeIcon(((BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher)).getBitmap());
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(content);

        Intent intent = new Intent(this, StartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        notificationBuilder.setContentIntent(resultPendingIntent);

        return notificationBuilder.build();
    }

    /**
     * Uses the app name as title and the audio title as text. The same notification id as in
     * onLoaded means each call replaces the one notification.
     */
    private void startForeground(String title) {
        String resultText = getResources().getString(R.string.app_name);
        Notification notification = buildNotification(resultText, title);
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        startForeground(R.id.player_serivce, notification);
    }

    /**
     * Whatever the error code, the service marks the network error state, tells the UI and plays
     * the disconnected cue.
     */
    @Override
    public void onError(int error_raw) {
        NetworkUtils.offerErrorState(this);
        Intent intent = new Intent(ON_ERROR);
        sendBroadcast(intent);
        getAssetAudioPlayer().playFromAsset(AudioManager.STREAM_MUSIC, "disconnect.mp3");
    }

    /**
     * Publishes the new playlist through the static field and clears the parent metadata, which
     * belonged to the old list, until a client sends SET_CUR_PLAYING_META again.
     */
    @Override
    public void onNewPlaylist() {
        readOnlyPlayList = sessionPlaylist;

        parentTitle = "";
        superCategoryId = -1;

        Intent intent = new Intent(ON_NEW_PLAYLIST_ACTION);
        sendBroadcast(intent);
    }

    /**
     * Finds the id of the row whose name equals parentTitle: a channel category for news and
     * music, a channel for novel and entertainment. It returns -1 when nothing matches or for any
     * other category type.
     */
    private int getParentIdFromString(int superCategoryId, String parentString) throws SQLException {
        int parentId = -1;
        if (superCategoryId == SuperCategory.Types.NEWS || superCategoryId == SuperCategory.Types.MUSIC) {
            QueryBuilder<ChannelCategory, Integer> channelCategoryQb = getHelper().getChannelCategoryDao().queryBuilder();
            ChannelCategory channelCategory = channelCategoryQb.where().eq("name", parentTitle).queryForFirst();
            if (channelCategory != null) {
                parentId = channelCategory.id;
            }
        } else if (superCategoryId == SuperCategory.Types.NOVEL || superCategoryId == SuperCategory.Types.ENTERTAINMENT) {
            QueryBuilder<Channel, Integer> channelQb = getHelper().getChannelDao().queryBuilder();
            Channel channel = channelQb.where().eq("name", parentTitle).queryForFirst();
            if (channel != null) {
                parentId = channel.id;
            }
        }

        return parentId;
    }

    /**
     * Only streaming audio is written to history, and only after both parent metadata fields have
     * been set. It does nothing once the service is destroyed.
     */
    private void setHistory(Audio audio) {
        if (!destroyed) {
            try {
                if (StreamingAudio.class.isInstance(audio)) {
                    if (superCategoryId != -1 && !parentTitle.isEmpty()) {
                        int parentId = getParentIdFromString(superCategoryId, parentTitle);
                        AudioListenedHistory.addAudioToHistory(this, parentId, superCategoryId, (StreamingAudio) audio, getHelper());
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only relays the player's event to the UI as a broadcast.
     */
    @Override
    public void onPlaying() {
        Intent intent = new Intent(ON_PLAY_ACTION);
        sendBroadcast(intent);
    }

    /**
     * Runs when the player has loaded an item. It stores the duration used by later percent
     * conversions, records history and skip list, broadcasts the item's details and refreshes the
     * notification.
     */
    @Override
    public void onLoaded(int totalProgressInMillis) {
        currentInPlayingTotalProgress = totalProgressInMillis;

        Audio audio = sessionPlaylist.getCurrentAudio();
        Intent intent = new Intent(ON_LOADED_ACTION);
        intent.putExtra("duration", totalProgressInMillis);
        intent.putExtra("title", audio.title);
        intent.putExtra("playlistEOF", !sessionPlaylist.hasNext());
        intent.putExtra("audioId", audio.getId());

        // onProgress uses this id to key saved resume positions.
        currentInPlayingAudioId = audio.getId();

        setHistory(audio);

        addToSkipList(audio);

        if (StreamingAudio.class.isInstance(audio)) {
            StreamingAudio streamingAudio = (StreamingAudio) audio;
            intent.putExtra("url", streamingAudio.getSourceUri());
            intent.putExtra("audioType", Audio.Types.STREAMING.ordinal());
            intent.putExtra("timestamp", streamingAudio.getUpdatedAt());
        } else if (TTSAudio.class.isInstance(audio)) {
            intent.putExtra("audioType", Audio.Types.TTS.ordinal());
        }

        if (IsolatedAudio.class.isInstance(audio)) {
            IsolatedAudio isolatedAudio = (IsolatedAudio) audio;
            intent.putExtra("parentId", isolatedAudio.getParentId());
            intent.putExtra("superCategoryId", isolatedAudio.getSuperCategoryId());
        }

        sendBroadcast(intent);

        // Refreshes the foreground notification with the loaded title under the same notification
        // id.
        startForeground(R.id.player_serivce, buildNotification(getResources().getString(R.string.app_name), audio.title));
    }

    /**
     * Advancing here makes playback continue through the list without a client.
     */
    @Override
    public void onPlayComplete() {
        playNext();
    }

    @Override
    public void onPrepareStart() {
        Intent intent = new Intent(ON_PREPARE_START_ACTION);
        sendBroadcast(intent);
    }

    @Override
    public void onBuffering(int percentage) {
        Intent intent = new Intent(ON_BUFFERING_ACTION);
        intent.putExtra("buffering", percentage);
        sendBroadcast(intent);
    }

    /**
     * Reports the reached position as a percentage of the loaded duration, not in raw units.
     */
    @Override
    public void onSeekComplete(int pos) {
        Intent intent = new Intent(ON_SEEK_COMPLETE_ACTION);
        intent.putExtra("seekPos", getProgressPercent(pos));
        sendBroadcast(intent);
    }

    /**
     * Handles action intents, for example from media buttons or notification controls, and the
     * auto-off setting. It then registers the system listeners each time the service starts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY restarts come back with a null intent, which only re-registers the
        // listeners.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(AUTO_OFF_ACTION)) {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    boolean autoOffEnabled = sp.getBoolean("autoOff", false);
                    long autoOffValue = sp.getLong("autoOffValue", 0L);

                    // Any pending timer is cancelled first, so only the latest setting counts. The
                    // timer is set again only when enabled and with a non-zero delay in
                    // milliseconds.
                    handler.removeMessages(AUTO_OFF);
                    if (autoOffEnabled && autoOffValue != 0) {
                        handler.sendEmptyMessageDelayed(AUTO_OFF, autoOffValue);
                    }
                } else if (action.equals(ON_PAUSE_ACTION)) {
                    pause(true);
                    pausedByApp = true;
                } else if (action.equals(ON_PLAY_ACTION)) {
                    resume(true);
                    pausedByApp = false;
                } else if (action.equals(ON_PAUSE_OR_PLAY)) {
                    togglePlay();
                } else if (action.equals(ON_PREPARE_START_ACTION)) {
                    // This action is treated as "skip to next".
                    playNext();
                }
            }
        }

        // Each register method first drops what an earlier start registered, except the media
        // button one, which registers again.
        registerOnNetworkChangeReceiver();
        registeronMediaButtonReceiver();
        registerPhoneStateListener();

        return START_STICKY;
    }

    //Flip play status, used by mediabuttons
    private void togglePlay() {
        // Toggling does nothing before the first play, because there is no session player yet.
        if (sessionPlayer != null && sessionPlayer.isPlaying()) {
            pause(true);
            pausedByApp = true;
        } else if (sessionPlayer != null) {
            resume(true);
            pausedByApp = false;
        }
    }

    /**
     * The media button receiver is registered by component name, so button presses reach
     * OnMediaButtonReceiver.
     */
    private void registeronMediaButtonReceiver() {
        onMediaButtonReceiver = new ComponentName(getPackageName(), OnMediaButtonReceiver.class.getName());
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        audioManager.registerMediaButtonEventReceiver(onMediaButtonReceiver);
    }

    /**
     * Unregisters only if something was registered, using the audioManager saved at registration.
     */
    private void unRegisteronMediaButtonReceiver() {
        if (onMediaButtonReceiver != null) {
            audioManager.unregisterMediaButtonEventReceiver(onMediaButtonReceiver);
            onMediaButtonReceiver = null;
        }
    }

    /**
     * Safe to call more than once, because the field is cleared after the receiver is
     * unregistered.
     */
    private void UnRegisterNetworkChangeReceiver() {
        if (onNetworkChangeReceiver != null) {
            unregisterReceiver(onNetworkChangeReceiver);
            onNetworkChangeReceiver = null;
        }
    }

    private void registerOnNetworkChangeReceiver() {
        // avoid leaking the previous receiver when the service is started again
        UnRegisterNetworkChangeReceiver();
        onNetworkChangeReceiver = new NetworkUtils.OnNetworkChangeReceiver(this);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(onNetworkChangeReceiver, intentFilter);
    }

    /**
     * Converts player units into a percentage and rounds up, capped at 100. Example: 74000 of
     * 200000 gives 37.0, which becomes 37; 1 of 1001 gives 0.0999, which becomes 1. With a total
     * of 0, float division yields infinity or NaN, which map to 100 or 0.
     */
    private int getProgressPercent(int pos) {
        float percentage = (float) pos / currentInPlayingTotalProgress * 100.0f;
        int percentInt = (int) Math.ceil(percentage);
        if (percentInt > 100) {
            percentInt = 100;
        }

        return percentInt;
    }

    /**
     * For novel and entertainment, saves or clears a per-parent resume position on each tick, then
     * broadcasts progress both as a percentage and in raw units.
     */
    @Override
    public void onProgress(int pos) {
        if (!destroyed) {
            if (superCategoryId == SuperCategory.Types.ENTERTAINMENT || superCategoryId == SuperCategory.Types.NOVEL) {
                try {
                    // Example: with a total of 600000 and a position of 595000, 5000 is left. That
                    // is under 10000, so the saved status and last-played entry are removed and
                    // the item will not resume.
                    int timeLeftInMillis = currentInPlayingTotalProgress - pos;
                    int parentId = getParentIdFromString(superCategoryId, parentTitle);

                    // more than 10 seconds left
                    if (timeLeftInMillis > 10 * 1000) {
                        // A save needs a known parent and a loaded item. Ticks before onLoaded are
                        // ignored because the id is still 0.
                        if (parentId != -1 && currentInPlayingAudioId != 0) {
                            PlayingStatus playingStatus = new PlayingStatus(parentId, currentInPlayingAudioId, pos);
                            playingStatus.saveStatus(this);
                            // store last played audio id
                            PlayingStatus.saveLastPlayed(this, parentId, currentInPlayingAudioId);
                        }
                    } else {
                        if (parentId != -1) {
                            // remove playing status for this channel if left time no more than 10s
                            PlayingStatus.removeStatus(this, parentId, currentInPlayingAudioId);
                            PlayingStatus.removeLastPlayed(this, parentId);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

            // Broadcast on every tick for every category, as long as the service is not destroyed.
            Intent intent = new Intent(ON_PROGRESS_ACTION);
            intent.putExtra("progress", getProgressPercent(pos));
            intent.putExtra("rawProgress", pos);
            sendBroadcast(intent);
        }
    }

    /**
     * The fetched page becomes a new session through play, with the params returned by the request
     * for the next round of paging.
     */
    @Override
    public void onRemoteResultSuccess(RemoteExecutor.RemoteCallbackEvent event) {
        ArrayList<Audio> audios = (ArrayList<Audio>) event.getData();
        play(audios, event.getRemoteParams());
    }

    /**
     * A failed page request ends playback with a spoken cue rather than a silent stop.
     */
    @Override
    public void onRemoteResultFailure(RemoteExecutor.RemoteCallbackEvent event) {
        alertCanNotPlay();
    }

    @Override
    public void onRemoteRequestStart(RemoteExecutor.RemoteCallbackEvent event) {
    }

    /**
     * A cancelled request is treated the same as a failure.
     */
    @Override
    public void onRemoteRequestCancel(RemoteExecutor.RemoteCallbackEvent event) {
        alertCanNotPlay();
    }
}

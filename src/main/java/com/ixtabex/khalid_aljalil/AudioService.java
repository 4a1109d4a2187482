/*
 * Commands arrive as start intents whose actions come from the get*Action methods, and
 * onStartCommand turns them into play, pause, stop or a playlist move. play reuses or creates one
 * MediaPlayer, sets its source from the assets or the uri, and prepares it asynchronously.
 * onPrepared starts playback, onCompletion moves through the playlist, and both setup failures and
 * onError go to fail. Every state change goes through setState, which mirrors it into the Playlist
 * and broadcasts it within the app.
 */
package com.ixtabex.khalid_aljalil;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.ixtabex.khalid_aljalil.Playlist.AdvanceReason;
import com.ixtabex.khalid_aljalil.Playlist.RepeatMode;
import com.ixtabex.khalid_aljalil.Playlist.ShuffleMode;

// Plays the current playlist's tracks with a MediaPlayer and broadcasts its state.
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.ixtabex.khalid_aljalil.";
    private static final String ACTION = PREFIX + "audio.action.";
    private static final String BROADCAST = PREFIX + "broadcast.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final int MAX_RETRIES = 3;

    /**
     * Counts the live-stream retries made by fail, against MAX_RETRIES.
     */
    public int retryCount;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only from onPrepared until the next play, stop or destroy. Duration, position and seek
     * depend on it because the player cannot report them before it is prepared.
     */
    private boolean trackLoaded;
    private boolean resumeEnabled;

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        // Copies the current state into the new playlist; later changes reach it through setState.
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public void setResumeEnabled(final boolean enabled) {
        resumeEnabled = enabled;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isStreaming() {
        return (currentItem != null) && currentItem.type.isLiveStream()
                && ((state == PlaybackState.Playing) || (state == PlaybackState.Preparing));
    }

    public boolean isTrackLoaded() {
        return trackLoaded;
    }

    public int getDuration() {
        // -1 means no prepared track, the same for position below.
        return trackLoaded ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return trackLoaded ? player.getCurrentPosition() : -1;
    }

    public void seekTo(final int position) {
        if (trackLoaded) {
            player.seekTo(position);
            // Sent only when a track is loaded; SEEK_POSITION is the requested position in ms.
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public String getNowPlayingText() {
        return ((currentItem != null) && (state != PlaybackState.Stopped)) ? currentItem.title : "";
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(final RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            final String indexExtra = EXTRA + "TRACK_INDEX";
            // intent is non-null here, because the action matched a non-null string.
            final boolean hasIndex = intent.hasExtra(indexExtra);
            final int index = intent.getIntExtra(indexExtra, -1);
            final boolean samePaused = (state == PlaybackState.Paused) && (playlist != null)
                    && AudioItem.isSameItem(playlist.getItem(index), currentItem);
            // For example, while paused on track 2: PLAY without an index resumes, and PLAY with
            // index 2 resumes while resume is enabled. Index 5, or index 2 after
            // setResumeEnabled(false), falls to the reload branch below.
            if ((state == PlaybackState.Paused) && (!hasIndex || (resumeEnabled && samePaused))) {
                player.start();
                setState(PlaybackState.Playing);
            } else if (hasIndex || (state == PlaybackState.Stopped)) {
                // An invalid index leaves the current index alone and plays the current item.
                if (hasIndex && (playlist != null) && playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
                play((playlist != null) ? playlist.getCurrentItem() : null);
            }
        } else if (getPauseAction().equals(action)) {
            // A pause during Preparing is ignored, and onPrepared will still start the track.
            if (state == PlaybackState.Playing) {
                player.pause();
                // The paused track resumes on the next play of it, until a caller asks for a fresh start.
                resumeEnabled = true;
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action) || getNextAction().equals(action)) {
            // Next uses advance(MANUAL) and previous uses previous(); when either returns false,
            // nothing changes.
            if ((playlist != null) && (getNextAction().equals(action)
                    ? playlist.advance(AdvanceReason.MANUAL) : playlist.previous())) {
                play(playlist.getCurrentItem());
            }
        }
        // The service is not recreated with a null intent after its process is killed.
        return START_NOT_STICKY;
    }

    // Loads the item and starts it once prepared; null stops playback.
    private void play(final AudioItem item) {
        if (item == null) {
            stop();
            return;
        }
        // One player is reused; reset returns it to the idle state that setDataSource needs.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        } else {
            player.reset();
        }
        // Cleared before the new source, so duration and position calls do not touch the player
        // while it prepares.
        trackLoaded = false;
        // equals compares all fields, so replaying the same item sends no TRACK_CHANGED, but an
        // item with edited text does.
        final boolean changed = !item.equals(currentItem);
        currentItem = item;
        if (changed) {
            sendBroadcast(broadcast("TRACK_CHANGED"));
        }
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                final String folder = (playlist != null) ? playlist.folder : "";
                // openFd only opens assets stored uncompressed; a compressed asset throws and goes
                // to fail.
                final AssetFileDescriptor fd = getAssets().openFd(AudioItem.assetPath(folder, item.uri));
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                    // returns.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            player.prepareAsync();
        } catch (final Exception e) {
            // Any failure here, such as a missing asset or a bad uri, goes through fail, which may
            // retry a live stream.
            fail();
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        trackLoaded = false;
        // The empty now-playing text is sent only on a real transition to Stopped, not on a
        // repeated stop.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", ""));
        }
    }

    // Retries a failed live stream a few times, otherwise stops and reports the error.
    private void fail() {
        // Only live streams retry, up to MAX_RETRIES (3) times; a file or asset reports the error
        // at once. A synchronous failure recurses through play, bounded by retryCount.
        if ((currentItem != null) && currentItem.type.isLiveStream() && (retryCount < MAX_RETRIES)) {
            retryCount++;
            play(currentItem);
        } else {
            stop();
            sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track)));
        }
    }

    private void setState(final PlaybackState newState) {
        if (newState != state) {
            state = newState;
            if (playlist != null) {
                playlist.playerState = newState;
            }
            sendBroadcast(broadcast("STATE_CHANGED")
                    .putExtra(EXTRA + "STATE", newState.name())
                    .putExtra(EXTRA + "PLAYER_TYPE", 0)
                    .putExtra(EXTRA + "CURRENT_ITEM", currentItem));
        }
    }

    private Intent broadcast(final String name) {
        // setPackage limits delivery to receivers in this app.
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName());
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        trackLoaded = true;
        // The state becomes Playing only here, once prepared, and the now-playing title is sent
        // after that.
        mp.start();
        setState(PlaybackState.Playing);
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", currentItem.title));
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // ONE_TRACK replays the current item without consulting the playlist. Otherwise advance
        // decides whether a next track exists, and false stops.
        if ((playlist != null) && ((playlist.repeatMode == RepeatMode.ONE_TRACK)
                || playlist.advance(AdvanceReason.COMPLETED))) {
            play(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new binder holding this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            // Releasing frees the native player; clearing the field makes a later play create a
            // fresh one.
            player.release();
            player = null;
        }
        trackLoaded = false;
        super.onDestroy();
    }
}

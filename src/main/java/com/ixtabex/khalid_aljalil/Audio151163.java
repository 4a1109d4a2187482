/*
 * Shows one audio playlist in a RecyclerView above a control bar, and drives a bound playback
 * service and a cache service from it. The playlist is built at once from resource arrays, or,
 * when expandable, loaded or expanded by a separate playlist manager service. That service returns
 * its result in a static slot and signals with broadcasts; the activity then adopts the list,
 * merges in the playback service's current track and refreshes the adapter. Playback commands go
 * to the service as intents, and state, position and title broadcasts come back to update the seek
 * bar, the play/pause buttons, the blinking elapsed time and the rows. A track's context menu
 * offers a metadata dialog, setting the track as a system sound after a two-step permission flow,
 * sharing, and cache actions. onStart binds the service and registers the receivers, and onStop
 * undoes both, so the two must stay paired.
 */
package com.ixtabex.khalid_aljalil;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtabex.khalid_aljalil.AudioService.PlaybackState;
import com.ixtabex.khalid_aljalil.CacheItem.CacheItemState;
import com.ixtabex.khalid_aljalil.Playlist.PlaylistBuilder;
import com.ixtabex.khalid_aljalil.Playlist.PlaylistSource;
import com.ixtabex.khalid_aljalil.Playlist.RepeatMode;
import com.ixtabex.khalid_aljalil.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Receives its own button clicks, and through the playlist adapter both track taps and track
 * context-menu requests. All three routes end in intents or calls to the playback service or the
 * cache service.
 */
@SuppressWarnings("unused")
public class Audio151163 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackSelectListener, PlaylistAdapter.OnTrackMenuListener

{
    private static boolean firstLaunch = true;

    /* Helper for checking themes */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /* Index of this Activity in app's Parent Chain */
    int activityIndex = -1;

    /* Attributes */
    private boolean retainingInstance;
    /**
     * Sound action waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound, the
     * same numbers as the context-menu groups and the permission request codes; -1 when nothing is
     * waiting.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position the waiting action applies to, or -1. onActivityResult resumes the action
     * only when both this and the type are set, and onRequestPermissionsResult reads it as the
     * position.
     */
    private int pendingPermissionExtra = -1;
    private int toolbarColor;
    /**
     * Read again from the player preferences on each onStart.
     */
    private PlaylistManagerStatus playerType = PlaylistManagerStatus.STREAM;
    private TextView currentTimeView;
    private View trackInfoView;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved
     * across recreation, and a stop compares it with the no-track string to decide whether to
     * blank the title.
     */
    private String statusText;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Tint for the play, pause, skip buttons, title and times; applyThemeColors replaces it with
     * the swatch color or the toolbar theme's text color.
     */
    private int activeColor = -536870913;
    /**
     * Dimmed tint that marks shuffle or repeat as off; derived from activeColor in
     * applyThemeColors.
     */
    private int inactiveColor = -536870913;
    /**
     * Set when bindService is called and cleared only in onStop. With serviceBound it keeps
     * onStart from binding twice and lets onStop unbind a bind that has not connected yet.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    /**
     * Each of these flags gates one entry of the track context menu and is checked again when the
     * entry is picked; shareOptionEnabled gates the share item of the options menu instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Visibility the next blink tick applies to the elapsed time; flipped after each tick so the
     * label alternates between shown and hidden.
     */
    private boolean blinkOn;
    /**
     * Created with the activity, so it posts to the thread that built it; used to run dialog work
     * from the metadata callbacks there.
     */
    private final Handler handler = new Handler();
    private boolean cacheServiceBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private UpdateCacheStatesTask cacheStateTask;
    // Toggles the elapsed-time view on and off to make it blink
    private BlinkTask blinkTask = new BlinkTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers it,
     * onStop unregisters and nulls it.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Vertical scroll of the track info dialog, saved only while that dialog shows and reapplied
     * when it is prepared.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog. onPrepareDialog hides each section whose text is null
     * or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched; set before progress dialog 3 shows, saved across
     * recreation, and cleared when results arrive, the fetch fails or it is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata fetch, if any; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackMetadata metadataTask;
    /**
     * URI of the last live stream whose metadata came back empty; a later info request for the
     * same URI shows empty info without fetching again.
     */
    volatile String lastBadHtml;
    /**
     * Whether the playlist comes through the manager service; it decides loading in onCreate,
     * refetching in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreateOptionsMenu only when needRefresh holds; its expanded action view is the
     * progress indicator.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when showRefreshIcon ran before the menu existed; onCreateOptionsMenu then shows the
     * indicator. It survives recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is meant to show; OK and cancel clear it, and onCreate
     * fetches a fresh playlist when it was set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows; may be replaced by the service's own instance when both are the
     * same playlist.
     */
    private Playlist playlist;
    private int initialRotation = -1;
    private CacheEntry cacheEntry;
    /**
     * True only for a creation without saved state. Whichever of refreshAdapter or
     * onServiceConnected first has both the playlist and the service decides the auto-start and
     * clears it.
     */
    private boolean initialLoad;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * False while unbound or without a playlist; otherwise defers to Playlist.isSamePlaylist
     * against the service's list. Most UI updates use it to ignore playback of some other
     * playlist.
     */
    private boolean isServiceOnCurrentPlaylist() {
        return (audioService != null) && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * An argument of -1 means no swatch color: the active color then comes from the toolbar
     * theme's text color and stays unchanged when the activity has no such theme attribute. Play,
     * pause, skip icons, title and both times take the active color; the shuffle and repeat icons
     * start inactive and are recolored to their mode by the indicator updates.
     */
    private void applyThemeColors(final int swatchColor) {
        if (swatchColor == -1) {
            final int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            activeColor = swatchColor;
        }
        // Start equal so that without a toolbar theme the mode icons show in the same color as the
        // controls.
        inactiveColor = activeColor;
        final int resId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            inactiveColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, resId), activeColor);
        }

        final ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        final TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        final ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist; the age limit passes through as an
     * extra. onCreate passes 0 when track info was showing and a day otherwise. The result arrives
     * as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the latter starts
     * an expansion.
     */
    private void loadPlaylist(final long maxAgeMilliSecs) {
        final Intent intent = new Intent("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.action.LOAD", null,
                this, Audio151163_PlaylistManager.class);
        intent.putExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.FILENAME", "Audio151163_playlist.json");
        intent.putExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Lower-cases the fixed type label and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the answer is true; from API 23
     * on it asks Settings.System.canWrite for this app.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * First step of setting a sound on API 23 and later: records the pending action, asks for
     * confirmation, then opens the system write-settings screen for this package with request code
     * 50. onActivityResult picks the action up from the pending fields on return; declining or
     * cancelling clears them.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionExtra = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixtabex.khalid_aljalil"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionExtra = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionExtra = -1;
                    }
                });
    }

    /**
     * Second step of setting a sound: it needs storage write permission. When that is granted,
     * setAsSound runs at once with the type mapped to a RingtoneManager type. Otherwise the
     * permission is requested with the action type as request code, after a rationale dialog when
     * the platform says one is due. The answer arrives in onRequestPermissionsResult, which reads
     * the position from pendingPermissionExtra.
     */
    private void requestPermissionForAction(final int type, final int position) {
        pendingPermissionType = type;
        pendingPermissionExtra = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio151163.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionExtra = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionExtra = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // A type outside 1 to 3 sets nothing here, but the pending state is still cleared.
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionExtra = -1;
        }
    }

    /**
     * Counts as able to make calls when no telephony manager is returned, so only a device that
     * reports phone type none lacks it. It both hides and refuses the ringtone option.
     */
    private boolean hasTelephony() {
        final TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tel == null) || (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid position with an
     * item, the item not a live stream, and for a ringtone a device with telephony. Each failure
     * shows its own long toast. On success SetRingtoneService gets the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setAsSound(final int position, final int type) {
        final String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixtabex.khalid_aljalil.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixtabex.khalid_aljalil.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixtabex.khalid_aljalil.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * When the menu is not built yet the request is stored in progressWhenReady, and
     * onCreateOptionsMenu expands the action view later.
     */
    private void showRefreshIcon() {
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a later menu build does not show a stale indicator.
     */
    private void hideRefreshIcon() {
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        progressWhenReady = false;
    }

    /**
     * The view is looked up lazily and again after other code nulls it, as onStop and
     * playTrackHelper do; a null trackTitleView also makes updateSeekBar refill the title from the
     * service.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up. Otherwise it drops the pending tick,
     * marks the task idle and forces the time visible, so a stop never leaves it hidden mid-blink.
     */
    private void stopBlinking() {
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.handler.removeCallbacks(blinkTask.blinkRunnable);
            blinkTask.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag keeps a second chain of ticks from being posted; the first tick comes one
     * interval after the call.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            if (!blinkTask.running) {
                blinkTask.handler.postDelayed(blinkTask.blinkRunnable, blinkTask.interval);
                blinkTask.running = true;
            }
        }
    }

    /**
     * Builds a playlist descriptor with this activity's id, automatic source, current modes and
     * class name, puts it in the manager's static slot, and starts EXPAND with the four track
     * resource arrays and the file to save to afterwards. The refresh indicator stays until
     * PLAYLIST_EXPANDED, or an ERROR_EXPANDING status, hides it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio151163_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.id = "Audio151163/playlist_617526_62321_151163";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.targetClassName = getClass().getName();
        // The manager reads this descriptor from the static slot, so the slot must be filled
        // before startService.
        Audio151163_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.FILES_RES_ID", R.array.Audio151163_track_files);
        intent.putExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio151163_track_titles);
        intent.putExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio151163_track_descriptions);
        intent.putExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio151163_track_types);
        intent.putExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.FILENAME", "Audio151163_playlist.json");
        intent.putExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIcon();
    }

    /**
     * Uses the same static-slot handoff as expansion: the activity's playlist goes into the slot
     * before the SAVE action starts.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.action.SAVE", null, this, Audio151163_PlaylistManager.class);
        intent.putExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.FILENAME", "Audio151163_playlist.json");
        Audio151163_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The first call creates the adapter, with this activity as both listeners; later calls give
     * the existing adapter the current playlist. It then scrolls to the row saved by
     * savePlaybackPosition, or row 0 when none was saved.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                final int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Auto-start on a fresh launch: track 0 plays when the service is stopped, or paused
            // on another playlist. Example: the service is paused on this same playlist, so
            // nothing starts and the flag is cleared all the same.
            if (initialLoad && (playlist != null) && (audioService != null)) {
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Moves the playlist's current index, then reads the item from the adapter's playlist rather
     * than the field; with no adapter or no adapter playlist nothing plays. recyclerView must
     * already exist, which onCreate ensures.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null)
                ? ((adapter.playlist != null) ? adapter.playlist.getItem(position) : null) : null;
        if (item != null) {
            playTrackHelper(position, item,
                    audioService, playlist);
        }
    }

    /**
     * The parameters shadow the fields, so the service and playlist used are the ones passed in,
     * and nothing happens while the service is null. It gives the service the playlist, resets its
     * retry count, turns resume off and starts its play action with the track index. A bind is
     * started when not bound; otherwise the seek bar is refreshed at once.
     */
    private void playTrackHelper(final int position, final AudioItem item,
                                 final AudioService audioService, final Playlist playlist) {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeEnabled(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, Audio151163.this, audioService.getClass());
            intent.putExtra("com.ixtabex.khalid_aljalil.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces a fresh title lookup, so updateSeekBar takes the new track's title from the
            // service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's. When shuffling, the
     * service list copies the activity's new order if the lengths match or it has no tracks, so
     * both play the same sequence; otherwise it shuffles on its own. Example: 12 tracks on both
     * sides means the order is copied; 12 against 10 means the service shuffles itself. The icon
     * is then updated, the mode persisted under PLAYLIST_MODE, and a non-empty message toasted.
     */
    private void setShuffleMode(final ShuffleMode mode, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean orderPreserved = false;
                if ((playlist != null) && (playlist.shuffleOrder != null)) {
                    if ((servicePlaylist.tracks == null) || (servicePlaylist.tracks.size() == 0)
                            || (playlist.shuffleOrder.size() == servicePlaylist.tracks.size())) {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        orderPreserved = true;
                    }
                }
                if (!orderPreserved) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Written to a named preferences file rather than this activity's own preferences;
        // getShuffleMode reads the same key back.
        final SharedPreferences settings = getSharedPreferences("com.ixtabex.khalid_aljalil.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through its setter and the activity playlist directly; the mode is
     * persisted under REPEAT_MODE and a non-empty message is toasted.
     */
    private void setRepeatMode(final RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        final SharedPreferences settings = getSharedPreferences("com.ixtabex.khalid_aljalil.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Sequential and any other mode restore the shuffle drawable with the inactive tint; shuffle
     * only switches the tint to active and keeps the current drawable.
     */
    private void updateShuffleIndicator(final ShuffleMode mode) {
        final ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One-track repeat swaps in the repeat-one drawable with the active tint; off uses the plain
     * drawable with the inactive tint, and all tracks the plain drawable with the active tint.
     */
    private void updateRepeatIndicator(final RepeatMode mode) {
        final ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stored preferences win: with no saved value the SEQUENTIAL default is parsed, so the
     * playlist and service fallbacks run only when no preferences object is returned. A saved
     * string that is no enum name makes valueOf throw IllegalArgumentException.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = null;
        final SharedPreferences settings = getSharedPreferences("com.ixtabex.khalid_aljalil.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                mode = (audioService != null) ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same order as getShuffleMode: the stored REPEAT_MODE first with OFF as default, then the
     * playlist, then the service, then OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        final SharedPreferences settings = getSharedPreferences("com.ixtabex.khalid_aljalil.AudioActivity", MODE_PRIVATE);
        if (settings != null) {
            mode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                mode = (audioService != null) ? audioService.getRepeatMode() : RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reuses one Toast, so quick mode changes replace its text instead of queueing toasts; null or
     * empty text shows nothing.
     */
    private void showToast(final String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Pause shows only while playing and the service is on this playlist; in every other case play
     * shows. Example: the service plays some other playlist, so play is visible and pause is gone.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean isServiceOnCurrentPlaylist = isPlaying && isServiceOnCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isServiceOnCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isServiceOnCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Skipped before the layout manager exists. It stores the first fully visible row, 0 when
     * there is none, in this activity's private preferences for refreshAdapter, and with a
     * playlist also the player state name and the current index.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True for a non-null URI other than the last stream whose metadata came back empty; a null
     * URI counts as not different.
     */
    private boolean isDifferentFromLastBad(final String urlFrom) {
        return (urlFrom != null) && !urlFrom.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state, then on the handler's thread removes progress dialog 3 and fills the
     * fields for dialog 2. Real metadata appends the stream title after two line separators and
     * builds a stream statistics text with status, current and unique listeners, peak, maximum and
     * bitrate; empty metadata leaves only the item title and no statistics. Artist, album and year
     * are set blank, so only title, statistics and description can show.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The empty marker is compared by identity, matching the
                    // StreamMetadata.empty() value that failed fetches pass back.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        final String newLine = System.getProperty("line.separator");
                        // Example: item title "Morning" and stream title "Live hour" give
                        // "Morning", two line separators, then "Live hour".
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        final StringBuilder shoutcastBuilder = new StringBuilder();
                        shoutcastBuilder.append((metadata.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        shoutcastBuilder.append(newLine).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
                        shoutcastBuilder.append(newLine).append(getString(R.string.metadata_peak_listeners, metadata.peakListeners));
                        shoutcastBuilder.append(newLine).append(getString(R.string.metadata_max_listeners, metadata.maxListeners));
                        shoutcastBuilder.append(newLine).append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        trackInfoShoutcast = shoutcastBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument;
     * dismissing with back calls the cancel listener instead.
     */
    private void showConfirmDialog(final String prompt, final DialogInterface.OnClickListener onclick, final DialogInterface.OnCancelListener oncancel) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt);
        builder.setPositiveButton(android.R.string.ok, onclick);
        builder.setNegativeButton(android.R.string.cancel, onclick);
        builder.setOnCancelListener(oncancel).create().show();
    }

    /**
     * Reconciles cache entries with the playlist and with playback off the main thread;
     * onPostExecute redraws the list only when something changed and the task was not cancelled.
     * The activity field must be set before execute, since doInBackground reads it without a
     * check.
     */
    final class UpdateCacheStatesTask extends AsyncTask {
        Audio151163 activity;

        @Override
        protected void onPostExecute(final Object obj) {
            final Boolean result = (Boolean) obj;
            if (!isCancelled()) {
                if (result && (activity.recyclerView != null)) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(final Object[] args) {
            // A result of true means at least one cache entry was changed. Storage counts as
            // mounted when writable or read-only, since existence checks only need reading.
            boolean changed = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                final boolean mediaMounted;
                final String storageState = Environment.getExternalStorageState();
                mediaMounted = (Environment.MEDIA_MOUNTED.equals(storageState) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState));
                final boolean autoDownload = StorageUtils.canAutoDownload();
                if (activity.audioService != null) {
                    final boolean isOnCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem item = isOnCurrentPlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    // Stops early once cancelled, leaving the remaining items unchecked.
                    for (int i = 0, size = activity.playlist.size(); (i < size) && !isCancelled(); i++) {
                        final AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            final String listItemLink = listItem.uri;
                            // An item counts as playing only when the service is on this playlist
                            // and both URIs, normalized, match ignoring case.
                            final boolean isPlayingItem = isOnCurrentPlaylist &&
                                    (item != null) &&
                                    (listItem.uri != null) &&
                                    (item.uri != null) &&
                                    AudioItem.normalizeUri(listItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(item.uri));
                            if (activity.audioCacheService.isCached(listItemLink)) {
                                final boolean mediaExists;
                                CacheItem cacheItem = activity.audioCacheService.getItem(listItemLink);
                                // An entry marked downloaded whose file is gone, or whose storage
                                // is not mounted, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    mediaExists = mediaMounted &&
                                            (activity.audioCacheService != null) &&
                                            (listItemLink != null) && (listItemLink.length() > 0) &&
                                            new File(activity.audioCacheService.getFilePath(listItemLink)).exists();
                                    if (!mediaExists) {
                                        activity.audioCacheService.setDownloaded(listItemLink, false);
                                        changed = true;
                                    }
                                }
                                CacheItemState listItemCacheState = cacheItem.state;
                                // A queued entry starts a download only when auto-download is
                                // allowed and the item is downloadable and not a live stream.
                                if (autoDownload && (listItemCacheState == CacheItemState.QUEUED)) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(listItem.uri, false, false);
                                    }
                                } else if ((listItemCacheState == CacheItemState.PLAYING) ||
                                        (listItemCacheState == CacheItemState.STREAMING)) {
                                    if (!isOnCurrentPlaylist || !isPlayingItem) {
                                        activity.audioCacheService.setStatus(listItemLink, CacheItemState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item then gets streaming or playing from the
                            // service's streaming flag, or paused when paused; a stopped service
                            // leaves its state as it is.
                            if (isOnCurrentPlaylist && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(listItemLink,
                                                CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(listItemLink,
                                                CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(listItemLink, CacheItemState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the missing-file check runs.
                    for (int i = 0, size = activity.playlist.size(); (i < size) && !isCancelled(); i++) {
                        final AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            final String listItemLink = listItem.uri;
                            final boolean mediaExists;
                            if (activity.audioCacheService.isCached(listItemLink) &&
                                    activity.audioCacheService.getItem(listItemLink).downloaded) {
                                mediaExists = mediaMounted &&
                                        (activity.audioCacheService != null) &&
                                        (listItemLink != null) && (listItemLink.length() > 0) &&
                                        new File(activity.audioCacheService.getFilePath(listItemLink)).exists();
                                if (!mediaExists) {
                                    activity.audioCacheService.setDownloaded(listItemLink, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }
    }

    /**
     * Ignores every broadcast unless the service is on this playlist, so playback of another
     * playlist never touches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (isServiceOnCurrentPlaylist()) {
                if ("com.ixtabex.khalid_aljalil.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.ixtabex.khalid_aljalil.extra.STATE");
                    intent.getIntExtra("com.ixtabex.khalid_aljalil.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the state extra is missing or unknown.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Resets progress and elapsed time and shows pause before audio starts,
                        // with the service's now-playing text as title.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // A blinking elapsed time marks the paused state.
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Stopped:
                            // The seek bar may not be looked up yet here, so it is fetched before
                            // resetting.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stop blanks the title unless it already reads the no-track text.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so its rows follow; recyclerView must be
                    // set.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.ixtabex.khalid_aljalil.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates are dropped until updateSeekBar has looked up the seek bar.
                    if (seekBar != null) {
                        final int position = intent.getIntExtra("com.ixtabex.khalid_aljalil.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.ixtabex.khalid_aljalil.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows the no-track string. While the service is stopped, new text
                    // is replaced by blank unless the title currently reads no-track. Example:
                    // stopped, title "Song A", new text "Song B", and the title becomes blank.
                    String title = intent.getStringExtra("com.ixtabex.khalid_aljalil.extra.NOW_PLAYING_TEXT");
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.no_track);
                    } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                    setTrackTitle(title);
                } else if (!"com.ixtabex.khalid_aljalil.broadcast.TRACK_CHANGED".equals(action)
                        && "com.ixtabex.khalid_aljalil.broadcast.ERROR".equals(action)) {
                    // An ERROR broadcast carrying a message puts it in the title line;
                    // TRACK_CHANGED leads to no change.
                    final String errorMessage = intent.getStringExtra("com.ixtabex.khalid_aljalil.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixtabex.khalid_aljalil.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixtabex.khalid_aljalil.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager service's results: a loaded or expanded playlist replaces the field,
     * not-loaded starts an expansion, and an expansion error hides the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when bound and the
                // service has no playlist or the same one. Only then is the service pointed at the
                // new list.
                boolean playlistsEqual = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from preferences, not from the loaded file, so the user's current
                // choices override what was saved.
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio151163_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Merging before the adapter refresh puts the service's current track into the
                    // new list first, so the highlighted row is right on the first draw.
                    mergePlaylistsHelper(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after a load writes back the merged state, including the modes
                    // and the current index.
                    savePlaylist();
                    if (playlistsEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // Restarts blinking when the service is paused on this playlist.
                    if ((audioService != null) && isServiceOnCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistsEqual = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio151163_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylistsHelper(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistsEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Hidden whether or not the manager supplied a playlist.
                hideRefreshIcon();
            } else if (!"com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is parsed as a ManagerStatus name; only an expansion error acts, by
                // hiding the refresh indicator.
                String statusName = intent.getStringExtra("com.ixtabex.khalid_aljalil.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    ManagerStatus status = ManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * On connect, reconciles the two playlists: when the service holds a non-empty list that is
     * the same playlist, the activity adopts the service's instance and the adapter shows it; when
     * the service's list is missing or empty, the service receives the activity's list.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Sharing one object means later changes, such as a new shuffle order,
                        // apply to the list that is playing.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumeEnabled(false);
                }
                // A fresh creation starts track 0 once, by the same rule as refreshAdapter: only
                // when the service is stopped, or paused on another playlist. refreshAdapter
                // clears the same flag, so whichever runs first with both in place decides.
                if (initialLoad) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist))) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            // Indicators are refreshed even without a playlist, since the modes come from
            // preferences.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag drops; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Takes a newly received playlist, usually the same object as the field, copies the service's
     * current track and player state into it, and points the service at it. If the field differs
     * from the service's list but both are the same playlist, the service's current item is found
     * in the new list, first by equals and then by URI ignoring case, and becomes its current
     * index when valid. Unrelated playlists return early, leaving the service as it was.
     */
    private void mergePlaylistsHelper(final Playlist playlist) {
        if ((audioService != null) &&
                (playlist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.comparedAttributes();
                final Playlist current = this.playlist;
                final boolean playlistsEqual;
                if (current == servicePlaylist) {
                    playlistsEqual = true;
                } else if (current instanceof Playlist) {
                    playlistsEqual = EqualsUtil.areEqual(servicePlaylist.id, current.id)
                            && EqualsUtil.areEqual(servicePlaylist.title, current.title)
                            && EqualsUtil.areEqual(servicePlaylist.source, current.source)
                            && EqualsUtil.areEqual(servicePlaylist.folder, current.folder)
                            && EqualsUtil.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                            && EqualsUtil.areEqual(servicePlaylist.targetClassName, current.targetClassName)
                            && EqualsUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                            && EqualsUtil.areEqual(servicePlaylist.currentTrack, current.currentTrack)
                            && EqualsUtil.areEqual(servicePlaylist.tracks, current.tracks)
                            && EqualsUtil.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder);
                } else {
                    playlistsEqual = false;
                }
                if (!playlistsEqual) {
                    // An unrelated playlist returns before setPlaylist below, so the service keeps
                    // what it plays.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int currentTrackIndex = servicePlaylist.getCurrentIndex();
                    // Locate the service's current item in the new playlist, first by item, then by URI
                    findTrack:
                    {
                        // A search runs only when the service's index is -1 or no longer points at
                        // its current item; otherwise that index is used as it is. Example:
                        // service index 4 holds item X and X is current, so index 4 is applied if
                        // valid in the new list.
                        if ((currentTrackIndex == -1) ||
                                !AudioItem.isSameItem(servicePlaylist.getItem(currentTrackIndex),
                                        audioService.getCurrentItem())) {
                            final AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                findItem:
                                {
                                    if (playlist.tracks != null) {
                                        final int size = playlist.tracks.size();
                                        for (currentTrackIndex = 0; currentTrackIndex < size; currentTrackIndex++) {
                                            if (serviceItem.equals(playlist.tracks.get(currentTrackIndex))) {
                                                break findItem;
                                            }
                                        }
                                    }
                                    // Reached only when the loop ends without a match.
                                    currentTrackIndex = -1;
                                }
                                if (currentTrackIndex == -1) {
                                    final String link = serviceItem.uri;
                                    if ((playlist.tracks != null) && (link != null)) {
                                        final int size = playlist.tracks.size();
                                        for (currentTrackIndex = 0; currentTrackIndex < size; currentTrackIndex++) {
                                            if (link.equalsIgnoreCase(playlist.tracks.get(currentTrackIndex).uri)) {
                                                // Leaving the outer block keeps the matching index
                                                // for the check below.
                                                break findTrack;
                                            }
                                        }
                                    }
                                    currentTrackIndex = -1;
                                }
                            } else {
                                currentTrackIndex = -1;
                            }
                        }
                    }
                    if (playlist.isValidIndex(currentTrackIndex)) {
                        playlist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The player state is copied whenever the service has a playlist, equal or not.
                playlist.playerState = audioService.getPlaybackState();
            }
            // Also reached when the service had no playlist; the new one is then handed over
            // without any index merge.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Makes the cache service work on this activity's cache file: loads it when none is loaded;
     * when another file is loaded, saves that one and marks this one as the pending load; when it
     * is already current, clears any pending load.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            if ("Audio151163_cache.dat".length() > 0) {
                if ((audioCacheService.cacheFileName == null) || (audioCacheService.cacheFileName.length() == 0)) {
                    audioCacheService.loadCache("Audio151163_cache.dat");
                } else if (!"Audio151163_cache.dat".equals(audioCacheService.cacheFileName)) {
                    audioCacheService.pendingLoadFileName = "Audio151163_cache.dat";
                    audioCacheService.saveCache(audioCacheService.cacheFileName);
                } else {
                    audioCacheService.pendingLoadFileName = "";
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            cacheServiceBound = false;
            // Drops the entry along with the flag; audioCacheService itself stays referenced.
            cacheEntry = null;
        }
    };

    /**
     * Looks the seek bar up on every call and enables it only while the service is on this
     * playlist. With a loaded track it sets the maximum to the duration and fills progress and
     * both times, showing a reading of -1 as 0:00, and starts the one-second progress loop if
     * playing. It then installs the drag listener and syncs play and pause.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isServiceOnCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressRunnable then posts itself again each second while playback
                        // continues.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar audioSeekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek; setProgress calls from broadcasts and the loop
                        // report fromUser false and do not feed back into the service. A drag on
                        // another playlist moves only the label.
                        if (fromUser && (audioService != null)) {
                            if (isServiceOnCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service's position once a second. The chain ends when the service stops playing,
     * when the seek bar was cleared in onStop, or when the service reference is gone.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int id = v.getId();
            // Play points the service at this playlist and starts from the playlist's current
            // index, or 0 without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, Audio151163.this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.ixtabex.khalid_aljalil.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.ixtabex.khalid_aljalil.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, Audio151163.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio151163.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service is on another playlist, previous and next only move this
                // list's current index and redraw; nothing starts playing.
                if (isServiceOnCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, Audio151163.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServiceOnCurrentPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, Audio151163.this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, each with a toast.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final RepeatMode mode = getRepeatMode();
                // Repeat cycles off, one track, all tracks, then off again, each step with a
                // toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onTrackSelected(final int position) {
        // Negative positions, for example no adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id carries the action and the item id the list position, which
     * onContextItemSelected reads back. Track info is offered only when the item exists, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id and uses the item id as the track position. An item id of -1 or
     * an unknown group goes to the base class; every handled group returns true.
     */
    @Override
    @SuppressWarnings("unchecked")
    public boolean onContextItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog
                // starts the fetch.
                case 6: { // track info
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
                case 14: // play
                case 15: {
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                // The sound entries run the two-step chain: write settings first where needed,
                // then storage, with the position kept in pendingPermissionExtra.
                case 1: { // ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionForAction(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                }
                break;
                case 2: { // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionForAction(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                }
                break;
                case 3: { // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionForAction(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                }
                break;
                case 4: { // share
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem trackItem = playlist.getItem(id);
                            if (trackItem != null) {
                                // The share text describes the chosen track; a zero-length result
                                // falls back to the activity's name.
                                String nowPlayingText = buildNowPlayingText(trackItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            ShareTextHelper.getActivityName(this, activityIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                }
                break;
                // Uses the bound cache service when present; otherwise starts the cache service
                // with a DOWNLOAD intent carrying the URI and autoplay true. Group 12 does the
                // same with autoplay false.
                case 11: { // download and play
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.ixtabex.khalid_aljalil.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixtabex.khalid_aljalil.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixtabex.khalid_aljalil.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
                case 12: { // download without playing
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.ixtabex.khalid_aljalil.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixtabex.khalid_aljalil.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixtabex.khalid_aljalil.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                // A cancel is sent to the downloader only for an entry that is downloading now,
                // and it is started from the cache service's own context.
                case 13: { // cancel download
                    if ((playlist != null) && (audioCacheService != null)) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            final String fromUri = audioItem.uri;
                            if (audioCacheService.cache != null && fromUri != null && fromUri.length() > 0) {
                                CacheItemState entryState = audioCacheService.cache.getStatus(fromUri);
                                if (entryState == CacheItemState.DOWNLOADING) {
                                    final Intent intent = new Intent("com.ixtabex.khalid_aljalil.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.ixtabex.khalid_aljalil.extra.FROM_URI", fromUri);
                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
                // Deletion goes straight to the bound cache service, or otherwise as a DELETE
                // intent to the cache service.
                case 19: { // delete cached item
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.ixtabex.khalid_aljalil.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixtabex.khalid_aljalil.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                // Pause and stop act only on the track the service is playing from this playlist;
                // other rows are ignored.
                case 16: { // pause
                    if ((audioService != null) &&
                            (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, Audio151163.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                case 17: { // stop
                    if ((audioService != null) &&
                            (playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, Audio151163.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
                // The current track on this playlist seeks to 0 and its stored progress is
                // cleared; any other track only has stored progress cleared, which needs the cache
                // service. The list redraws only when something was reset.
                case 18: { // start over
                    if ((audioService != null) && (playlist != null)) {
                        boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        boolean positionReset = false;
                        if (isPlayingItem) {
                            audioService.retryCount = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackId(id), 0);
                            }
                            positionReset = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackId(id), 0);
                                positionReset = true;
                            }
                        }
                        if (positionReset) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Gives the title, then the non-empty album, artist and year in parentheses joined by commas,
     * then the URI for web links; with no title, the URI alone. The result is placed in the
     * listening-to string. Example: title "Song", artist "Band", year "1999", no album gives "Song
     * (Band, 1999)".
     */
    private String buildNowPlayingText(final AudioItem item) {
        String itemText = "";
        if (item != null) {
            final String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                itemText = itemTitle;
                final String itemAlbum = item.album;
                final String itemArtist = item.artist;
                final String itemYear = item.year;
                final boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                final boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                final boolean hasYear = (itemYear != null) && (itemYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    itemText += " (";
                    if (hasAlbum) {
                        itemText += itemAlbum;
                        if (hasArtist) {
                            itemText += ", " + itemArtist;
                        }
                        if (hasYear) {
                            itemText += ", " + itemYear;
                        }
                    } else if (hasArtist) {
                        itemText += itemArtist;
                        if (hasYear) {
                            itemText += ", " + itemYear;
                        }
                    } else if (hasYear) {
                        itemText += itemYear;
                    }
                    itemText += ")";
                }
                if (item.isWebLink()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            } else {
                final String itemUrl = item.uri;
                if ((itemUrl != null) && (itemUrl.length() > 0)) {
                    itemText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to set activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio151163_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only under the material theme.
        return themeHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A default color of -1 leaves the control bar background unchanged; listLabelColor goes to
     * applyThemeColors, where -1 means falling back to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(final int defaultColor, final int listLabelColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            final LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(listLabelColor);
    }

    /**
     * Wires up the controls and the list, restores saved dialog and menu state, then chooses where
     * the playlist comes from. While the manager is busy no request is sent and its broadcast
     * delivers the list. An expandable playlist is loaded through the manager; any other is built
     * at once from the resource arrays.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio151163_activity_title);
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id its own layout gives it.
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        // Used later without null checks, so the layout must contain this view.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Index of this class in activity_000_classes, matched as package name plus "." plus the
        // listed name, or -1 when absent. Example: entry "Audio151163" matches
        // "com.ixtabex.khalid_aljalil.Audio151163".
        if (activityIndex == -1) {
            final Resources resources = getResources();
            final String[] classes = resources.getStringArray(R.array.activity_000_classes);
            final String myName = getClass().getName();
            final String compareName = getPackageName() + '.';
            int i = 0, max = classes.length;
            for (; i < max; i++) {
                if (myName.equals(compareName + classes[i])) {
                    break;
                }
            }
            i = (i == max) ? -1 : i;
            activityIndex = i;
        }
        boolean restoredTrackInfo = false;
        // Restores the track info dialog texts and scroll, the title and the refresh flags;
        // restoredTrackInfo also counts a fetch that was still pending.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoredTrackInfo = (pendingTrackInfoItem != null) || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Auto-start is allowed only for a fresh creation, not after recreation.
        initialLoad = savedInstanceState == null;
        if (!Audio151163_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age is 0 when track info was showing or pending, otherwise a day.
                loadPlaylist(showingTrackInfo || restoredTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                final PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.id = "Audio151163/playlist_617526_62321_151163";
                builder.state = PlaylistBuilder.BuilderState.FROM_RESOURCES;
                Resources resources = getResources();
                String[] files, titles, descriptions, trackTypes;
                files = resources.getStringArray(R.array.Audio151163_track_files);
                titles = resources.getStringArray(R.array.Audio151163_track_titles);
                descriptions = resources.getStringArray(R.array.Audio151163_track_descriptions);
                trackTypes = resources.getStringArray(R.array.Audio151163_track_types);
                builder.setTracks(files, titles, descriptions, trackTypes);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.targetClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh creation works out expandability here; after recreation the saved flags
            // stand.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio151163_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 asks for the theme's colors; the toolbar swatch callback may apply others later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 3 is the progress shown while metadata is fetched, and dialog 2 the track info; other
     * ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 3: { // getting track info
                final ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling tears down only while a fetch is running.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            case 2: { // showing track info
                // Kept so onPrepareDialog and onSaveInstanceState can reach its fields and scroll
                // view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, each section's heading, rule and text are hidden when its text is empty and
     * shown otherwise. For dialog 3 the metadata fetch starts, chosen by the kind of item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Filled only while the dialog is meant to show.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the content has a
                            // height to scroll within.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
            break;
            case 3: {
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    // Live streams use a remote fetch unless this URI last returned empty
                    // metadata, in which case empty info shows at once; an empty result records
                    // the URI in lastBadHtml.
                    if (audioItem.type.isLiveStream()) {
                        if (isDifferentFromLastBad(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            final TrackMetadata.Callback remoteCallback = new TrackMetadata.Callback() {
                                public void metadataComplete(final AudioItem item, final StreamMetadata metadata) {
                                    if ((item != null) && (metadata != null)) {
                                        if ((metadata == StreamMetadata.empty()) && (item.uri != null)) {
                                            lastBadHtml = item.uri;
                                        }
                                        showTrackInfoDialog(item, metadata);
                                    }
                                }
                            };
                            final CacheDownloadTask remoteTask = new CacheDownloadTask(remoteCallback);
                            metadataTask = remoteTask;
                            remoteTask.item = audioItem;
                            remoteTask.execute(audioItem.uri);
                        } else {
                            showTrackInfoDialog(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        final TrackMetadata.Callback localCallback = new TrackMetadata.Callback() {
                            public void metadataComplete(final AudioItem item, final StreamMetadata metadata) {
                                if ((item != null) && (metadata != null)) {
                                    showTrackInfoDialog(item, metadata);
                                }
                            }
                        };
                        // Assets are opened under the playlist folder when one is set. Example:
                        // folder "audio" and URI "a.mp3" open "audio/a.mp3". An IOException shows
                        // the dialog with empty metadata instead.
                        if (audioItem.isAsset()) {
                            final AssetMetadataTask localTask = new AssetMetadataTask(localCallback);
                            metadataTask = localTask;
                            localTask.item = audioItem;
                            try {
                                String itemLink = audioItem.uri;
                                final String assetFolder = playlist.folder;
                                if ((assetFolder != null) &&
                                        !"".equals(assetFolder)) {
                                    itemLink = assetFolder + "/" + itemLink;
                                }
                                localTask.execute(getAssets().openFd(itemLink));
                            } catch (final IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    final Runnable r = new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfoDialog(audioItem, StreamMetadata.empty());
                                        }
                                    };
                                    handler.post(r);
                                }
                            }
                        } else {
                            // Files that are neither assets nor live streams get their metadata
                            // from the remote metadata task.
                            final RemoteMetadataTask remoteTask = new RemoteMetadataTask(localCallback);
                            metadataTask = remoteTask;
                            remoteTask.item = audioItem;
                            remoteTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // Without an item, the progress dialog is removed and an error toast shown,
                    // posted to run after this prepare ends.
                    if (handler != null) {
                        final Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio151163.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        };
                        handler.post(r);
                    }
                }
            }
        }
    }

    /**
     * Binds once, guarded by both flags, with a START intent; registers the three receivers unless
     * already registered; then refreshes the seek bar. onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.ixtabex.khalid_aljalil.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixtabex.khalid_aljalil.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtabex.khalid_aljalil.broadcast.STATE_CHANGED");
            filter.addAction("com.ixtabex.khalid_aljalil.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixtabex.khalid_aljalil.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixtabex.khalid_aljalil.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixtabex.khalid_aljalil.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtabex.khalid_aljalil.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixtabex.khalid_aljalil.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixtabex.khalid_aljalil.Audio151163.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Refetches an expandable playlist when coming back. EXPANDED expands again from resources;
     * SAVED loads the saved copy with a max age of a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            // Other stored statuses refetch nothing.
            ManagerStatus status = Audio151163_PlaylistManager.getStoredStatus(this);
            if (status == ManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == ManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the list position even if the process is killed later.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache task, unbinds, unregisters the receivers, and drops cached views so the next start
     * looks them up again. A null seek bar also ends the progress loop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio151163_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // A bind still pending, or one whose service got disconnected, is released as well.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    /**
     * The dialog's scroll is read only while track info shows; otherwise no offset is written and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping an instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        // Cancels any metadata fetch so its callback does not reach this destroyed activity.
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    /**
     * Share is forced into the toolbar or removed, per shareOptionEnabled. The refresh item exists
     * only when needRefresh holds, and a deferred progress request is shown now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stop, the repeat entries with a playlist, go-to-current, refresh and share are marked
     * handled; the shuffle entries and a repeat entry without a playlist also reach the base
     * class.
     */
    @Override
    @SuppressWarnings("ResourceType")
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, Audio151163.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
            // Saves the list position first, so refreshAdapter can scroll back after the
            // expansion.
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            // Prefers the service's now-playing text, skipping the no-track text, plus the URI of
            // a web link; otherwise the playlist's current item; and finally the activity's name.
            case R.id.share: {
                String nowPlayingText = "";
                if ((audioService != null) &&
                        audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isWebLink()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(currentItem);
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, ShareTextHelper.getActivityName(this, activityIndex));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
            }
            break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens; unknown repeat modes check off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeSubMenu = shuffleMode.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem item = shuffleModeSubMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeSubMenu = repeatMode.getSubMenu();
            if (repeatModeSubMenu != null) {
                RepeatMode mode = getRepeatMode();
                int key;
                switch (mode) {
                    case ONE_TRACK:
                        key = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        key = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        key = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatModeSubMenu.findItem(key);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 set the ringtone, notification or alarm sound at the stored position
     * when granted; the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionExtra, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionExtra, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionExtra = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // Code 50 returns from the write-settings screen: granted resumes the stored action
            // with the storage step, otherwise the pending state is cleared.
            case 50: // returning from the write-settings screen
            {
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingPermissionExtra != -1)) {
                        requestPermissionForAction(pendingPermissionType, pendingPermissionExtra);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionExtra = -1;
                }
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}

/*
 * Drives an audio playlist screen: it lists the tracks in a RecyclerView, mirrors a bound
 * AudioService in a seek bar, time labels, title and play/pause, shuffle and repeat controls, and
 * sends play, pause, stop, seek and cache commands to services as intents. The playlist comes from
 * one of two places. When it is expandable, a manager service loads, expands and saves it in the
 * background and reports back by local broadcast. Otherwise it is built once from string-array
 * resources. The service connection and syncServicePlaylist keep the activity's Playlist and the
 * service's copy aligned. Track details are fetched by background tasks behind a progress dialog
 * and shown in a second dialog, and context menu entries set a track as a sound after a two-step
 * permission chain, share it, or manage its cached copy.
 */
package com.evsalix.maydayimenes;

import android.app.Dialog;
import android.app.PendingIntent;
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own click listener for the control buttons, and as the item-click and context-menu
 * source for PlaylistAdapter, which receives this activity in refreshAdapter.
 */
@SuppressWarnings("deprecation")
public class Audio546678 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnCreateContextMenuListener {

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 * GETTING_TRACK_INFO_DIALOG (3) is a progress dialog whose prepare step starts the lookup, and
	 * TRACK_INFO_DIALOG (2) shows the result.
	 */
	protected static final int TRACK_INFO_DIALOG = 2;
	protected static final int GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Keys for values written in onSaveInstanceState and read back in onCreate. A parcelled track
	 * under STATE_GETTING_TRACK_INFO means a lookup was in progress, which makes onCreate reload
	 * the playlist with no age limit.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

	/**
	 * Optional int extra on the launching intent that names a track to play once the service is
	 * bound; a missing extra reads as -1, meaning none.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";

	/**
	 * Position of this class in the activity_000_classes array, found in onCreate by matching
	 * package-qualified names. It stays -1 when the class is not listed, and the share fallback
	 * uses it to look up the activity title.
	 */
	int activityIndex = -1;
	/**
	 * The ringtone request (1 ringtone, 2 notification, 3 alarm) and the track position that wait
	 * on a permission answer. Both are -1 when nothing is pending and are reset after every answer
	 * or cancel.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	private static boolean sInitialized = true;
	/**
	 * Static, so the ad decision is resolved once per process and shared by every instance; see
	 * shouldShowAd.
	 */
	private static AndromoActivity.LazyFlag showAdFlag
			= new AndromoActivity.LazyFlag();

	/**
	 * Track-info dialog content: trackInfoView is the inflated layout, filled in onPrepareDialog
	 * from the strings below, and trackInfoScrollY restores the description scroll after
	 * recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running lookup task and the track it is for. Both are cleared when the task ends, is
	 * cancelled or cannot start, and trackInfoItem is parcelled on save.
	 */
	TrackInfoTask trackInfoTask;
	AudioItem trackInfoItem;
	/**
	 * Uri of the last live stream whose lookup returned null, so that stream is not queried again.
	 * It is written by showTrackInfo's posted runnable and read by isNewBadHtml.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the track-info dialog should be on screen. It is set when a result arrives and
	 * cleared by the dialog's OK and cancel handlers, and onPrepareDialog fills the views only
	 * while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	/**
	 * Pending auto-play requests, consumed by whichever runs first with both a playlist and a
	 * bound service: the service connection or refreshAdapter. An index of -1 and false mean none.
	 */
	private int autoPlayTrackIndex = -1;
	private boolean autoPlayFirst;
	/**
	 * Whether the playlist is managed by the playlist manager service (loaded, expanded and saved)
	 * rather than built once from resources; it also gates saving in onStop and reloading in
	 * onRestart.
	 */
	private boolean playlistExpandable;
	private int musicControlsColor;
	private boolean configChanging;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady records a spinner request made before the options menu existed, and
	 * onCreateOptionsMenu starts the spinner once refreshMenuItem is found. needRefreshAction
	 * decides whether the refresh item stays in the menu.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Replaced from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private String statusText;
	private TextView trackTitleView;
	private Toast toast = null;
	/**
	 * ARGB defaults for the control tint and the dimmer shuffle/repeat tint, used until
	 * applyThemeColors replaces them.
	 */
	private int controlColor = 0xdfffffff;
	private int indicatorColor = 0xdfffffff;

	private AudioCacheStatusSource.AudioCacheStatusListener cacheStatusListener;

	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * serviceBindPending is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when neither is set, and onStop unbinds when either is, so a
	 * bind still in flight is also undone.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * These flags decide which context menu entries buildContextMenu adds and which ones
	 * onContextItemSelected acts on; all of them start false here.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;
	private boolean shareAllowed = false;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean shareOptionShown = false;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Created with the activity, so the runnables posted to it run on the thread that built the
	 * activity, the main thread.
	 */
	private final Handler handler = new Handler();
	private boolean titleBlinkVisible = false;
	private int displayRotation = -1;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Brings the activity in line with the service each time the bound service connects.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service object is taken from the LocalBinder's serviceRef, and the steps below
			// check audioService for null before using it.
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;
			// The controls are synced before the playlist is reconciled, and if the service is
			// paused on this playlist the time label starts blinking.
			updateControls();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.State.Paused) {
				startTitleBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty list that isSame treats as this one,
				// the activity switches to the service's instance so both share the current index
				// and order, and the adapter is pointed at it. If the service holds nothing, this
				// playlist is handed over. A different non-empty service playlist is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSame(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.errorCount = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoStart(false);
				}
				// An explicit auto-play index wins over autoPlayFirst, and both are cleared after
				// one use so a reconnect does not restart playback. Example: a launch extra
				// AutoPlayTrack=2 plays position 2 once the service connects.
				if (autoPlayTrackIndex >= 0) {
					playTrackAt(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}
			// The indicators are refreshed from the stored preferences, not from the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}

	};

	/**
	 * On bind, the service is switched to the shared cache file. An existing cache under another
	 * name is saved before the service switches files, so its entries are not lost.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Same LocalBinder pattern as the audio service connection.
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			AudioCacheService service = audioCacheService;
			String sharedCacheFile = "audio_cache.dat";
			if (sharedCacheFile.length() > 0) {
				// Three cases: the service has no cache map yet, its map is already on the shared
				// file (nothing to do), or its map belongs to another file.
				if (service.cacheMap != null) {
					if (!sharedCacheFile.equals(service.currentFilename)) {
						// The second setCurrentFile argument is true only when the service had a cache
						// object but no file name.
						if (service.currentFilename == null || service.currentFilename.length() <= 0) {
							service.setCurrentFile(sharedCacheFile, true);
						} else {
							service.saveCache(service.currentFilename);
							service.setCurrentFile(sharedCacheFile, false);
						}
					}
				} else {
					service.setCurrentFile(sharedCacheFile, false);
				}
			}
			// merge this screen's own cache file into the shared one
			String screenCacheFile = "Audio546678_cache.dat";
			// The screen's own file is merged only when the service has not marked it as not found
			// and it is not the file already in use; the loader is asked to merge it into the
			// current cache and delete it.
			if (screenCacheFile.length() > 0 && !AudioCacheService.isMarkedNotFound(service, screenCacheFile)
					&& !screenCacheFile.equals(service.currentFilename)) {
				Intent intent = new Intent(service, AudioCacheLoader.class);
				intent.putExtra("com.example.app.extra.FILENAME", screenCacheFile);
				intent.putExtra("com.example.app.extra.MERGE_AND_DELETE", true);
				service.startService(intent);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// The status listener is dropped together with the connection.
			cacheStatusListener = null;
		}

	};

	/**
	 * Blinker runs this task through its own handler. Each run flips the current-time label
	 * between visible and invisible, which gives the paused-state blink, and titleBlinkVisible
	 * holds the state to apply on the next run.
	 */
	private Blinker titleBlinker = new Blinker(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkVisible = !titleBlinkVisible;
			}
		}

	});

	/**
	 * Polls the service position into the seek bar and current-time label. It re-posts itself with
	 * a one second delay only while the service reports playing, so the loop ends on pause or
	 * stop, and updateControls starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none yet, and the label then shows
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						String displayPosition = TimeFormat.formatMillis(position);
						setCurrentTime(displayPosition);
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}

	};

	/**
	 * A color of -1 keeps the music controls background unchanged. The action bar color goes on to
	 * applyThemeColors, where -1 means the tint is taken from the toolbar theme.
	 */
	@Override
	protected final void setAccentColors(int color, int actionBarBackgroundColor) {
		if (color != -1) {
			musicControlsColor = color;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(musicControlsColor);
			}
		}
		applyThemeColors(actionBarBackgroundColor);
	}

	/**
	 * Each menu item's id is the playlist position and its group encodes the action: 6 info, 1
	 * ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected decodes both.
	 * Info is offered only when the item exists, the sound and share entries depend on the allowed
	 * flags, and ringtone also needs telephony.
	 */
	@Override
	public final void buildContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getScreenName() {
		return "Audio";
	}

	@Override
	protected final String getTitleText() {
		return getString(R.string.Audio546678_activity_title);
	}

	@Override
	protected final boolean shouldShowAd() {
		// The decision is computed on the first call and cached in the static flag, and every
		// later call in any instance returns the cached value. It comes down to whether
		// AdNetworks.find returns a network for this context.
		if (!showAdFlag.resolved) {
			showAdFlag.value = !"none".equals("none") || AdNetworks.find(this) != null;
			showAdFlag.resolved = true;
		}
		return showAdFlag.value;
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void loadAd() {
		// After the base ad load, content ads are loaded into the content ad slot, as onCreate
		// also does.
		super.loadAd();
		ContentAds.load(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettings. If access
		// is now granted and a request is pending, the sound flow moves on to the
		// storage-permission step; otherwise the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();

			// Play hands the activity playlist to the service and starts it at the playlist's
			// current index, or 0 without a playlist. Pause and stop only send the matching
			// action, and each of the three does nothing until a service is bound.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.evsalix.maydayimenes.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.evsalix.maydayimenes.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// Prev and next go through the service only when it plays this playlist. Otherwise
				// they just move the local current index and redraw the list, and without any
				// playlist a toast is shown.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.Advance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist position and the group id is the action. An id of -1 and
		// unknown groups go to the superclass, and every handled group returns true.
		int position = item.getItemId();
		if (position != -1) {
			int groupId = item.getGroupId();
			// Group 6 starts the track-info flow: showDialog(GETTING_TRACK_INFO_DIALOG) leads to
			// onPrepareDialog, which launches the lookup for trackInfoItem.
			if (groupId == 6) {
				if (playlist != null) {
					AudioItem infoItem = playlist.getItem(position);
					if (infoItem != null) {
						trackInfoItem = infoItem;
						showDialog(GETTING_TRACK_INFO_DIALOG);
					}
				}
				return true;
			}
			switch (groupId) {
				// Groups 1 to 3 share a two-step chain. Without write-settings access,
				// requestWriteSettings asks for it and onActivityResult resumes the flow. With
				// access, setRingtoneWithPermission checks storage permission and uses 1, 2 or 3
				// as the permission request code, which onRequestPermissionsResult maps back to a
				// ringtone type.
				case 1: {
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, position);
						} else {
							requestWriteSettings(1, position);
						}
					}
					break;
				}
				case 2: {
					if (notificationSoundAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, position);
						} else {
							requestWriteSettings(2, position);
						}
					}
					break;
				}
				case 3: {
					if (alarmSoundAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, position);
						} else {
							requestWriteSettings(3, position);
						}
					}
					break;
				}
				case 4: {
					if (shareAllowed) {
						Intent sharingIntent = null;
						if (playlist != null) {
							AudioItem shareItem = playlist.getItem(position);
							if (shareItem != null) {
								String shareText = buildListeningText(shareItem);
								// If the built text comes back empty, the activity title is used
								// instead.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to,
											ActivityTitles.getTitle(this, activityIndex));
								}
								sharingIntent = new Intent(Intent.ACTION_SEND);
								sharingIntent.setType("text/plain");
								sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sharingIntent != null) {
							startActivity(sharingIntent);
						}
					}
					break;
				}
				// Group 11 downloads the track into the cache and plays it afterwards. The play
				// intent carries the position, playlist id, manager action prefix, an optional
				// title and a nested PendingIntent that reloads the saved playlist file. Each
				// PendingIntent gets its own RequestCodes.next() value as request code, and
				// PendingIntents that differ in request code are kept apart by the system.
				case 11: {
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null && cacheItem.isCacheable()
								&& !cacheItem.sourceType.isLiveStream()) {
							int pendingIntentId = RequestCodes.next();
							String trackTitle = cacheItem.title;
							Intent autoPlayIntent = new Intent(
									"com.evsalix.maydayimenes.audio.action.PLAY",
									null, this, AudioService.class);
							autoPlayIntent.putExtra("com.evsalix.maydayimenes.extra.TRACK_INDEX", position);
							autoPlayIntent.putExtra("com.evsalix.maydayimenes.extra.PLAYER_TYPE", 0);
							autoPlayIntent.putExtra("com.evsalix.maydayimenes.extra.PLAYLIST_ID",
									playlist.playlistId);
							autoPlayIntent.putExtra(
									"com.evsalix.maydayimenes.extra.PLAYLIST_MANAGER_PREFIX",
									Audio546678_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								autoPlayIntent.putExtra("com.evsalix.maydayimenes.extra.TITLE", trackTitle);
							}
							Intent updatePlaylistIntent = Audio546678_PlaylistManager.createLoadIntent(
									this, "Audio546678_playlist.json");
							autoPlayIntent.putExtra(
									"com.evsalix.maydayimenes.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(),
											updatePlaylistIntent, 0));
							PendingIntent autoPlayPendingIntent
									= PendingIntent.getService(this, pendingIntentId,
									autoPlayIntent, 0);
							// A bound cache service is called directly; otherwise the same request
							// goes to the cache service as a start intent.
							if (autoPlayPendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(
											cacheItem.uri, false, true,
											autoPlayPendingIntent);
								} else {
									Intent enqueueIntent = new Intent(
											"com.example.app.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									enqueueIntent.putExtra(
											"com.example.app.extra.FROM_URI", cacheItem.uri);
									enqueueIntent.putExtra(
											"com.example.app.extra.AUTOPLAY", true);
									enqueueIntent.putExtra(
											"com.example.app.extra.AUTOPLAY_INTENT",
											autoPlayPendingIntent);
									startService(enqueueIntent);
								}
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12: {
					// Group 12 queues a cache download without auto-play, directly or by intent as
					// above; live streams and items that are not cacheable are skipped.
					if (playlist != null) {
						AudioItem cacheItem = playlist.getItem(position);
						if (cacheItem != null && cacheItem.isCacheable()
								&& !cacheItem.sourceType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(cacheItem.uri);
							} else {
								Intent cacheIntent = new Intent(
										"com.example.app.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra(
										"com.example.app.extra.FROM_URI", cacheItem.uri);
								cacheIntent.putExtra(
										"com.example.app.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case 13: {
					// Group 13 cancels a download. This needs a bound cache service and a track
					// whose status is QUEUED or DOWNLOADING, and the cancel intent carries the
					// uri, the current time and the cache file in use.
					if (playlist != null && audioCacheService != null) {
						AudioItem cancelItem = playlist.getItem(position);
						if (cancelItem != null) {
							AudioCacheService service = audioCacheService;
							String uri = cancelItem.uri;
							if (service.cacheMap != null && uri != null && uri.length() > 0) {
								CacheItem.Status status = service.cacheMap.getStatus(uri);
								if (status == CacheItem.Status.QUEUED
										|| status == CacheItem.Status.DOWNLOADING) {
									Intent cancelIntent = new Intent(
											"com.example.app.FileDownloader.action.CANCEL",
											null, service.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("com.example.app.extra.FROM_URI", uri);
									cancelIntent.putExtra("com.example.app.extra.TIMESTAMP",
											System.currentTimeMillis());
									cancelIntent.putExtra(
											"com.example.app.extra.AUDIO_CACHE_FILENAME",
											service.currentFilename);
									service.startService(cancelIntent);
								}
							}
						}
					}
					break;
				}
				// Groups 14 and 15 both play the chosen position.
				case 14:
				case 15: {
					playTrackAt(position);
					break;
				}
				case 16: {
					// Groups 16 and 17 pause or stop only when the service plays this playlist and
					// the chosen row is its current track; other rows do nothing.
					if (audioService != null && playlist != null
							&& playlist.isSame(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setAutoStart(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
					}
					break;
				}
				case 17: {
					if (audioService != null && playlist != null
							&& playlist.isSame(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.errorCount = 0;
						audioService.setAutoStart(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopIntent);
					}
					break;
				}
				case 18: {
					// Group 18 restarts a track from the beginning. For the service's current
					// track, the player seeks to 0 and the stored progress under the track key is
					// reset. For any other row only the stored progress is reset, which needs the
					// cache service. The list is redrawn only when something changed.
					if (audioService != null && playlist != null) {
						boolean cacheUpdated = false;
						if (playlist.isSame(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.errorCount = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(
										playlist.getTrackKey(position), 0);
							}
							cacheUpdated = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getTrackKey(position), 0);
							cacheUpdated = true;
						}
						if (cacheUpdated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19: {
					// Group 19 deletes the cached copy of the track, directly or through a DELETE
					// intent.
					if (playlist != null) {
						AudioItem cachedItem = playlist.getItem(position);
						if (cachedItem != null) {
							if (audioCacheService != null) {
								audioCacheService.delete(cachedItem.uri);
							} else {
								Intent deleteIntent = new Intent(
										"com.example.app.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								deleteIntent.putExtra(
										"com.example.app.extra.FROM_URI", cachedItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Setup order matters. The controls are inflated and wired before the list. Saved state is
		// restored before the playlist decision reads showingTrackInfo. Colors are applied last,
		// once every control view exists.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
			actionBar.setTitle(R.string.Audio546678_activity_title);
		}

		// The music control bar is a ViewStub replaced by the music_controls layout, and the stub
		// is hidden if inflation yields nothing.
		ViewStub musicControlsStub = findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout is given no id of its own and keeps the ids set in its
			// layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsLayout = musicControlsStub.inflate();
			if (musicControlsLayout == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons toggles their
		// visibility; the other buttons are only wired to this listener.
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

		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// find activityIndex
		if (activityIndex == -1) {
			// Array entries are class names relative to the package. For example, an entry
			// "Audio546678" matches when getClass().getName() equals the package name plus
			// ".Audio546678".
			String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
			String thisClass = getClass().getName();
			String prefix = getPackageName() + ".";
			for (int i = 0, n = activityClasses.length; i < n; i++) {
				String className = prefix + activityClasses[i];
				if (thisClass.equals(className)) {
					activityIndex = i;
					break;
				}
			}
		}

		boolean reloadPlaylist = false;
		// Restores the track-info state. A saved trackInfoItem means a lookup was interrupted, so
		// the playlist is reloaded below without an age limit. A saved status text is put back
		// into the title view.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
			trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (trackInfoItem != null) {
				reloadPlaylist = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady
					= savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// The auto-play index comes only from the launching intent, and autoPlayFirst always
			// starts false here.
			autoPlayTrackIndex = startingIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK_INDEX, -1);
		}
		autoPlayFirst = false;

		// There are three paths. If the manager is idle and the list is expandable, a load is
		// requested. If it is idle and the list is not expandable, a static playlist is built from
		// resources now. If the manager is already busy, this instance waits for its broadcast and
		// shows the spinner while it expands.
		boolean playlistAvailable = Audio546678_PlaylistManager.isLoadingOrExpanding(this);
		if (!playlistAvailable) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The max age is 0 when restoring track info, otherwise 24 * 60 * 60 * 1000 =
				// 86,400,000 ms, and the manager receives it as MAX_AGE_MILLISECS.
				loadPlaylist(showingTrackInfo || reloadPlaylist ? 0 : 24 * 60 * 60 * 1000L);
			} else {
				// The static list gets the asset path, the four track resource arrays in the order
				// files, titles, descriptions, types, and the shuffle and repeat modes from the
				// stored preferences.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio546678/playlist_988837_612866_546678";
				playlistExpander.state = Playlist.PlaylistExpander.State.STATIC;
				Resources resources = getResources();
				playlistExpander.setTracks(
						resources.getStringArray(R.array.Audio546678_track_files),
						resources.getStringArray(R.array.Audio546678_track_titles),
						resources.getStringArray(R.array.Audio546678_track_descriptions),
						resources.getStringArray(R.array.Audio546678_track_types));
				playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();
				refreshAdapter();
			}
		} else {
			// A fresh start decides expandability here, while a recreated instance keeps the flags
			// it restored from the Bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			if (Audio546678_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ContentAds.load(this, findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColors derive the tint from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// TRACK_INFO_DIALOG inflates a fresh view each time it is created and stores it in
		// trackInfoView for onPrepareDialog and onSaveInstanceState, and OK or cancel clears
		// showingTrackInfo. GETTING_TRACK_INFO_DIALOG is an indeterminate progress dialog.
		// Cancelling it stops the running task and removes the dialog, so the next showDialog
		// creates and prepares it again.
		Dialog resultDialog = null;
		switch (id) {

			case TRACK_INFO_DIALOG: {
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				resultDialog = builder
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}

						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}

						})
						.create();
				break;
			}

			case GETTING_TRACK_INFO_DIALOG: {
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}

				});
				resultDialog = progress;
				break;
			}

		}
		return resultDialog != null ? resultDialog : super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is kept as an always-visible action only when shareOptionShown is set.
		// The refresh item is kept only when needRefreshAction is set, and a spinner requested
		// before the menu existed starts now that refreshMenuItem is known.
		if (shareOptionShown) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.addCommonOptions(inflater, menu);
	}

	@Override
	protected void onDestroy() {
		// cancel(true) also interrupts the task's thread if it is running, and the references to
		// the item and service are dropped with the activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handled items return true. The shuffle items leave madeItemAction false, so they are
		// also passed to the superclass.
		boolean madeItemAction = false;
		switch (item.getItemId()) {

			case R.id.goto_current_track: {
				Toast.makeText(this,
						R.string.no_current_track, Toast.LENGTH_LONG).show();
				madeItemAction = true;
				break;
			}

			// Refresh first saves the list position and player state, then asks the manager to
			// expand the playlist again, which also shows the spinner.
			case R.id.refresh: {
				savePlayerState();
				expandPlaylist();
				madeItemAction = true;
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					madeItemAction = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					madeItemAction = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					madeItemAction = true;
				}
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.share: {
				// The share text is chosen in order. While the service has a prepared track, it is
				// that track's title (unless it is the no-track placeholder) plus the uri of a
				// remote item. Otherwise the local current item goes through buildListeningText.
				// Last comes the activity title. Example: title "Song" and remote uri u give the
				// listening_to text for "Song" followed by " u".
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getTitle();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildListeningText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							ActivityTitles.getTitle(this, activityIndex));
				}
				Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sharingIntent);
				madeItemAction = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				madeItemAction = true;
				break;
			}

		}

		if (!madeItemAction) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the list scroll position and player state each time the screen leaves the
		// foreground; refreshAdapter reads listIndex back.
		savePlayerState();

		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {

			case TRACK_INFO_DIALOG: {
				// Filled only while showingTrackInfo is set. The title falls back to a
				// placeholder. Artist, album, year, stream details and description each show their
				// heading, divider and text only when non-empty, and hide all three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					TextView title = trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						title.setText(
								trackInfoTitle != null && trackInfoTitle.length() > 0
										? trackInfoTitle
										: getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView text = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView
									= trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog has laid out
								// the new description text.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}

								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case GETTING_TRACK_INFO_DIALOG: {
				// Showing the progress dialog starts the lookup for trackInfoItem. Live streams
				// use ShoutcastInfoTask, unless the uri equals lastBadHtml, in which case the
				// dialog is shown with an empty result. Assets are read through an asset file
				// descriptor, and other items go through FileInfoTask with the uri.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.sourceType.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							trackInfoItem = item;
							AsyncListener<PlaylistResult> listener = new AsyncListener<PlaylistResult>() {

								@Override
								public void onStart(TrackInfoTask task) {

								}

								@Override
								public void onEnd(PlaylistResult result, TrackInfoTask task) {
									trackInfoTask = null;
									// The live-stream result goes to showTrackInfo, which posts
									// the dialog swap to the handler.
									showTrackInfo(item, result);
								}

								@Override
								public void onCancel(PlaylistResult result, TrackInfoTask task) {

								}

							};
							ShoutcastInfoTask getShoutcast = new ShoutcastInfoTask(listener);
							trackInfoTask = getShoutcast;
							getShoutcast.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, PlaylistResult.empty());
						}
					} else {
						trackInfoItem = item;
						AsyncListener<String[]> listener = new AsyncListener<String[]>() {

							@Override
							public void onStart(TrackInfoTask task) {

							}

							@Override
							public void onEnd(String[] result, TrackInfoTask task) {
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(GETTING_TRACK_INFO_DIALOG);
								if (result != null) {
									// The result array is read as [0] title, [1] artist, [2]
									// album, [3] year, [4] description, and the stream field is
									// blanked. A null result leaves the fields as they were but
									// still shows the dialog.
									trackInfoTitle = result[0];
									trackInfoArtist = result[1];
									trackInfoAlbum = result[2];
									trackInfoYear = result[3];
									trackInfoShoutcast = "";
									trackInfoDescription = result[4];
								}
								showingTrackInfo = true;
								showDialog(TRACK_INFO_DIALOG);
							}

							@Override
							public void onCancel(String[] result, TrackInfoTask task) {

							}

						};
						if (item.isAsset()) {
							AssetInfoTask getAssetDetails = new AssetInfoTask(listener);
							trackInfoTask = getAssetDetails;
							try {
								String file = item.uri;
								String folder = playlist.folder;
								// Asset paths are relative to the playlist folder: folder "music"
								// and uri "a.mp3" open "music/a.mp3", and an empty or null folder
								// uses the uri alone.
								if (folder != null && !"".equals(folder)) {
									file = folder + "/" + file;
								}
								getAssetDetails.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
							} catch (IOException e) {
								// If the asset cannot be opened, the lookup is abandoned and
								// removal of the progress dialog is posted, so it runs after the
								// current prepare call returns.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											removeDialog(GETTING_TRACK_INFO_DIALOG);
										}

									});
								}
							}
						} else {
							FileInfoTask getFileDetails = new FileInfoTask(listener);
							trackInfoTask = getFileDetails;
							getFileDetails.execute(new String[]{item.uri});
						}
					}
				} else {
					// There is no item to look up, so the dialog is removed in the same deferred
					// way.
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}

						});
					}
				}
				break;
			}

		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the stored shuffle and repeat modes before the
		// menu opens.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				menuItem = subMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatMenuItemId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF: {
						repeatMenuItemId = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						repeatMenuItemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						repeatMenuItemId = R.id.repeat_mode_all;
						break;
					}
				}
				menuItem = subMenu.findItem(repeatMenuItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		// Request codes 1, 2 and 3 come from setRingtoneWithPermission and map to the ringtone,
		// notification and alarm types. The track is set only when the first result is granted,
		// and the pending request is cleared whatever the answer.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// When the screen comes back from stopped, an expandable playlist is refreshed according
		// to the manager's stored status: EXPANDED triggers a new expansion and SAVED a load with
		// the one-day age limit. Other states do nothing.
		if (playlistExpandable) {
			ContentAds.reset();
			PlaylistStatus status = Audio546678_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the track-info state for onCreate. The description scroll is captured from the
		// live dialog only while it is showing; otherwise no scroll value is written, and onCreate
		// then reads 0.
		if (trackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Binds to the audio service and registers the three local receivers. Each step is guarded
		// by its flag or null field, which matches the release in onStop.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;

			Intent intent = new Intent(
					"com.evsalix.maydayimenes.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.evsalix.maydayimenes.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// Service broadcasts handled by AudioServiceReceiver: state, now-playing text,
			// position, track change and error.
			IntentFilter intentFilter = new IntentFilter(
					"com.evsalix.maydayimenes.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.evsalix.maydayimenes.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.evsalix.maydayimenes.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.evsalix.maydayimenes.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.evsalix.maydayimenes.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.evsalix.maydayimenes.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.evsalix.maydayimenes.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Playlist manager results for this screen: loaded, not loaded, saved, expanded and
			// error.
			IntentFilter intentFilter = new IntentFilter(
					"com.evsalix.maydayimenes.Audio546678.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(
					"com.evsalix.maydayimenes.Audio546678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(
					"com.evsalix.maydayimenes.Audio546678.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(
					"com.evsalix.maydayimenes.Audio546678.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(
					"com.evsalix.maydayimenes.Audio546678.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// Controls are synced now, and again in onServiceConnected once the service connects.
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Releases what onStart set up. An expandable playlist is saved first, unless the manager
		// is already saving or expanding.
		if (playlistExpandable && !Audio546678_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		// receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// clear cached views
		trackTitleView = null;
		// Both are looked up again later: seekBar in updateControls and trackTitleView in
		// setTrackTitle.
		seekBar = null;

		// Also drops any deferred spinner request.
		stopRefreshSpinner();
	}

	@Override
	protected void onUserLeaveHint() { }

	/**
	 * Asks the manager service to load the saved playlist file with the given age limit in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
	 * the receiver start an expansion.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent playlistIntent = new Intent(
				"com.evsalix.maydayimenes.Audio546678.PlaylistManager.action.LOAD",
				null, this, Audio546678_PlaylistManager.class);
		playlistIntent.putExtra("com.evsalix.maydayimenes.PlaylistManager.extra.FILENAME",
				"Audio546678_playlist.json");
		playlistIntent.putExtra("com.evsalix.maydayimenes.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(playlistIntent);
	}

	/**
	 * Called from the lookup listener. It clears the task fields at once and posts the dialog swap
	 * to the handler. With a real result, the title gets the stream title after a blank line and
	 * the stream details become status, listener, peak, maximum and bitrate lines. With null or
	 * PlaylistResult.empty() (compared by reference) only the item title is used. Artist, album
	 * and year are always blanked.
	 */
	void showTrackInfo(final AudioItem item, final PlaylistResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					String shoutcast = "";
					if (result != null && result != PlaylistResult.empty()) {
						String separator = System.getProperty("line.separator");
						// Example: item title "Radio" and stream title "Song" give "Radio", two
						// line separators, then "Song"; an empty stream title gives just "Radio".
						trackInfoTitle = result.getStreamTitle().length() > 0
								? item.title + separator + separator + result.getStreamTitle()
								: item.title;
						shoutcast = getString(result.streamStatus != 0
								? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
								+ getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners) + separator
								+ getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners, result.maxListeners) + separator
								+ getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					// A live stream whose lookup failed is not queried again.
					if (result == null && isNewBadHtml(item.uri)) {
						lastBadHtml = item.uri;
					}
				}

			});
		}
	}

	/**
	 * Builds the share text from the title plus a parenthesised list of the non-empty album,
	 * artist and year, adds the uri for remote items, and wraps the result in the listening_to
	 * string. Examples: title "Song", album "A" and artist "B" give "Song (A, B)", and a title
	 * alone gives "Song". With no title the uri is used, and a null item leaves the inner text
	 * empty.
	 */
	private String buildListeningText(final AudioItem item) {
		String shareText = "";
		if (item != null) {
			String songTitle = item.title;
			if (songTitle != null && songTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					shareText = songTitle + " (";
					if (hasAlbum) {
						shareText += album;
						if (hasArtist) {
							shareText += ", " + artist;
						}
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasArtist) {
						shareText += artist;
						if (hasYear) {
							shareText += ", " + year;
						}
					} else if (hasYear) {
						shareText += year;
					}
					shareText += ")";
				} else {
					shareText = songTitle;
				}
				if (item.isRemote()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item.uri;
				}
			} else {
				String displayName = item.uri;
				if (displayName != null && displayName.length() > 0) {
					shareText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, shareText);
	}

	private boolean isNewBadHtml(final String uri) {
		// True when the uri is set and differs from the last stream whose lookup failed; a null
		// uri never counts as new.
		return uri != null && (!uri.equals(lastBadHtml));
	}

	private boolean cacheFileExists(String file) {
		// True only with a bound cache service, a non-empty name and a file present at the
		// service's cache path for that name.
		return audioCacheService != null && file != null && file.length() > 0
				&& new File(audioCacheService.getCachePath(file)).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping the track it plays. A service with no
	 * playlist simply receives newPlaylist. Otherwise, if the activity's playlist (callers have
	 * already set it to newPlaylist) differs from the service's copy, the hand-over happens only
	 * when that copy isSame as newPlaylist, and the playing track's position is looked up in
	 * newPlaylist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// Unchanged means the same object, or equal in every listed field, including the
				// items and the shuffle order.
				boolean playlistUnchanged = playlist == servicePlaylist
						|| (playlist != null
						&& ObjectUtils.equal(servicePlaylist.name, playlist.name)
						&& ObjectUtils.equal(servicePlaylist.playlistId, playlist.playlistId)
						&& ObjectUtils.equal(servicePlaylist.title, playlist.title)
						&& ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
						&& ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
						&& ObjectUtils.equal(servicePlaylist.type, playlist.type)
						&& ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
						&& ObjectUtils.equal(servicePlaylist.ownerClassName, playlist.ownerClassName)
						&& ObjectUtils.equal(servicePlaylist.items, playlist.items)
						&& ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder));
				if (!playlistUnchanged) {
					if (!servicePlaylist.isSame(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only when that item is the one it
					// actually plays. Otherwise the item is searched for in newPlaylist, first by
					// equals and then by case-insensitive uri. Example: the service plays "A.mp3"
					// and newPlaylist holds "a.mp3" at 3, so 3 becomes current. Nothing found
					// leaves -1, and the current index is then not set.
					int playingTrack = servicePlaylist.getCurrentIndex();
					if (playingTrack == -1
							|| !AudioItem.same(servicePlaylist.getItem(playingTrack),
							audioService.getCurrentItem())) {
						playingTrack = -1;
						AudioItem servicePlaying = audioService.getCurrentItem();
						if (servicePlaying != null) {
							if (newPlaylist.items != null && servicePlaying != null) {
								int count = newPlaylist.items.size();
								for (int i = 0; i < count; i++) {
									if (servicePlaying.equals(newPlaylist.items.get(i))) {
										playingTrack = i;
										break;
									}
								}
							}
							if (playingTrack == -1) {
								String id = servicePlaying.uri;
								if (newPlaylist.items != null && id != null) {
									int count = newPlaylist.items.size();
									for (int i = 0; i < count; i++) {
										if (id.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											playingTrack = i;
											break;
										}
									}
								}
							}
						}
					}
					if (newPlaylist.isValidIndex(playingTrack)) {
						newPlaylist.setCurrentIndex(playingTrack);
					}
				}
				// The service's player state is copied onto the playlist before the hand-over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * Attaches a PlaylistAdapter on first use or points the existing one at the current playlist,
	 * restores the scroll position saved as listIndex, then serves a pending auto-play request.
	 */
	private void refreshAdapter() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist));
		} else {
			final PlaylistAdapter adapter =
					(PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleItem);
			}
		}

		if (playlist != null && audioService != null) {
			// Auto-play starts only when the service is stopped, or paused on another playlist, so
			// it never interrupts playback of this playlist. The index request is dropped either
			// way. autoPlayFirst is cleared on both auto-play paths, and the early return leaves
			// the flags untouched when nothing is pending.
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (!autoPlayFirst) {
				return;
			} else {
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Sets the current index first, then resolves the item through the adapter's playlist; nothing
	 * is sent without an adapter item or a service. trackTitleView is cleared so that
	 * updateControls takes the title from the service again. Without a live connection, the play
	 * intent is also used to bind again.
	 */
	private void playTrackAt(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)
				recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.playlist != null ? adapter.playlist.getItem(index) : null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.evsalix.maydayimenes.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Looks the label up lazily and caches it, and does nothing when the layout has no such view;
	 * setTrackTitle and setTotalTime follow the same pattern.
	 */
	private void setCurrentTime(final String value) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void setTrackTitle(String title) {
		// The text is also kept in statusText, which is saved across recreation and compared with
		// the no-track placeholder elsewhere.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTotalTime(final String value) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	private void showToast(String message) {
		// Reuses one Toast instead of making a new one for each message; empty or null messages
		// are ignored.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 takes the control color from the foreground of the toolbar theme and keeps the previous
	 * color if that theme attribute is missing; any other value is used directly. The indicator
	 * color is a dimmed form of it under the toolbar theme. Play, pause, prev, next and the title
	 * and time texts take the control color, while shuffle and repeat take the indicator color.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				controlColor = color;
			}
		} else {
			controlColor = color;
		}
		indicatorColor = controlColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getDimmedColor(
					ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
		}
		ImageView play = findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(controlColor);
		}
		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(controlColor);
		}
		ImageView prev = findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(controlColor);
		}
	}

	/**
	 * The modes live in one named preference file that any activity opening the same name shares,
	 * unlike getPreferences, which the list position uses and which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.evsalix.maydayimenes.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Reads the stored mode name and defaults to SEQUENTIAL when nothing is stored. The playlist,
	 * service and hard-coded fallbacks below are reached only when getPrefs returns null, since
	 * valueOf either returns a constant or throws.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode value = null;
		if (prefs != null) {
			value = Playlist.ShuffleMode.valueOf(
					prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (value == null) {
			if (playlist != null) {
				value = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					value = audioService.getShuffleMode();
				} else {
					value = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return value;
	}

	/**
	 * Same lookup for the repeat mode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode value = null;
		if (prefs != null) {
			value = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (value == null) {
			if (playlist != null) {
				value = playlist.repeatMode;
			} else {
				if (audioService != null) {
					value = audioService.getRepeatMode();
				} else {
					value = Playlist.RepeatMode.OFF;
				}
			}
		}
		return value;
	}

	/**
	 * Applies the mode to the local playlist, reshuffling it for SHUFFLE, and to the service's
	 * copy. The copy takes the local shuffle order when the sizes match or it has no items, so
	 * both play in the same order; otherwise it shuffles on its own. Example: a local order of 5
	 * entries and a copy with 5 items means the order is copied. The choice is then shown and
	 * stored.
	 */
	private void setShuffleMode(Playlist.ShuffleMode value, String message) {
		if (playlist != null) {
			playlist.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist mirror = audioService != null ? audioService.getPlaylist() : null;
		if (mirror != null) {
			mirror.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE) {
				boolean sameShuffle = false;
				if (playlist != null) {
					if (playlist.shuffleOrder != null
							&& (mirror.items == null
							|| mirror.items.size() == 0
							|| playlist.shuffleOrder.size() == mirror.items.size())) {
						mirror.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						sameShuffle = true;
					}
				}
				if (!sameShuffle) {
					mirror.shuffle();
				}
			}
		}
		updateShuffleIndicator(value);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", value.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode value, String message) {
		// The service is told first, then the local playlist, the indicator and the stored
		// preference are updated.
		if (audioService != null) {
			audioService.setRepeatMode(value);
		}
		if (playlist != null) {
			playlist.repeatMode = value;
		}
		updateRepeatIndicator(value);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode value) {
		final ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int controlTint;
			// SEQUENTIAL shows the plain shuffle icon in the dimmer indicator color, while SHUFFLE
			// keeps the current icon and switches it to the full control color.
			switch (value) {
				case SEQUENTIAL: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					controlTint = indicatorColor;
					break;
				}
				case SHUFFLE: {
					controlTint = controlColor;
					break;
				}
				default: {
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			button.setColorFilter(controlTint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode value) {
		final ImageView indicator = findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			int controlTint;
			// OFF shows the repeat icon dimmed. ONE_TRACK shows the repeat-one icon and ALL_TRACKS
			// the repeat icon, both ending in the control color.
			switch (value) {
				case OFF: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					controlTint = indicatorColor;
					break;
				}
				case ONE_TRACK: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					controlTint = controlColor;
					break;
				}
				case ALL_TRACKS: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					controlTint = controlColor;
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			indicator.setColorFilter(controlTint, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Builds a skeleton playlist with the asset path and stored modes and hands it to the manager
	 * as current. It then asks the manager to expand it from the four track resource arrays and
	 * save the result to the playlist file. The spinner runs until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING arrives.
	 */
	private void expandPlaylist() {
		Intent expanderIntent = new Intent(
				"com.evsalix.maydayimenes.Audio546678.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio546678_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio546678/playlist_988837_612866_546678";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio546678_PlaylistManager.setCurrentPlaylist(expander.build());
		expanderIntent.putExtra("com.evsalix.maydayimenes.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio546678_track_files);
		expanderIntent.putExtra("com.evsalix.maydayimenes.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio546678_track_titles);
		expanderIntent.putExtra("com.evsalix.maydayimenes.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio546678_track_descriptions);
		expanderIntent.putExtra("com.evsalix.maydayimenes.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio546678_track_types);
		expanderIntent.putExtra("com.evsalix.maydayimenes.PlaylistManager.extra.FILENAME",
				"Audio546678_playlist.json");
		expanderIntent.putExtra("com.evsalix.maydayimenes.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expanderIntent);
		startRefreshSpinner();
	}

	/**
	 * The playlist travels through the manager's static current playlist, not through the intent,
	 * and the manager is asked to save it to the playlist file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.evsalix.maydayimenes.Audio546678.PlaylistManager.action.SAVE",
				null, this, Audio546678_PlaylistManager.class);
		intent.putExtra("com.evsalix.maydayimenes.PlaylistManager.extra.FILENAME",
				"Audio546678_playlist.json");
		Audio546678_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private boolean isPlayingCurrentPlaylist() {
		// True only with a bound service whose playlist isSame as this one; prev, next, the seek
		// bar and the service receiver all rely on it.
		return audioService != null && playlist != null
				&& playlist.isSame(audioService.getPlaylist());
	}

	private String getSoundTypeName(int ringtoneType) {
		int resourceId;
		// Maps a RingtoneManager type to its display name for toasts; any other type throws
		// IllegalArgumentException.
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resourceId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				resourceId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				resourceId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resourceId);
	}

	/**
	 * This is the storage-permission step of the sound flow, and the request is stored as pending
	 * first. If permission is already granted, the track is set at once and the pending request
	 * cleared. Otherwise a rationale dialog or the system prompt follows, with requestType (1, 2
	 * or 3) as the request code.
	 */
	private void setRingtoneWithPermission(int requestType, int index) {
		pendingPermissionType = requestType;
		pendingPermissionTrack = index;
		int permissionCheck = ContextCompat.checkSelfPermission(
				this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener onClickListener
						= new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The answer returns to onRequestPermissionsResult under the same
								// request code.
								ActivityCompat.requestPermissions(Audio546678.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionType);
								break;
							}
							default: {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							}
						}
					}

				};
				DialogInterface.OnCancelListener onCancelListener
						= new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}

				};
				showPermissionRationale(message, onClickListener, onCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			switch (requestType) {
				case 1: {
					setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no separate write-settings grant, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasTelephony() {
		// Telephony is assumed when the manager is unavailable; otherwise any phone type except
		// NONE counts.
		boolean hasTelephony = true;
		TelephonyManager telephony = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			hasTelephony = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * Write-settings step. It stores the pending request and explains the need. OK opens the
	 * system screen for this package with request code 50, which onActivityResult handles, while
	 * Cancel or dismissing clears the pending request.
	 */
	private void requestWriteSettings(int requestType, int index) {
		pendingPermissionType = requestType;
		pendingPermissionTrack = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener
				= new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.evsalix.maydayimenes"));
						startActivityForResult(intent, 50);
						break;
					}
					default: {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
					}
				}
			}

		};
		DialogInterface.OnCancelListener onCancelListener
				= new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}

		};
		showPermissionRationale(message, onClickListener, onCancelListener);
	}

	private void setTrackAsSound(int index, int ringtoneType) {
		// Final step of the sound flow. It needs mounted external storage, a playlist, a valid
		// index, an item that is not a live stream, and a phone for the ringtone type, and each
		// failure shows a toast. SetRingtoneService receives the item, the playlist folder and the
		// RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.sourceType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent serviceIntent = new Intent(this, SetRingtoneService.class);
					serviceIntent.putExtra("com.evsalix.maydayimenes.SetRingtoneService.AUDIO_ITEM", item);
					serviceIntent.putExtra("com.evsalix.maydayimenes.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					serviceIntent.putExtra("com.evsalix.maydayimenes.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(serviceIntent);
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void updateControls() {
		// Looks up the seek bar again and syncs every control with the service. When the service
		// does not play this playlist, everything resets to 0:00 and the no-track title, and the
		// list is redrawn. Otherwise the bar range becomes the track duration, and the polling
		// loop starts while the service is playing.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when no view is cached, nothing has been shown yet,
				// or the placeholder is shown, so a title from a now-playing broadcast is kept.
				if (trackTitleView == null || statusText == null
						|| statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getTitle());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					String displayPosition = TimeFormat.formatMillis(position);
					setCurrentTime(displayPosition);
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					String displayDuration = TimeFormat.formatMillis(duration);
					setTotalTime(displayDuration);
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A new listener is set on each call. A user drag seeks only when the service plays
			// this playlist, but the label follows the drag whenever a service is bound.
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {
					if (fromUser) {
						if (audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							String displayPosition = TimeFormat.formatMillis(progress);
							setCurrentTime(displayPosition);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// NOP
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// NOP
				}

			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of the two buttons is visible: pause while this playlist is playing, play
		// otherwise.
		boolean elapsing = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (elapsing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (elapsing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Starts the blinker once, and the running flag prevents a second post while it is active.
	 * stopTitleBlink acts only when currentTimeView is set, and it leaves the label visible.
	 */
	private void startTitleBlink() {
		if (titleBlinker != null) {
			Blinker blinker = titleBlinker;
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.task, blinker.interval);
				blinker.running = true;
			}
		}
	}

	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			Blinker blinker = titleBlinker;
			blinker.handler.removeCallbacks(blinker.task);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onPlaylistItemClick(int index) {
		// Row taps play the tapped position, and negative positions are ignored.
		if (index < 0) {
			return;
		}
		playTrackAt(index);
	}

	/**
	 * Clearing the action view brings back the normal refresh item, and any deferred spinner
	 * request is dropped.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * If the menu is not built yet, the request is remembered and onCreateOptionsMenu starts the
	 * spinner later.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Stores the first fully visible row (0 when there is none) as listIndex, plus the player
	 * state name and the current track, in this activity's own preferences.
	 */
	private void savePlayerState() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void showPermissionRationale(
			String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// OK and Cancel both go to onClickListener, which tells them apart by its which argument;
		// back or an outside tap goes to onCancelListener.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Ignores every broadcast while the service plays another playlist. STATE_CHANGED sets the
	 * buttons, blink and title for the new state and redraws the list. POSITION_CHANGED moves the
	 * seek bar, NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows its message in the
	 * title area.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.evsalix.maydayimenes.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.evsalix.maydayimenes.extra.STATE");
				// The state extra holds the name of an AudioService.State constant.
				AudioService.State state = AudioService.State.valueOf(stateString);
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getTitle());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// On stop the title is blanked, unless the placeholder is already shown.
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					case Playing: {
						updateControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.evsalix.maydayimenes.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(
							"com.evsalix.maydayimenes.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					String displayPosition = TimeFormat.formatMillis(position);
					setCurrentTime(displayPosition);
				}
			} else if ("com.evsalix.maydayimenes.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String displayTitle = intent.getStringExtra("com.evsalix.maydayimenes.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. A text that arrives while the service is
				// stopped and a real title is shown blanks the title instead, matching the Stopped
				// case.
				if (displayTitle == null || displayTitle.length() == 0) {
					displayTitle = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.State.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					displayTitle = "";
				}
				setTrackTitle(displayTitle);
			} else if ("com.evsalix.maydayimenes.broadcast.TRACK_CHANGED".equals(action)) {
				// NOP
			} else if ("com.evsalix.maydayimenes.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.evsalix.maydayimenes.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Applies playlist manager results. Loaded and expanded lists replace the local playlist, take
	 * the stored repeat and shuffle modes over their own, and are synced to the service and shown.
	 * A failed load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.evsalix.maydayimenes.Audio546678.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service's list with
				// the old local one. When it is true, including when the service has no list, the
				// new list is handed to the service again after the sync.
				boolean playerServiceSame = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio546678_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is saved back through the manager. Expanded lists are not
					// saved here, because expandPlaylist's request already carries
					// SAVE_AFTER_EXPANDING true.
					savePlaylist();
					if (playerServiceSame) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
					updateControls();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.State.Paused) {
						startTitleBlink();
					}
				}
			} else if ("com.evsalix.maydayimenes.Audio546678.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.evsalix.maydayimenes.Audio546678.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean playerServiceSame = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio546678_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playerServiceSame) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshSpinner();
			} else if ("com.evsalix.maydayimenes.Audio546678.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// NOP
			} else if ("com.evsalix.maydayimenes.Audio546678.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusError = intent.getStringExtra(
						"com.evsalix.maydayimenes.PlaylistManager.extra.STATUS");
				if (playlistStatusError != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusError);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
						case ERROR_SAVING:
						case ERROR_LOADING: {
							break;
						}
					}
				}
			}
		}

	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Background pass that reconciles the playlist's cache entries with the files on storage and
	 * with what the service plays, and returns whether anything changed. It reads everything
	 * through activity, which has to be assigned before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {

		Audio546678 activity;

		@Override
		protected final void onCancelled() {
			// NOP
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean cacheChanged = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				String state = Environment.getExternalStorageState();
				// Storage counts as readable when it is mounted read-write or read-only.
				boolean storageReadable = Environment.MEDIA_MOUNTED.equals(state)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				boolean connected = ConnectivityChecker.isConnected();
				if (activity.audioService != null) {
					boolean playerSame = activity.playlist.isSame(activity.audioService.getPlaylist());
					AudioItem current = playerSame ? activity.audioService.getCurrentItem()
							: AudioItem.none();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemKey = item.uri;
							boolean isCurrent = false;
							if (current != null && item.uri != null && current.uri != null) {
								isCurrent = AudioItem.normalizeUri(item.uri)
										.equalsIgnoreCase(AudioItem.normalizeUri(current.uri));
							}
							if (activity.audioCacheService.hasItem(itemKey)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
								// A stored entry whose file is missing or unreadable loses the
								// stored flag. A DOWNLOADED entry not yet marked stored gets the
								// flag if its file exists, and drops to NONE otherwise. Example: a
								// stored entry whose file is gone gets the flag false and sets
								// cacheChanged.
								if (cacheItem.stored) {
									if (!(storageReadable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(itemKey, false);
										cacheChanged = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageReadable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(itemKey, true);
									} else {
										activity.audioCacheService.setItemStatus(itemKey, CacheItem.Status.NONE);
									}
									cacheChanged = true;
								}
								CacheItem.Status status = cacheItem.status;
								// While connected, QUEUED entries are downloaded again if they are
								// cacheable and not live. PLAYING or STREAMING entries that are
								// not the service's current track are set to STOPPED.
								if (connected && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.sourceType.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING
										|| status == CacheItem.Status.STREAMING)
										&& (!playerSame || !isCurrent)) {
									activity.audioCacheService.setItemStatus(itemKey, CacheItem.Status.STOPPED);
									cacheChanged = true;
								}
							}
							// The current track's status follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused.
							if (playerSame && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(itemKey, CacheItem.Status.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(itemKey, CacheItem.Status.PLAYING);
									}
									cacheChanged = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(itemKey, CacheItem.Status.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the storage reconciliation runs.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemKey = item.uri;
							if (activity.audioCacheService.hasItem(itemKey)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemKey);
								if (cacheItem.stored) {
									if (!(storageReadable && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(itemKey, false);
										cacheChanged = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageReadable && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(itemKey, true);
									} else {
										activity.audioCacheService.setItemStatus(itemKey, CacheItem.Status.NONE);
									}
									cacheChanged = true;
								}
							}
						}
					}
				}
			}
			return cacheChanged;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean cacheChanged = (Boolean) result;
			// Redraws the list only if the pass changed something and was not cancelled.
			if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}

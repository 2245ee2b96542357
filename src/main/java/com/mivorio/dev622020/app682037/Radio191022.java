/*
 * The playlist comes from Radio191022_PlaylistManager through playlistReceiver, and playback goes
 * through the AudioService that is bound in onStart. The track-info fields are package-visible and
 * are written directly by the Radio191022Track* helpers; they survive recreation through the saved
 * state. onContextItemSelected sets trackInfoItem and shows dialog 3, and onPrepareDialog then
 * starts a fetch chosen by the item's kind. The fetch result arrives through a listener or
 * runnable that fills the fields, sets showingTrackInfo and shows dialog 2, whose onPrepareDialog
 * copies the fields into the views.
 */
package com.mivorio.dev622020.app682037;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Station screen 191022: lists the R.array.Radio191022_* tracks as its playlist manager loads them
 * (or expands them when no fresh saved list exists), plays a tapped track through the bound
 * AudioService, and shows a track's info from the context menu: dialog 3 while the stream status
 * or the tags are fetched (Radio191022TrackLoadListener, TrackInfoListener, TrackInfoRunnable and
 * ToastRunnable receive the results), then dialog 2.
 */
public class Radio191022 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * The helper classes use the literal values 2 and 3, so these ids must change together with
	 * them.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Marks this screen's context-menu items; onContextItemSelected checks it.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 0x0006;

	/**
	 * Action prefix and extra-key prefix for the manager service; for example
	 * managerIntent("LOAD") gives MANAGER + ".action.LOAD", and keys are built as EXTRA +
	 * "FILENAME".
	 */
	private static final String MANAGER = "com.mivorio.dev622020.app682037.Radio191022.PlaylistManager";
	private static final String EXTRA = "com.mivorio.dev622020.app682037.PlaylistManager.extra.";

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity;
	 * showTrackInfo and onPrepareDialog post through it.
	 */
	private final Handler handler = new Handler();
	private RecyclerView recyclerView;
	private Playlist playlist;
	private AudioService audioService;

	// Persistent data for the track info dialog
	private View trackInfoView;
	/**
	 * Scroll offset restored into dialog 2. It is saved from the live view in onSaveInstanceState
	 * and reset to 0 when new info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * Text for each dialog 2 section; package-visible because the helper classes write it
	 * directly. A null or empty value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * onPrepareDialog fills dialog 2 only while this is true, and it is saved so a recreated
	 * activity keeps it.
	 */
	boolean showingTrackInfo;
	/**
	 * Item whose info dialog 3 is fetching, null when nothing is pending; saved so the fetch can
	 * start again after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running fetch, kept so a cancel or onDestroy can stop it; clearTrackInfo drops it
	 * together with trackInfoItem.
	 */
	Cancelable trackInfoTask;
	/**
	 * A stream whose status page failed (codes -1 and -3, see Radio191022TrackLoadListener) is not asked again.
	 */
	volatile String lastBadHtml;

	private final ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The binder must be a ServiceBinder; its serviceReference yields the AudioService
			// instance.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// audioService stays null until connected, so every use of it checks for null.
			audioService = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// No fresh saved list: the manager builds one from the arrays, fetching the
			// playlist entries, and saves it.
			if (Radio191022_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
			{
				expandPlaylist();
			}
			else if (Radio191022_PlaylistManager.getPlaylist() != null)
			{
				// LOADED and EXPANDED both land here: the manager's static playlist is read and
				// handed to the adapter, and a null playlist leaves the list as it was.
				playlist = Radio191022_PlaylistManager.getPlaylist();
				((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
			}
		}
	};

	private final BroadcastReceiver audioReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only the service's state while it plays this screen's list shows in the controls.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				String state = intent.getStringExtra("com.mivorio.dev622020.app682037.extra.STATE");
				// Any state other than Stopped or Paused, including a null or unknown one, counts
				// as playing, so play is hidden and pause shown.
				boolean playing = !AudioService.PlaybackState.Stopped.name().equals(state)
					&& !AudioService.PlaybackState.Paused.name().equals(state);
				findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
				findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
				((TextView) findViewById(R.id.track_title)).setText(audioService.getNowPlayingText());
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Radio191022_activity_title);

		// The controls are inflated into the stub before the play, pause and stop buttons are
		// looked up, since those buttons exist only after inflate.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.radio_controls);
		stub.inflate();
		findViewById(R.id.play).setOnClickListener(this);
		findViewById(R.id.pause).setOnClickListener(this);
		findViewById(R.id.stop).setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		// playlistReceiver later hands the manager's playlist to this adapter through setPlaylist.
		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_radio191022));

		if (savedInstanceState != null)
		{
			// A pending item restarts its fetch when the restored dialog 3 is prepared again.
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Keys must match onSaveInstanceState exactly, including "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0, the top of the dialog, when no offset was saved.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
		}

		IntentFilter filter = new IntentFilter(Radio191022_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Radio191022_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Radio191022_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the LOAD request starts, so it is already listening when the manager
		// replies.
		registerReceiver(playlistReceiver, filter);
		// A list saved within the last day is used as it is; otherwise PLAYLIST_NOT_LOADED
		// asks for an expansion.
		Intent loadIntent = managerIntent("LOAD");
		// 86400000 ms is 24 × 60 × 60 × 1000.
		loadIntent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
		startService(loadIntent);
	}

	private Intent managerIntent(String action)
	{
		// Every manager request names the same JSON file, so LOAD reads what an EXPAND with
		// SAVE_AFTER_EXPANDING wrote.
		Intent intent = new Intent(MANAGER + ".action." + action, null, this, Radio191022_PlaylistManager.class);
		intent.putExtra(EXTRA + "FILENAME", "Radio191022_playlist.json");
		return intent;
	}

	/**
	 * The skeleton set in the manager names the asset folder; the manager adds the tracks of the
	 * four arrays to it.
	 */
	private void expandPlaylist()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Radio191022/radio_playlist_682037_622020_191022";
		expander.ownerClassName = getClass().getName();
		Radio191022_PlaylistManager.setPlaylist(expander.build());
		Intent expandIntent = managerIntent("EXPAND");
		// The arrays are passed by resource id; the manager reads their contents.
		expandIntent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio191022_track_files);
		expandIntent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio191022_track_titles);
		expandIntent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio191022_track_descriptions);
		expandIntent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio191022_track_types);
		expandIntent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
	}

	/**
	 * Hands this screen's list to the service and plays the track at index; -1 resumes a paused
	 * track or starts the list's current one.
	 */
	private void playTrack(int index)
	{
		// Without a bound service or a loaded playlist, taps do nothing.
		if (audioService != null && playlist != null)
		{
			audioService.setPlaylist(playlist);
			// Player type 3 matches the PLAYER_TYPE extra sent when binding in onStart.
			audioService.playerType = 3;
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev622020.app682037.extra.TRACK_INDEX", index);
			startService(playIntent);
		}
	}

	@Override
	public void onClick(View view)
	{
		int id = view.getId();
		if (id == R.id.play)
		{
			playTrack(-1);
		}
		else if (audioService != null && (id == R.id.pause || id == R.id.stop))
		{
			String action = id == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction();
			startService(new Intent(action, null, this, AudioService.class));
		}
	}

	@Override
	public void onTrackSelected(int position)
	{
		playTrack(position);
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		// The item id carries the track index for onContextItemSelected.
		AudioItem audioItem = playlist != null ? playlist.getItem(trackIndex) : null;
		if (audioItem != null)
		{
			menu.setHeaderTitle(audioItem.title);
			menu.add(MENU_GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Items from other groups go to the superclass.
		if (item.getGroupId() != MENU_GROUP_TRACK_INFO)
		{
			return super.onContextItemSelected(item);
		}
		// Without an item (the list changed meanwhile) dialog 3 ends in Radio191022ToastRunnable's
		// toast.
		trackInfoItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
		// Dialog 3's onPrepareDialog reads trackInfoItem, so it must be set before this call.
		showDialog(DIALOG_GETTING_TRACK_INFO);
		return true;
	}

	/**
	 * Clears the pending fetch, so a recreated activity does not restart it.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * Dialog 2 fills its views from the trackInfo fields when it is shown; new info opens at the top.
	 */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the dialog built for earlier info, so showDialog builds it anew for this track.
	 */
	void prepareTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * A null uri counts as not new and skips the status request; any other uri is requested unless
	 * it equals the last failed one, for example "a" is requested after "b" failed.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * The stream's status reaches dialog 2 here, from any thread. A null or empty result shows the
	 * title and description only.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult loadResult)
	{
		// Pending state is cleared on the calling thread before the post, so a cancel or save in
		// between no longer sees a running fetch.
		clearTrackInfo();
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Dialog 3 is closed here whichever path delivered the result.
				removeDialog(DIALOG_GETTING_TRACK_INFO);
				trackInfoTitle = item.title;
				trackInfoShoutcast = "";
				// Compared by reference with what LoadResult.empty() returns.
				if (loadResult != null && loadResult != LoadResult.empty())
				{
					String lineSeparator = System.getProperty("line.separator");
					if (loadResult.getSongTitle().length() > 0)
					{
						// For example item "Station" and song "Song" give "Station", a blank line,
						// then "Song", when the separator is a newline.
						trackInfoTitle = item.title + lineSeparator + lineSeparator + loadResult.getSongTitle();
					}
					// Five lines joined by the line separator: online or offline, current and
					// unique listeners, peak, max and bitrate; any non-zero online value reads as
					// online.
					trackInfoShoutcast =
						(loadResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) +
						lineSeparator + getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) +
						lineSeparator + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) +
						lineSeparator + getString(R.string.metadata_max_listeners, loadResult.maxListeners) +
						lineSeparator + getString(R.string.metadata_bitrate, loadResult.bitrate);
				}
				// A stream has no tags.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// Scroll resets to the top, and showingTrackInfo is set before showDialog so
				// onPrepareDialog fills the views.
				updateTrackInfoViews();
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == DIALOG_TRACK_INFO)
		{
			// Both the button and a cancel clear showingTrackInfo, so a recreated activity does not
			// reopen the dialog.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// trackInfoView keeps the inflated layout, because onPrepareDialog and
			// onSaveInstanceState look views up in it.
			return new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int which)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					showingTrackInfo = false;
				}
			}).create();
		}
		if (id == DIALOG_GETTING_TRACK_INFO)
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialogInterface)
				{
					// Cancelling stops a running fetch, drops the pending item and removes the
					// dialog, so the next request builds it anew.
					if (trackInfoTask != null)
					{
						trackInfoTask.cancel(true);
					}
					clearTrackInfo();
					removeDialog(DIALOG_GETTING_TRACK_INFO);
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// The views are filled only when the info is meant to be showing and the layout exists;
		// otherwise the dialog keeps its old content.
		if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null)
		{
			TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
			// A null or empty title shows the no-title string instead of hiding the row.
			titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			// The scroll is posted so it runs after the new text has been laid out.
			scrollView.post(new Runnable()
			{
				@Override
				public void run()
				{
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Each showing of dialog 3, including one restored after recreation, starts a new
			// fetch chosen by the item's kind: stream, asset or file.
			final AudioItem item = trackInfoItem;
			if (item == null)
			{
				handler.post(new Radio191022ToastRunnable(this));
			}
			else if (item.type.isLiveStream())
			{
				// A stream whose status page failed before shows its title at once.
				if (isNewHtml(item.uri))
				{
					// The task is stored before execute, so a cancel arriving meanwhile can reach
					// it.
					ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(new Radio191022TrackLoadListener(this, item));
					trackInfoTask = shoutcastInfoTask;
					shoutcastInfoTask.execute(item.uri);
				}
				else
				{
					// Goes through showTrackInfo's posted path even though no request runs.
					showTrackInfo(item, LoadResult.empty());
				}
			}
			else if (item.isAsset())
			{
				AssetInfoTask assetInfoTask = new AssetInfoTask(new Radio191022TrackInfoListener(this, item));
				trackInfoTask = assetInfoTask;
				try
				{
					// Assets are opened relative to the playlist folder.
					String folder = playlist != null ? playlist.folder : null;
					// For example folder "x" and uri "a.mp3" open "x/a.mp3"; a null or empty
					// folder opens the uri alone.
					AssetFileDescriptor afd = getAssets().openFd(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
					assetInfoTask.execute(afd);
				}
				catch (IOException e)
				{
					// When the asset cannot be opened the task never runs, so the pending state is
					// cleared and the fallback shows the title and description.
					clearTrackInfo();
					handler.post(new Radio191022TrackInfoRunnable(this, item));
				}
			}
			else
			{
				// Any other item is treated as a file path, and FileInfoTask reads it from
				// item.uri.
				FileInfoTask fileInfoTask = new FileInfoTask(new Radio191022TrackInfoListener(this, item));
				trackInfoTask = fileInfoTask;
				fileInfoTask.execute(item.uri);
			}
		}
	}

	/**
	 * A section's heading, divider and text show only when its text is non-empty.
	 */
	private void showSection(int headingId, int lineId, int textId, String text)
	{
		int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
		trackInfoView.findViewById(headingId).setVisibility(visibility);
		trackInfoView.findViewById(lineId).setVisibility(visibility);
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		// The text is set even when hidden, so no stale value stays in the view.
		textView.setText(text);
		textView.setVisibility(visibility);
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);
		// Only a pending item is saved; without one the key is absent and getParcelable returns
		// null on restore.
		if (trackInfoItem != null)
		{
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			// The live offset replaces the stored one only while dialog 2 is up; otherwise the
			// last known value is kept.
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		state.putInt("TrackInfoScrollY", trackInfoScrollY);
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		Intent audioIntent = new Intent("com.mivorio.dev622020.app682037.audio.action.START", null, this, AudioService.class);
		audioIntent.putExtra("com.mivorio.dev622020.app682037.extra.PLAYER_TYPE", 3);
		// Bound here and unbound in onStop.
		bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		IntentFilter filter = new IntentFilter("com.mivorio.dev622020.app682037.broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered here and unregistered in onStop, matching the lifetime of the binding.
		registerReceiver(audioReceiver, filter);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		unregisterReceiver(audioReceiver);
		unbindService(audioConnection);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A fetch still running must not post dialogs after destruction.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
		}
		clearTrackInfo();
		// playlistReceiver was registered in onCreate, so it is unregistered here rather than in
		// onStop and keeps receiving playlist broadcasts while the activity is stopped.
		unregisterReceiver(playlistReceiver);
		audioService = null;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio191022_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return new MivorioActivity.ActivityNavigationHelper().isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
}

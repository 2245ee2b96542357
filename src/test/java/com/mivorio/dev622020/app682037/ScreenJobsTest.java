/*
 * Runs one set of checks against each station activity listed in screens(). Each activity is
 * started with AppHost beside a ShoutcastStandIn server, and the test waits until its
 * PlaylistAdapter has rows. Helpers find a row by predicate, lay the list out and fetch the row's
 * view, tap a row and wait for it to play, and open a row's track info dialog through its context
 * menu. Assertions read host.audioService and host.cacheService, the screen's views and dialogs,
 * and the shared preferences the screen writes.
 */
package com.mivorio.dev622020.app682037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev622020.app682037.stubs.ShoutcastStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of every station screen, through the screen as the app joins it: the list, playing,
 * pausing and stopping, shuffle and repeat, sharing, track info, and the cache records that follow
 * the player.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

  /**
   * Each array row becomes one constructor call, and the name pattern labels each run with the
   * activity class.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        {Radio191003.class},
        {Radio191004.class},
        {Radio191005.class},
        {Radio191006.class},
        {Radio191007.class},
        {Radio191008.class},
        {Radio191009.class},
        {Radio191010.class},
        {Radio191011.class},
        {Radio191012.class},
        {Radio191013.class},
        {Radio191014.class},
        {Radio191015.class},
        {Radio191016.class},
        {Radio191017.class},
        {Radio191018.class},
        {Radio191019.class},
        {Radio191020.class},
        {Radio191021.class},
    });
  }

  private final Class<? extends Activity> screenClass;
  private ShoutcastStandIn shoutcast;
  private AppHost host;
  private ActivityController<? extends Activity> controller;
  private Activity screen;

  public ScreenJobsTest(Class<? extends Activity> screenClass) {
    this.screenClass = screenClass;
  }

  @Before
  public void startScreen() throws Exception {
    shoutcast = new ShoutcastStandIn(18000);
    shoutcast.setAudio(ShoutcastStandIn.silentMp3Frame());
    host = new AppHost();
    controller = host.start(screenClass);
    screen = controller.get();
    // Every test begins only after the list has at least one row, since all the helpers index into
    // the adapter.
    host.await(() -> adapter().getItemCount() > 0);
  }

  @After
  public void stop() {
    shoutcast.close();
  }

  private PlaylistAdapter adapter() {
    return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
  }

  /**
   * Returns the first matching position. The failure message names the screen, so a run shows
   * which station lacks a live, downloadable or titled track.
   */
  private int rowOf(Predicate<AudioItem> kind) {
    for (int i = 0; i < adapter().getItemCount(); i++) {
      if (kind.test(adapter().getItem(i))) {
        return i;
      }
    }
    throw new AssertionError(screenClass.getSimpleName() + " lists no such track");
  }

  /**
   * Lays the list out anew at 480 by 4000 before each lookup so the row at that position is bound.
   * A row beyond that height has no view holder, and reading itemView from it fails.
   */
  private View row(int position) {
    RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
    recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 4000);
    return recycler.findViewHolderForAdapterPosition(position).itemView;
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private void play(int position) {
    row(position).performClick();
    // The wait needs both the playing state and the title view showing this row's title, so a test
    // never goes on while an earlier track is still displayed.
    host.await(() -> host.audioService.isPlaying() && !host.audioService.isStopped()
        && text(R.id.track_title).equals(adapter().getItem(position).title));
  }

  /**
   * Looks up a string array resource named after the screen class plus the suffix. For example,
   * Radio191003 with "_track_titles" resolves Radio191003_track_titles, and the titles and types
   * arrays are read index by index together.
   */
  private String[] array(String suffix) {
    Context context = screen;
    int id = context.getResources().getIdentifier(screenClass.getSimpleName() + suffix, "array", context.getPackageName());
    return context.getResources().getStringArray(id);
  }

  @Test
  public void listShowsTheStationsTracks() {
    String[] titles = array("_track_titles");
    String[] types = array("_track_types");
    for (int i = 0; i < titles.length; i++) {
      // Entries typed playlist, in any case, are not looked up by title. Every other title must
      // appear in some row's row_title, or rowOf throws.
      if (!"playlist".equalsIgnoreCase(types[i])) {
        final String title = titles[i];
        View row = row(rowOf(item -> title.equals(item.title)));
        assertEquals(title, ((TextView) row.findViewById(R.id.row_title)).getText().toString());
      }
    }
  }

  @Test
  public void tapPlaysThenPauseAndStop() {
    int live = rowOf(item -> item.type.isLiveStream());
    play(live);
    assertEquals(AudioService.PlaybackState.Playing, host.audioService.getState());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

    screen.findViewById(R.id.pause).performClick();
    host.await(() -> host.audioService.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

    screen.findViewById(R.id.stop).performClick();
    host.await(() -> host.audioService.isStopped());
  }

  @Test
  public void shuffleAndRepeatChoicesPersist() {
    play(0);
    shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
    shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
    // The choices must land both in the preferences file named after the AudioActivity class,
    // stored as enum names under PLAYLIST_MODE and REPEAT_MODE, and in the running service's
    // shuffle and repeat state.
    android.content.SharedPreferences prefs =
        screen.getSharedPreferences("com.mivorio.dev622020.app682037.AudioActivity", Context.MODE_PRIVATE);
    assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
    assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
    assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getPlaylist().repeatMode);
  }

  @Test
  public void indicatorsStepOnFromTheCurrentMode() {
    play(0);
    // The screen itself is the click listener for the indicators, so a bare View carrying the
    // right id is enough to drive the toggles.
    View.OnClickListener screenClicks = (View.OnClickListener) screen;
    View shuffle = new View(screen);
    shuffle.setId(R.id.indicator_shuffle);
    screenClicks.onClick(shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
    screenClicks.onClick(shuffle);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());

    View repeat = new View(screen);
    repeat.setId(R.id.indicator_repeat);
    // Each click steps the repeat mode once, from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
    // starting from the mode in force after play(0).
    for (Playlist.RepeatMode next : new Playlist.RepeatMode[] {
        Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
      screenClicks.onClick(repeat);
      assertEquals(next, host.audioService.getPlaylist().repeatMode);
    }
  }

  @Test
  public void shareSendsThePlayingTrack() {
    int live = rowOf(item -> item.type.isLiveStream());
    play(live);
    shadowOf(screen).clickMenuItem(R.id.share);
    Intent sent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    String text = sent.getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(text, text.contains(adapter().getItem(live).title));
    assertTrue(text, text.contains(adapter().getItem(live).uri));
  }

  private Dialog trackInfo(int position) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(position).createContextMenu(menu);
    String label = screen.getString(R.string.audio_context_menu_track_info);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      // Only the item whose title matches the track-info string is selected, so menu order does
      // not matter here. The wait then needs a showing dialog that contains a title_text view.
      if (label.contentEquals(item.getTitle())) {
        screen.onContextItemSelected(item);
      }
    }
    host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
        && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
    return ShadowDialog.getLatestDialog();
  }

  private static String text(Dialog dialog, int id) {
    TextView view = (TextView) dialog.findViewById(id);
    // A hidden view reads as the empty string, so a field the dialog hides never matches non-empty
    // expected text.
    return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
  }

  @Test
  public void streamInfoShowsTheServersStatus() {
    shoutcast.setListeners(7, 5);
    shoutcast.setBitrate(96);
    // The title contains commas, so the dialog's title must end with the whole string, commas
    // included.
    shoutcast.setSongTitle("Artist - Song, live");
    int live = rowOf(item -> item.type.isLiveStream());
    Dialog dialog = trackInfo(live);
    assertTrue(text(dialog, R.id.title_text), text(dialog, R.id.title_text).endsWith("Artist - Song, live"));
    String status = text(dialog, R.id.shoutcast_text);
    assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 7, 5)));
    assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 96)));
  }

  @Test
  public void fileInfoShowsItsTags() {
    int file = rowOf(item -> item.isDownloadable());
    // Tags are registered on the DataSource built from the row's URI, so the dialog's metadata
    // lookup sees them only when it reads that exact URI.
    DataSource source = DataSource.toDataSource(adapter().getItem(file).uri);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season One");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
    Dialog dialog = trackInfo(file);
    assertEquals("The Host", text(dialog, R.id.artist_text));
    assertEquals("Season One", text(dialog, R.id.album_text));
    assertEquals("2019", text(dialog, R.id.year_text));
    assertEquals(adapter().getItem(file).description, text(dialog, R.id.description_text));
  }

  @Test
  public void trackInfoWithNothingToFetchToasts() {
    // Dialog 3 is shown directly, with no row selected first, and the screen must answer with the
    // unable_to_get_track_info toast.
    screen.showDialog(3);
    host.await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  /**
   * The screen binds the audio cache beside the player and, once both are connected, its cache
   * task brings the records in line with what plays.
   */
  @Test
  public void cachedTrackStateFollowsPlayback() {
    int file = rowOf(item -> item.isDownloadable());
    String uri = adapter().getItem(file).uri;
    play(file);
    // The cache record is checked only after a full stop and restart. The state seen is therefore
    // the one written when the screen joins the services again: STREAMING while playing, and
    // PAUSED after the pause tap.
    controller.pause().stop();
    controller.restart().start().resume();
    host.await(() -> host.cacheService.getStatus(uri) == CacheItem.CacheState.STREAMING);

    screen.findViewById(R.id.pause).performClick();
    host.await(() -> host.audioService.isPaused());
    controller.pause().stop();
    controller.restart().start().resume();
    host.await(() -> host.cacheService.getStatus(uri) == CacheItem.CacheState.PAUSED);
  }
}

/*
 * Drives the Radio191022 station screen through AppHost while a ShoutcastStandIn server is
 * running. Setup waits until a live row's URI equals the server's stream URI, then lays the
 * RecyclerView out so view holders exist. One test taps a non-live row and waits for the audio
 * service to play it. The other opens the live row's context menu and reads the listener counts
 * the server reports in the dialog.
 */
package com.mivorio.dev622020.app682037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev622020.app682037.stubs.ShoutcastStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shortest station screen: its list (with the relay its playlist names, expanded by the
 * manager) plays on a tap, and a stream's info reaches its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio191022Test {
  private ShoutcastStandIn shoutcast;
  private AppHost host;
  private Radio191022 screen;
  private RecyclerView recycler;

  @Before
  public void start() throws Exception {
    shoutcast = new ShoutcastStandIn(18000);
    shoutcast.setAudio(ShoutcastStandIn.silentMp3Frame());
    host = new AppHost();
    screen = host.start(Radio191022.class).get();
    recycler = (RecyclerView) screen.findViewById(R.id.recycler);
    // A non-empty adapter is not enough here: the wait also needs the live row to carry the
    // server's stream URI, so no test sees the list before that row holds the expanded address.
    host.await(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0
        && shoutcast.getStreamUri().equals(((PlaylistAdapter) recycler.getAdapter()).getItem(row(true)).uri));
    // Without an explicit measure and layout, no view holders are bound, and
    // findViewHolderForAdapterPosition in the tests would return null.
    recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 2000);
  }

  @After
  public void stop() {
    shoutcast.close();
  }

  /**
   * Scans every row and keeps the last match, not the first. For rows typed live, file, live, it
   * returns 2 for true and 1 for false, and it throws when nothing matches.
   */
  private int row(boolean live) {
    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    int found = -1;
    for (int i = 0; i < adapter.getItemCount(); i++) {
      if (adapter.getItem(i).type.isLiveStream() == live) {
        found = i;
      }
    }
    if (found == -1) {
      throw new AssertionError("no such track");
    }
    return found;
  }

  @Test
  public void tapPlaysTheTrack() {
    int asset = row(false);
    recycler.findViewHolderForAdapterPosition(asset).itemView.performClick();
    host.await(() -> host.audioService.getState() == AudioService.PlaybackState.Playing);
    String title = ((PlaylistAdapter) recycler.getAdapter()).getItem(asset).title;
    assertEquals(title, ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
  }

  @Test
  public void streamInfoReachesTheDialog() {
    shoutcast.setListeners(3, 2);
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    recycler.findViewHolderForAdapterPosition(row(true)).itemView.createContextMenu(menu);
    // Selects the first context-menu item, so the test relies on the stream info action being at
    // index 0 of the live row's menu.
    screen.onContextItemSelected(menu.getItem(0));
    host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null);
    Dialog dialog = ShadowDialog.getLatestDialog();
    String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
    assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 3, 2)));
  }
}

/*
 * Runs every listed station screen under a parameterized Robolectric runner, with a
 * ShoutcastStandIn created before each test and closed after it. The screen is observed through
 * its RecyclerView's PlaylistAdapter and through the manager actions that AppHost records as
 * started. The first test checks the LOAD then EXPAND order and the saved file, then a second
 * start that only loads until refresh. The other two tests handle the manager's IntentService by
 * hand to control when cancel and expand arrive, and rotate a screen mid-fetch.
 */
package com.mivorio.dev622020.app682037;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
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
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A station whose list names a remote playlist: the manager loads the saved list, or expands the
 * playlist into its streams and saves the result, which the next start loads.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandableScreenTest {

  /**
   * Each row becomes one constructor call; name {0} labels the run with its screen class.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Arrays.asList(new Object[][] {
        {Radio191003.class},
        {Radio191005.class},
        {Radio191008.class},
        {Radio191012.class},
        {Radio191013.class},
        {Radio191018.class},
        {Radio191020.class},
    });
  }

  private final Class<? extends Activity> screenClass;
  private ShoutcastStandIn shoutcast;

  public ExpandableScreenTest(Class<? extends Activity> screenClass) {
    this.screenClass = screenClass;
  }

  @Before
  public void startServer() throws Exception {
    shoutcast = new ShoutcastStandIn(18000);
    shoutcast.setSongTitle("Relay");
  }

  @After
  public void stopServer() {
    shoutcast.close();
  }

  /**
   * Assumes the screen's layout has R.id.recycler holding a PlaylistAdapter; the adapter may still
   * be null before the list is attached.
   */
  private static PlaylistAdapter adapter(Activity screen) {
    return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
  }

  /**
   * Keeps only started actions containing PlaylistManager.action., skipping null entries, and
   * takes the last dot-separated segment, so an action ending in .action.LOAD becomes LOAD.
   */
  private List<String> managerSteps(AppHost host) {
    return host.started.stream().filter(a -> a != null && a.contains("PlaylistManager.action."))
        .map(a -> a.substring(a.lastIndexOf('.') + 1)).collect(Collectors.toList());
  }

  private boolean listsTheRelay(Activity screen) {
    PlaylistAdapter adapter = adapter(screen);
    // A missing adapter counts as not listed yet, so await keeps polling instead of failing.
    for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
      if (shoutcast.getStreamUri().equals(adapter.getItem(i).uri)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void expandsSavesAndLoadsTheSavedListNextTime() {
    AppHost host = new AppHost();
    Activity first = host.start(screenClass).get();
    host.await(() -> listsTheRelay(first));
    // Only the first two steps are checked, so later manager actions don't affect the result.
    assertEquals(Arrays.asList("LOAD", "EXPAND"), managerSteps(host).subList(0, 2));
    // The saved list is named after the screen class's simple name plus _playlist.json.
    assertTrue(first.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").exists());

    // A new AppHost acts as a second start; the file saved by the first start is still on disk.
    AppHost again = new AppHost();
    Activity second = again.start(screenClass).get();
    again.await(() -> listsTheRelay(second));
    assertEquals("LOAD", managerSteps(again).get(0));
    assertFalse(managerSteps(again).contains("EXPAND"));

    // Refresh must force an expand even though a saved list was loaded.
    shadowOf(second).clickMenuItem(R.id.refresh);
    again.await(() -> managerSteps(again).contains("EXPAND") && listsTheRelay(second));
  }

  /** A cancel that reaches the manager before the expand is reported once, as a cancel. */
  @Test
  @SuppressWarnings("unchecked")
  public void cancelBeforeTheExpandIsReportedOnce() throws Exception {
    AppHost host = new AppHost();
    Activity screen = host.start(screenClass).get();
    host.await(() -> listsTheRelay(screen));
    shadowOf(screen).clickMenuItem(R.id.refresh);
    // Takes the refresh's expand intent off the started-service queue without running it, so the
    // test decides when it is handled.
    Intent expand = shadowOf(host.app).getNextStartedService();
    // Action names use the screen's simple name plus .PlaylistManager, while the service class is
    // the screen's full class name plus _PlaylistManager.
    String manager = "com.mivorio.dev622020.app682037." + screenClass.getSimpleName() + ".PlaylistManager";
    Intent cancel = new Intent(manager + ".action.CANCEL");
    IntentServiceController<? extends IntentService> service = Robolectric.buildIntentService(
        (Class<? extends IntentService>) Class.forName(screenClass.getName() + "_PlaylistManager"), expand).create();
    // The cancel enters through onStartCommand before handleIntent runs the queued expand, so the
    // manager sees the cancel first.
    service.get().onStartCommand(cancel, 0, 1);
    // The broadcast count taken here limits the check to what handling the expand sends.
    int before = shadowOf(host.app).getBroadcastIntents().size();
    service.handleIntent();

    List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
    // Error and expanded broadcasts are gathered together, so the single expected entry proves no
    // second report of either kind was sent.
    List<String> reports = sent.subList(before, sent.size()).stream()
        .filter(i -> (manager + ".broadcast.ERROR").equals(i.getAction())
            || (manager + ".broadcast.PLAYLIST_EXPANDED").equals(i.getAction()))
        .map(i -> i.getStringExtra("com.mivorio.dev622020.app682037.PlaylistManager.extra.STATUS"))
        .collect(Collectors.toList());
    assertEquals(Arrays.asList("CANCELLED_EXPANDING"), reports);
  }

  /**
   * The screen turns while an asset's info is fetched: the new screen brings the fetch dialog back
   * before its list has loaded again, and the asset's info still opens.
   */
  @Test
  public void assetInfoOpensAfterTurningWhileTheListLoads() {
    AppHost host = new AppHost();
    ActivityController<? extends Activity> controller = host.start(screenClass);
    host.await(() -> listsTheRelay(controller.get()));
    PlaylistAdapter adapter = adapter(controller.get());
    int asset = 0;
    // Stops at the first item whose isAsset is true; the test needs the list to contain one.
    while (!adapter.getItem(asset).isAsset()) {
      asset++;
    }
    String title = adapter.getItem(asset).title;
    RecyclerView recycler = (RecyclerView) controller.get().findViewById(R.id.recycler);
    // Measuring and laying out the RecyclerView by hand at 480 by 4000 makes it bind view holders,
    // since findViewHolderForAdapterPosition gives null for positions not laid out.
    recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 4000);
    // Building the item's context menu and selecting the track-info entry by its label stands in
    // for a long press.
    ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
    recycler.findViewHolderForAdapterPosition(asset).itemView.createContextMenu(menu);
    String label = controller.get().getString(R.string.audio_context_menu_track_info);
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (label.contentEquals(item.getTitle())) {
        controller.get().onContextItemSelected(item);
      }
    }

    // Android prepares a managed dialog that was showing again in the new screen; Robolectric keeps
    // managed dialogs in its shadow, so the test does that step.
    controller.recreate();
    controller.get().showDialog(3);
    // Polls until the latest dialog is showing and its title text contains the asset title,
    // meaning the fetch completed in the recreated screen.
    host.await(() -> {
      Dialog dialog = ShadowDialog.getLatestDialog();
      TextView shown = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(R.id.title_text);
      return shown != null && shown.getText().toString().contains(title);
    });
  }
}

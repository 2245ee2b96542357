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
import android.support.v7.widget.RecyclerView;

import com.mivorio.dev622020.app682037.stubs.ShoutcastStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * A station whose list names a remote playlist: the manager loads the saved list, or expands the
 * playlist into its streams and saves the result, which the next start loads.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandableScreenTest {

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

  private static PlaylistAdapter adapter(Activity screen) {
    return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
  }

  private List<String> managerSteps(AppHost host) {
    return host.started.stream().filter(a -> a != null && a.contains("PlaylistManager.action."))
        .map(a -> a.substring(a.lastIndexOf('.') + 1)).collect(Collectors.toList());
  }

  private boolean listsTheRelay(Activity screen) {
    PlaylistAdapter adapter = adapter(screen);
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
    assertEquals(Arrays.asList("LOAD", "EXPAND"), managerSteps(host).subList(0, 2));
    assertTrue(first.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").exists());

    AppHost again = new AppHost();
    Activity second = again.start(screenClass).get();
    again.await(() -> listsTheRelay(second));
    assertEquals("LOAD", managerSteps(again).get(0));
    assertFalse(managerSteps(again).contains("EXPAND"));

    shadowOf(second).clickMenuItem(R.id.refresh);
    again.await(() -> managerSteps(again).contains("EXPAND") && listsTheRelay(second));
  }
}

/*
 * Taps are simulated with performItemClick on HomeActivity's content list, and each started intent
 * is read back from the Robolectric shadow's queue. The station test runs through AppHost and
 * clicks menu items by id on the shadow.
 */
package com.mivorio.dev622020.app682037;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher opens what it lists, and the station screens' base menu reaches the preferences
 * and goes Up to the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

  private static Intent tap(HomeActivity home, String title) {
    // Assumes the content view's first child is the ListView.
    ListView list = (ListView) ((android.view.ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
    for (int i = 0; i < list.getCount(); i++) {
      if (title.equals(list.getItemAtPosition(i).toString())) {
        // Clicks every item whose text equals the title. The next started activity is then taken,
        // which is null when no item matched.
        list.performItemClick(null, i, i);
      }
    }
    return shadowOf(home).getNextStartedActivity();
  }

  @Test
  public void homeOpensAStationAndAStoreLink() {
    HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    Intent station = tap(home, home.getString(R.string.Radio191003_activity_title));
    assertEquals(Radio191003.class.getName(), station.getComponent().getClassName());
    Intent store = tap(home, home.getString(R.string.Market142167_title));
    // The store entry starts an ACTION_VIEW intent instead of naming a component.
    assertEquals(Intent.ACTION_VIEW, store.getAction());
  }

  @Test
  public void stationMenuOpensPreferencesAndGoesUpHome() {
    AppHost host = new AppHost();
    Radio191003 screen = host.start(Radio191003.class).get();
    shadowOf(screen).clickMenuItem(R.id.preferences);
    assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    // android.R.id.home is the Up item of the action bar.
    shadowOf(screen).clickMenuItem(android.R.id.home);
    assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }
}

/*
 * Starts the podcast preferences activity under Robolectric and checks that the list preference
 * stored under DEFAULT_PLAY_MODE drives both PodcastPreferences.getPlayMode and that preference's
 * summary. Before any choice is made, both read STREAM, and the action bar shows the preferences
 * title.
 */
package com.mivorio.dev622020.app682037;

import static org.junit.Assert.assertEquals;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void chosenPlayModeReachesGetPlayModeAndTheSummary() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals(screen.getString(R.string.options_menu_preferences), screen.getSupportActionBar().getTitle());
        assertEquals(PlayerType.STREAM, PodcastPreferences.getPlayMode(screen));

        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals(screen.getString(R.string.play_mode_stream), playMode.getSummary().toString());

        // After setValue, the static getPlayMode reading and the summary text must both change to
        // CACHE without the screen being rebuilt, so the summary has to follow value changes.
        playMode.setValue(PlayerType.CACHE.name());
        assertEquals(PlayerType.CACHE, PodcastPreferences.getPlayMode(screen));
        assertEquals(screen.getString(R.string.play_mode_cache), playMode.getSummary().toString());
    }
}

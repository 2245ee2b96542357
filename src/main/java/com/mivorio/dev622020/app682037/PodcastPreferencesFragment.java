/*
 * Shows the preferences from R.xml.podcast_preferences and sets each list preference's summary to
 * the text of its chosen entry. The play-mode summary is refreshed on every resume. Later changes
 * arrive through the shared-preferences listener, which is registered in onResume and removed in
 * onPause, so it fires only while the screen is in the foreground.
 */
package com.mivorio.dev622020.app682037;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		addPreferencesFromResource(R.xml.podcast_preferences);
		// Kept so onResume can refresh its summary without looking it up again.
		playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		playModePreference.setSummary((CharSequence) playModePreference.getEntry().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedpreferences, String key)
	{
		Preference pref = findPreference(key);
		// A key with no preference on this screen gives null from findPreference, which fails this
		// test, so that key is ignored.
		if (pref instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference) pref;
			pref.setSummary(listPref.getEntry());
		}
	}

	private ListPreference playModePreference;
}

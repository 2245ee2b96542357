package com.mivorio.dev622020.app682037;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
	@Override
	public final void a()
	{
		PreferenceManager manager = a_4;
		if (manager == null)
		{
			// This must run after super.onCreate, since the preference manager is created there.
			throw new RuntimeException("This should be called after super.onCreate.");
		}
		PreferenceScreen preferenceScreen = manager.a(d_3, a_4.c);
		PreferenceManager preferenceManager = a_4;
		PreferenceScreen preferenceScreen1 = preferenceManager.c;
		boolean success = false;
		if (preferenceScreen != preferenceScreen1)
		{
			if (preferenceManager.c != null)
			{
				preferenceManager.c.l();
			}
			preferenceManager.c = preferenceScreen;
			success = true;
		}
		if (success && preferenceScreen != null)
		{
			b = true;
			if (c_3 && !e.hasMessages(1))
			{
				e.obtainMessage(1).sendToTarget();
			}
		}
		// onResume reads this field, so it must be set before the fragment resumes.
		playModePreference = (ListPreference)a_4.c.b("DEFAULT_PLAY_MODE");
	}

	@Override
	public void onPause()
	{
		super.onPause();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{
			// The listener is only registered while the fragment is resumed, so changes made while
			// paused are not handled here.
			prefs.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// This refresh covers changes made while the listener was unregistered.
		playModePreference.a((CharSequence) playModePreference.f().toString());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		if (prefs != null)
		{
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedpreferences, String key)
	{
		Preference pref = a(key);
		// Only list preferences have their summary updated from the change.
		if (pref instanceof ListPreference)
		{
			ListPreference listPref = (ListPreference) pref;
			pref.a(listPref.f());
		}
	}

	private ListPreference playModePreference;
}

/*
 * A settings screen that puts PodcastPreferencesFragment into the podcast_pref_content container.
 * It uses the layout's toolbar, when there is one, as the action bar, with an up arrow that closes
 * the screen. The static getPlayMode lets other code read the DEFAULT_PLAY_MODE preference that
 * the fragment edits, and falls back to STREAM.
 */
package com.mivorio.dev622020.app682037;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// Display the fragment as the main content.
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
			.commit();

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The layout may lack a toolbar; the null check on the action bar below covers both cases.
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
		}
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null)
		{
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setTitle(R.string.options_menu_preferences);
		}
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Up closes this activity rather than navigating to a parent; the item is still
				// passed on to the superclass.
				finish();
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	public static PlayerType getPlayMode(Context context)
	{
		PlayerType defaultmode = PlayerType.STREAM;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null)
		{
			// The stored string must be the name of a PlayerType constant, since
			// PlayerType.valueOf throws IllegalArgumentException for anything else.
			defaultmode = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", PlayerType.STREAM.name()));
		}
		return defaultmode;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		AdManager.onActivityStopped(this);
	}

	protected Toolbar toolbar;
}

/*
 * A preference screen built from the settings XML; each preference saves its own value when it
 * changes, so this activity has no saving code.
 */
package com.garvenor.android.vlcrstreamer.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.garvenor.android.vlcrstreamer_free.R;

/**
 * Edits the values that Prefsx reads (res/xml/settings.xml).
 */
public class SettingsActivity extends PreferenceActivity 
{
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}

package com.garvenor.android.vlcrstreamer;

public interface ServiceUpdateUIListener 
{
	/**
	 * BackgroundService: 1 refresh only, 2 scan results, 3 results of the second scan.
	 */
	void updateUI(int nUpdateMode);
}

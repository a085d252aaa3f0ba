/*
 * Builds the setup-steps dialog. OK only dismisses it, while the negative button stores
 * "skipFirstPage" as true through Prefs, so the dialog stops appearing.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garvenor.android.vlcrstreamer_free.R;

/**
 * The setup steps; main shows it at start until "don't show again" sets "skipFirstPage".
 */
public class SetupInstructionsFragment extends DialogFragment 
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The application context is taken now because it outlives the activity that owns the
		// dialog, so the click handler still has a valid context when it runs.
		final Context ctx = getActivity().getApplicationContext();
		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.setup_title)
			.setIcon(R.drawable.icon_bubble)
			.setMessage(R.string.setup_steps)
			.setPositiveButton(R.string.ok, null)
			.setNegativeButton(R.string.setup_dont_show_again, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					Prefs.setBooleanPref(ctx, "skipFirstPage", true);
				}
			})
			.create();
	}
}

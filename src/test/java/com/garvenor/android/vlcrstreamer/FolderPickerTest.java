/*
 * Tests the folder picker that movie_details_menu and create_movie_screen open through
 * startPathPicker, and what the static MoviesDownloadService.customLocalPath holds afterwards. On
 * the details screen, the copy item of the free build shows a purchase message and copies nothing;
 * the picker then walks real folders and its positive button stores the shown path and finishes
 * the screen. On the create screen, the negative button closes the picker and leaves both path and
 * screen as they were.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenor.android.vlcrstreamer.utils.Prefsx;
import com.garvenor.android.vlcrstreamer_free.R;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Issue 6: the folder picker that the details and create screens show when a folder can't be made. */
@RunWith(AppRunner.class)
public class FolderPickerTest
{
	/**
	 * Idles first so the dialog has been shown before it is taken as the latest one.
	 */
	private static AlertDialog picker()
	{
		AppHost.idle();
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	/**
	 * Clicks each adapter item equal to name; null equals none, so walk(d, null) only reads the
	 * current path.
	 */
	private static String walk(AlertDialog d, String name)
	{
		ListView lv = (ListView)d.findViewById(R.id.dirchooser_list);
		for (int p = 0; p < lv.getAdapter().getCount(); p++)
			if (lv.getAdapter().getItem(p).equals(name))
				lv.performItemClick(null, p, p);
		return ((TextView)d.findViewById(R.id.dirchooser_path)).getText().toString();
	}

	@Test
	public void detailsScreenCopyIsBlockedAndPickerPicksWalkedFolder() throws Exception
	{
		File storage = Environment.getExternalStorageDirectory();
		// Two real levels under Robolectric's external storage, for the picker to walk into and
		// back out of.
		File movies = new File(storage, "Films/Old");
		movies.mkdirs();
		movie_details_menu.mMovieRec = new sMoviesListEntry();
		movie_details_menu.mMovieRec.name = "Trip";
		movie_details_menu.mMovieRec.status = "complete";
		movie_details_menu.mMovieRec.params = new JSONObject().put("name", "Trip");
		movie_details_menu.mCanCopyToDevice = true;
		movie_details_menu details = Robolectric.buildActivity(movie_details_menu.class).setup().get();
		// Reset after the screen is set up, so any later value can only come from the copy item or
		// the picker.
		MoviesDownloadService.customLocalPath = "";
		((ListView)details.findViewById(R.id.menuList)).performItemClick(null, 1, 1);
		AppHost.idle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("purchase the full version"));
		assertEquals("", MoviesDownloadService.customLocalPath);
		assertFalse(new File(new Prefsx(details).getDownloadFolder(), "Trip").exists());

		details.startPathPicker();
		AlertDialog d = picker();
		// The picker opens at the storage root; ".." returns from "Old" to "Films".
		assertEquals(storage.getAbsolutePath(), walk(d, null));
		assertEquals(movies.getParent(), walk(d, "Films"));
		assertEquals(movies.getAbsolutePath(), walk(d, "Old"));
		assertEquals(movies.getParent(), walk(d, ".."));
		// Confirming stores the shown folder and finishes the screen with result code 2.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals(movies.getParent(), MoviesDownloadService.customLocalPath);
		assertTrue(details.isFinishing());
		assertEquals(2, shadowOf(details).getResultCode());
	}

	@Test
	public void createScreenCancelKeepsPath() throws Exception
	{
		// A file that doesn't exist and a port-1 address, so nothing on this machine answers.
		create_movie_screen.InitValues(null, "/nowhere/Trip.mp4", "file", "127.0.0.1:1");
		create_movie_screen create = Robolectric.buildActivity(create_movie_screen.class).setup().get();
		MoviesDownloadService.customLocalPath = "";

		create.startPathPicker();
		AlertDialog d = picker();
		assertTrue(d.isShowing());
		// Cancelling only dismisses: the path stays "" and the screen stays open.
		d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertFalse(d.isShowing());
		assertEquals("", MoviesDownloadService.customLocalPath);
		assertFalse(create.isFinishing());
	}
}

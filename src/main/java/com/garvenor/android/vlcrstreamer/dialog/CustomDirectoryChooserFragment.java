/*
 * A folder browser dialog that starts at the external storage directory. Each tap on the list
 * moves into a subfolder, or through ".." to the parent, and the positive button gives the current
 * folder's absolute path to the listener. The negative button, back and a tap outside all report
 * onCancelChooser. The listener has to be set before the user acts, since both buttons and
 * onCancel call it.
 */
package com.garvenor.android.vlcrstreamer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenor.android.vlcrstreamer_free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;

/**
 * Lets the user walk the device's folders, from the external storage, and pick the folder shown.
 */
public class CustomDirectoryChooserFragment extends DialogFragment
{
	public interface OnFragmentInteractionListener
	{
		void onSelectDirectory(String path);
		void onCancelChooser();
	}

	private OnFragmentInteractionListener	mListener;
	private File							mDir;
	private TextView						mPathView;
	private ArrayAdapter<String>			mAdapter;

	/** The callers' configs name no initial directory: the walk starts at the external storage. */
	public static CustomDirectoryChooserFragment newInstance(DirectoryChooserConfig config)
	{
		return new CustomDirectoryChooserFragment();
	}

	public void setDirectoryChooserListener(OnFragmentInteractionListener listener)
	{
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Each new dialog, including one recreated after rotation, starts the walk again at the
		// external storage.
		mDir = Environment.getExternalStorageDirectory();

		View view = getActivity().getLayoutInflater().inflate(R.layout.dir_chooser, null);
		mPathView = (TextView)view.findViewById(R.id.dirchooser_path);
		mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		ListView lv = (ListView)view.findViewById(R.id.dirchooser_list);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View v, int position, long id)
			{
				String name = mAdapter.getItem(position);
				// When ".." is present it is at position 0 and stands for the parent; any other
				// entry is a child folder name, e.g. "Movies" under /sdcard gives /sdcard/Movies.
				ChangeDirectory(name.equals("..") ? mDir.getParentFile() : new File(mDir, name));
			}
		});
		// Runs after mPathView and mAdapter are set, since ChangeDirectory writes to both.
		ChangeDirectory(mDir);

		return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.dirchooser_title)
			.setView(view)
			.setPositiveButton(R.string.dirchooser_select, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					mListener.onSelectDirectory(mDir.getAbsolutePath());
				}
			})
			.setNegativeButton(R.string.dirchooser_cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					mListener.onCancelChooser();
				}
			})
			.create();
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// Back or a tap outside cancels without any button, so the listener is told here.
		mListener.onCancelChooser();
	}

	private void ChangeDirectory(File dir)
	{
		mDir = dir;
		mPathView.setText(dir.getAbsolutePath());

		List<String> names = new ArrayList<String>();
		// listFiles returns null for an unreadable folder, which then lists only "..".
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File f : files)
			{
				if (f.isDirectory())
					names.add(f.getName());
			}
		}
		// Sorted ignoring case, e.g. "alpha", "Beta", "gamma"; ".." is added after sorting so it
		// stays first, and the root, having no parent, gets none.
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		if (dir.getParentFile() != null)
			names.add(0, "..");

		mAdapter.clear();
		mAdapter.addAll(names);
	}
}

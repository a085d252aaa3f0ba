/*
 * Shows an action menu for one movie record and reports the user's choice back to the caller
 * through the activity result code. The caller must set the static fields mMovieRec and
 * mCanCopyToDevice before starting it. onCreate builds the ordered list of option codes and the
 * click handler, and onResume attaches an adapter that turns each code into an icon and label row.
 * Play, rename and a confirmed delete finish with result codes 1, 4 and 6. In the paid version,
 * copying picks a destination folder, stores it in MoviesDownloadService.customLocalPath and
 * finishes with result 2, while the settings option opens movie_settings_display with the record's
 * params and name.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvenor.android.vlcrstreamer.dialog.CustomDirectoryChooserFragment;
import com.garvenor.android.vlcrstreamer.utils.Prefsx;
import com.garvenor.android.vlcrstreamer_free.R;

import java.io.File;
import java.util.ArrayList;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;

public class movie_details_menu extends Activity {

    /**
     * Option codes in display order: 0 play, 1 copy, 2 settings, 3 rename, 4 info row, 5 delete.
     * When copy is left out, list positions no longer match codes, so the adapter and the click
     * handler both look the code up by position.
     */
    private ArrayList<Integer> arrOptions = new ArrayList<Integer>();
    /**
     * Read only in onCreate, so it must be set before the activity starts. When false, option 1 is
     * left out of the menu.
     */
    public static boolean mCanCopyToDevice;

    /**
     * The record the menu acts on. The info row checks it for null, but the copy branch and
     * SeeMovieSettings dereference it directly.
     */
    public static sMoviesListEntry mMovieRec;

    static class MenuListViewHolder {
        TextView text;
        ImageView icon;
    }

    /**
     * Holds the activity's own arrOptions list rather than a copy, so the rows always reflect its
     * current contents.
     */
    private static class MenuListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;
        private ArrayList<Integer> mArrOptions;

        public MenuListAdapter(Context context, ArrayList<Integer> inArr) {
            mInflater = LayoutInflater.from(context);
            mContext = context;
            mArrOptions = inArr;
        }

        @Override
        public int getCount() {
            return mArrOptions.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            MenuListViewHolder holder;

            // A fresh row is inflated on every call and the recycled view passed in is ignored, so
            // no holder is reused.
            view = mInflater.inflate(R.layout.menu_list_item, null);

            holder = new MenuListViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.text = (TextView) view.findViewById(R.id.text);
            view.setTag(holder);

            switch (mArrOptions.get(position)) {
                case 0:
                    holder.text.setText(mContext.getString(R.string.menu_play_movie));
                    holder.icon.setImageResource(R.drawable.menu_play);
                    break;
                case 1:
                    holder.text.setText(mContext.getString(R.string.menu_copy_to_device));
                    holder.icon.setImageResource(R.drawable.menu_copy);
                    break;
                case 2:
                    holder.text.setText(mContext.getString(R.string.menu_see_movie_settings));
                    holder.icon.setImageResource(R.drawable.menu_params);
                    break;
                case 3:
                    holder.text.setText(mContext.getString(R.string.menu_rename));
                    holder.icon.setImageResource(R.drawable.ic_rename);
                    break;
                case 4:
                    // The info row's text comes from the record's GetDetails. When the record or
                    // context is null, the row keeps the layout's default text.
                    if ((mMovieRec != null) && (mContext != null)) {
                        holder.text.setText(mMovieRec.GetDetails(mContext));
                    }
                    holder.icon.setImageResource(R.drawable.menu_info);
                    break;
                case 5:
                    holder.text.setText(mContext.getString(R.string.delete));
                    holder.icon.setImageResource(R.drawable.menu_trash);
                    break;
            }

            // Replaces the holder tag set above with the option code as a string, for example "4",
            // which the touch listener parses back.
            view.setTag(String.format("%d", mArrOptions.get(position)));

            // the info row swallows touches so it cannot be selected
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    String tag = (String) view.getTag();
                    int i = Integer.valueOf(tag);
                    // Other rows return false, so the ListView still gets the touch and fires its
                    // item click.
                    return (i == 4);
                }
            });

            return view;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only "yes" finishes with result 6. "No" just closes the dialog and leaves the menu open with
     * no result set.
     */
    private void AskAboutDeletingMovie() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getString(R.string.are_you_sure));
        dlg.setIcon(R.drawable.delete);
        dlg.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        movie_details_menu.this.setResult(6);
                        movie_details_menu.this.finish();
                    }
                });
        dlg.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }
        );
        dlg.create();
        dlg.show();
    }

    /**
     * Hands data over through static fields that movie_settings_display reads in onCreate and
     * onResume, so they must be assigned before startActivity.
     */
    private void SeeMovieSettings() {
        movie_settings_display.settingsDict = mMovieRec.params;
        movie_settings_display.movieName = mMovieRec.name;
        Intent intent = new Intent(this, com.garvenor.android.vlcrstreamer.movie_settings_display.class);
        startActivity(intent);
    }

    /**
     * Returns true when any segment split on slash or backslash is exactly "..". For example,
     * "a/../b" splits into a, .., b and gives true, "a..b" is one segment and gives false, and
     * null gives false.
     */
    private static boolean containsParentReference(String name) {
        if (name == null) {
            return false;
        }
        for (String part : name.split("[/\\\\]")) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    private void AddOptionToList(int opt) {
        arrOptions.add(opt);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_details_menu);

        arrOptions.clear();
        // The call order here is the on-screen order, and the click handler maps a position back
        // to its code through the same list.
        AddOptionToList(0);
        if (mCanCopyToDevice) { AddOptionToList(1); }
        AddOptionToList(2);
        AddOptionToList(3);
        AddOptionToList(4);
        AddOptionToList(5);
        ListView lv = (ListView) findViewById(R.id.menuList);
        final movie_details_menu menuActivity = this;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Code 4 has no case, so a click on the info row does nothing even if one gets
                // through.
                switch (arrOptions.get(position)) {
                    case 0:
                        setResult(1);
                        finish();
                        break;
                    case 1:
                        // The free version only shows the blocking alert, and the menu stays open.
                        if (!main.isPaidVersion()) {
                            main.MyBlockingAlert(menuActivity);
                        } else {
                            String basePath = new Prefsx(movie_details_menu.this).getDownloadFolder();
                            // A name with a ".." segment could resolve to a folder outside
                            // basePath, so the user chooses the destination instead.
                            if (containsParentReference(mMovieRec.name)) {
                                startPathPicker();
                                break;
                            }
                            String moviePath = basePath + mMovieRec.name;
                            File mediaStorageDir = new File(moviePath);
                            int i = 1;
                            // Tries numbered suffixes until the name is free. If "Movie" and
                            // "Movie_1" both exist, the loop stops at "Movie_2" with i equal to 3.
                            while (mediaStorageDir.exists()) { // find a path that is not taken yet
                                moviePath = basePath + mMovieRec.name + "_" + i;
                                mediaStorageDir = new File(moviePath);
                                i++;
                            }
                            // When the folder cannot be created, the user chooses one instead of
                            // the copy being abandoned.
                            if (mediaStorageDir.mkdirs()) {
                                MoviesDownloadService.customLocalPath = moviePath;
                                ShowMovieCopyingAlert();
                            } else {
                                startPathPicker();
                            }
                        }
                        break;
                    case 2:
                        SeeMovieSettings();
                        break;
                    case 3:
                        setResult(4);
                        finish();
                        break;
                    case 5:
                        AskAboutDeletingMovie();
                        break;
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ListView lv = (ListView) findViewById(R.id.menuList);
        MenuListAdapter adapter = new MenuListAdapter(this, arrOptions);
        lv.setAdapter(adapter);
    }

    /**
     * Both the direct-folder path and the picker end here, so the caller receives result 2 only
     * after customLocalPath has been assigned. The toast uses the hs_toast layout with the tip
     * text and is centred vertically.
     */
    public void ShowMovieCopyingAlert() {
        Toast toast = Toast.makeText(this, this.getString(R.string.movie_copying_tip), Toast.LENGTH_SHORT);
        setResult(2);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.hs_toast, null);
        TextView toastTV = (TextView)layout.findViewById(R.id.toastText);
        toastTV.setText(R.string.movie_copying_tip);
        toast.setView(layout);

        toast.show();
        finish();
    }

    /**
     * Choosing a folder stores it and finishes through ShowMovieCopyingAlert. Cancelling only
     * dismisses the dialog, leaving the menu open with no result set.
     */
    public void startPathPicker() {
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName("DirChooserSample")
                .allowReadOnlyDirectory(true)
                .allowNewDirectoryNameModification(true)
                .build();

        final CustomDirectoryChooserFragment dialogFragment = CustomDirectoryChooserFragment.newInstance(config);
        dialogFragment.setDirectoryChooserListener(new CustomDirectoryChooserFragment.OnFragmentInteractionListener() {
            @Override
            public void onSelectDirectory(String path) {
                MoviesDownloadService.customLocalPath = path;
                ShowMovieCopyingAlert();
            }
            @Override
            public void onCancelChooser() {
                dialogFragment.dismiss();
            }
        });

        dialogFragment.show(getFragmentManager(), null);
    }
}

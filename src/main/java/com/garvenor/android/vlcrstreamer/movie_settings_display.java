/*
 * Shows a read-only list of a movie's stored settings, taken from the static settingsDict and
 * movieName that the launching code assigns before starting it. onCreate shows the movie name.
 * Each onResume clears the list, looks up a fixed series of JSON keys, drops any key that is
 * missing and binds a new adapter to the result. The date value is reformatted before display, and
 * the rows consume every touch.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenor.android.vlcrstreamer_free.R;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class movie_settings_display extends Activity {

    public static JSONObject settingsDict;

    /**
     * Assigned in onCreate, so it refers to the most recently created instance.
     */
    public static movie_settings_display ctx;

    public static String movieName;

    /**
     * Rebuilt from scratch on every resume, so changes to settingsDict appear the next time the
     * screen returns to the foreground.
     */
    public ArrayList<sSettingsListEntry> mSettingsListItems = new ArrayList<>();

    static class SettingsListViewHolder {
        TextView title;
        TextView desc;
        TextView arrow;
    }

    static class sSettingsListEntry {
        String title;
        String desc;
        /**
         * Chooses between ">" and a blank arrow. Every entry added in UpdateSettingsList passes
         * false.
         */
        boolean bHasMore;
    }

    private static class SettingsListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ArrayList<sSettingsListEntry> mEntries;

        public SettingsListAdapter (Context context, ArrayList<sSettingsListEntry> entries) {
            mInflater = LayoutInflater.from(context);
            mEntries = entries;
        }

        @Override
        public int getCount() {
            return mEntries.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            SettingsListViewHolder holder;

            // A recycled row already carries its holder and touch listener, so only the three
            // texts are rebound.
            if (view == null) {
                view = mInflater.inflate(R.layout.news_list_item, null);

                holder = new SettingsListViewHolder();
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.desc = (TextView) view.findViewById(R.id.date);
                holder.arrow = (TextView) view.findViewById(R.id.arrow);

                view.setTag(holder);

                // rows are display-only, so every touch is consumed
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });
            }
            else {
                holder = (SettingsListViewHolder) view.getTag();
            }


            holder.title.setText(mEntries.get(i).title);
            holder.desc.setText(mEntries.get(i).desc);
            holder.arrow.setText(mEntries.get(i).bHasMore ? ">" : " ");

            return view;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ctx = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movie_settings_display);
        TextView tv = (TextView)findViewById(R.id.txtMovieName);

        tv.setText(movieName);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        UpdateSettingsList();
    }

    private void AddSettingsListEntry(String title, String fieldName, boolean bHasMore) {
        // With no dictionary, no rows are added and the list shows empty.
        if (settingsDict != null) {
            sSettingsListEntry rec = new sSettingsListEntry();
            try {
                // Only the key "date" is matched ignoring case, and only that value goes through
                // TranslateDate.
                if (fieldName.equalsIgnoreCase("date")) {
                    rec.desc = TranslateDate(settingsDict.getString(fieldName));
                } else {
                    rec.desc = settingsDict.getString(fieldName);
                }
                rec.title = title;
                rec.bHasMore = bHasMore;
                mSettingsListItems.add(rec);
            }
            catch (JSONException e) { }
        }
    }

    /**
     * Parses text shaped like "yyyy-MM-dd HH:mm:ss Z", where Z is a numeric zone offset. On
     * success it returns Date.toString() in the device's default time zone. If parsing fails, the
     * input string is returned unchanged.
     */
    public String TranslateDate(String in_date) {
        String out_date = in_date;
        Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        try {
            Date date = (Date) formatter.parseObject(in_date);
            out_date = date.toString();
        }
        catch (ParseException e) {
            out_date = in_date;
        }

        return out_date;
    }

    private void UpdateSettingsList() {
        mSettingsListItems.clear();
        // The order of these calls is the row order, and each title is shown only when its key
        // exists in settingsDict.
        AddSettingsListEntry(getString(R.string.settings),  "set", false);
        AddSettingsListEntry(getString(R.string.title_good),  "good", false);
        AddSettingsListEntry(getString(R.string.title_keyframe),  "keyFrame", false);
        AddSettingsListEntry(getString(R.string.title_vb),  "vb", false);
        AddSettingsListEntry(getString(R.string.title_ab),  "ab", false);
        AddSettingsListEntry(getString(R.string.title_date), "date", false);
        AddSettingsListEntry(getString(R.string.title_width),  "width", false);
        AddSettingsListEntry(getString(R.string.title_type),  "type", false);
        AddSettingsListEntry(getString(R.string.title_serverid),  "serverId", false);
        AddSettingsListEntry(getString(R.string.title_file), "file", false);
        ListView lv = (ListView) findViewById(R.id.SettingsList);
        SettingsListAdapter adapter = new SettingsListAdapter(this, mSettingsListItems);
        lv.setAdapter(adapter);
    }
}

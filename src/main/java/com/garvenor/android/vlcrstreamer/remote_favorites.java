/*
 * Lists the favorite folders saved for one computer and lets the user add, open or remove them.
 * InitFavoritesScreenValues must run before this activity starts: it stores the calling main
 * instance, the current folder, its name and the computer id in static fields that the list and
 * the click handler read. Row 0 of the list is a fixed "Add current directory" entry backed by a
 * placeholder item, so list positions and mBrowseListItems indices are the same. Tapping a
 * favorite near its right edge deletes it. Tapping elsewhere copies its path and name into the
 * static fields, sets result 1 and finishes, after which getSelectedFavDir returns the chosen
 * path.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenor.android.vlcrstreamer_free.R;

import java.util.ArrayList;
import java.util.HashMap;

public class remote_favorites extends Activity {

	public static main mainContext = null;
	
	// saved codes for what we are currently handling in this screen
	private static String g_szCurrDir = "";
	private static String g_szCurrName = "";
	private static String g_szComputerID = "";
	/**
	 * Returns the directory passed to InitFavoritesScreenValues, or the one picked here once a
	 * favorite was chosen.
	 */
	public static String getSelectedFavDir()
	{
		return g_szCurrDir;
	}
	private static boolean g_bPlayAddModeIsPlay = true;
	/**
	 * X position in pixels of the last touch release on the list, stored by the touch listener and
	 * read by the item click that follows it.
	 */
	private int clickXpos = 0;
	/**
	 * ctx must be a main instance or the cast throws ClassCastException; it is later used to open
	 * FavoritePathsDB from the click handler.
	 */
	public static void InitFavoritesScreenValues(Context ctx, String currentDir, String currentName, String computerID)
	{
		mainContext = (main) ctx;

		g_szCurrDir = currentDir;
		g_szCurrName = currentName;
		g_szComputerID = computerID;
		
		Log.i("*** streamer ***", String.format("dbg: name=%s, path=%s, id=%s", currentName, currentDir, computerID));

	}
	@Override
	public void onPause() 
	{
        super.onPause();
	}
	@Override
	public void onResume() 
	{
        super.onResume();
        
		// The list is rebuilt on every resume, so changes made to the favorites table elsewhere
		// show up when returning here.
		UpdateFavPathsList();
	}
	@Override
	public void onStart()
	{
		super.onStart();
		
		FlurryProxy.onStartSession(this, main.GetFlurryKey());
		FlurryProxy.onEvent(this, "favorites view", new HashMap<String, String>());
	}
	@Override
	public void onStop()
	{
		super.onStop();
		 
		FlurryProxy.onEndSession(this);
	}

	// work out what item is opened from the favorites list, and open it.
	//  Special action for the first item, which adds the current directory...
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{																		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.remote_favorites);
		
		
		ListView lv = (ListView) findViewById(R.id.PlaylistList);	
		lv.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent evt) {
					                    
	                    switch (evt.getAction())
	                    {
	                        case MotionEvent.ACTION_UP:
	                    {
	                        clickXpos = (int) evt.getX();
	                        break;
	                    }
	                  }
	                  // Returning false leaves the event to the list, so the item click still
	                  // fires once clickXpos is set.
	                  return false;
				}
			});
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		    {
		        if (position == 0)
		        {
		        	// add current directory as favorite
		        	FavoritePathsDB favPathsDB = new FavoritePathsDB(mainContext);
		        	if (favPathsDB != null)
		        	{
		        		favPathsDB.open();
		        		// Stores the current folder under the computer id; the list is rebuilt
		        		// only when the insert returns a row id other than -1.
		        		long rowId = favPathsDB.createFavorite(g_szCurrName, g_szCurrDir, g_szComputerID);
		        		if (rowId != -1)
		        			UpdateFavPathsList();
		        		
		        		favPathsDB.close();
		        	}
		        }
		        else
		        {
		        	// No offset is needed because the placeholder at index 0 matches list row 0.
		        	int pos = position;
		        	if (pos < mBrowseListItems.size())
		        	{
		        		// Distance from the tap to the row's right edge is the row width minus the
		        		// touch x, passed through main.CalcRealToDPI; a result under 48 counts as
		        		// a delete tap. For example, a 720 pixel wide row tapped at x 700 gives 20
		        		// pixels before conversion.
		        		int dpFromRightEdge = main.CalcRealToDPI(remote_favorites.this, view.getWidth() - clickXpos);
		                
		        		if (dpFromRightEdge < 48)
		        		{
		        			// a tap near the right edge deletes the favorite
		        			FavoritePathsDB favPathsDB = new FavoritePathsDB(mainContext);
		        			if (favPathsDB != null)
		        			{
		        				favPathsDB.open();
		        				// Deletes by the table row id, not the list position; a failed
		        				// delete leaves the list untouched.
		        				boolean didDelete = favPathsDB.deleteFavorite(mBrowseListItems.get(pos).rowId);
		        				if (didDelete)
		        					UpdateFavPathsList();
	        					
		        				favPathsDB.close();
		        			}		        			
		        		}
		        		else
		        		{
		        			// give back to caller
		        			g_szCurrDir = mBrowseListItems.get(pos).path;
		        			g_szCurrName = mBrowseListItems.get(pos).name;
		        			
		        			// Result code 1 marks that a favorite was picked; the caller reads the
		        			// choice back through the static fields set just above.
		        			setResult(1); // OK
		        			finish();
		        		}
		        	}
		        }
		 	}
		});
	} // onCreate

	// list row views, with an additional path
	static class BrowseListViewHolder 
	{
			ImageView icon;
			TextView text;
			TextView path;  // only on favorite rows
			ImageView otherAction;  // only on the first row
	}
	/**
	 * rowId is the favorites table _id and is used for deletion; the placeholder row uses 0.
	 */
	static class sBrowseListEntry
	{
		String path;
		String name;
		long rowId;
	}	
	public ArrayList<sBrowseListEntry> mBrowseListItems = new ArrayList<sBrowseListEntry>();

	private static class BrowseListAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;
        public ArrayList<sBrowseListEntry> mEntries;
        
        
        /**
         * The list is kept by reference, so later changes to mBrowseListItems show through this
         * adapter.
         */
        public BrowseListAdapter(Context context, ArrayList<sBrowseListEntry> entries, boolean in_bInPlayMode) 
        {
        	// Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
            mEntries = entries; // pass array in
        }
        public int getCount() 
        {
            return mEntries.size();
        }
        public Object getItem(int position) 
        {
            return position;
        }
        public long getItemId(int position) 
        {
            return position;
        }
        public View getView(int position, View convertView, ViewGroup parent) 
        {
        	// A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            BrowseListViewHolder holder;
            boolean bIsFirstLine = false;
            boolean bNeedNewHolder = true;
            
            if (position == 0)
            {
                bIsFirstLine = true;
            	bNeedNewHolder = true;
            }
            else
            {
                bIsFirstLine = false;
            }

            // rows use different layouts, so a new view is always inflated
            if (bNeedNewHolder) 
            {
                holder = new BrowseListViewHolder();
                
                if (bIsFirstLine)
                {
                	convertView = mInflater.inflate(R.layout.browse_list_item, null);
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    holder.text = (TextView) convertView.findViewById(R.id.text);
                    holder.otherAction = (ImageView) convertView.findViewById(R.id.OtherAction);
                }
                else
                {
                	convertView = mInflater.inflate(R.layout.favorites_list_item, null);
	                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
	                holder.text = (TextView) convertView.findViewById(R.id.text);
	                holder.path = (TextView) convertView.findViewById(R.id.path);
                }
                
                convertView.setTag(holder);
            }
            else
            {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (BrowseListViewHolder) convertView.getTag();
            }
            
            // The add row ignores its entry, whose fields hold the placeholder strings, and shows
            // fixed text and an icon instead.
            if (bIsFirstLine)
            {
            	String title = "Add current directory";
	            holder.text.setText(title);
	            holder.icon.setImageResource(R.drawable.browse_add1);
	            // Resource id 0 clears any image in the other-action view of the add row.
	            holder.otherAction.setImageResource(0);
            }
            else
            {
            	holder.text.setText(mEntries.get(position).name);
                holder.icon.setImageResource(R.drawable.browse_folder);
                
                holder.path.setText(mEntries.get(position).path);
            }
            
            return convertView;
        }
	}    
	
    private void AddBrowseListEntry(String path, String name, long rowId) 
    {
    	sBrowseListEntry rec = new sBrowseListEntry();
    	rec.rowId = rowId;
    	rec.path = path;
    	rec.name = name;
    	mBrowseListItems.add(rec);
    }
    
    
    /**
     * Rebuilds the list with the placeholder first, then only the favorites whose fav_addr matches
     * the current computer id, ignoring case. Columns are looked up by name, so their order in the
     * cursor does not matter.
     */
    private void UpdateFavPathsList()
    {
		mBrowseListItems.clear();
		
		AddBrowseListEntry("firstLine", "firstLine", 0); // Fake first line for browser view behaviour
    	
    	FavoritePathsDB favPathsDB = new FavoritePathsDB(this);
		// allow empty list
		if (favPathsDB != null)
		{
			favPathsDB.open();
			
			Cursor cFavPaths = favPathsDB.fetchAllFavorites();
			if (cFavPaths != null)
			{
				if (cFavPaths.getCount() > 0)
				{
					if (cFavPaths.moveToFirst())
					{
						do 
						{   
							// we have to filter for current computer in this view
							if (g_szComputerID.equalsIgnoreCase(cFavPaths.getString(cFavPaths.getColumnIndex("fav_addr"))))
								AddBrowseListEntry(cFavPaths.getString(cFavPaths.getColumnIndex("fav_path")), cFavPaths.getString(cFavPaths.getColumnIndex("fav_name")), cFavPaths.getLong(cFavPaths.getColumnIndex("_id")));
						} while (cFavPaths.moveToNext());
					}
				}
				cFavPaths.close();
			}
			
			favPathsDB.close();
		}
		 
		 ListView lv = (ListView) remote_favorites.this.findViewById(R.id.PlaylistList);        
	     // A new adapter is set on each rebuild instead of notifying the existing one.
	     lv.setAdapter(new BrowseListAdapter(remote_favorites.this, mBrowseListItems, g_bPlayAddModeIsPlay));
    }
}

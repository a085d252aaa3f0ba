/*
 * Shows a fixed menu of ten test HLS streams and opens the tapped one in a video player. Each
 * option is stored as one "title\nURL" string in arrOptions; onCreate fills the list, and the
 * title and link helpers split those strings back apart. onResume attaches a new adapter that
 * shares the same list and calls back into this activity for titles. The click listener uses the
 * tapped position as the list index.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenor.android.vlcrstreamer.activities.VideoActivityKt;
import com.garvenor.android.vlcrstreamer.activities.VideoActivitySupport;
import com.garvenor.android.vlcrstreamer_free.R;

import java.util.ArrayList;

public class test_streams_page extends Activity
{				
	/**
	 * Each element joins a title and a URL with a newline; a list position equals the row
	 * position.
	 */
	private ArrayList<String> arrOptions = new ArrayList<String>();
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	private String GetTitleForOption(int i)
	{
		// Text before the first newline; a title that itself contains a newline would be cut short
		// and push its tail into the link.
		return arrOptions.get(i).split("\n")[0];
	}

	private String GetLinkForOption(int i)
	{
		// An option without a newline makes this index throw ArrayIndexOutOfBoundsException.
		return arrOptions.get(i).split("\n")[1];
	}

	private void AddOptionToList(String title, String URL)
	{
		this.arrOptions.add(String.format("%s\n%s", title, URL));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.movie_details_menu);
        
		// Empties the list so it holds exactly these ten entries, at positions 0 to 9 in this
		// order.
		this.arrOptions.clear();
        
        this.AddOptionToList("1. Low Bandwidth, MP3 audio", "http://www.garvenor.com/Downloads/VLCStreamer/Beta/CreativityLowMp3/stream.m3u8");
        this.AddOptionToList("2. Normal Bandwidth, MP3 audio", "http://www.garvenor.com/Downloads/VLCStreamer/Beta/CreativityNormMp3/stream.m3u8");
        this.AddOptionToList("3. High Bandwidth, MP3 audio", "http://www.garvenor.com/Downloads/VLCStreamer/Beta/CreativityHighMp3/stream.m3u8");
        this.AddOptionToList("4. Low Bandwidth, AAC audio", "http://www.garvenor.com/Downloads/VLCStreamer/Beta/CreativityLowAac/stream.m3u8");
        this.AddOptionToList("5. Normal Bandwidth, AAC audio", "http://www.garvenor.com/Downloads/VLCStreamer/Beta/CreativityNormAac/stream.m3u8");
        this.AddOptionToList("6. High Bandwidth, AAC audio", "http://www.garvenor.com/Downloads/VLCStreamer/Beta/CreativityHighAac/stream.m3u8");        
        this.AddOptionToList("7. BipBop 200k", "http://devimages.apple.com/iphone/samples/bipbop/gear1/prog_index.m3u8");
        this.AddOptionToList("8. BipBop 311k", "http://devimages.apple.com/iphone/samples/bipbop/gear2/prog_index.m3u8");
        this.AddOptionToList("9. BipBop 484k", "http://devimages.apple.com/iphone/samples/bipbop/gear3/prog_index.m3u8");
        this.AddOptionToList("10. BipBop 738k", "http://devimages.apple.com/iphone/samples/bipbop/gear4/prog_index.m3u8");
                
        ListView lv = (ListView)findViewById(R.id.menuList);
        // Tapping row 2, for instance, starts a player with the third option's URL as "path" and
        // its title as "name".
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
    			Intent i;            
            	
            	// Either player class receives the same two extras, and the static mMovieId is
            	// cleared in both cases.
            	if (VideoActivityKt.shouldUseVitamio()) {
    				i = new Intent(getBaseContext(), VideoStreamActivity.class);            		
            	} else {
            		i = new Intent(getBaseContext(), VideoActivitySupport.class);
            	}
            	i.putExtra("path", GetLinkForOption(position));
            	i.putExtra("name", GetTitleForOption(position));
            	VideoStreamActivity.mMovieId = null;
            	startActivity(i);
            }
        });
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
		
	    ListView lv = (ListView)findViewById(R.id.menuList);
	    // A new adapter is set on each resume; it reads arrOptions directly, so the rows match the
	    // current list.
	    lv.setAdapter(new MenuListAdapter(this, arrOptions));        			
        
	}
    

    /**
     * Must be built with a test_streams_page as its context, because getView casts the context
     * back to call GetTitleForOption.
     */
    private static class MenuListAdapter extends BaseAdapter 
	{
	    private LayoutInflater mInflater;
	    private Context mContext;
		private ArrayList<String> mArrOptions; // Options...
		
		public MenuListAdapter(Context context, ArrayList<String> inArr)
	    {
	        mInflater = LayoutInflater.from(context);
	        mContext = context;
	        mArrOptions = inArr; 		
	    }
		
	    public int getCount() 
	    {
	        return mArrOptions.size();
	    }

	    public Object getItem(int position) 
	    {
	        // Returns the position itself, not the option string.
	        return position;
	    }

	    public long getItemId(int position) 
	    {
	        return position;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	    	MenuListViewHolder holder;
	        
	        // a fresh row is inflated every time; convertView is not reused
	        convertView = mInflater.inflate(R.layout.menu_list_item, null);

	        holder = new MenuListViewHolder();
	        holder.icon = (ImageView) convertView.findViewById(R.id.icon);	            
	        holder.text = (TextView) convertView.findViewById(R.id.text);
	        convertView.setTag(holder);
	    
	    	// Only the title part of the stored string is shown, and every row gets the same movie
	    	// icon.
	    	String szDisplay = ((test_streams_page)mContext).GetTitleForOption(position);
	    	
	        holder.text.setText(szDisplay);

        	holder.icon.setBackgroundResource(R.drawable.browse_movie);
	    
	        return convertView;
	    }	    
	}

	static class MenuListViewHolder 
    {
        TextView text;        
        ImageView icon; 
    }	

}

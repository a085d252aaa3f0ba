/*
 * Shows the entries of a blog RSS feed in a pull-to-refresh list and keeps them in NewsDB. A
 * refresh starts when the user pulls the list, or in onResume when main.HaveNewNews says so. It
 * first shows a single placeholder row, then GetNewsTask runs ReadNews off the UI thread; ReadNews
 * empties the table, downloads and parses the feed with SAX and inserts every item as unread. When
 * the task finishes, UpdateNewsList rebuilds mNewsListItems from the table and installs a fresh
 * adapter. Tapping a row marks it read in the table and hands its title, body and link to
 * web_screen through preferences.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garvenor.android.vlcrstreamer_free.R;

import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class news_main extends Activity {	
	/**
	 * Set in onCreate to the most recently created instance; the background task passes it to
	 * ReadNews, and the click handler opens NewsDB with it.
	 */
	public  static news_main ctx = null;

	@Override
	public void onDestroy() {
        super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{																		
		ctx = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news);
		
		PullToRefreshListView lv = (PullToRefreshListView)findViewById(R.id.NewsList);
		ListView realLv = lv.getRefreshableView();		

		realLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
		    {
		        // List positions are one ahead of mNewsListItems indices, so position 0 has no
		        // entry and position 3 reads item 2.
		        if (position == 0)
		        {
		        	// ignore pushes on first entry
		        }
		        else
		        {
		        	int pos = position - 1;
		        	// Taps on rows past the end of the list are ignored, and so are entries with
		        	// an empty url, such as the placeholder from AboutToFeed.
		        	if (pos < mNewsListItems.size())
		        	{
		        		if (mNewsListItems.get(pos).url.length() > 0)
		        		{
		        			String title = mNewsListItems.get(pos).title;
		        			String desc = mNewsListItems.get(pos).desc;
		        			String url = mNewsListItems.get(pos).url;
		        			
		        			NewsDB newsDB = new NewsDB(ctx);
		     				if (newsDB != null)
		     				{
		     					newsDB.open();
		     					// Rewrites the whole row with its current values except the state,
		     					// which becomes "read", so the adapter then shows the title in the
		     					// titleRead view.
		     					newsDB.updateNewsItem(mNewsListItems.get(pos).rowId, mNewsListItems.get(pos).title, mNewsListItems.get(pos).desc, 
		     							mNewsListItems.get(pos).url, mNewsListItems.get(pos).cat, mNewsListItems.get(pos).date, "read");
		     					newsDB.close();
		     				}
		     				// Reloads the list from the table so the tapped row is redrawn as read
		     				// before the next screen opens.
		     				UpdateNewsList();
		        			
		        			// handle special URL pointing to a feed entry
		        			Prefs.setStringPref(news_main.this, "urlToOpen", "@feed@");
		        			// The entry's title, body and link go through preferences rather than
		        			// Intent extras, so all of them must be written before startActivity
		        			// below.
		        			Prefs.setStringPref(news_main.this, "feedTitle", title);
		        			Prefs.setStringPref(news_main.this, "feedBody", desc);
		        			Prefs.setStringPref(news_main.this, "feedURL", url);
		        			
		        			Intent popup_intent = new Intent(ctx, web_screen.class);
		        			startActivity(popup_intent);		        			
		        		}
		        	}
		        }
		 	}
		});
		// A pull shows the placeholder row first, then fetches; the refresh indicator is stopped
		// in GetNewsTask.onPostExecute.
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) 
			{
		     	AboutToFeed();
		    	StartAsyncGetNews();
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
        
    	// Shows what is already stored before any fetch, so the list is filled even when no new
    	// news is reported.
    	UpdateNewsList();
    	
    	if (main.HaveNewNews(this))
    	{
    		AboutToFeed();
    		StartAsyncGetNews();
    	}
        
	}	
	/**
	 * Creates a new GetNewsTask on every call, since an AsyncTask instance can be executed only
	 * once.
	 */
	public void StartAsyncGetNews()
	{
		GetNewsTask task = new GetNewsTask();
		task.execute();
	}
	/**
	 * Shared result of the last ReadNews call; null when the download or parse failed.
	 */
	private static RSSFeed feed = null;
	
	/**
	 * Maps a three-letter English month abbreviation, in any case, to the zero-based Calendar
	 * constant; anything else returns 0, the same value as Calendar.JANUARY.
	 */
	private static int MonthToInt(String month)
	{
		int result = 0;
		
		if (month.equalsIgnoreCase("Jan"))
		{
			result = Calendar.JANUARY;
		}
		else if (month.equalsIgnoreCase("Feb"))
		{
			result = Calendar.FEBRUARY;
		}
		else if (month.equalsIgnoreCase("Mar"))
		{
			result = Calendar.MARCH;
		}
		else if (month.equalsIgnoreCase("Apr"))
		{
			result = Calendar.APRIL;
		}
		else if (month.equalsIgnoreCase("May"))
		{
			result = Calendar.MAY;
		}
		else if (month.equalsIgnoreCase("Jun"))
		{
			result = Calendar.JUNE;
		}
		else if (month.equalsIgnoreCase("Jul"))
		{
			result = Calendar.JULY;
		}
		else if (month.equalsIgnoreCase("Aug"))
		{
			result = Calendar.AUGUST;
		}
		else if (month.equalsIgnoreCase("Sep"))
		{
			result = Calendar.SEPTEMBER;
		}
		else if (month.equalsIgnoreCase("Oct"))
		{
			result = Calendar.OCTOBER;
		}
		else if (month.equalsIgnoreCase("Nov"))
		{
			result = Calendar.NOVEMBER;
		}
		else if (month.equalsIgnoreCase("Dec"))
		{
			result = Calendar.DECEMBER;
		}
		return result;
	}
		
	/**
	 * Reads the date by fixed character positions: day from index 5-6, month name from 8-10, year
	 * from 12-15, and hour, minute and second from 17-18, 20-21 and 23-24. The zone suffix is not
	 * read, so the fields are taken in the device's default time zone. A string of 17 to 25
	 * characters keeps hour, minute and second at 1, and a shorter one keeps every field at its
	 * initial value.
	 */
	private static long DateStringToLong(String dateString)
	{
		int day = 1;
		int month = 1;
		int year = 1;
		
		int hour = 1;
		int minute = 1;
		int sec = 1;
        
		//Tue, 07 Aug 2012 17:00:59 +0000
		if (dateString.length() > 16)
		{
			day = main.MyParseInt(dateString.substring(5, 7));
			month = MonthToInt(dateString.substring(8, 11));
			year = main.MyParseInt(dateString.substring(12, 16));
		}
		if (dateString.length() > 25)
		{
			hour = main.MyParseInt(dateString.substring(17, 19));
			minute = main.MyParseInt(dateString.substring(20, 22));
			sec = main.MyParseInt(dateString.substring(23, 25));
		}
		Calendar date = Calendar.getInstance();
        // Zeroes the milliseconds, which set() below does not touch, so equal strings give equal
        // values.
        date.setTimeInMillis(0);
        date.set(year, month, day, hour, minute, sec);
		
        return date.getTimeInMillis();
	}
	
	/**
	 * Replaces the whole news table with the current feed. The table is emptied before
	 * downloading, so when getFeed returns null the table stays empty and neither preference is
	 * updated. Each item is inserted as "unread" through its own open and close of NewsDB. The
	 * newest publication time seen is saved as newsLatestNewsRead2, together with the time of this
	 * check.
	 */
	public static void ReadNews(Context in_ctx)
	{
		int tot;
		long curr;
		long lastDate = 0;
		
		if (in_ctx != null)
		{	
			NewsDB newsDB = new NewsDB(in_ctx);
			if (newsDB != null)
			{
				newsDB.open();
				try
				{
					newsDB.deleteAllNews();
				}
				catch (java.lang.IllegalStateException ise)
				{
					// the DB got closed, so we just skip it
					Log.i("*** streamer ***", "*** News DB is not null but closed ! ***");	
					// Dropping the reference skips the close call below for a database that is
					// already closed.
					newsDB = null;	
				}
				if (newsDB != null)
					newsDB.close();
			}

			// The paid and free builds read different feed categories.
			if (main.isPaidVersion())
				feed = getFeed("https://blog.vendor.example/category/android/vlc-android/feed");
			else
				feed = getFeed("https://blog.vendor.example/category/android/vlc-free-android/feed");
			
			if (feed != null)
			{
				tot = feed.getItemCount();
				for (int i = 0; i < tot; i++)
				{
					RSSItem rec = feed.getItem(i);
					
					curr = DateStringToLong(rec.getPubDate());
					// Keeps the maximum over all items rather than the first, so the result does
					// not depend on feed order.
					if (curr > lastDate)
						lastDate = curr;
						
					newsDB = new NewsDB(in_ctx);
					if (newsDB != null)
					{
						newsDB.open();
						newsDB.createNewsItem(rec.getTitle(),  rec.getDescription(), rec.getLink(), rec.getCategory(), rec.getPubDate(), "unread");
						newsDB.close();
					}
				}
				Prefs.setLongPref(in_ctx, "newsLatestNewsRead2", lastDate);
				Prefs.setLongPref(in_ctx, "newsLastTimeChecked2", System.currentTimeMillis());
			}
		}
	}	
	
    /**
     * Downloads the feed through main.GetXMLResponse and parses it with RSSHandler synchronously
     * on the calling thread, which is why it runs from the background task. Any exception from
     * setup, download or parsing is logged and turns into a null result.
     */
    private static RSSFeed getFeed(String urlToRssFeed)
    {
    	RSSFeed feed = null;
    	try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // create a parser
            SAXParser parser = factory.newSAXParser();
 
            // create the reader (scanner)
            XMLReader xmlreader = parser.getXMLReader();
            // do not resolve external entities from the downloaded feed
            try
            {
            	// Turns off external general and parameter entities before parsing; a reader that
            	// rejects either feature throws SAXException, which is logged, and parsing goes on
            	// with the reader's defaults.
            	xmlreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            	xmlreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }
            catch (SAXException se)
            {
            	Log.d("*** streamer ***", "dbg: entity features not supported");
            }
            // instantiate our handler
            RSSHandler theRssHandler = new RSSHandler();
            // assign our handler
            xmlreader.setContentHandler(theRssHandler);
            
            InputSource is = main.GetXMLResponse(urlToRssFeed);
            // perform the synchronous parse           
            xmlreader.parse(is);
            // get the results
            feed = theRssHandler.getFeed();
        }
        catch (Exception ee)
        {
            // if we have a problem, simply return null
            feed = null;
            ee.printStackTrace();
            Log.d("*** streamer ***", "dbg: ### error " + ee.getMessage());
        }            	
        return feed;
    }
    
	private class GetNewsTask extends AsyncTask<Void, Void, String>
	{
		protected void onPostExecute(String result)
		{        
			// A cancelled task leaves the list and the refresh indicator as they are.
			if (!(isCancelled()))
			{
				UpdateNewsList();
				PullToRefreshListView lv = (PullToRefreshListView)news_main.this.findViewById(R.id.NewsList);
				// Ends the pull-to-refresh animation; this also runs for fetches started from
				// onResume, where no pull was made.
				lv.onRefreshComplete();
			
				super.onPostExecute(result);
			}
		}

		@Override
		protected String doInBackground(Void... params) 
		{
			// runs off the UI thread; the list is refreshed in onPostExecute
			ReadNews(ctx);
			return null;
		}		
	}  


	/**
	 * One row of the list; unread holds the stored state string, and rowId is the table key used
	 * when the row is marked read.
	 */
	static class sNewsListEntry
	{
		String title;
		String desc;
		String url;
		String cat;
		String date;
		long rowId;
		String unread;
	}    
	/**
	 * Adapters take this list itself, so clearing or refilling it changes what they show.
	 */
	public ArrayList<sNewsListEntry> mNewsListItems = new ArrayList<sNewsListEntry>();

	
	static class NewsListViewHolder 
	{
			TextView title;
			TextView titleRead;
			TextView date;
	}	

	private static class NewsListAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;
        
        public ArrayList<sNewsListEntry> mEntries;

        public NewsListAdapter(Context context, ArrayList<sNewsListEntry> entries) 
        {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
            mEntries = entries; // pass array in
        }

        /**
         * The number of items in the list is determined by the number of entries
         * in our array.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() 
        {
            return mEntries.size();
        }

        /**
         * Since the data comes from an array, just returning the index is
         * sufficent to get at the data.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) 
        {
            return position;
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) 
        {
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            NewsListViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to reinflate it. We only inflate a new View when the convertView supplied
            // by ListView is null.
            if (convertView == null) 
            {
                convertView = mInflater.inflate(R.layout.news_list_item, null);

                // Creates a ViewHolder and store references to the children views
                // we want to bind data to.
                holder = new NewsListViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.titleRead = (TextView) convertView.findViewById(R.id.titleRead);
               	holder.date = (TextView) convertView.findViewById(R.id.date);
                
                convertView.setTag(holder);
            } 
            else 
            {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (NewsListViewHolder) convertView.getTag();
            }
            
            // format
            if (mEntries.get(position).unread.charAt(0) == 'u')
            {
            	// A state starting with 'u' shows the title in the unread style and blanks the
            	// other view; any other state does the reverse, since a recycled row may still
            	// hold text from its previous entry.
            	holder.titleRead.setText("");
            	holder.title.setText(mEntries.get(position).title);
            }
            else
            {
	            holder.title.setText("");
	            holder.titleRead.setText(mEntries.get(position).title);            	
            }
            holder.date.setText(mEntries.get(position).date);
            
            return convertView;
        }
	}
	
	private void AddNewsListEntry(String title, String desc, String url, String cat, String date, String unread, long rowId)
	{
		sNewsListEntry rec = new sNewsListEntry();
		rec.title = title;
		rec.date = date;
		rec.desc = desc;
		rec.url = url;
		rec.cat = cat;
		rec.unread = unread;
		rec.rowId = rowId;
		mNewsListItems.add(rec);
	}
	
	private void UpdateNewsList()
	{
		// Clearing first means an empty table or a missing cursor leaves an empty list rather than
		// stale rows.
		mNewsListItems.clear();

		NewsDB newsDB = new NewsDB(news_main.this);
		long lastDate = 0;
	
		// allow empty data model
		if (newsDB != null)
		{
			newsDB.open();
			
			Cursor cNews = newsDB.fetchAllNewsItems();
			if (cNews != null)
			{
				if (cNews.getCount() > 0)
				{
					if (cNews.moveToFirst())
					{
						do 
						{   
							// Cursor columns 0 to 6 are taken as title, description, URL,
							// category, date, state and row id, so fetchAllNewsItems must return
							// them in that order.
							AddNewsListEntry(cNews.getString(0), cNews.getString(1), cNews.getString(2), cNews.getString(3), cNews.getString(4), cNews.getString(5), cNews.getLong(6));
							long curr = DateStringToLong(cNews.getString(4));
							if (curr > lastDate)
								lastDate = curr;
						} while (cNews.moveToNext());
					}
				}
				cNews.close();
			}
			newsDB.close();
		}
		
		// Stores the newest date among the shown rows, or 0 when the table is empty.
		Prefs.setLongPref(news_main.this, "newsLatestNewsShown2", lastDate);
		 
		PullToRefreshListView lv = (PullToRefreshListView)findViewById(R.id.NewsList);
		ListView realLv = lv.getRefreshableView();		
		// A new adapter is set on each call instead of notifying the old one.
		realLv.setAdapter(new NewsListAdapter(news_main.this, mNewsListItems));
	}    
	
	private void AboutToFeed()
	{
		mNewsListItems.clear();
		// The placeholder has an empty URL, so a tap on it does nothing; its state "unread" puts
		// its text in the regular title view.
		AddNewsListEntry(getString(R.string.updating_feeds), "", "", "", "", "unread", 0);
		
		PullToRefreshListView lv = (PullToRefreshListView)findViewById(R.id.NewsList);
		ListView realLv = lv.getRefreshableView();
		realLv.setAdapter(new NewsListAdapter(news_main.this, mNewsListItems));		
	}
}

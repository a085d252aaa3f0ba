/*
 * Shows the movie list of one streaming computer together with the movies stored on the device,
 * and turns taps on that list into play, copy, rename, delete and create requests. A static setup
 * call stores the computer's address before the activity starts. onResume then starts a poll task
 * that reschedules itself; it fetches the server list with an ETag, its result is copied into
 * myFoundMovies, and UpdateMovieList merges that list with rows from the downloads database into
 * myMoviesList, the list the adapter draws. Create, delete and rename run as background tasks that
 * restart the poll when they finish, and a create can mark a client id for auto-play or
 * auto-download, which the poll carries out once the matching movie is ready. An empty address
 * puts the screen into a device-only mode in which the poll sends no request.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garvenor.android.vlcrstreamer.activities.SettingsActivity;
import com.garvenor.android.vlcrstreamer.activities.VideoActivityKt;
import com.garvenor.android.vlcrstreamer.activities.VideoActivitySupport;
import com.garvenor.android.vlcrstreamer.utils.Prefsx;
import com.garvenor.android.vlcrstreamer_free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each row carries an int type that decides both its tap behaviour and its layout: 0 is a section
 * header, 1 the connecting spinner, 2 the no-movies-yet prompt, 3 the full-version prompt, 4 a
 * server movie, 5 the delete-me tip, 6 connection lost and 7 a movie stored on the device.
 * RemoteMainInitValues must run before this activity starts, because the static address and
 * context it sets are read everywhere below.
 */
public class remote_main extends Activity 
{
	/**
	 * Set in onCreate when an address exists and cleared by the first poll result; while it is
	 * true, UpdateMovieList shows only the connecting row.
	 */
	private		boolean					mFirstTimeConnecting	= false;
	/**
	 * Counts consecutive failed or timed-out polls and stops at 3; reaching 3 shows the
	 * connection-lost row, and any successful poll resets it to 0.
	 */
	private		int						nNoConnectionCounter	= 0; 
	private 	boolean					bSearchModeOn			= false;
	/**
	 * Created in InitMoviesList and reset to null in onResume, so the next UpdateMovieList builds
	 * and attaches a fresh adapter.
	 */
	private 	MoviesListAdapter		mMovieListAdapter		= null;
    /**
     * Rows currently drawn, rebuilt by UpdateMovieList. The adapter holds this same instance, so
     * the list must be cleared and refilled in place, never reassigned.
     */
    private 	ArrayList<sMoviesListEntry>	myMoviesList			= new ArrayList<sMoviesListEntry>();
	/**
	 * Snapshot of myFoundMovies taken by MovieListChanged; it lets a poll that returns the same
	 * entries skip the redraw.
	 */
	private 	ArrayList<sMoviesListEntry>	myPrevFoundMoviesList	= new ArrayList<sMoviesListEntry>();
	/**
	 * Server movies from the latest successful poll, copied from the poll task's own list in
	 * onPostExecute.
	 */
	private 	ArrayList<sMoviesListEntry>	myFoundMovies			= new ArrayList<sMoviesListEntry>();
	
	/**
	 * Client id of the movie the creating popup waits for. The poll plays the matching movie once
	 * it is ready, and closing the popup clears this id.
	 */
	private		String					mCurrentlyCreatingMovieClientId
																= null;
	/**
	 * Client ids whose movies should be copied to the device once the server finishes creating
	 * them; ids are compared case-insensitively and kept free of duplicates.
	 */
	private		ArrayList<String>		mClientIdsWaitingForDownload
																= new ArrayList<String>();
		
	/**
	 * Snapshot for DownloadedMovieListChanged, the device-side counterpart of
	 * myPrevFoundMoviesList.
	 */
	private		ArrayList<sMoviesListEntry>	myPrevDownloadedMovies	= new ArrayList<sMoviesListEntry>();
	/**
	 * Device movies from the downloads database and the download folder, refilled by
	 * LoadDownloadedMoviesFromDB.
	 */
	private		ArrayList<sMoviesListEntry>	myDownloadedMovies		= new ArrayList<sMoviesListEntry>();
    /**
     * Set in onCreate and onResume and handed to the background tasks and the login screen as
     * their context.
     */
    public  	remote_main					mThis					= null;
    private 	Handler						mAsyncUpdateUITimerHandler	= new Handler();
    private 	long						mAsyncUpdateUITimerStartTime
    																= 0;
    /**
     * Debounces updates from the download service. StartAsyncUpdateUITimer arms it once; when it
     * fires it clears the start time, reloads the device movies and redraws only if a list
     * changed.
     */
    private		Runnable					mAsyncUpdateUITimerTask	 = new Runnable() 
    {
    	   public void run() 
    	   {
    		  if (mAsyncUpdateUITimerStartTime != 0)
    		  {    			  
    			  mAsyncUpdateUITimerHandler.removeCallbacks(mAsyncUpdateUITimerTask);
    			  mAsyncUpdateUITimerStartTime = 0;
    			  
	    		  LoadDownloadedMoviesFromDB(myDownloadedMovies);
	    		  UpdateMovieList(false);
    		  }
    	   }
    };
    
    private		Handler		mHandler1 			= new Handler();
    /**
     * Runs after the delay set by OpenLoginScreen; request code 99999 lets onActivityResult finish
     * this activity when the login is cancelled.
     */
    private		Runnable	runnable1	 		= new Runnable() 
    {
    	@Override
    	public void run() 
    	{
    	 	login_screen.InitValues(mThis, g_szMyAddress);
    	 	startActivityForResult(new Intent(mThis, login_screen.class), 99999);
    	}
    };
        
    /**
     * Set only by RemoteMainInitValues. While it is null, the actions guarded by
     * ValidateMainContext only log an error.
     */
    public static main  remoteMainContext			= null;
    public static 			String    g_szMyName 	= "";
    /**
     * Address of the selected computer. An empty value means device-only mode: browsing and
     * pull-to-refresh are disabled, and the poll returns an empty list without sending a request.
     */
    public static 			String	  g_szMyAddress	= "";
        
    /**
     * The poll in flight, or the last one started; kept so StopGetStateLoop can cancel it.
     */
    private PollStateTask								mPollStateTask		= null;
    
    private Handler										mHandler			= new Handler();
    
    /**
     * Each run starts a new poll task, and that task's onPostExecute schedules the next run; this
     * chain is what keeps polling going.
     */
    private Runnable									runnable			= new Runnable() 
    {
    	   public void run() 
    	   {     		   
    		   mPollStateTask = new PollStateTask();
    		   mPollStateTask.mMainContext = mThis;
    		   mPollStateTask.mCanceled = false;
    		   mPollStateTask.execute(new String[] {"??"});
    	   }
    };
    
    /**
     * ETag of the last movie list received. It is sent with the next poll so that an unchanged
     * list can be skipped.
     */
    private String										lastMovieListEtag	= "";
        
    /**
     * Both service helpers check isRunning first, so the repeated calls from
     * LoadDownloadedMoviesFromDB never stop or start the service twice.
     */
    private void StopDownloadService()
    {
    	if (MoviesDownloadService.isRunning())
    	{
	    	Intent svc = new Intent(this, MoviesDownloadService.class);
	        stopService(svc);
    	}
    }
    
    private void StartDownloadService()
    {
    	if (!MoviesDownloadService.isRunning())
    	{
	    	Intent svc = new Intent(this, MoviesDownloadService.class);
	        startService(svc);
    	}
    }
    
    /**
     * Tells whether a device copy of this server movie exists by matching the "serverid" param
     * case-insensitively. A record without that key counts as no match, and device entries that
     * lack params or the key are passed over.
     */
    private boolean RecExistsInDownloadList(sMoviesListEntry thisRec)
    {
    	try 
		{
			String serverId = thisRec.params.getString("serverid");
			if (serverId != null)
			{
				for (sMoviesListEntry rec : myDownloadedMovies)
				{
					if (rec.params != null)
					{
						try 
						{
							String sid = rec.params.getString("serverid");
							if ((sid != null)&&(serverId.equalsIgnoreCase(sid)))
							{
								return(true); 
							}
						} 
						catch (JSONException e) 
						{
						}
					}
				}
			}
		} 
		catch (JSONException e) 
		{
		}

    	return(false);
    }
    
    /**
     * Removes the first match and returns at once, so the list is never changed while the loop is
     * still iterating over it.
     */
    private void RemoveClientIdFromPendingDownloadList(String clientId)
    {
    	if ((clientId == null)||(clientId.length() == 0))
    		return;
    	
    	for (String cid : mClientIdsWaitingForDownload)
    	{
    		if (clientId.equalsIgnoreCase(cid))
    		{
    			mClientIdsWaitingForDownload.remove(cid);
    			return;
    		}
    	}
    }
    
    /**
     * Matching ignores case; a null or empty id is never reported as present.
     */
    private boolean ClientIdExistsInPendingDownloadList(String clientId)
    {
    	if ((clientId == null)||(clientId.length() == 0))
    		return(false);
    	
    	for (String cid : mClientIdsWaitingForDownload)
    	{
    		if (clientId.equalsIgnoreCase(cid))
    		{
    			return(true);
    		}
    	}
    	return(false);
    }
    
    /**
     * Adds only ids not already present, so repeated create results for the same client id queue a
     * single download.
     */
    private void AddClientIdToPendingDownloadList(String clientId)
    {
    	if ((clientId == null)||(clientId.length() == 0))
    		return;
    	
    	if (!ClientIdExistsInPendingDownloadList(clientId))
    		mClientIdsWaitingForDownload.add(clientId);
    }
    
    /**
     * Showing the popup starts the spinner. Hiding it also drops the creating client id from the
     * pending downloads and clears it, so closing the popup cancels both the auto-play and any
     * auto-download queued for that id.
     */
    private void StartStopCreatingPopup(boolean bOn)
    {
    	RelativeLayout rel = (RelativeLayout) findViewById(R.id.relCreatingPopup);
    	ImageView iv = (ImageView)findViewById(R.id.actInd);
    	if (bOn)
    	{
    		rel.setVisibility(View.VISIBLE);
    		
    		iv.setImageResource(R.drawable.xml_rotate_white);
            Animation startRotateAnimation = AnimationUtils.loadAnimation(this, R.drawable.xml_rotate_white);
            iv.startAnimation(startRotateAnimation);
    	}
    	else
    	{
    		RemoveClientIdFromPendingDownloadList(mCurrentlyCreatingMovieClientId);
     		mCurrentlyCreatingMovieClientId = null;
    		iv.clearAnimation();
    		iv.setImageResource(0);
    		rel.setVisibility(View.INVISIBLE);    		
    	}
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
    
    private void UpdateBrowseButton(boolean bEnabled)
    {
    	if (g_szMyAddress.length() > 0)
    	{
    	}
    }
    
    /**
     * Wires the buttons and the list, loads the device movies and attaches an empty adapter; the
     * first server fetch is left to onResume.
     */
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
    	mThis = this;
    	
    	// With an address set, the list shows the connecting row until the first poll result
    	// clears this flag.
    	if (g_szMyAddress.length() > 0)
    	{
			mFirstTimeConnecting	= true;
    	}
        	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.remote_main);
        
        TextView tv = (TextView) findViewById (R.id.TextRemote);
    	tv.setText(g_szMyName);
    	    	
    	Button btn = (Button) findViewById(R.id.btnStartSearch);
    	btn.setOnClickListener(new View.OnClickListener() 
    	{			
		@Override
		public void onClick(View v) 
			{
			HandleSearchMode(true);				
			}
		});
    	
    	ImageButton ib = (ImageButton) findViewById(R.id.btnStopSearch);
    	InitHugeImageButton(R.id.btnStopSearch);
    	ib.setOnClickListener(new View.OnClickListener() 
    	{
			
			@Override
			public void onClick(View v) 
			{
			HandleSearchMode(false);				
			}
		});

    	ib = (ImageButton) findViewById(R.id.btnBrowse);
    	// Browsing needs a computer, so without an address the button stays disabled and gets no
    	// listener.
    	if (g_szMyAddress.length() == 0)
    		ib.setEnabled(false);
    	else
    	{
	    	ib.setEnabled(true);
	    	ib.setOnClickListener(new View.OnClickListener() 
	    	{			
	    		@Override
	    		public void onClick(View v) 
	    			{
	    			HandleBrowse();
	    			}
	    		});
    	}

    	ib = (ImageButton) findViewById(R.id.btnSettings);
    	InitSmallImageButton(R.id.btnSettings);
    	ib.setOnClickListener(new View.OnClickListener() 
    	{
    		@Override
    		public void onClick(View v) 
    			{
    			HandleSettings();
    			}
    		});
    	
    	ib = (ImageButton) findViewById(R.id.btnGetFullVersion);
    	// Paid builds hide the full-version button; free builds give it the halo touch effect and
    	// open the full-version screen on click.
    	if (main.isPaidVersion())
    	{
        	View vv = findViewById(R.id.btnGetFullVersionLayout);
        	vv.setVisibility(View.INVISIBLE);
    	}
    	else
    	{
	    	InitHugeImageButton(R.id.btnGetFullVersion);
	    	ib.setOnClickListener(new View.OnClickListener() 
	    	{
	    		@Override
	    		public void onClick(View v) 
	    			{
	    			HandleGetFullVersion();
	    			}
	    		});
    	}
    	
    	boolean bHaveNewNews = false;
    	ib = (ImageButton) findViewById(R.id.btnNews);
    	InitSmallImageButton(R.id.btnNews);
		// The news badge is checked only when the main context is set; otherwise it stays hidden.
		if (ValidateMainContext(remoteMainContext))
			bHaveNewNews = main.HaveNewNews(this);
		
		ib.setImageResource(R.drawable.news);
	   	ib.setOnClickListener(new View.OnClickListener() 
	   	{

    		@Override
    		public void onClick(View v) 
    			{
    			HandleNews();    				
    			}
    		});
    	
	ImageView iv = (ImageView) findViewById(R.id.imgExclamation);
	iv.setVisibility(bHaveNewNews ? View.VISIBLE : View.INVISIBLE);

    	ib = (ImageButton) findViewById(R.id.btnClosePopup);
    	ib.setOnClickListener(new View.OnClickListener() 
    	{			
    		@Override
    		public void onClick(View v) 
    			{
    			StartStopCreatingPopup(false);
    			}
    		});
    	
    	PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.MoviesList);
    	
        ListView realLv = lv.getRefreshableView();
        // Without a computer there is no server list to refresh.
        if (g_szMyAddress.length() == 0)
        	lv.setPullToRefreshEnabled(false);
        
    	realLv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
    	 @Override
    	 public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
    	 {
    		 //position 0 is the pull-to-refresh header
    		 if (position != 0)
    		 {
    			 int pos = position - 1;
	    		 
    			 // The adapter adds a footer row after the entries, and this check makes taps on
    			 // it do nothing. Example: with 5 entries the footer is at list position 6, which
    			 // gives pos 5, and 5 is not below 5.
    			 if (pos < myMoviesList.size())
    				 HandlePressOnMovie(pos);
    		 }
	    	 }
	    	});
	    	
         // Position 0 and every entry row report the press as handled, even rows that do nothing
         // on a long press; only the footer returns false.
         realLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
         	{
    	 @Override
    	 public boolean onItemLongClick(AdapterView<?> parent, View view, int position,long id) 
    	 {
    		 boolean bItemFound = true;
    		 if (position != 0)
    		 {
    			 int pos = position - 1;
		    		 
    			 if (pos < myMoviesList.size())
    				 HandleLongPressOnMovie(pos);
    			 else
    				 bItemFound = false;
    		 }
    		 
    		 return(bItemFound);	    		 
    	 }
    	});

         // A pull restarts the poll almost at once, and the poll result calls onRefreshComplete to
         // hide the refresh indicator.
         lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() 
         	{
    	 @Override
    	 public void onRefresh(PullToRefreshBase<ListView> refreshView) 
    	 {
    		 StartAsyncGetMovies(10);
    	 }
    	});
    	 
    	EditText et = (EditText) findViewById(R.id.EditSearch);
    	// Each keystroke forces a full rebuild, so the filter applies as the user types. Clearing
    	// the text when search starts also fires this listener.
    	et.addTextChangedListener(new TextWatcher() 
    	{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) 
			{
				UpdateMovieList(true);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});
    	
        // The device movies are loaded before the list is built, and HandleSearchMode(false) sets
        // the search bar visibility for the initial state, which is not search mode.
        LoadDownloadedMoviesFromDB(myDownloadedMovies);
    	StartStopCreatingPopup(false);
    	HandleSearchMode(false);

    	InitMoviesList();

	}

    /**
     * Shows a halo background from ACTION_DOWN until ACTION_UP; returning false lets the button's
     * click listener still run.
     */
    public void InitHugeImageButton(int id)
	{
    	ImageButton ib = (ImageButton) findViewById(id);
    	ib.setOnTouchListener(new View.OnTouchListener() 
    	{
	      @Override
	      public boolean onTouch(View v, MotionEvent evt) 
	      {
	    	  // show a halo while the button is pressed
	    	  if(evt.getAction() == MotionEvent.ACTION_DOWN)
	    		v.setBackgroundResource(R.drawable.button_halo);
	    	  
	    	  if(evt.getAction() == MotionEvent.ACTION_UP)
	    		v.setBackgroundResource(0);
	    	  
	    	  return false;
          }
	   });
   }
	
	
    /**
     * Refills arr from the downloads database and deletes stale rows. It then adds folders found
     * on disk that the database lacks, and finally starts or stops the download service depending
     * on whether any database row is not yet complete. Columns read: 0 type, 1 name, 2 status, 3
     * params JSON, 4 local path, 6 row id, 7 error flag, 8 last error time in milliseconds.
     */
    public void LoadDownloadedMoviesFromDB(ArrayList<sMoviesListEntry> arr)
    {
		boolean bHasMoviesToDownload = false;

		// The caller's list is cleared first, so after a failure further down it holds only the
		// entries read so far.
		arr.clear();
    	
		DownloadedMoviesDB downloadsDB = new DownloadedMoviesDB(this);
    	if (downloadsDB != null)
    	{
    		downloadsDB.open();

    		Cursor c = downloadsDB.fetchAllDownloads();
    		if (c != null)
    		{
    			if ( c.getCount() > 0 )
    			{
    				List<Long> idsToDelete = new ArrayList<Long>();
     				if ( c.moveToFirst() )
					{
    					do
						{
    						sMoviesListEntry rec = new sMoviesListEntry();
    						
      						try 
							{
								// Params are parsed first; a row whose JSON fails to parse is
								// skipped entirely, neither shown nor deleted.
								rec.params = new JSONObject(c.getString(3));	//movie params
								
								rec.type = new Integer(c.getString(0));	//type
								rec.name = c.getString(1);
								rec.status = c.getString(2);
								rec.localPath = c.getString(4);
    							rec.rowId = c.getLong(6);
    							// The error flag is stored as 1 for true. A last error time of 0
    							// means there was none and leaves lastError null.
    							rec.error = (c.getInt(7) == 1);
    							long lastError = c.getLong(8);
    							if (lastError != 0)
    								rec.lastError =  new Date(lastError);
    							
    							// Any row whose status is not "complete" (ignoring case) keeps the
    							// download service running.
    							if (!rec.status.equalsIgnoreCase("complete"))
    								bHasMoviesToDownload = true;
    							
    							//entries outside the download folder and duplicates are deleted from the downloads DB
    							File file = new File(rec.localPath + "/stream.m3u8");
    							// Only rows under the configured download folder are kept; rows
    							// elsewhere are queued in idsToDelete.
    							if (rec.localPath.startsWith(new Prefsx(remote_main.this).getDownloadFolder()))
    							{
	    							boolean found = false;
	    			      		 	for (sMoviesListEntry entry : arr)
	    			      		  	{
	    			      		 		if (entry.localPath.equalsIgnoreCase(rec.localPath))
	    			      		  		{
	    			      		  			found = true;
	    			      		  			break;
	    			      		  		}
	    			      		  	}
	
	    			      		// A second row with the same local path is a duplicate. In a
	    			      		// do-while loop, continue jumps to the moveToNext condition, so
	    			      		// the cursor still advances.
	    			      		if (found)
	    			      		{
	    			      			idsToDelete.add(rec.rowId);
	    			      			continue;
	    			      		}
	    					      
    							// A row inside the folder whose stream.m3u8 is missing is hidden
    							// from the list but left in the database.
    							if (file.exists())
	    			      			arr.add(rec);
    							}
	    			      		else
    			      			idsToDelete.add(rec.rowId);
    						} 
    						catch (JSONException e)
    						{
    						}
    					} while( c.moveToNext() );
    				}    				
    				
    				//remove entries that need to be deleted
    				Iterator<Long> it = idsToDelete.iterator();
    	    		while ( it.hasNext() ) 
    	    		{
    	    			downloadsDB.deleteDownload(it.next());
    	    		}
    			}
    			c.close();
    		}
    		
    		//we also need to check for loose files that are not in the DB for some reason
    		File file = new File(new Prefsx(remote_main.this).getDownloadFolder());
			if (file != null)
			{
				// listFiles returns null when the folder is missing or unreadable, and in that
				// case the scan is skipped.
				File[] list = file.listFiles();
				if (list != null)
				{
					for ( int i=0; i < list.length; i++ )
	    		  	{
						if (list[i].isDirectory())
						{
		      		  		String name = list[i].getName();
		      		  		String localPath = list[i].getAbsolutePath();

		      		  		boolean found = false;
		      		 	 	for (sMoviesListEntry entry : arr)
		      		  		{
		      		 	 		if (entry.localPath.equalsIgnoreCase(localPath))
		      		 	 		{
		      		 	 			found = true;
		      		 	 			break;
		      		 	 		}
		      		  		}
		      		 	 	// Only folders that the database rows did not list and that contain
		      		 	 	// stream.m3u8 are added, as complete device movies of type 7.
		      		 	 	if (!found)
		      		 	 	{
		      		 	 		File stream_m3u8 = new File(list[i] + "/stream.m3u8");
		      		 	 		if (stream_m3u8.exists())
		      		 	 		{
		      		 	 			Log.d("*** streamer ***", String.format("res(%d)=%s", i, list[i].getName()));
		      		 	 			sMoviesListEntry rec = new sMoviesListEntry();
		      		 	 			
		      		 	 			String fname = list[i].getAbsolutePath() + "/params.txt";
		      		 	 			try 
				      					{
		      		 	 				// params.txt is optional. Without it the entry's params
		      		 	 				// stay null, so its display name falls back to the folder
		      		 	 				// name.
		      		 	 				if ((new File(fname)).exists())
		      		 	 				{
				      						FileInputStream fIn = new FileInputStream(fname);
				      						ByteArrayBuffer baf = new ByteArrayBuffer(20);

				      						int current = 0;
				      						// The file is read one byte at a time into a growable
				      						// buffer and decoded with the platform's default
				      						// charset.
				      						while ((current = fIn.read()) != -1)
												baf.append((byte) current);
				      						fIn.close();
				      						String fileContent = new String(baf.toByteArray());
				      					
				      						rec.params = new JSONObject(fileContent.toString());
		      		 	 				}
		      		 	 				
			      						rec.type = 7;
			      						rec.name = name;
			      						rec.status = "complete";
			      						rec.localPath = list[i].getAbsolutePath();
			      						// The add comes after the file is read, so a read or parse
			      						// failure leaves this folder out of the list.
			      						arr.add(rec);
				      					} 
				      					catch (FileNotFoundException fe)
				      					{
				      						//masked exception
				      					}
		      		 	 				catch (IOException e)
				      					{
		      		 	 					//masked exception
				      					} 
				      					catch (JSONException e) 
				      					{
				      						//masked exception
									}
		      		 	 		
		      		 	 		}
		      		 	 	}
						}
	      		  	}
				}
			}

    		downloadsDB.close();
    	}

    	// The decision rests only on database rows, because folders added from disk are always
    	// marked complete.
    	if (bHasMoviesToDownload)
    		StartDownloadService();
    	else
       		StopDownloadService();
    }

    
    
    /**
     * Logs an error and returns false when the static context was never set, so callers can skip
     * actions that need it.
     */
    private static boolean ValidateMainContext(main ctx)
    {
    	if (ctx == null)
    	{
    		Log.e("*** streamer ***", "*** remote_main: mainContext is NULL !!! ***");
    		return(false);    		
    	}
    	
    	return(true);
    }
    

    /**
     * Must run before this activity starts: it stores the context, name and address in the static
     * fields that onCreate and the tasks read. ctx must be a main activity, since it is cast to
     * main. The name and address are also saved as the last-used computer.
     */
    public static void RemoteMainInitValues(Context ctx, String name, String address, HashMap<String, String> txtRecord)
	{
    	remoteMainContext = (main)ctx;
		g_szMyName = name;
		g_szMyAddress = address;

		if (ValidateMainContext((main)ctx))
		{
			String txt = null;
			if ((txtRecord == null)||(txtRecord.size() == 0))
			{
				//mark the name as coming from the saved preferences
				remote_browse.InitComputerValues(address, "<saved>" + name);
			}
			else
				remote_browse.InitComputerValues(address, name);
			
			remote_browse.InitBrowseDir(remoteMainContext);
			
			Prefs.setStringPref(ctx, "lastUsedComputerName", name);
			Prefs.setStringPref(ctx, "lastUsedComputerIP", address);
		
			
			// The TXT record is saved only when it converts to a non-empty string, and the
			// connection date is saved in the same case. txtRecordUsedNow tells later readers
			// whether this connection had a record.
			txt = Utility.infoToString(txtRecord);
			
			if (txt.length() > 0)
			{
				Prefs.setStringPref(ctx, "lastUsedComputerTXTRecord", txt);
				Prefs.setBooleanPref(ctx, "txtRecordUsedNow", true);
				
				Prefs.setStringPref(ctx, "lastConnectionDate", DateFormat.getDateTimeInstance().format(new Date()));
			}
			else
				Prefs.setBooleanPref(ctx, "txtRecordUsedNow", false);
		
		}		
	}
	
	
    /**
     * Leaving the screen detaches the service listener, exits search mode and cancels the poll
     * loop and any create or delete task. The cancel flags make those tasks ignore any result that
     * arrives later.
     */
    @Override
    public void onPause()
	{
    	super.onPause();
              
        MoviesDownloadService.setUpdateListener(null);

        HandleSearchMode(false);
        StopGetStateLoop();
        StopAsyncDeleteMovie();
        StopAsyncCreateMovie();
	}
    

    /**
     * Restarts the poll 10 ms from now and attaches the service listener again; each service
     * update only arms the debounce timer.
     */
    @Override
	public void onResume()
    {
	    Log.i("*** streamer ***", "dbg: remote_main: onResume");
    	
	    super.onResume();

	    mThis = this;
	    // Dropping the adapter makes the next UpdateMovieList create and attach a fresh one.
	    mMovieListAdapter = null;

	    ImageButton ib;
	    
       	boolean bHaveNewNews = false;
        ib = (ImageButton) findViewById(R.id.btnNews);
		if (ValidateMainContext(remoteMainContext))
			bHaveNewNews = main.HaveNewNews(this);
		
		ib.setImageResource(R.drawable.news);
		
		ImageView iv = (ImageView) findViewById(R.id.imgExclamation);
		iv.setVisibility(bHaveNewNews ? View.VISIBLE : View.INVISIBLE);

	    StartAsyncGetMovies(10);
        
        // Forces a draw right away, so the connecting row, or the device-only list, appears before
        // the first poll result.
        if (mFirstTimeConnecting)
        {
			UpdateMovieList(true);
        }
        
        if (g_szMyAddress.length() == 0)
        {
        	UpdateMovieList(true);
        }
        
        MoviesDownloadService.setUpdateListener(new ServiceUpdateUIListener() 
        {
            @Override
            public void updateUI(int nUpdateMode) 
            {
            	StartAsyncUpdateUITimer(100);
            }
        }); 
        
        // After playback, free builds show the full-version screen when at least 120 seconds have
        // passed since the movie started and more than 300 since the screen was last shown; all
        // times are in seconds. Example: start 1000, now 1150, last shown 800 gives 150 ≥ 120 and
        // 350 > 300, so the screen opens and 1150 is stored.
        Prefsx prefs = new Prefsx(remote_main.this); 
        if (prefs.getMovieJustShown())
        {
        	// The flag is cleared first, so this check runs once per playback.
        	prefs.setMovieJustShown(false);
        	
   		    if (!main.isPaidVersion())
   		    {
   		    	long currentTime = System.currentTimeMillis() / 1000;
   		    	long lastShownTime = prefs.getLastFullVersionInfo();
   				
   		    	long movieStarted = prefs.getMovieStartTime();
   		    	
   		        //show the full version info once a movie has played for two minutes, at most every five minutes
   		    	if ((currentTime - movieStarted >= 120)&&(currentTime - lastShownTime > 300))
   		    	{
   		    		HandleGetFullVersion();
   		    		prefs.setLastFullVersionInfo(currentTime);
   		    	}      	
  	    	}
        }
        
     }
    
    /**
     * A non-zero start time means a run is already pending, so a burst of service updates
     * collapses into one reload. Example: five updates within 100 ms cause a single
     * LoadDownloadedMoviesFromDB and UpdateMovieList.
     */
    private void StartAsyncUpdateUITimer(long delay)
    {
    	if (mAsyncUpdateUITimerStartTime == 0)
    	{
    		mAsyncUpdateUITimerStartTime = System.currentTimeMillis();

    		mAsyncUpdateUITimerHandler.removeCallbacks(mAsyncUpdateUITimerTask);
    		mAsyncUpdateUITimerHandler.postDelayed(mAsyncUpdateUITimerTask, delay);
    	}
    }

    /**
     * Same halo touch effect as InitHugeImageButton.
     */
    public void InitSmallImageButton(int id)
	{
    	ImageButton ib = (ImageButton) findViewById(id);
    	ib.setOnTouchListener(new View.OnTouchListener() 
    	{
	      @Override
	      public boolean onTouch(View v, MotionEvent evt) 
	      {
	    	  // show a halo while the button is pressed
	    	  if(evt.getAction() == MotionEvent.ACTION_DOWN)
	    		v.setBackgroundResource(R.drawable.button_halo);
	    	  
	    	  if(evt.getAction() == MotionEvent.ACTION_UP)
	    		v.setBackgroundResource(0);
	    	  
	    	  return false;
          }
	   });
   }
    
    


    /**
     * Opens a FlurryProxy session with the key from main and logs a remote-view event; onStop ends
     * the session.
     */
    @Override
    public void onStart() 
    {
    	super.onStart();

        FlurryProxy.onStartSession(this, main.GetFlurryKey());
        FlurryProxy.onEvent(this, "remote view", new HashMap<String, String>());
    }
    
    @Override
    public void onStop() 
    {
    	super.onStop();
    	FlurryProxy.onEndSession(this);
    }

    /**
     * Stores the name under lastMoviePlayed; PlayMovie and CopyMovieToDevice both call this before
     * acting.
     */
    private void SaveLastPlayedMovie(String name)
    {
    	Prefs.setStringPref(this, "lastMoviePlayed", name);
    }
    
    /**
     * Device movies (type 7) play straight from their folder's stream.m3u8. Server movies play
     * from the computer's base address plus the URL-encoded name and stream.m3u8, with the finish
     * and integer query flags added.
     */
    private void PlayFilename(sMoviesListEntry rec)
    {
		if (rec != null)
		{
			String movie = Uri.encode(rec.name + "/stream.m3u8", "//:\\");
			
			if (movie.startsWith("file:///"))
				movie = movie.substring(8);
			
	    	String path;
	    	if (rec.type == 7)
	    		path = rec.localPath + "/stream.m3u8";
	    	else
	    		path = String.format("%s%s", main.baseAddress(g_szMyAddress), movie);

	        Intent intent;
	        // VideoActivityKt decides which of the two player activities gets the intent; both
	        // receive the same extras.
	        if (VideoActivityKt.shouldUseVitamio()) {
	        	intent = new Intent(getBaseContext(), VideoStreamActivity.class);
	        } else {
		        intent = new Intent(getBaseContext(), VideoActivitySupport.class);
	        }

	    	if (rec.type == 7)
	    	{
	    		intent.putExtra("path", path);
	    	}
	    	else
	    		intent.putExtra("path", path + "?finish=1&integer=1");
	    	
	    	// The title comes from the "name" param when that is non-empty. A record that has
	    	// params but no usable name sends no title, and only a record without params falls
	    	// back to rec.name.
	    	if (rec.params != null)
	    	{
	    		String name = rec.params.optString("name", "");
	    		if (name.length() > 0)
	    			intent.putExtra("name", name);
	    	}
	    	else
	    		intent.putExtra("name", rec.name);
	    	
	    	// The server id reaches the player through a static field on VideoStreamActivity, not
	    	// through the intent.
	    	VideoStreamActivity.mMovieId = rec.GetStringFromDict(rec.params, "serverid");
	    	FlurryProxy.onEvent(this, "PlayMovie", new HashMap<String, String>());
	    	startActivity(intent);
		}
    }
    
    /**
     * Only rows whose icon is one of the listed images start playback; the alert image opens a
     * help page inside the app, and any other image does nothing.
     */
    private void PlayMovie(sMoviesListEntry rec)
    {
    	if (ValidateMainContext(remoteMainContext))
    	{
    		SaveLastPlayedMovie(rec.name);    	

	    	switch (rec.ImageToDisplay())
	    	{
	    	case R.drawable.browse_download:
	    	case R.drawable.download:
	    	case R.drawable.browse_movie:
	    	case R.drawable.browse_queue:
	    	case R.drawable.xml_rotate_white:
				PlayFilename(rec);
	    		break;
	    	case R.drawable.browse_alert:
				main.OpenURLInternally(this, "https://support.example/help/notProcessed.htm");
	    		break;
	    	}
    	}
    }

    /**
     * A custom path left by the download service replaces the record's local path and is then
     * cleared, so it applies to this one copy only. After main queues the download, the device
     * list is reloaded, which starts the download service if the new row is not complete.
     */
    private void CopyMovieToDevice(sMoviesListEntry rec)
    {
    	if (ValidateMainContext(remoteMainContext))
    	{
    		SaveLastPlayedMovie(rec.name);
    		
    		if (MoviesDownloadService.customLocalPath.length() > 0)
    		{
    			rec.localPath = MoviesDownloadService.customLocalPath;
    			MoviesDownloadService.customLocalPath = "";
    		}
   			
    		remoteMainContext.AddMovieEntryToDownloads(rec, g_szMyAddress);
    		
    		LoadDownloadedMoviesFromDB(myDownloadedMovies);    		
    		UpdateMovieList(true);
    	}    	    	
    }

	/**
	 * Swaps the two search bar layouts; the list is rebuilt only when search mode actually
	 * changed.
	 */
	private void UpdateSearchBar(boolean bStateChanged)
    {
	   	RelativeLayout rlOff = (RelativeLayout) findViewById(R.id.searchOff);
    	RelativeLayout rlOn = (RelativeLayout) findViewById(R.id.searchOn); 
    	
    	rlOff.setVisibility(bSearchModeOn ? View.INVISIBLE : View.VISIBLE);
   		rlOn.setVisibility(!bSearchModeOn ? View.INVISIBLE : View.VISIBLE);
    	
    	if (bStateChanged)
			UpdateMovieList(true);
    }
	
	  public boolean IsSoftKeyboardOpen()
	  {
		  
		  boolean bKeyboardOpen = false;
		  RelativeLayout footer = (RelativeLayout) findViewById(R.id.footer);
		  if (footer != null)
		  {
			  // Example: on a 1920-pixel-high screen a footer bottom of 1200 gives 1250 < 1920, so
			  // the keyboard counts as open; at 1900 the sum 1950 is not below 1920, so it counts
			  // as closed.
			  int bottom = footer.getBottom();
			  
		      int heightPixels = getResources().getDisplayMetrics().heightPixels;
		      
		      //the keyboard pushes the footer up from the bottom of the screen
		      if (bottom+50 < heightPixels)
		      {
		    	  bKeyboardOpen = true;
		      }				        
		  }
		  
	        return bKeyboardOpen;
	  }
	  
	  /**
	   * toggleSoftInput flips the current state, so checking first keeps an open keyboard from
	   * being closed here.
	   */
	  public void takeKeyboardUp()
	  {
		  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		  if (imm != null)
		  {
			  if (!IsSoftKeyboardOpen())
				  imm.toggleSoftInput(0, 0);
		  }
	  }
	  
	  /**
	   * Same check in the other direction, so a keyboard that is already closed is not opened.
	   */
	  public void takeKeyboardDown()
	  {
		  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		  if (imm != null)
		  {
			  if (IsSoftKeyboardOpen())
				  imm.toggleSoftInput(0, 0);
		  }
	  }
    
    /**
     * The text reset and the keyboard change happen only on a real change of mode; calling again
     * with the same value only refreshes the search bar's visibility.
     */
    private void HandleSearchMode(boolean bOn)
    {
    	boolean bStateChanged = false;
    	
    	if (bSearchModeOn != bOn)
    		bStateChanged = true;
    	bSearchModeOn = bOn; 
    	
    	UpdateSearchBar(bStateChanged);
    	
    	if (bStateChanged)
    	{
    		if (bOn)
    		{
    			EditText et = (EditText) findViewById(R.id.EditSearch); 
    			et.setText("");
    			et.requestFocus();
    			takeKeyboardUp();		    			
    		}
    		else
    			takeKeyboardDown();		    			
    	}
    }

    

    /**
     * Taps act by row type; section headers and the connecting row (types 0 and 1) do nothing. A
     * movie marked with an error is not played: the tap clears the error in the downloads database
     * and redraws, so the next tap plays it.
     */
    private void HandlePressOnMovie(int pos)
    {
    	sMoviesListEntry rec = myMoviesList.get(pos);
    	
    	switch (rec.type)
    	{
    	case 6:
   			main.OpenURLInternally(this, "https://support.example/help/noConnection.htm");	    			
    		break;
    	case 2:
    		HandleBrowse();
    		break;
    	case 3:
    		HandleGetFullVersion();
    		break;
    	case 5:
    		MyAlert(getString(R.string.delete_me_popup), getString(R.string.doh));
    		break;
    	case 4:
    	case 7:
    		if (!rec.error)
    			PlayMovie(rec);
    		else
    		{
    			rec.error = false;
    			rec.lastError = null;
    			// rec belongs to myMoviesList, not to myDownloadedMovies, so the cleared error is
    			// written to the database and the device list is reloaded for the change to stick.
    			remoteMainContext.UpdateMovieEntryInDownloads(rec, null);
    			LoadDownloadedMoviesFromDB(myDownloadedMovies);
    			UpdateMovieList(true);
    		}
    		break;
    	}
    	
     }

    /**
     * The delete-me tip is removed with a preference flag instead of a server call; real movies go
     * to the delete task.
     */
    private void ActuallyDeleteMovie(sMoviesListEntry theRec)
    {
    	if (theRec.type == 5)
    	{
	  		Prefs.setBooleanPref(this, "hideDeleteMeLine1", true);
			MyAlert(getString(R.string.after_deleting_delete_me), getString(R.string.thank_you));
			UpdateMovieList(true);
    	}
    	else
    		StartAsyncDeleteMovie(theRec);
    }
    
    /**
     * Deletion runs only on Yes; No just closes the dialog.
     */
    private void AskAboutDeletingMovie(sMoviesListEntry rec) 
    {
        final sMoviesListEntry theRec = rec;
        
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setTitle(getString(R.string.are_you_sure));
       	dlg.setIcon(R.drawable.delete);
       	
        dlg.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() 
        {
    		 public void onClick(DialogInterface dialog, int whichButton) 
    		 { 				 
    			 ActuallyDeleteMovie(theRec);
    		}
    		 
        });
        
        dlg.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() 
        {
    		 public void onClick(DialogInterface dialog, int whichButton) 
    		 { 				
    		}
    		 
        });
        
        dlg.create();
           
        dlg.show();
 	}

    
    /**
     * Relies on the lastWheelCommand and lastWheelClientId preferences holding the command and
     * client id of the last request. A plain create shows the creating popup and tracks the client
     * id for auto-play. A create-and-copy skips the popup; its task queues the client id for
     * download once the create succeeds.
     */
    private void HandleCreateMovie(boolean bAlsoCopyToDevice)
    {
		String command = Prefs.getStringPref(this, "lastWheelCommand", "");
		Log.i("*** streamer ***", command);
	    StartAsyncCreateMovie(command, Prefs.getStringPref(this, "lastWheelClientId", ""), bAlsoCopyToDevice);
		if (!bAlsoCopyToDevice)
		{
			// The popup is closed first only when no id is being tracked, which hides any leftover
			// spinner before the popup is shown again.
			if ((mCurrentlyCreatingMovieClientId == null)||(mCurrentlyCreatingMovieClientId.length() == 0))
				StartStopCreatingPopup(false);
			mCurrentlyCreatingMovieClientId = Prefs.getStringPref(this, "lastWheelClientId", "");   		
	    	StartStopCreatingPopup(true);
		}
    }
    
    /**
     * The row's list index doubles as the request code, and the default branch of onActivityResult
     * maps it back to myMoviesList. Copy to device is offered only for server movies that have no
     * device copy yet.
     */
    private void HandleOtherActionPress(int pos, sMoviesListEntry rec)
    {    	
    	movie_details_menu.mCanCopyToDevice = ((rec.type != 7)&&
    											(!RecExistsInDownloadList(rec)));
    	movie_details_menu.mMovieRec = new sMoviesListEntry();
    	movie_details_menu.mMovieRec.Copy(rec);
   		startActivityForResult(new Intent(this, movie_details_menu.class), pos);
    }
    
    /**
     * Request 99998 comes from the browse screen, 99999 from the login screen, and any other code
     * is a row index returned by the details menu.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    switch (requestCode)
    	{
    	case 99998:
    		Log.i("*** streamer ***", String.format("dbg: remote_main: onActivityResult(%d, %d)", requestCode, resultCode));
    		//resultCode = 1 -> create
    		//resultCode = 2 -> create and then copy to device
    		switch (resultCode)
    		{
    		case 1:
    			HandleCreateMovie(false);
    			break;
    		case 2:
    			HandleCreateMovie(true);
    			break;
    		}
    		break;
    		
    	case 99999:
    		if (resultCode == Activity.RESULT_CANCELED)
    			finish();
    		break;
			
		default:
			//the request code is the position of the movie in the list
			if ((myMoviesList != null)&&(requestCode < myMoviesList.size()))
			{
				// The index is checked against the current list size, which may have changed while
				// the menu was open.
				final sMoviesListEntry rec = myMoviesList.get(requestCode);
				
				switch (resultCode)
				{
				case 1:
					PlayMovie(rec);							
					break;
					
				case 2:		//copy to device
					CopyMovieToDevice(rec);
					break;
					
				case 4:		//rename
			    	final EditText txtName = new EditText(this);
			    	String name = rec.displayName;
			    	txtName.setText(name);
		            
		            final AlertDialog dialog = new AlertDialog.Builder(this)
		                    .setTitle(R.string.menu_rename)
		                    .setView(txtName)
		                    .setPositiveButton(R.string.menu_rename, null /* see onShowListener */)
		                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		                    {
		                      @Override
		                      public void onClick(DialogInterface dialog, int whichButton)
		                      {
		                      }
		                    })
		                    .create();

		            			            
		            // The positive button's listener is set after the dialog is shown, so a name
		            // that is too short keeps the dialog open; a handler given to the builder
		            // would always dismiss it. Names of 2 characters or fewer are rejected: "ab"
		            // shows a toast, "abc" starts the rename task.
		            dialog.setOnShowListener(new DialogInterface.OnShowListener()
		            {
		
		                @Override
		                 public void onShow(DialogInterface dialogInterface)
		                {
		
		                   Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		                   b.setOnClickListener(new View.OnClickListener()
		                   {
		                	   @Override
									public void onClick(View view)
		                       {
		                           String newName = txtName.getText().toString();

		                           if (newName.length() <= 2)
		                           {
		                        	   Toast toast = Toast.makeText(remote_main.this, getString(R.string.please_provide_a_longer_name), Toast.LENGTH_SHORT);
	                        	       toast.setGravity(Gravity.CENTER_VERTICAL|Gravity.CENTER_HORIZONTAL, 0, 0);
	                        	       toast.show();
		                           }
		                           else
		                           {		                        	   
		                        	   mRenameMovieTask = new RenameMovieTask();
		                        	   mRenameMovieTask.mMainContext = mThis;
		                        	   mRenameMovieTask.mCanceled = false;
		                        	   mRenameMovieTask.mRec = new sMoviesListEntry();
		                        	   mRenameMovieTask.mRec.Copy(rec);

		                        	   mRenameMovieTask.newName = newName;
		                        	   mRenameMovieTask.execute(new String[] {"??"});
		                        	   dialog.dismiss();
		                           }
		                      }
		                  });
		                }
		          });
		            

		          dialog.show();					
					break;
					
				case 6:		//delete
					ActuallyDeleteMovie(rec);
					break;				
				}
			}
			break;
    	}
    }

    /**
     * runnable1 opens the login screen 500 ms later through mHandler1.
     */
    private void OpenLoginScreen()
	{
    	mHandler1.postDelayed(runnable1, 500);
	}
    
    /**
     * A long press offers deletion for server movies, device movies and the delete-me tip; other
     * rows ignore it.
     */
    private void HandleLongPressOnMovie(int pos)
    {
    	sMoviesListEntry rec = myMoviesList.get(pos);
    	
		switch (rec.type)
		{
		case 4:
		case 7:
			AskAboutDeletingMovie(rec);
			break;
			
		case 5:
	   		AskAboutDeletingMovie(rec);
			break;
		}
    }
    
    /**
     * Browse results come back with request code 99998, where result 1 creates a movie and result
     * 2 creates it and then copies it to the device.
     */
    private void HandleBrowse()
    {
    	if (ValidateMainContext(remoteMainContext))
    	{
        	FlurryProxy.onEvent(this, "AddMovie", new HashMap<String, String>());

        	remote_browse.InitContexts(remoteMainContext, this);
        	startActivityForResult(new Intent(this, remote_browse.class), 99998);
    	}
    }    		
    
    private void HandleGetFullVersion()
    {
    	if (ValidateMainContext(remoteMainContext))
    	{
    		startActivity(new Intent(this, get_full_version.class));    		
    	}
    }    		
    
    private void HandleSettings()
    {
    	if (ValidateMainContext(remoteMainContext))
    	{
    		startActivity(new Intent(remoteMainContext, SettingsActivity.class));    		
    	}
    }    		
    
    private void HandleNews()
    {
    	startActivity(new Intent(this, news_main.class));
    }
    
    public void MyAlert(String txt, String title)
    {
		MyRealAlert(this, txt, title);
    }
    
    
    /**
     * Showing a dialog whose window token is no longer valid throws BadTokenException; it is
     * caught, so a result that arrives after the activity's window is gone is dropped without
     * showing anything.
     */
    public void MyRealAlert(Context ctx, String txt, String title)
    {
    	 	
    	Dialog dlg = new AlertDialog.Builder(ctx)
    	 .setTitle(title)
    	 .setMessage(txt)
    	 .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
    	 {
    		 public void onClick(DialogInterface dialog, int whichButton) 
    		 { 				 
    		}
    		 
    	 })
    	 .create();
    	 
    	 try
         {
         dlg.show();
         }
    	 catch (WindowManager.BadTokenException e)
         {
         }
    }
    
    /**
     * Cancels any queued or running poll before queueing a new one, so at most one poll chain is
     * active. The callers pass 10 ms to poll almost at once and 2000 ms for the regular interval.
     */
    private void StartAsyncGetMovies(long msecDelay)
    {
    	StopGetStateLoop();
   	
        mHandler.postDelayed(runnable, msecDelay);
    }

	  
    /**
     * Removes a queued start and flags the running task; its checks in GetMoviesList and
     * onPostExecute then keep it from touching the list or scheduling another poll.
     */
    private void StopGetStateLoop()
    {
        mHandler.removeCallbacks(runnable);

        if (mPollStateTask != null)
        {
        	mPollStateTask.mCanceled = true;
        	mPollStateTask.cancel(true);
        }
    }
    
	private DeleteMovieTask	mDeleteMovieTask 			= null;

	private void StopAsyncDeleteMovie()
    {
        if (mDeleteMovieTask != null)
        {
        	mDeleteMovieTask.mCanceled = true;
        	mDeleteMovieTask.cancel(true);
        	mDeleteMovieTask = null;
        }
    }
    
    /**
     * The task gets its own sMoviesListEntry filled by Copy, separate from the row that started
     * it.
     */
    private void StartAsyncDeleteMovie(sMoviesListEntry rec)
    {
        mDeleteMovieTask = new DeleteMovieTask();
        mDeleteMovieTask.mMainContext = mThis;
        mDeleteMovieTask.mCanceled = false;
        mDeleteMovieTask.mRec = new sMoviesListEntry();
        mDeleteMovieTask.mRec.Copy(rec);
        mDeleteMovieTask.execute(new String[] {"??"});
    }
    
    /**
     * Removes the entry through main and reloads the device list; the task's onPostExecute does
     * the redraw.
     */
    private void DeleteDownloadedMovie(sMoviesListEntry rec)
    {
    	main.DeleteMovieEntryFromDownloads(this, rec);
    	LoadDownloadedMoviesFromDB(myDownloadedMovies);
    }

    /**
     * Device movies (type 7) are removed locally, and server movies get a delete command. A null
     * result means success and redraws the list, a string is shown as an alert, and the poll
     * restarts in both cases.
     */
    public class DeleteMovieTask extends AsyncTask<String, Integer, String> 
	{
    	public 		remote_main			mMainContext;
	    public 		boolean				mCanceled;
	    public 		sMoviesListEntry	mRec;
	    
	    @Override
	    protected String doInBackground(String... params) 
	    {	    	
	    	if (mRec.type == 7)
	    	{
	    		mMainContext.DeleteDownloadedMovie(mRec);
	    		return(null);
	    	}
	    	else
	    	{
		    	String res = DeleteMovie(g_szMyAddress, mRec);
		        return(res);
	    	}
	    }

	    @Override
	    protected void onProgressUpdate(Integer... values) 
	    {
	     
	    }

	    @Override
	    protected void onPostExecute(String res) 
	    {
	    	if ((!isCancelled())&&(!mCanceled))
	    	{
		    	if (res != null)
		    	{
		    		 MyAlert(res, getString(R.string.app_name));
		    	}
		    	else
		    	{
		    		mMainContext.UpdateMovieList(false);
		    	}
		    	
		    	mMainContext.StartAsyncGetMovies(10);
	    	}
		}
	    
	    /**
	     * Returns null on a "movie deleted" result or when the task was cancelled, the server's
	     * errorMessage for any other result, and "Error deleting movie" when no reply came. Any
	     * exception leaves the initial "Movie does not exist on server", for example a record
	     * without serverid, a reply that is not JSON, or a reply missing result or errorMessage.
	     */
	    private String DeleteMovie(String ip, sMoviesListEntry rec) 
	    {
	    	String res = "Movie does not exist on server";
			try 
			{
				String id = rec.params.getString("serverid");
				String myurl = String.format("%ssecure?command=delete&id=%s", main.baseAddress(ip), id);
				CommandResult response = Command.SendCommandWithAuth(mMainContext, myurl, ip, null, false, new AtomicBoolean(), null);
				if (!isCancelled() && !mCanceled)
				{
					if ((response != null)&&(response.response != null))
					{
						JSONObject dict = new JSONObject(response.response);
						if (dict != null)            		   
						{
							String result = dict.getString("result");
							if (result != null)
							{
								if (result.equalsIgnoreCase("movie deleted"))
									return(null);
								return(dict.getString("errorMessage"));
							}
						}            		   
					}
					res = "Error deleting movie";
				}
				else
					res = null;

			} 
			catch (JSONException e) 
        	{
			} 
        	catch (Exception e) 
        	{
			}
	    	
			return(res);
	    }
	 
	}    

	private RenameMovieTask	mRenameMovieTask			= null;
    
	/**
	 * Sends the new name as a JSON object in the modify command. onPostExecute ignores the result
	 * and only restarts the poll after 200 ms, so the new name appears with the next list fetch.
	 */
	public class RenameMovieTask extends AsyncTask<String, Integer, String> 
	{
    	public 				remote_main			mMainContext;
	    public 				boolean				mCanceled;
	    public 				sMoviesListEntry	mRec;
	    public 				String				newName;
	    
	    @Override
	    protected String doInBackground(String... params) 
	    {
	    	String res = RenameMovie(g_szMyAddress, mRec, newName);
	        return(res);
	    }

	    @Override
	    protected void onProgressUpdate(Integer... values) 
	    {
	     
	    }

	    @Override
	    protected void onPostExecute(String res) 
	    {
	    	if ((!isCancelled())&&(!mCanceled))
	    	{
		    	mMainContext.StartAsyncGetMovies(200);
	    	}
		}
	    
	    private String RenameMovie(String ip, sMoviesListEntry rec, String name) 
	    {
	    	String res = "Movie does not exist on server";
			try 
			{
				String id = rec.params.getString("serverid");				
				// JSONObject.quote escapes the name, and the whole object is URL-encoded
				// afterwards; for example, the name Big Cat becomes {"name":"Big Cat"} before
				// encoding.
				String params = String.format("{\"name\":%s}", JSONObject.quote(name));
				String myurl = String.format("%ssecure?command=modify&id=%s&value=%s", main.baseAddress(ip), id, URLEncoder.encode(params));
				Command.SendCommandWithAuth(mMainContext, myurl, ip, null, false, new AtomicBoolean(), null);
				if (!isCancelled() && !mCanceled)
				{
					return("Error deleting movie");
				}
				res = null;

			} 
			catch (JSONException e) 
        	{
			} 
        	catch (Exception e) 
        	{
			}
	    	
			return(res);
	    }
	 
	}
    
    /**
     * One fetch of the server movie list. Its result string tells onPostExecute what the next step
     * of the polling loop is.
     */
    public class PollStateTask extends AsyncTask<String, Integer, String> 
	{
		public remote_main		mMainContext;
		/**
		 * Filled in the background and copied into myFoundMovies on the UI thread, so the list on
		 * screen does not change while the fetch runs.
		 */
		private ArrayList<sMoviesListEntry>	mReadMovies	= new ArrayList<sMoviesListEntry>();
		public boolean			mCanceled;
	    
	    @Override
	    protected String doInBackground(String... params) 
	    {
	    	String res = GetMoviesList(g_szMyAddress);
	        return(res);
	    }

	    @Override
	    protected void onProgressUpdate(Integer... values) 
	    {
	     
	    }

	    /**
	     * A null result or a cancelled task does nothing further, which ends the loop. "not
	     * modified" just reschedules. "ok" copies the list, runs auto-play and auto-download,
	     * resets the failure count, redraws and reschedules. "error" or "timeout" counts a failure
	     * and reschedules. Anything else, such as "not authorized", opens the login screen without
	     * rescheduling.
	     */
	    @Override
	    protected void onPostExecute(String res) 
	    {
	    	// Cleared for every result, failures included, so the connecting row lasts only until
	    	// the first answer.
	    	mFirstTimeConnecting = false;
	    	
	    	if ((res != null)&&(!isCancelled())&&(!mCanceled))
	    	{
		        PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.MoviesList);
		        lv.onRefreshComplete();
		         
	    		if (res.equals("not modified"))
					mMainContext.StartAsyncGetMovies(2000);
	    		else if (res.equalsIgnoreCase("ok"))
	    		{
					mMainContext.CopyMovieList(mMainContext.myFoundMovies, mReadMovies);

					if (g_szMyAddress.length() > 0)
					{
						boolean bAutoPlayback = false;
						if ((mCurrentlyCreatingMovieClientId != null)&&(mCurrentlyCreatingMovieClientId.length() > 0))
							bAutoPlayback = true;
						boolean bAutoDownload = false;
						if (mClientIdsWaitingForDownload.size() > 0)
							bAutoDownload = true;
						
						// A movie triggers an action only when its client id matches and it is
						// ready to play or failed to create. A failure just closes the popup; a
						// ready movie is played, copied to the device, or both.
						if ((bAutoPlayback)||(bAutoDownload))
						{
							int nClientsPendingMatchesCounter = 0;
							for (sMoviesListEntry rec : mReadMovies)
							{
								String clientId = rec.GetStringFromDict(rec.params, "clientid");

								
								boolean bAutoPlayback1 = false;
								if ((clientId != null)&&(mCurrentlyCreatingMovieClientId != null))
								{
									if (bAutoPlayback)
									{
										bAutoPlayback1 = mCurrentlyCreatingMovieClientId.equalsIgnoreCase(clientId);
									}
								}

								boolean bAutoDownload1 = false;
								if ((clientId != null)&&(bAutoDownload))
								{
									bAutoDownload1 = ClientIdExistsInPendingDownloadList(clientId);
								}
								if (bAutoDownload1)
									nClientsPendingMatchesCounter++;
								
								if ((bAutoPlayback1 || bAutoDownload1) && (rec.ReadyToPlay() || rec.FailedToCreate()))
								{
									mMainContext.StartStopCreatingPopup(false);

									if (rec.ReadyToPlay())
									{
										if (bAutoPlayback1)
											PlayMovie(rec);
										
										if (bAutoDownload1)
										{								
											RemoveClientIdFromPendingDownloadList(clientId);

											CopyMovieToDevice(rec);
										}
									}
								}								
							}
							
							//if the "clientids to download" array has items that were not present in the
							//movie list then get rid of them							
							if ((bAutoDownload)&&(nClientsPendingMatchesCounter < mClientIdsWaitingForDownload.size()))
							{
								Log.i("*** streamer ***", "### There are some entries in the \"pending\" array that no longer exist ###");
								// Rebuilt from the ids that still have a movie, in movie-list
								// order, so ids of movies that vanished from the server are
								// dropped. Example: pending [a, b] and a poll listing only a gives
								// 1 match, 1 < 2, so the list becomes [a].
								ArrayList<String> newArray = new ArrayList<String>();
								for (sMoviesListEntry rec : mReadMovies)
								{
									try 
									{
										String recClientId = rec.params.getString("clientid");
										if (recClientId != null)
										{
											for (String cid : mClientIdsWaitingForDownload)
											{
									    		if (cid.equalsIgnoreCase(recClientId))
									    		{
									    			newArray.add(cid);
									    			break;
									    		}
											}	
										}
									} 			
									catch (JSONException e) 
									{
									}
								}
								mClientIdsWaitingForDownload = newArray;
							}

						}
					}

	    			nNoConnectionCounter = 0;
					mMainContext.UpdateBrowseButton(true);
					mMainContext.UpdateMovieList(false);
					mMainContext.StartAsyncGetMovies(2000);
	    		}
	    		else
	    		{
		    		if ((res.equalsIgnoreCase("error"))||(res.equalsIgnoreCase("timeout")))					
		    		{
		    			// The counter stops at 3, so every further failure redraws the
		    			// connection-lost row while polling continues every 2 seconds.
		    			if (nNoConnectionCounter < 3)
		    				nNoConnectionCounter++;
		    			
		    			if (nNoConnectionCounter == 3)
		    			{
		    				mMainContext.UpdateBrowseButton(false);
		    				mMainContext.DisplayConnectionLostInMovieList();
		    			}
						mMainContext.StartAsyncGetMovies(2000);
		    		}
		    		else
	    				mMainContext.OpenLoginScreen();	    				
	    		}
	    	}	    	
		}
	    
	    /**
	     * Returns "ok" with mReadMovies filled, "not modified", "not authorized" for HTTP 401,
	     * "timeout" when the reply body is that word, and "error" when there is no response, no
	     * body or unreadable JSON. It returns null when cancelled, which can leave mReadMovies
	     * partly filled.
	     */
	    private String GetMoviesList(String ip) 
	    {
	    	boolean bShowLog = true;

	    	// In device-only mode an empty server list is reported as success, so the device rows
	    	// still get drawn.
	    	if (g_szMyAddress.length() == 0)
	    	{
	    		mReadMovies.clear();
	    		return("ok");
	    	}
	    			    	
	    	if ((isCancelled())||(mCanceled))
			{
	    		mReadMovies.clear();
	    		if (bShowLog)
		    		Log.i("*** streamer ***", "dbg: ## GML ## canceled(1)");
	    		return(null);
			}
	    	
	    	String myurl = String.format("%ssecure?command=movies", main.baseAddress(ip));
	    	// The last ETag goes with the request, so the server can answer 304 when nothing
	    	// changed.
	    	CommandResult response = Command.SendCommandWithAuth(mMainContext, myurl, ip, null, true, new AtomicBoolean(), lastMovieListEtag);
	    	if ((isCancelled())||(mCanceled))
			{
	    		if (bShowLog)
	    			Log.i("*** streamer ***", "dbg: ## GML ## canceled(2)");
	    		return(null);
			}
	    	
	    	if ((response != null)&&(response.HttpCode != HttpURLConnection.HTTP_UNAUTHORIZED))
	    	{
	    		String eTag = response.etag;
	    		// A 304 or a matching ETag both count as not modified. Otherwise the stored ETag
	    		// is replaced before the body is parsed, so it changes even when parsing then
	    		// fails.
	    		if ((response.HttpCode == HttpURLConnection.HTTP_NOT_MODIFIED)||((lastMovieListEtag != null)&&(eTag != null)&&lastMovieListEtag.equals(eTag)))
	    		{
	        		Log.i("*** streamer ***", "movie list unchanged at server - skipping update");
	    			return("not modified");
	    		}
	    		
	    		lastMovieListEtag = eTag;
	    	}
	    	
	    	mReadMovies.clear();
	    	
	    	if (response != null)
    		{
				if (response.HttpCode == HttpURLConnection.HTTP_UNAUTHORIZED)
				{
					if (bShowLog)
						Log.i("*** streamer ***", "dbg: ## GML ## err 401");
		    		return("not authorized");
				}
				
           		if (response.response != null)
           		{
           			if (response.response.equalsIgnoreCase("timeout"))
           			{
    					if (bShowLog)
    						Log.i("*** streamer ***", "dbg: ## GML ## err timeout");
           				return(response.response);           				
           			}
           			           			
		        	try 
		        	{
	        		   JSONObject dict = new JSONObject(response.response);
	        		   if (dict != null)            		   
	        		   {
	        			   JSONArray arrMovies = dict.getJSONArray("movies");
	   	                if (arrMovies != null)
	   	                {
	   	                	int tot = arrMovies.length();
	   	                	for(int i = 0; i < tot; i++)
	   	                	{
	   	                		if ((isCancelled())||(mCanceled))
	   	                		{
	   	                			return(null);
	   	                		}
	   	                		
	   	                		JSONObject movieDict = arrMovies.getJSONObject(i);
	   	                		sMoviesListEntry rec = new sMoviesListEntry();
	   	                		// Every server entry becomes type 4, with no local path and no
	   	                		// database row.
	   	                		rec.type = 4;
	   	                		rec.name = movieDict.getString("name");
	   	                		rec.status = movieDict.getString("status");
	   	                		rec.params = movieDict.getJSONObject("params");
	   	                		rec.localPath = "";
	   	                		rec.rowId = 0;
	   	                		
	   	                		mReadMovies.add(rec);
	   	                	}
	   	        		   }
	        		   }
	        		   // An empty "movies" array still returns "ok"; a missing "movies" key throws
	        		   // and ends in "error".
	        		   return("ok");
		        	} 
		        	catch (JSONException e) 
	            	{
         				if (bShowLog)
         					Log.i("*** streamer ***", "dbg: ## GML ## JSONException: " + e.getMessage());
	            	}
           		}
    		}
	    	else if (bShowLog)
	    		Log.i("*** streamer ***", "dbg: ## GML ## got error for url: " + myurl);
		     	
	    	return("error");
	    }

	}
    
    /**
     * Binds the adapter to myMoviesList once; later rebuilds only change that list and notify the
     * adapter.
     */
    private void InitMoviesList()
    {
    	myFoundMovies.clear();
    	myMoviesList.clear();
    	
    	PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.MoviesList);
    	ListView realLv = lv.getRefreshableView();
    	mMovieListAdapter = new MoviesListAdapter(this, myMoviesList);
    	realLv.setAdapter(mMovieListAdapter);
    }
    
    /**
     * Empties the server list and the shown list. With the failure count at 3, UpdateMovieList
     * draws the connection-lost row, followed by the device movies when search mode is off.
     */
    private void DisplayConnectionLostInMovieList()
    {
    	myFoundMovies.clear();
    	myMoviesList.clear();
    	UpdateMovieList(false);
    }
    
    /**
     * Builds a new row from the given fields and appends it to myMoviesList. The display name is
     * the "name" param when present, else the record name. This overload also carries a device
     * movie's error state.
     */
    private void AddMovieListEntry(int type, String name, String status, JSONObject params, String localPath, long rowId, boolean error, Date lastError)
    {
    	sMoviesListEntry rec = new sMoviesListEntry();
    	rec.type = type;
    	rec.name = name;
    	rec.status = status;
    	rec.params = params;
    	rec.displayName = rec.name;
    	if ((rec.params != null)&&(rec.name != null))
    		rec.displayName = rec.params.optString("name", rec.name);
    	rec.localPath = localPath;
    	rec.rowId = rowId;
    	rec.error = error;
    	rec.lastError = lastError;
    	myMoviesList.add(rec);
    }
    
    /**
     * Same as above for rows without error state, which keep the default values.
     */
    private void AddMovieListEntry(int type, String name, String status, JSONObject params, String localPath, long rowId)
    {
    	sMoviesListEntry rec = new sMoviesListEntry();
    	rec.type = type;
    	rec.name = name;
    	rec.status = status;
    	rec.params = params;
    	rec.displayName = rec.name;
    	if ((rec.params != null)&&(rec.name != null))
    		rec.displayName = rec.params.optString("name", rec.name);
    	rec.localPath = localPath;
    	rec.rowId = rowId;
    	myMoviesList.add(rec);
    }

	/**
	 * Refills trg with new entries filled by Copy from src; the caught index error stops the loop
	 * early if src shrinks while it runs.
	 */
	private void CopyMovieList(ArrayList<sMoviesListEntry> trg, ArrayList<sMoviesListEntry> src)
	{
		if ((trg == null)||(src == null))
			return;
		
		trg.clear();
		
		int tot = src.size();
		for (int i=0; i < tot; i++)
		{
			sMoviesListEntry rec = new sMoviesListEntry();
			try
			{
				rec.Copy(src.get(i));
			}
			catch (IndexOutOfBoundsException e)
			{
				break;
			}
			trg.add(rec);
		}		
	}
	
	/**
	 * Compares the server list with the last snapshot entry by entry using IsSame, and refreshes
	 * the snapshot when they differ, so a second call with no new data returns false. Two empty
	 * lists also count as changed, so an empty server list always redraws.
	 */
	private boolean MovieListChanged()
	{
		boolean bRes = false;
		
		if (myFoundMovies.size() != myPrevFoundMoviesList.size())
			bRes = true;
		else
		{
			int tot = myFoundMovies.size();
			if (tot != 0)
			{
				for (int i=0; i < tot; i++)
				{
					if (!myFoundMovies.get(i).IsSame(myPrevFoundMoviesList.get(i)))
					{
						bRes = true;
						break;
					}
				}
			}
			else
				bRes = true;
		}
		
		if (bRes)
			CopyMovieList(myPrevFoundMoviesList, myFoundMovies);
		
		return(bRes);
	}
	
	/**
	 * The same check as MovieListChanged, for the device list and its snapshot.
	 */
	private boolean DownloadedMovieListChanged()
	{
		boolean bRes = false;
		
		if (myDownloadedMovies.size() != myPrevDownloadedMovies.size())
			bRes = true;
		else
		{
			int tot = myDownloadedMovies.size();
			if (tot != 0)
			{
				for (int i=0; i < tot; i++)
				{
					if (!myDownloadedMovies.get(i).IsSame(myPrevDownloadedMovies.get(i)))
					{
						bRes = true;
						break;
					}
				}
			}
			else
				bRes = true;
		}
		
		if (bRes)
			CopyMovieList(myPrevDownloadedMovies, myDownloadedMovies);
		
		return(bRes);
	}
	
	//adds the two most recent movies from the server list
	private void updateRecentMovieDictionaries()
	{
		// Works on a sorted copy, so removing a picked entry leaves myFoundMovies unchanged.
		// Example: dates 4, 7 and 2 add the 7 first, remove it, then add the 4.
		ArrayList<sMoviesListEntry> currMovies = new ArrayList<sMoviesListEntry>();
		for (int i=0; i < myFoundMovies.size(); i++)
			currMovies.add(i, myFoundMovies.get(i));
		
		Collections.sort(currMovies);
		
		for (int i=0; i < 2; i++)
		{
			long latestMillis = 0;
			int topindex = 0;
			sMoviesListEntry topMovie = null;
			for (int j=0; j < currMovies.size(); j++)
			{
				sMoviesListEntry rec = currMovies.get(j);
				long millis = rec.dateMillis();
				// Only a strictly greater date replaces the current pick. Entries with dateMillis
				// of 0 or less are never chosen, and ties keep the earliest one in sorted order.
				// At most two entries are added.
				if (millis > latestMillis)
				{
					topindex = j;
					topMovie = rec;
					latestMillis = millis;
				}
			}
			
			if (topMovie != null)
			{
				AddMovieListEntry(topMovie.type, topMovie.name, topMovie.status, topMovie.params, topMovie.localPath, topMovie.rowId);
				currMovies.remove(topindex);
			}
		}
	}
	
	/**
	 * Without force, it returns early unless a list changed. Because of short-circuit evaluation,
	 * a changed server list skips the device comparison this time, and a forced call refreshes
	 * neither snapshot.
	 */
	private void UpdateMovieList(boolean bForceUpdate)
	{
		if (!bForceUpdate && !MovieListChanged() && !DownloadedMovieListChanged())
			return;
		
		myMoviesList.clear();
		
		// While connecting, this row replaces everything, device movies included.
		if (mFirstTimeConnecting)
		{
			AddMovieListEntry(1, getString(R.string.connecting), "", null, "", 0);
		}
		else if (bSearchModeOn)
		{
			if (nNoConnectionCounter >= 3)
			{
				AddMovieListEntry(6, getString(R.string.connection_lost), "", null, "", 0);
			}
			else
			{
				EditText et = (EditText) findViewById(R.id.EditSearch);
				// The filter is a lowercase substring match on the record name, not the display
				// name, e.g. "cat" matches "Big Cat"; an empty filter keeps every row.
				String filter = et.getText().toString().toLowerCase();
				
				if (myFoundMovies.size() > 0)
				{
					// Search mode sorts copies, so myFoundMovies and myDownloadedMovies keep their
					// order here.
					ArrayList<sMoviesListEntry> _myFoundMovies = new ArrayList<sMoviesListEntry>(myFoundMovies);
					Collections.sort(_myFoundMovies);
					for (int i=0; i < _myFoundMovies.size(); i++)
					{
						sMoviesListEntry rec = _myFoundMovies.get(i);
						if ((filter.length() == 0)||(rec.name.toLowerCase().contains(filter)))
							AddMovieListEntry(rec.type, rec.name, rec.status, rec.params, rec.localPath, rec.rowId);
					}
				}
				
				if (myDownloadedMovies.size() > 0)
				{
					AddMovieListEntry(0, getString(R.string.movies_on_device), "", null, "", 0);
					ArrayList<sMoviesListEntry> _myDownloadedMovies = new ArrayList<sMoviesListEntry>(myDownloadedMovies);
					Collections.sort(_myDownloadedMovies);
					for (int i=0; i < _myDownloadedMovies.size(); i++)
					{
						sMoviesListEntry rec = _myDownloadedMovies.get(i);
						if ((filter.length() == 0)||(rec.name.toLowerCase().contains(filter)))
							AddMovieListEntry(rec.type, rec.name, rec.status, rec.params, rec.localPath, rec.rowId, rec.error, rec.lastError);
					}
				}
			}
		}
		else
		{
			// Normal mode order: either connection lost, or the no-movies prompt, the full-version
			// prompt, a recent section, the server movies and the delete-me tip; the device
			// section always comes last.
			if (nNoConnectionCounter >= 3)
			{
				AddMovieListEntry(6, getString(R.string.connection_lost), "", null, "", 0);
			}
			else
			{
				if ((g_szMyAddress.length() > 0)&&(myFoundMovies.size() == 0))
					AddMovieListEntry(2, getString(R.string.no_movies_yet), getString(R.string.tap_to_get_started), null, "", 0);
				
				if (!main.isPaidVersion())
					AddMovieListEntry(3, getString(R.string.read_about_the_full_version), "", null, "", 0);
				
				if ((myFoundMovies.size() + myDownloadedMovies.size() > 3)&&(new Prefsx(this).getShowRecent()))
				{
					// Shown only with more than 3 movies counting server and device together (e.g.
					// 2 + 2 = 4) and the show-recent setting on, though only server movies are
					// picked for it.
					AddMovieListEntry(0, getString(R.string.recent_movies), "", null, "", 0);
					updateRecentMovieDictionaries();
				}
				
				if (g_szMyAddress.length() > 0)
				{
					AddMovieListEntry(0, getString(R.string.movies), "", null, "", 0);
					// Sorts myFoundMovies itself, not a copy, so its stored order changes as well.
					Collections.sort(myFoundMovies);
					int i = 0;
					while (i < myFoundMovies.size())
					{
						try
						{
							sMoviesListEntry rec = myFoundMovies.get(i);
							AddMovieListEntry(rec.type, rec.name, rec.status, rec.params, rec.localPath, rec.rowId);
							i++;
						}
						catch (ArrayIndexOutOfBoundsException e)
						{
							break;
						}
					}
					
					if (!Prefs.getBooleanPref(this, "hideDeleteMeLine1", false))
						AddMovieListEntry(5, getString(R.string.delete_me), getString(R.string.tip_delete_me), null, "", 0);
				}
			}
			
			if (myDownloadedMovies.size() > 0)
			{
				AddMovieListEntry(0, getString(R.string.movies_on_device), "", null, "", 0);
				ArrayList<sMoviesListEntry> _downloadedMovies = new ArrayList<sMoviesListEntry>(myDownloadedMovies);
				Collections.sort(_downloadedMovies);
				for (int i=0; i < _downloadedMovies.size(); i++)
				{
					sMoviesListEntry rec = _downloadedMovies.get(i);
					AddMovieListEntry(rec.type, rec.name, rec.status, rec.params, rec.localPath, rec.rowId, rec.error, rec.lastError);
				}
			}
		}
		
		PullToRefreshListView lv = (PullToRefreshListView) findViewById(R.id.MoviesList);
		// A null adapter, as after onResume, is replaced by a new one bound to the same list;
		// otherwise the existing adapter is told the list changed.
		if (mMovieListAdapter == null)
		{
			ListView realLv = lv.getRefreshableView();
			mMovieListAdapter = new MoviesListAdapter(this, myMoviesList);
			realLv.setAdapter(mMovieListAdapter);
		}
		else
			mMovieListAdapter.notifyDataSetChanged();
	}
	
    /**
     * Draws myMoviesList directly, with one layout per row type and a transparent footer row at
     * the end.
     */
    private static class MoviesListAdapter extends BaseAdapter 
	{
        private LayoutInflater			mInflater;
        public 	ArrayList<sMoviesListEntry>	mEntries;
        private	remote_main				mContext;

        public MoviesListAdapter(Context context, ArrayList<sMoviesListEntry> entries) 
        {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
            mEntries = entries;       
            mContext = (remote_main)context;
        }

        /**
         * The number of items in the list plus one footer row.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        @Override
        public int getCount() 
        {
            return mEntries.size() + 1; //+1 for the footer row
        }

        /**
         * Returns the position itself.
         */
        @Override
        public Object getItem(int position) 
        {
            return position;
        }

        /**
         * Use the array index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        @Override
        public long getItemId(int position) 
        {
            return position;
        }
        
        /**
         * Any image other than the spinner drawable also clears a running animation on that icon.
         */
        private void SetMovieTypeImage(ImageView iv, int imageId)
        {
        		if (imageId == R.drawable.xml_rotate_white)
        		{
        			iv.setImageResource(imageId);
        		}
        		else
        		{
        			iv.clearAnimation();
        			iv.setImageResource(imageId);
        		}
        }
        
        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *android.view.ViewGroup)
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) 
        {

        	// Every call inflates a new row view and does not reuse convertView, so the tag and
        	// touch listener below are always attached to a fresh view.
        	final View view;
        	String details = null;
        	boolean	detailsAreImportant = false;	
        	
        	MoviesListViewHolder holder = new MoviesListViewHolder();

        	if (position == (getCount() - 1))
            {
            	view = mInflater.inflate(R.layout.transparent_list_footer, parent, false); 
            }
            else
            {
                // Layouts by type: a separator for 0; the two-line layout for 2, 5 and 6; for
                // movies, two lines or one depending on detailsAreImportant; a single line for the
                // rest.
                switch (mEntries.get(position).type)
                {
	                case 0:
	                	view = mInflater.inflate(R.layout.main_list_seperator, parent, false);
	   	                holder.text = (TextView) view.findViewById(R.id.text);
	   		             break;
	   		             
	                case 2:
	                	view = mInflater.inflate(R.layout.main_list_two_lines_item, parent, false);
	                	detailsAreImportant = true;
	                	holder.icon = (ImageView) view.findViewById(R.id.icon);
	                	holder.text = (TextView) view.findViewById(R.id.text);
	                	holder.text1 = (TextView) view.findViewById(R.id.text1);
	                	holder.otherAction = (ImageView) view.findViewById(R.id.OtherAction);
	                	break;
	   		             
	   		         case 4:
	                case 7:
	                	// detailsAreImportant is read from the entry after GetDetails has run.
	                	details = mEntries.get(position).GetDetails(mContext);
	                	detailsAreImportant = mEntries.get(position).detailsAreImportant;
	                	
	                	if (detailsAreImportant)
	                	{
	                		view = mInflater.inflate(R.layout.main_list_two_lines_item, parent, false);
		                	holder.icon = (ImageView) view.findViewById(R.id.icon);
		                	holder.text = (TextView) view.findViewById(R.id.text);                   
		                	
		                	holder.text1 = (TextView) view.findViewById(R.id.text1);
		                	holder.otherAction = (ImageView) view.findViewById(R.id.OtherAction);
	                	}
	                	else
	                	{
	                		view = mInflater.inflate(R.layout.main_list_item, parent, false);
				            holder.icon = (ImageView) view.findViewById(R.id.icon);
			                holder.text = (TextView) view.findViewById(R.id.text);	                	
		                	holder.otherAction = (ImageView) view.findViewById(R.id.OtherAction);
	                	}
	                	holder.icon = (ImageView) view.findViewById(R.id.icon);
			             break;
	                case 5:
	   	 			case 6:
		   	 			view = mInflater.inflate(R.layout.main_list_two_lines_item, parent, false);
		   	 			holder.icon = (ImageView) view.findViewById(R.id.icon);
		   	 			holder.text = (TextView) view.findViewById(R.id.text);
		   	         	holder.text1 = (TextView) view.findViewById(R.id.text1); 
		   	         	holder.otherAction = (ImageView) view.findViewById(R.id.OtherAction);
                		break;

                	default:
                		view = mInflater.inflate(R.layout.main_list_item, parent, false);
	                    holder.icon = (ImageView) view.findViewById(R.id.icon);
	                    holder.text = (TextView) view.findViewById(R.id.text);	                    
	                	holder.otherAction = (ImageView) view.findViewById(R.id.OtherAction);
                		break;
                	}
	                
	                // The display name is shown when non-empty; otherwise the raw name is.
	                if ((mEntries != null)&&(mEntries.get(position) != null)&&
		        		(mEntries.get(position).displayName != null)&&
		        		(mEntries.get(position).displayName.length() > 0))
	                	
	                	holder.text.setText(mEntries.get(position).displayName);
	                else
	                	holder.text.setText(mEntries.get(position).name);

                // Type 0 needs nothing more, since its layout holds only text; type 1 gets the
                // spinner image.
                switch (mEntries.get(position).type)
                {
	                case 1:
	                	 SetMovieTypeImage(holder.icon, R.drawable.xml_rotate_white);
	                	 break;
	             case 2:
                 	 SetMovieTypeImage(holder.icon, R.drawable.ic_warning);
                 	 holder.otherAction.setImageResource(0);
	       			     holder.text1.setText(mEntries.get(position).status);
                 	 break;

                 case 3:
                	 SetMovieTypeImage(holder.icon, R.drawable.icon_bubble);
                 	  holder.otherAction.setImageResource(0);
	   	        	    break;   	        	    

	                case 4:
	                case 7:
	                	
	                	if (mEntries.get(position).type == 4)
	                	{
	                		SetMovieTypeImage(holder.icon, R.drawable.ic_remote_movie);
	                	}
	                	else
	                	{
	                		String status = mEntries.get(position).status;
	                		// A device movie shows the download icon until its status is
	                		// "complete", ignoring case.
	                		if (status.equalsIgnoreCase("complete"))
			              		SetMovieTypeImage(holder.icon, R.drawable.ic_local_movie);
			              	else
			              		SetMovieTypeImage(holder.icon, R.drawable.download);
	                	 }
	                	 if (detailsAreImportant)
	                		 holder.text1.setText(details);
	                	 
	                	 holder.otherAction.setImageResource(R.drawable.icon_details);

	                	 break;

	                case 5:
	                	SetMovieTypeImage(holder.icon, R.drawable.delete);
	                	holder.otherAction.setImageResource(0);
       				    holder.text1.setText(mEntries.get(position).status);
	                	break;
	                case 6:
	                	SetMovieTypeImage(holder.icon, R.drawable.browse_alert);
		               	holder.otherAction.setImageResource(0);
	                	holder.text1.setText(mContext.getString(R.string.connection_lost2));		                	
	                	break;
                }

            	view.setTag(String.format("%d", position));
            	      
            	//a touch near the right edge opens the movie details
            	view.setOnTouchListener(new View.OnTouchListener()
            	{

					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						// On a movie row, a touch within 48 of the right edge, as measured by
						// main.CalcRealToDPI, works the details button: down shows the pressed
						// icon, and up restores it and opens the details menu. Returning true
						// consumes the touch so the item click does not also fire; all other
						// touches fall through to the list.
						int clickXpos = (int)event.getX();
						if (main.CalcRealToDPI(mContext, v.getWidth() - clickXpos) < 48)
						{
							sMoviesListEntry rec = mEntries.get(position);
							if ((rec != null)&&((rec.type == 4)||(rec.type == 7)))
							{                    	            	
								ImageView otherAction = (ImageView) v.findViewById(R.id.OtherAction);
								switch (event.getAction()) 
								{
								case MotionEvent.ACTION_DOWN:
									otherAction.setImageResource(R.drawable.icon_details_p);
									break;
								case MotionEvent.ACTION_UP:
									otherAction.setImageResource(R.drawable.icon_details);
									if (mContext != null)
										mContext.HandleOtherActionPress(position, rec);
									break;
								}
								
								return(true);
							}							
						}
						return(false);
					}            		 
            	});

            }

            return view;
        }
	}
    
    /**
     * Back first leaves search mode; only the next press gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        switch (keyCode) 
        {
            case KeyEvent.KEYCODE_BACK:
            	if (bSearchModeOn)
            	{
            		HandleSearchMode(false);
            		return(true);
            	}
                return(super.onKeyDown(keyCode, event));
             }

        return(super.onKeyDown(keyCode, event));
    }
    
    
    /**
     * Views looked up for a row; text1 and otherAction are set only on layouts that have them.
     */
    static class MoviesListViewHolder 
	{
			TextView	text;
		 	TextView	text1;
		 	ImageView	icon;
		 	ImageView	otherAction;
	}
    
        
    private CreateMovieTask		mCreateMovieTask		= null;

	/**
	 * Flags and cancels the create task and drops the handle.
	 */
	private void StopAsyncCreateMovie()
    {
        if (mCreateMovieTask != null)
        {
        	mCreateMovieTask.mCanceled = true;
        	mCreateMovieTask.cancel(true);
        	mCreateMovieTask = null;
        }
    }
    
    /**
     * The client id and copy flag travel with the task, so onPostExecute can queue the download
     * once the create succeeds.
     */
    private void StartAsyncCreateMovie(String command, String clientId, boolean bAlsoCopyToDevice)
    {
        mCreateMovieTask = new CreateMovieTask();
        mCreateMovieTask.mMainContext = mThis;
        mCreateMovieTask.mCanceled = false;
        mCreateMovieTask.mCommand = command;
        mCreateMovieTask.mClientId = clientId;
        mCreateMovieTask.mCopyToDevice = bAlsoCopyToDevice;
        mCreateMovieTask.execute(new String[] {"??"});
    }

    /**
     * Sends the stored command to the computer. A null result means success, and for a
     * create-and-copy it queues the client id for auto-download. An error string is shown as an
     * alert, and the poll restarts in both cases.
     */
    public class CreateMovieTask extends AsyncTask<String, Integer, String>
    {
	    	public 				remote_main			mMainContext;
		    public 				boolean				mCanceled;
		    public 				String				mCommand;
		    public 				String				mClientId;
		    public				boolean				mCopyToDevice;
			    
		    @Override
		    protected String doInBackground(String... params) 
		    {
		    	String res = CreateMovie(g_szMyAddress, mCommand);
		        return(res);
	    }

	    @Override
	    protected void onProgressUpdate(Integer... values) 
	    {
	     
	    }

	    @Override
	    protected void onPostExecute(String res) 
	    {
	    		if ((!isCancelled())&&(!mCanceled))
		    	{
			    	if (res != null)
			    	{
			    		MyAlert(res, getString(R.string.app_name));
			    	}
			    	else if (mCopyToDevice)
			    	{
			    		mMainContext.AddClientIdToPendingDownloadList(mClientId);
			    	}
		    		
			    	StartAsyncGetMovies(10);
		    	}
		}
		    
	    /**
	     * The command already holds the path and query, so it is appended to the base address
	     * unchanged. Success is any JSON reply with a "result" key, whose value is only logged. No
	     * reply, a reply that is not JSON or a missing key gives the error string, and a cancelled
	     * task returns null.
	     */
	    private String CreateMovie(String ip, String command) 
	    {
	    	String res = null;

	    	String myurl = String.format("%s%s", main.baseAddress(ip), command);

		    CommandResult response = Command.SendCommandWithAuth(mMainContext, myurl, ip, null, false, new AtomicBoolean(), null);
		    if ((!isCancelled())&&(!mCanceled))
			{
		    	if ((response != null)&&(response.response != null))
				{
		    		Log.i("*** streamer ***", String.format("dbg: create2 response=%s", response));
					try 
					{
						JSONObject dict = new JSONObject(response.response);
						if (dict != null)            		   
						{
							String result = dict.getString("result");
							Log.i("*** streamer ***", String.format("dbg: create2 result=%s", result));
							return(res);
						}            		   
					} 
					catch (JSONException e) 
					{
					}
				}
				res = mMainContext.getString(R.string.error_creating_movie);
			}
			
			return(res);
	    }

    }
    
}

/*
 * Browses folders on a remote computer over HTTP and shows its folders, disc images and videos in
 * a pull-to-refresh list, with a search filter and home, drives, up-one-level and favorites
 * navigation. A posted runnable starts a PollStateTask, which resolves the root and drives paths
 * once and then fetches the current folder's JSON listing. Its onPostExecute copies the entries
 * into myFoundBrowseItems, adds synthetic "Up.." and DVD rows, redraws through UpdateBrowse and
 * schedules the next poll 2500 ms later, so the listing refreshes until the activity pauses. The
 * computer ID is part of every preference key, so each computer keeps its own root, drives,
 * default and last folder. A 401 reply or an unrecognised result opens the login screen, and
 * cancelling login closes this screen and remote_main.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import com.garvenor.android.vlcrstreamer_free.R;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class remote_browse extends Activity {
    /**
     * X coordinate of the last finger release on the list, recorded by the list's touch listener.
     */
    private int clickXpos = 0;
    /**
     * Latest listing from the server plus the synthetic "Up.." and DVD rows; UpdateBrowse builds
     * the visible list from it.
     */
    private ArrayList<sBrowseListEntry> myFoundBrowseItems = new ArrayList<sBrowseListEntry>();
    /**
     * Copy of the listing as last drawn; MovieListChanged compares against it so an identical poll
     * result does not rebuild the adapter.
     */
    private ArrayList<sBrowseListEntry> myPrevFoundBrowseItems = new ArrayList<sBrowseListEntry>();
    /**
     * Set by InitContexts; remoteMainContext is finished together with this activity when login is
     * cancelled.
     */
    public static main mainContext = null;
    public static remote_main remoteMainContext = null;
    /**
     * Assigned in onCreate and onResume so the runnables and the task can reach the activity
     * instance.
     */
    public remote_browse mThis = null;
    /**
     * Static and cached in preferences per computer; an empty or null value makes the next
     * PollStateTask ask the server for it.
     */
    public static String g_szRootDir = null;
    public static String g_szDrivesDir = null;
    /**
     * Both are set by InitComputerValues; the ID suffixes every preference key built by the
     * Get...ParamName methods.
     */
    private static String g_szAddress = "";
    private static String g_szComputerID = "";
    /**
     * Folder being browsed; may also hold the "...drives..." token, which is shown as "Drives".
     */
    private String g_szCurrentDir = "";
    private boolean bSearchModeOn = false;
    /**
     * Task currently running, if any; StopGetStateLoop cancels it before a new one is posted.
     */
    private PollStateTask mPollStateTask = null;
    private Handler mHandler = new Handler();
    /**
     * Folder picked on the favorites screen, waiting for the delayed navigation task.
     */
    private String mAsyncGotoFavDirTimerPath;
    private Handler mAsyncGotoFavDirTimerHandler = new Handler();
    /**
     * Non-zero while the favorite-folder task is pending; StopAsyncGotoFavDirTimer uses it as the
     * pending flag.
     */
    private long mAsyncGotoFavDirTimerStartTime = 0;
    /**
     * Runs once: clears the pending flag, navigates to the picked favorite and stores it as this
     * computer's default folder.
     */
    private Runnable mAsyncGotoFavDirTimerTask = new Runnable() {
        public void run() {
            StopAsyncGotoFavDirTimer();
            ChangeDirTo( mAsyncGotoFavDirTimerPath );
            SaveDefaultDir( mAsyncGotoFavDirTimerPath );
        }
    };

    private Handler mLoginHandler = new Handler();

    /**
     * Opens the login screen with request code 99999; onActivityResult treats a cancelled result
     * as leaving browsing altogether.
     */
    private Runnable loginRunnable = new Runnable()
    {
        public void run()
        {
            login_screen.InitValues(mThis, g_szAddress);
            Intent i = null;
            i = new Intent( mThis, login_screen.class );
            startActivityForResult( i, 99999 );
        }
    };

    /**
     * A new PollStateTask is created on every run because an AsyncTask instance can be executed
     * only once; doInBackground ignores the "??" argument.
     */
    private Runnable runnable = new Runnable()
    {
        public void run()
        {
            mPollStateTask = new PollStateTask();
            mPollStateTask.mMainContext = mThis;
            mPollStateTask.execute( "??" );
        }
    };

    /**
     * The casts throw ClassCastException unless the contexts really are main and remote_main
     * instances.
     */
    public static void InitContexts( Context applicationContext, Context remoteContext )
    {
        mainContext = (main)applicationContext;
        remoteMainContext = (remote_main)remoteContext;
    }

    public static void InitComputerValues( String address, String computerID )
    {
        g_szAddress = address;
        g_szComputerID = computerID;
    }

    /**
     * Shows exactly one of the two search bars; when the mode has just changed the list is rebuilt
     * so the filter is applied or removed.
     */
    private void UpdateSearchBar( boolean bStateChanged )
    {
        RelativeLayout rlOff = (RelativeLayout)findViewById( R.id.searchOff );
        RelativeLayout rlOn = (RelativeLayout)findViewById( R.id.searchOn );

        rlOff.setVisibility( bSearchModeOn ? View.INVISIBLE : View.VISIBLE );
        rlOn.setVisibility( bSearchModeOn ? View.VISIBLE : View.INVISIBLE );

        if( bStateChanged )
        {
            UpdateBrowse(true);
        }
    }

    /**
     * Infers the keyboard state from layout size: if the footer's bottom plus 50 px is above the
     * screen height, the window has shrunk. Example: on a 1920 px screen a footer ending at 1900
     * gives 1950, not below 1920, so closed; ending at 1100 gives 1150, so open. Returns false
     * when no footer is found.
     */
    public boolean IsSoftKeyboardOpen()
    {
        boolean bRes = false;

        RelativeLayout v = (RelativeLayout) findViewById( R.id.footer );

        if( v != null)
        {
            int bottom = v.getBottom();

            bottom += 50;

            int h = getResources().getDisplayMetrics().heightPixels;

            if( bottom < h )
            {
                bRes = true;
            }
        }

        return bRes;
    }

    /**
     * toggleSoftInput flips the current state, so the state is checked first to avoid closing a
     * keyboard that is already open.
     */
    public void takeKeyboardUp()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
        if( imm != null )
        {
            boolean bIsOpen = IsSoftKeyboardOpen();

            if( !bIsOpen )
            {
                InputMethodManager mgr = (InputMethodManager) this.getSystemService( INPUT_METHOD_SERVICE );
                mgr.toggleSoftInput(0, 0);
            }
        }
    }

    /**
     * Same check as takeKeyboardUp, reversed, so a closed keyboard is not opened by the toggle.
     */
    public void takeKeyboardDown()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
        if( imm != null )
        {
            boolean bIsOpen = IsSoftKeyboardOpen();

            if( bIsOpen )
            {
                InputMethodManager mgr = (InputMethodManager) this.getSystemService( INPUT_METHOD_SERVICE );
                mgr.toggleSoftInput(0, 0);
            }
        }
    }

    /**
     * Only a real change of mode clears the query, moves focus and toggles the keyboard; repeated
     * calls with the same value just refresh the bar visibility.
     */
    private void HandleSearchMode( boolean bOn )
    {
        boolean bStateChanged = bSearchModeOn != bOn;

        bSearchModeOn = bOn;

        UpdateSearchBar(bStateChanged);

        if( bStateChanged )
        {
            if( bSearchModeOn )
            {
                EditText et = (EditText)findViewById( R.id.EditSearch );
                et.setText("");
                et.requestFocus();
                takeKeyboardUp();
            }
            else
            {
                takeKeyboardDown();
            }
        }
    }

    /**
     * Copies the saved default folder into the last-folder key so onCreate starts there, and loads
     * the cached root and drives paths. InitComputerValues must run first because the keys contain
     * the computer ID, e.g. ID "7" gives "defaultDir7" and "lastDir7".
     */
    public static void InitBrowseDir( Context ctx )
    {
        String val = Prefs.getStringPref(ctx, GetDefaultDirParamName(), "");

        Prefs.setStringPref( ctx, GetLastDirParamName(), val );

        g_szRootDir = Prefs.getStringPref(ctx, GetRootDirParamName(), "");
        g_szDrivesDir = Prefs.getStringPref(ctx, GetDrivesDirParamName(), "");
    }

    private void SaveRootDir()
    {
        Prefs.setStringPref( this, GetRootDirParamName(), g_szRootDir );
    }

    private void SaveDrivesDir()
    {
        Prefs.setStringPref( this, GetDrivesDirParamName(), g_szDrivesDir );
    }

    /**
     * Preference key names are fixed prefixes followed by the computer ID, one set per computer.
     */
    private static String GetRootDirParamName()
    {
        return String.format( "rootDir%s", g_szComputerID );
    }

    private static String GetDrivesDirParamName()
    {
        return String.format( "drivesDir%s", g_szComputerID );
    }

    private static String GetDefaultDirParamName()
    {
        return String.format( "defaultDir%s", g_szComputerID );
    }

    private static String GetLastDirParamName()
    {
        return String.format( "lastDir%s", g_szComputerID );
    }

    /**
     * Leaves search mode and cancels both pending navigation and polling so no network work runs
     * while paused.
     */
    public void onPause()
    {
        super.onPause();

        HandleSearchMode( false );
        StopAsyncGotoFavDirTimer();
        StopGetStateLoop();
    }

    /**
     * Rebinds the adapter to the current items and restarts polling after 10 ms, which also
     * resumes the loop stopped in onPause.
     */
    public void onResume()
    {
        super.onResume();

        mThis = this;

        PullToRefreshListView lv = (PullToRefreshListView)findViewById( R.id.PlaylistList );
        ListView realLv = lv.getRefreshableView();
        realLv.setAdapter(new BrowseListAdapter(this, mBrowseListItems));

        StartAsyncGetFiles( 10 );
    }

    /**
     * Stopping first keeps at most one pending runnable and one live task at a time.
     */
    private void StartAsyncGetFiles( long delay )
    {
        StopGetStateLoop();
        mHandler.postDelayed( runnable, delay );
    }

    /**
     * Removes a pending start and cancels a running task; cancel(true) may interrupt the worker,
     * and onPostExecute also checks isCancelled before acting.
     */
    private void StopGetStateLoop()
    {
        mHandler.removeCallbacks( runnable );

        if( mPollStateTask != null )
            mPollStateTask.cancel( true );
    }

    /**
     * Two entries match only if ext, name, path and type are all equal ignoring case; every other
     * branch sets false.
     */
    private boolean IsSame( sBrowseListEntry s1, sBrowseListEntry s2 )
    {
        boolean bRes = true;

        if( s1.ext.equalsIgnoreCase( s2.ext ) )
            if( s1.name.equalsIgnoreCase( s2.name ) )
                if( s1.path.equalsIgnoreCase( s2.path ) )
                    if( s1.type.equalsIgnoreCase( s2.type ) )
                        bRes = true;
                    else
                        bRes = false;
                else
                    bRes = false;
            else
                bRes = false;
        else
            bRes = false;

        return bRes;
    }

    /**
     * Reports a change when the sizes differ, when both lists are empty, or when any entry at the
     * same index differs. Example: previous 5 entries and new 6 gives true; two empty lists also
     * give true, so an empty folder is redrawn on each poll. On true the snapshot is replaced, so
     * the next identical poll returns false.
     */
    private boolean MovieListChanged()
    {
        boolean bRes = false;

        if( myFoundBrowseItems.size() != myPrevFoundBrowseItems.size() )
            bRes = true;
        else
        {
            int tot = myFoundBrowseItems.size();
            if( tot == 0 )
                bRes = true;
            else
            {
                for( int i = 0; i < tot; i++ )
                {
                    sBrowseListEntry rec1 = myFoundBrowseItems.get(i);
                    sBrowseListEntry rec2 = myPrevFoundBrowseItems.get(i);

                    if( !IsSame( rec1, rec2 ) )
                    {
                        bRes = true;
                        break;
                    }
                }
            }
        }

        if( bRes )
            CopyFilesList( myPrevFoundBrowseItems, myFoundBrowseItems );

        return bRes;
    }

    /**
     * Builds new entry objects rather than sharing them, so later changes to records in src do not
     * reach trg. Null lists make it return with trg untouched.
     */
    private void CopyFilesList( ArrayList<sBrowseListEntry> trg, ArrayList<sBrowseListEntry> src )
    {
        if( (trg == null) || (src == null) )
            return;

        trg.clear();

        int tot = src.size();
        for( int i = 0; i < tot; i++ )
        {
            sBrowseListEntry rec1 = new sBrowseListEntry();
            sBrowseListEntry rec2 = src.get(i);

            rec1.ext = rec2.ext;
            rec1.name = rec2.name;
            rec1.path = rec2.path;
            rec1.type = rec2.type;

            trg.add( rec1 );
        }
    }

    /**
     * Tints the icon and shows a halo while pressed; returning false leaves the touch unconsumed,
     * so the click listener still fires.
     */
    public void InitSmallImageButton( int id )
    {
        ImageButton ib = (ImageButton)findViewById( id );
        ib.setColorFilter( getResources().getColor(R.color.blue_vlc_streamer) );
        ib.setOnTouchListener( new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent evt) {
                if( evt.getAction() == MotionEvent.ACTION_DOWN )
                {
                    v.setBackgroundResource(R.drawable.button_halo);
                }
                if( evt.getAction() == MotionEvent.ACTION_UP )
                {
                    v.setBackgroundResource(0);
                }
                return false;
            }
        });
    }

    /**
     * Same press halo as InitSmallImageButton, without the tint.
     */
    public void InitHugeImageButton( int id )
    {
        ImageButton ib = (ImageButton)findViewById( id );

        ib.setOnTouchListener( new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent evt) {
                if( evt.getAction() == MotionEvent.ACTION_DOWN )
                {
                    v.setBackgroundResource(R.drawable.button_halo);
                }
                if( evt.getAction() == MotionEvent.ACTION_UP )
                {
                    v.setBackgroundResource(0);
                }
                return false;
            }
        });
    }

    /**
     * The session started here is ended in onStop, keeping the two calls paired per visible
     * period.
     */
    public void onStart()
    {
        super.onStart();
        FlurryProxy.onStartSession(this, main.GetFlurryKey());

        FlurryProxy.onEvent(this, "browse view", new HashMap<String, String>());
    }

    public void onStop()
    {
        super.onStop();
        FlurryProxy.onEndSession(this);
    }

    /**
     * Reads the last folder saved by InitBrowseDir or ChangeDirTo, wires every button and list
     * listener, and starts with the search bar hidden; polling starts later in onResume.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        mThis = this;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.remote_browse);

        g_szCurrentDir = Prefs.getStringPref( this, GetLastDirParamName(), "" );

        Button btnStartSearch = (Button)findViewById( R.id.btnStartSearch );
        btnStartSearch.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                HandleSearchMode( true );
            }
        } );

        ImageButton btnStopSearch = (ImageButton)findViewById( R.id.btnStopSearch );
        InitHugeImageButton( R.id.btnStopSearch );
        btnStopSearch.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                HandleSearchMode( false );
            }
        } );

        ImageButton btnSetDefault = (ImageButton)findViewById( R.id.btnSetDefault );
        InitSmallImageButton( R.id.btnSetDefault );
        btnSetDefault.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                HandleSetDefault();
            }
        } );

        ImageButton btnDrive = (ImageButton)findViewById( R.id.btnDrive );
        InitSmallImageButton( R.id.btnDrive );
        btnDrive.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                HandleDrive();
            }
        } );

        ImageButton btnHome = (ImageButton)findViewById( R.id.btnHome );
        InitSmallImageButton( R.id.btnHome );
        btnHome.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                HandleHome();
            }
        } );

        ImageButton btnUpDir = (ImageButton)findViewById( R.id.btnUpDir );
        InitSmallImageButton( R.id.btnUpDir );
        btnUpDir.setOnClickListener( new View.OnClickListener()
        {
            public void onClick(View v)
            {
                HandleUpDir();
            }
        } );

        PullToRefreshListView lv = (PullToRefreshListView)findViewById( R.id.PlaylistList );
        ListView realLv = lv.getRefreshableView();
        // Stores the release X position; returning false lets the list still handle the touch as
        // an item click.
        realLv.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP: {
                        clickXpos = (int) event.getX();
                    }
                    break;
                }

                return false;
            }
        });
        realLv.setOnItemClickListener( new AdapterView.OnItemClickListener(){
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                // position 0 is the pull-to-refresh header
                if( position != 0 )
                {
                    // After skipping the header, the position indexes mBrowseListItems directly.
                    position--;
                    // Guards against taps on rows beyond the current item list, such as any list
                    // footer.
                    if( position < mBrowseListItems.size() )
                        HandlePressOnBrowse(position);
                }
            }
        } );

        // A pull restarts polling at once; onPostExecute calls onRefreshComplete to hide the
        // indicator.
        lv.setOnRefreshListener( new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                StartAsyncGetFiles( 10 );
            }
        } );

        EditText et = (EditText)findViewById( R.id.EditSearch );
        // Each text change rebuilds the list with the new filter, so filtering is live per
        // keystroke.
        et.addTextChangedListener( new TextWatcher(){
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){
                UpdateBrowse(true);
            }
        } );

        // bSearchModeOn is already false here, so this only sets the bar visibility without
        // touching the keyboard or list.
        HandleSearchMode( false );
    }

    /**
     * Leaves search mode first, then navigates for dir, network or library rows (including "Up..")
     * and opens create_movie_screen for every other type, e.g. video, disk or the DVD row, with
     * request code 99998.
     */
    private void HandlePressOnBrowse( int pos )
    {
        sBrowseListEntry rec = mBrowseListItems.get(pos);
        Intent i;
        HandleSearchMode( false );

        if( rec != null )
        {
            if( (rec.type.equalsIgnoreCase("dir")) ||
                (rec.type.equalsIgnoreCase("network")) ||
                (rec.type.equalsIgnoreCase("library")) )
            {
                ChangeDirTo( rec.path );
            }
            else
            {
                create_movie_screen.InitValues( mainContext, rec.path, rec.type, g_szAddress );

                i = new Intent( this, create_movie_screen.class );

                startActivityForResult(i, 99998);
            }
        }
    }

    /**
     * Ignores null and the folder already shown (compared ignoring case). Otherwise saves it as
     * the last folder, empties both the visible list and the snapshot, rebinds an empty adapter so
     * old rows vanish at once, and polls the new folder after 10 ms.
     */
    private void ChangeDirTo( String trg )
    {
        if( trg != null )
            if( (g_szCurrentDir == null) || (!g_szCurrentDir.equalsIgnoreCase(trg)) )
            {
                g_szCurrentDir = trg;
                SaveCurrentDir();

                TextView tv = (TextView)findViewById( R.id.textFolder );
                tv.setText( g_szCurrentDir );

                mBrowseListItems.clear();
                myPrevFoundBrowseItems.clear();

                PullToRefreshListView lv = (PullToRefreshListView)findViewById( R.id.PlaylistList );
                ListView realLv = lv.getRefreshableView();
                realLv.setAdapter(new BrowseListAdapter(this, mBrowseListItems));

                StartAsyncGetFiles( 10 );
            }
    }

    /**
     * Only acts while a navigation is pending, then marks none pending.
     */
    private void StopAsyncGotoFavDirTimer()
    {
        if( mAsyncGotoFavDirTimerStartTime != 0 )
        {
            mAsyncGotoFavDirTimerHandler.removeCallbacks( mAsyncGotoFavDirTimerTask );
            mAsyncGotoFavDirTimerStartTime = 0;
        }
    }

    /**
     * Navigation to the chosen favorite runs 20 ms later through the handler instead of inside
     * onActivityResult; any earlier pending request is dropped first.
     */
    private void StartAsyncGotoFavDirTimer( String path )
    {
        long delay = 20;

        StopAsyncGotoFavDirTimer();

        mAsyncGotoFavDirTimerPath = path;
        mAsyncGotoFavDirTimerStartTime = System.currentTimeMillis();
        mAsyncGotoFavDirTimerHandler.removeCallbacks(mAsyncGotoFavDirTimerTask);
        mAsyncGotoFavDirTimerHandler.postDelayed(mAsyncGotoFavDirTimerTask, delay);
    }

    /**
     * Request 1 is the favorites screen, 99998 the movie screen, and 99999 the login screen.
     */
    public void onActivityResult( int requestCode, int resultCode, Intent resultData )
    {
        switch (requestCode)
        {
            case 1:
            {
                if( resultCode == 1 )
                    StartAsyncGotoFavDirTimer( remote_favorites.getSelectedFavDir() );
            }
            break;

            case 99998:
            {
                // Results 1 and 2 from the movie screen are passed on to this activity's caller
                // and this screen closes; other results keep browsing.
                boolean bVoid = false;
                int reqRes = 0;
                switch( resultCode )
                {
                    case 1:
                        bVoid = true; reqRes = 1;
                        break;
                    case 2:
                        bVoid = true; reqRes = 2;
                        break;
                }

                if( bVoid )
                {
                    setResult(reqRes);
                    finish();
                }
            }
            break;
            // Cancelling login closes both this screen and remote_main.
            case 99999:
                if( resultCode == RESULT_CANCELED )
                {
                    finish();
                    remoteMainContext.finish();
                }
                break;
        }
    }

    /**
     * The login screen opens 500 ms later through its own handler.
     */
    private void OpenLoginScreen()
    {
        int dValue = 500;

        mLoginHandler.postDelayed( loginRunnable, dValue );
    }

    /**
     * Takes the last path part as the favorite's display name, trying "/" first and then
     * backslash. Example: "C:\Movies\Kids" has no "/", so the backslash split gives "Kids". For
     * "/" both splits leave fewer than two parts, so the whole string is the name. An empty folder
     * opens no screen.
     */
    private void HandleSetDefault()
    {
        String szName = null;

        if( g_szCurrentDir != null )
        {
            String[] afileParts = g_szCurrentDir.split( "/" );
            if( afileParts.length < 2 )
                afileParts = g_szCurrentDir.split( "\\\\" );
            if( afileParts.length >= 2 )
                szName = afileParts[afileParts.length-1];
            else
                szName = g_szCurrentDir;
            if( (g_szCurrentDir != null) && (g_szCurrentDir.length() > 0) )
            {
                Intent i;
                remote_favorites.InitFavoritesScreenValues( mainContext, g_szCurrentDir, szName, g_szComputerID );
                i = new Intent( this, remote_favorites.class );
                startActivityForResult(i, 1);
            }
        }
    }

    private void SaveDefaultDir( String newVal )
    {
        Prefs.setStringPref( this, GetDefaultDirParamName(), newVal );
    }

    private void SaveCurrentDir()
    {
        Prefs.setStringPref( this, GetLastDirParamName(), g_szCurrentDir );
    }

    /**
     * "...drives..." is a special token sent to the server as the folder; UpdateBrowse labels it
     * "Drives".
     */
    private void HandleDrive()
    {
        ChangeDirTo( "...drives..." );
    }

    /**
     * Removes the last "/"-separated part, ignoring one trailing slash. Examples: "/a/b/" gives
     * "/a"; "/a" gives "/"; "abc" gives ""; "/" stays "/".
     */
    private String stringByDeletingLastPathComponent( String in_src )
    {
        String s = null;

        if( in_src == null )
            s = "";
        else
        {
            if( in_src.length() == 0 )
                s = "";
            else
            {
                if( in_src.equalsIgnoreCase("/") )
                    s = "/";
                else
                {
                    String src = in_src;

                    if( src.endsWith("/") )
                        src = src.substring( 0, src.length()-1 );

                    int index = src.lastIndexOf("/");

                    if (index == -1)
                        s = "";
                    else if (index == 0)
                        s = "/";
                    else
                        s = src.substring(0, index);
                }
            }
        }

        return s;
    }

    /**
     * Parent of the current folder, where an empty parent becomes "/". Example: "C:\Movies" has no
     * "/", so the parent is "" and the result is "/"; "//server/share" gives "//server", and
     * "//server" gives "/".
     */
    private String winStringByDeletingLastPathComponent()
    {
        String newString = null;

        if( g_szCurrentDir == null )
            newString = "";
        else
        {
            boolean doubleSlashStart = g_szCurrentDir.startsWith( "//" );

            newString = stringByDeletingLastPathComponent( g_szCurrentDir );

            if( newString.length() == 0 )
            {
                if( !g_szCurrentDir.equalsIgnoreCase("/") )
                    newString = "/";
            }

            // keep the leading "//" of network paths
            if( doubleSlashStart )
                if( (!newString.equalsIgnoreCase("/")) && (!newString.startsWith("//")) )
                    newString = String.format( "/%s", newString );
        }

        return newString;
    }

    /**
     * Navigation uses ChangeDirTo, so at "/" the parent is the same folder and nothing happens.
     */
    private void HandleUpDir()
    {
        ChangeDirTo( winStringByDeletingLastPathComponent() );
    }

    /**
     * Goes to the cached root; ChangeDirTo ignores it while it is still null.
     */
    private void HandleHome()
    {
        ChangeDirTo( g_szRootDir );
    }

    /**
     * One listing row; ext is the text after the last dot of path, case kept, and is empty when
     * there is no dot.
     */
    static class sBrowseListEntry
    {
        String type = null;
        String path = null;
        String name = null;
        String ext = null;
    }

    /**
     * Non-static inner task, so it reads and writes the activity's fields directly. mReadFiles is
     * filled on the worker thread and read in onPostExecute on the main thread.
     */
    public class PollStateTask extends AsyncTask<String, Integer, String>
    {
        public remote_browse mMainContext;
        private ArrayList<sBrowseListEntry> mReadFiles = new ArrayList<sBrowseListEntry>();

        protected void onProgressUpdate( Integer ... progress )
        {
        }

        /**
         * A null result (cancelled during a request, or a null response body) ends the loop
         * without rescheduling.
         */
        protected void onPostExecute( String res )
        {
            if( res == null )
                return;

            if( isCancelled() )
                return;

            PullToRefreshListView lv = (PullToRefreshListView)findViewById( R.id.PlaylistList );
            lv.onRefreshComplete();

            // Entries are ordered "Up.." first, then the DVD row if present, then the server
            // listing, since both synthetic rows are inserted at index 0. UpdateBrowse(false)
            // redraws only when MovieListChanged finds a difference, and the poll repeats every
            // 2500 ms.
            if( res.equalsIgnoreCase("ok") )
            {
                mMainContext.CopyFilesList( mMainContext.myFoundBrowseItems, mReadFiles );
                addDVDItemIfNeeded( myFoundBrowseItems );
                sBrowseListEntry rec = new sBrowseListEntry();
                rec.ext = "";
                rec.name = "Up..";
                rec.path = winStringByDeletingLastPathComponent();
                rec.type = "dir";
                mMainContext.myFoundBrowseItems.add( 0, rec );
                mMainContext.UpdateBrowse(false);
                mMainContext.StartAsyncGetFiles( 2500 );
            }
            else if( res.startsWith("errorMessage:") && res.contains("not found") )
            {
                // A missing folder sends the user to the root, and if it was this computer's
                // default the default is reset to the root too.
                Toast toast = Toast.makeText(mMainContext, mMainContext.getString(R.string.dir_dont_exist_going_to_home), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                String szDefaultDir = Prefs.getStringPref( mMainContext, GetDefaultDirParamName(), "" );
                if( szDefaultDir.equalsIgnoreCase( g_szCurrentDir ) )
                    SaveDefaultDir( g_szRootDir );

                ChangeDirTo( g_szRootDir );
            }
            else if( res.equalsIgnoreCase("error") || res.equalsIgnoreCase("timeout") )
            {
                // Network errors and timeouts keep polling at the normal interval.
                mMainContext.StartAsyncGetFiles( 2500 );
            }
            else
            {
                // Any other result, such as the body of a 401 reply, is treated as a need to log
                // in.
                mMainContext.OpenLoginScreen();
            }
        }

        /**
         * Root and drives paths are asked for only while empty or null and saved after each
         * request; an empty current folder falls back to the root before the listing is fetched.
         */
        protected String doInBackground( String ... mode )
        {
            String szResp = null;

            if( (g_szRootDir == null) || (g_szRootDir.length() == 0) )
            {
                g_szRootDir = GetPath( g_szAddress, "...home..." );
                SaveRootDir();
            }

            if( (g_szDrivesDir == null) || (g_szDrivesDir.length() == 0) )
            {
                g_szDrivesDir = GetPath( g_szAddress, "...drives..." );
                SaveDrivesDir();
            }

            if( (g_szCurrentDir == null) || (g_szCurrentDir.length() == 0) )
                g_szCurrentDir = g_szRootDir;

            szResp = GetVLCBrowse( g_szAddress, g_szCurrentDir );

            return szResp;
        }

        /**
         * Returns "ok" with mReadFiles filled, "timeout", "errorMessage:" plus the server text,
         * the body of a 401 reply, null if cancelled, or "error" for a missing result or bad JSON.
         */
        private String GetVLCBrowse( String ip, String dir )
        {
            String myurl = String.format("%ssecure?command=browse&dir=%s", main.baseAddress(ip), Uri.encode(dir) );

            mReadFiles.clear();

            CommandResult cr = Command.SendCommandWithAuth( mMainContext, myurl, ip, null, true, new AtomicBoolean(), null);

            if( isCancelled() )
                return null;

            if( cr != null )
            {
                if( cr.HttpCode == HttpURLConnection.HTTP_UNAUTHORIZED ) // unauthorized..
                    return cr.response;

                if( cr.response != null )
                {
                    if( cr.response.equalsIgnoreCase("timeout") )
                        return cr.response;

                    try
                    {
                        JSONObject dict = new JSONObject( cr.response );
                        if( dict != null )
                        {
                            JSONArray arr = null;
                            // getString throws when "errorMessage" is absent, which is the normal
                            // case; the catch lets parsing continue to "files".
                            try
                            {
                                String err = dict.getString( "errorMessage" );
                                if( (err != null) && (err.length() > 0) )
                                {
                                    return "errorMessage:" + err;
                                }
                            }
                            catch( JSONException e )
                            {
                            }
                            // A missing "files" array throws, which the outer catch turns into
                            // "error".
                            arr = dict.getJSONArray( "files" );

                            if( arr != null )
                            {
                                int tot = arr.length();
                                for( int i = 0; i < tot; i++ )
                                {
                                    JSONObject recDict = arr.getJSONObject( i );
                                    if( recDict != null )
                                    {
                                        sBrowseListEntry br = new sBrowseListEntry();
                                        br.name = recDict.getString( "name" );
                                        br.path = recDict.getString( "path" );
                                        br.type = recDict.getString( "type" );
                                        int dotIndex = br.path.lastIndexOf( "." );
                                        if( dotIndex != -1 )
                                            br.ext = br.path.substring( dotIndex+1 );
                                        else
                                            br.ext = "";

                                        // Only directory, library, network, disk and video rows
                                        // are kept. Example: "movie.MKV" has ext "MKV" and maps to
                                        // video, so it is kept; "song.mp3" maps to music and is
                                        // dropped; type "dir" maps to directory.
                                        String szFileType = GetFileType( br.type, br.ext );
                                        if( szFileType.equalsIgnoreCase("directory") ||
                                            szFileType.equalsIgnoreCase("library") ||
                                            szFileType.equalsIgnoreCase("network") ||
                                            szFileType.equalsIgnoreCase("disk") ||
                                            szFileType.equalsIgnoreCase("video") )
                                        {
                                            mReadFiles.add(br);
                                        }
                                    }
                                }
                                return "ok";
                            }
                        }
                    }
                    catch( JSONException e )
                    {
                    }
                }
            }

            return "error";
        }

        private void addDVDItemIfNeeded( ArrayList<sBrowseListEntry> files )
        {
            boolean bAudioTSFound = false;
            boolean bVideoTSFound = false;

            for( sBrowseListEntry rec : files )
            {
                if( rec.name.equalsIgnoreCase("audio_ts") )
                    bAudioTSFound = true;
                if( rec.name.equalsIgnoreCase("video_ts") )
                    bVideoTSFound = true;
            }

            if( bAudioTSFound || bVideoTSFound )
            {
                String szEncodedPath = String.format( "dvdsimple:///%s", g_szCurrentDir );

                sBrowseListEntry newRec = new sBrowseListEntry();
                newRec.name = getString( R.string.play_dvd );
                newRec.path = szEncodedPath;
                newRec.ext = "dvd";
                newRec.type = "dvd";

                files.add( 0, newRec );
            }
        }

        /**
         * Resolves a special token such as "...home..." to a real path read from the "root" field
         * of the JSON reply. Returns null when cancelled, on no reply or on bad JSON.
         */
        private String GetPath( String ip, String specialDir )
        {
            String myurl = String.format("%ssecure?command=getpath&dir=%s", main.baseAddress(ip), specialDir );

            CommandResult cr = Command.SendCommandWithAuth(mMainContext, myurl, ip, null, false, new AtomicBoolean(), null);

            if( isCancelled() )
                return null;

            if( cr != null )
            {
                if( cr.response != null )
                {
                    Log.i("*** streamer ***", String.format("resp=%s", cr));

                    try
                    {
                        JSONObject dict = new JSONObject( cr.response );
                        if( dict != null )
                        {
                            String path = dict.getString( "root" );
                            if( path != null )
                            {
                                Log.i("*** streamer ***", String.format("result=%s", path));
                                return path;
                            }
                        }
                    }
                    catch( JSONException e )
                    {
                    }
                }
            }

            return null;
        }
    }

    /**
     * Row view references; getView inflates a new row each time and stores the holder as the tag.
     */
    static class BrowseListViewHolder
    {
        TextView text;
        ImageView icon;
        ImageView otherAction;
    }

    /**
     * Special types (dvd, library, network, networkStatus) are returned unchanged, "dir" and
     * "directory" become "directory", and anything else is classified by extension in the order
     * music, video, photo, playlist, then "iso" as disk, else "file". Example: "rm" is in both the
     * music and video lists, and music is checked first, so it returns "music".
     */
    public static String GetFileType( String type, String fileExt )
    {
        if( type.equalsIgnoreCase("dvd") ||
            type.equalsIgnoreCase("library") ||
            type.equalsIgnoreCase("network") ||
            type.equalsIgnoreCase("networkStatus")
            )
            return type;

        if( type.equalsIgnoreCase("directory") )
            type = "directory";
        else if( type.equalsIgnoreCase("dir") )
            type = "directory";
        else
        {
            // the extension lists end with a null sentinel
            String[] musicArray = new String[] { "aa", "aac", "amr", "cue", "flac", "ogg", "midi", "m4a", "mka", "mp3", "mp2", "ra", "ram", "rm", "tta", "wav", "wma", null };
            // Each extension list ends with null, which stops its loop; comparisons ignore case.
            for( int i = 0; musicArray[i] != null; i++ )
            if( musicArray[i].equalsIgnoreCase(fileExt) )
            {
                type = "music";
                return type;
            }

            String[] videoArray = new String[] { "3gp", "asx", "avi", "bsf", "divx", "dmg", "dvr-ms", "enc", "flv", "m2t", "m2ts", "m2v", "m4b", "m4v", "mp4", "mkv", "mov", "mpg", "mpeg", "mts", "ogm", "rar", "rec", "rm", "rmvb", "trp", "ts", "vdr", "vob", "webm", "wmv", "wtv", "xvid", null };
            for( int i = 0; videoArray[i] != null; i++ )
            if( videoArray[i].equalsIgnoreCase(fileExt) )
            {
                type = "video";
                return type;
            }

            String[] photoArray = new String[] { "png", "jpg", "jpeg", "tiff", "bmp", null };
            for( int i = 0; photoArray[i] != null; i++ )
            if( photoArray[i].equalsIgnoreCase(fileExt) )
            {
                type = "photo";
                return type;
            }

            String[] playlistArray = new String[] { "m3u", "xspf", null };
            for( int i = 0; playlistArray[i] != null; i++ )
            if( playlistArray[i].equalsIgnoreCase(fileExt) )
            {
                type = "playlist";
                return type;
            }

            if( "iso".equalsIgnoreCase(fileExt) )
            {
                type = "disk";
                return type;
            }

            type = "file";
        }

        return type;
    }

    /**
     * Rows currently shown; list position minus the pull-to-refresh header indexes it, and the
     * adapter holds this same list object.
     */
    public ArrayList<sBrowseListEntry> mBrowseListItems = new ArrayList<sBrowseListEntry>();

    private void AddBrowseListEntry( String type, String path, String name, String extension )
    {
        sBrowseListEntry rec = new sBrowseListEntry();
        rec.type = type;
        rec.path = path;
        rec.name = name;
        rec.ext = extension;
        mBrowseListItems.add( rec );
    }

    /**
     * With bForceUpdate true, MovieListChanged is skipped by short-circuit evaluation, so the
     * snapshot is not updated on forced redraws. Search mode keeps rows whose name contains the
     * query ignoring case; an empty query keeps all. Example: "kid" keeps "Kids Movies" but drops
     * "Up..". A new adapter is set each time.
     */
    private void UpdateBrowse( boolean bForceUpdate )
    {
        if( bForceUpdate || MovieListChanged() )
        {
            TextView tv = (TextView)findViewById( R.id.textFolder );

            if( g_szCurrentDir.equals("...drives...") )
                tv.setText( "Drives" );
            else
                tv.setText( g_szCurrentDir );

            mBrowseListItems.clear();

            if( bSearchModeOn )
            {
                EditText et = (EditText)findViewById( R.id.EditSearch );
                String filter = et.getText().toString().toLowerCase();

                for( int i = 0; i < myFoundBrowseItems.size(); i++ )
                {
                    sBrowseListEntry rec = myFoundBrowseItems.get(i);
                    if( filter.length() == 0 )
                    {
                        AddBrowseListEntry( rec.type, rec.path, rec.name, rec.ext );
                    }
                    else
                    {
                        if( rec.name.toLowerCase().contains( filter ) )
                            AddBrowseListEntry( rec.type, rec.path, rec.name, rec.ext );
                    }
                }
            }
            else
            {
                int tot = myFoundBrowseItems.size();
                for( int i = 0; i < tot; i++ )
                {
                    AddBrowseListEntry( myFoundBrowseItems.get(i).type, myFoundBrowseItems.get(i).path, myFoundBrowseItems.get(i).name, myFoundBrowseItems.get(i).ext );
                }
            }

            PullToRefreshListView lv = (PullToRefreshListView)findViewById( R.id.PlaylistList );
            ListView realLv = lv.getRefreshableView();

            realLv.setAdapter(new BrowseListAdapter(this, mBrowseListItems));
        }
    }

    /**
     * Shows the list passed in without copying it; getItem and getItemId both return the position.
     */
    private static class BrowseListAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        public ArrayList<sBrowseListEntry> mEntries;
        private Context ctx;

        public BrowseListAdapter(Context context, ArrayList<sBrowseListEntry> entries){
            mInflater = LayoutInflater.from(context);
            this.mEntries = entries;
            ctx = context;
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

        public View getView( int position, View convertView, ViewGroup parent )
        {
            BrowseListViewHolder holder = new BrowseListViewHolder();

            View view = mInflater.inflate(R.layout.browse_list_item, null);
            holder.icon = (ImageView)view.findViewById( R.id.icon );
            holder.text = (TextView)view.findViewById( R.id.text );
            holder.otherAction = (ImageView)view.findViewById( R.id.OtherAction );

            holder.icon.setColorFilter( ctx.getResources().getColor(R.color.blue_vlc_streamer) );

            view.setTag(holder);

            holder.text.setText( mEntries.get( position ).name );

            // Icons come from the mapped type, not the raw one; video rows also get a play icon on
            // the right.
            String type = GetFileType( mEntries.get( position ).type, mEntries.get( position ).ext );


            if( type.equalsIgnoreCase("video") )
                holder.otherAction.setImageResource( R.drawable.browse_play );
            else
                holder.otherAction.setImageResource( 0 );

            // The checks are independent, so a later match would override an earlier one. Music,
            // photo and playlist types match none and get no icon call.
            if( type.equalsIgnoreCase("unknown") || type.equalsIgnoreCase("file") )
                holder.icon.setImageResource( R.drawable.browse_unknown );
            if( type.equalsIgnoreCase("directory") )
                holder.icon.setImageResource( R.drawable.browse_folder );
            if( type.equalsIgnoreCase("dir") )
                holder.icon.setImageResource( R.drawable.browse_folder );
            if( type.equalsIgnoreCase("dvd") )
                holder.icon.setImageResource( R.drawable.browse_dvd );
            if( type.equalsIgnoreCase("library") )
                holder.icon.setImageResource( R.drawable.browse_folder_library );
            if( type.equalsIgnoreCase("network") )
                holder.icon.setImageResource( R.drawable.browse_folder_network );
            if( type.equalsIgnoreCase("networkStatus") )
                holder.icon.setImageResource( R.drawable.browse_folder_network );
            if( type.equalsIgnoreCase("video") )
                holder.icon.setImageResource( R.drawable.browse_movie );
            if( type.equalsIgnoreCase("disk") )
                holder.icon.setImageResource( R.drawable.browse_diskimage );

            return view;
        }
    }

    /**
     * Back first leaves search mode and consumes the key; only a back press outside search mode
     * reaches the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg)
    {
        boolean retVal = true;

        switch( keyCode )
        {
            case KeyEvent.KEYCODE_BACK:
                if( bSearchModeOn )
                    HandleSearchMode( false );
                else
                    retVal = super.onKeyDown(keyCode, msg);
                break;
            default:
                retVal = super.onKeyDown(keyCode, msg);
        }

        return retVal;
    }
}

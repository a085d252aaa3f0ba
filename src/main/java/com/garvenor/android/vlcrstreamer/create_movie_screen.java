/*
 * Shows a screen where the user picks stream quality, either as a preset or as separate width,
 * video bitrate and audio bitrate values, and also picks a subtitle and an audio track on scroll
 * wheels. InitValues must set the static path, type and address before the screen opens. onCreate
 * restores the mode, fills the wheels from preferences and starts a background info request that
 * appends the file's subtitle and audio tracks to the two wheel lists. On Watch or Copy,
 * SaveWheels writes the wheel positions to preferences before ComposeCreateCommand reads them back
 * to build a create2 command string, which it stores in preferences for the caller. The screen
 * finishes with result 1 for watching and 2 for a queued copy.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvenor.android.vlcrstreamer.dialog.CustomDirectoryChooserFragment;
import com.garvenor.android.vlcrstreamer.utils.Prefsx;
import com.garvenor.android.vlcrstreamer_free.R;

import java.io.File;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class create_movie_screen extends Activity {

	
	/**
	 * Static and shared by every instance of the screen; onCreate starts the info task, which
	 * reads mPath and g_szAddress, so InitValues must run before the screen is created.
	 */
	private static String mPath;
	private static String mType;
	private static String g_szAddress = "";

	/**
	 * 0 is normal, 1 advanced, 2 subtitles and 3 audio track. onCreate resets it from the stored
	 * mode flag, so only 0 or 1 is ever restored.
	 */
	private static int mCurrentMode = 0;
	/**
	 * UpdateMode changes this only for modes 0 and 1. In modes 2 and 3 it keeps the last
	 * preset-or-advanced choice, and that is the value SaveWheels stores.
	 */
	private static boolean mNormalMode = true;
	
	/**
	 * These lists back the subtitle and audio wheels row by row, so a saved wheel position is also
	 * an index into them. InitWheels seeds the fixed rows and the info task appends server tracks.
	 */
	private ArrayList<sWheelRec>  mSubTitles = new ArrayList<sWheelRec>();
	private ArrayList<sWheelRec>  mAudioTracks = new ArrayList<sWheelRec>();

	/**
	 * Only stores the values in static fields, so they stay in place until the next call replaces
	 * them.
	 */
	public static void InitValues(Context ctx, String path, String type, String ip) {
		mPath = path;
		mType = type;
		g_szAddress = ip;
	}
	
	/**
	 * Shows a halo while the button is pressed and clears it on release. Returning false lets the
	 * normal click listener still fire.
	 */
	public void InitHugeImageButton(int id) {
		ImageButton ib = (ImageButton)findViewById(id);
		ib.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent evt) {
				if (evt.getAction() == MotionEvent.ACTION_DOWN) {
					v.setBackgroundResource(R.drawable.button_halo);
				}
				if (evt.getAction() == MotionEvent.ACTION_UP) {
					v.setBackgroundResource(0);
				}
				return false;
			}});
	}
	
	/**
	 * Opens an analytics session with the app key and logs one event. onStop ends the session.
	 */
	@Override
	public void onStart() {
		super.onStart();
        FlurryProxy.onStartSession(this, main.GetFlurryKey());
        FlurryProxy.onEvent(this, "login screen", new HashMap<String, String>()); 

	}
	
	/**
	 * The button for the current mode is disabled and the others are enabled. Only that mode's
	 * panel is shown, and advanced mode shows two layouts. INVISIBLE keeps the hidden panels'
	 * space in the layout.
	 */
	private void UpdateMode() {
		if (mCurrentMode == 0) {
			mNormalMode = true;
		}
		if (mCurrentMode == 1) {
			mNormalMode = false;
		}
		Button btn = (Button)findViewById(R.id.btnSelectNormal);
		btn.setEnabled(mCurrentMode != 0);
		btn = (Button)findViewById(R.id.btnSelectAdvanced);
		btn.setEnabled(mCurrentMode != 1);
		btn = (Button)findViewById(R.id.btnSelectSubtitles);
		btn.setEnabled(mCurrentMode != 2);
		btn = (Button)findViewById(R.id.btnSelectAudioTrack);
		btn.setEnabled(mCurrentMode != 3);

		LinearLayout rel = (LinearLayout)findViewById(R.id.relWheelNormal);
		rel.setVisibility(mCurrentMode == 0 ? View.VISIBLE : View.INVISIBLE);
		rel = (LinearLayout)findViewById(R.id.relWheelAdvanced);
		rel.setVisibility(mCurrentMode == 1 ? View.VISIBLE : View.INVISIBLE);
		rel = (LinearLayout)findViewById(R.id.relTitlesAdvanced);
		rel.setVisibility(mCurrentMode == 1 ? View.VISIBLE : View.INVISIBLE);
		rel = (LinearLayout)findViewById(R.id.relWheelSubtitles);
		rel.setVisibility(mCurrentMode == 2 ? View.VISIBLE : View.INVISIBLE);
		rel = (LinearLayout)findViewById(R.id.relWheelAudioTrack);
		rel.setVisibility(mCurrentMode == 3 ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Builds 8 characters from a 62-symbol alphabet. For example, val 5 gives '5' (48+5), val 12
	 * gives 'C' (65+2), and val 40 gives 'e' (97+4).
	 */
	static public String createClientId() {
		Random generator = new Random(); 
		StringBuilder randomStringBuilder = new StringBuilder(); 
		int randomLength = 8; 
		char tempChar; 
		for (int i = 0; i < randomLength; i++){ 
			int val = generator.nextInt(10 + 26 + 26);
			if (val < 10) {
				tempChar = (char) (val + 48);		// digits
			} else if (val < 36) {
				tempChar = (char) ((val - 10) + 65);	// big letters
			} else {
				tempChar = (char) ((val - 10 - 26) + 97);	// small letters
			}
			randomStringBuilder.append(tempChar); 
		} 
		return randomStringBuilder.toString();
	}
	
	/**
	 * Returns null instead of throwing when the key is missing, so the caller can fall back to
	 * another field.
	 */
	private String GetStringFromDict(JSONObject dict, String name) {
		String res = null;
		try {
			res = dict.getString(name);
		} catch (Exception e) {
		}
		return res;
	}	
	
	/**
	 * Reads the saved preference indexes, not the wheels, so SaveWheels must run first. Returns
	 * the relative command and also saves it and its client id to preferences.
	 */
	public String ComposeCreateCommand() {
		
		// These values stay in effect when a stored preset index matches none of the cases,
		// including the "???" label.
		int		nWidth = 640;
		int		nAB = 40;
		int		nVB = 600; 
		int		nKeyFrame = 90;
		String	resolutionWeChose = "???";
		String	goodFor = "";
		// The timestamp includes the zone offset and is URI-encoded into the date parameter.
		Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
		Date date = new Date();
		String nowDate = formatter.format(date);
		String  clientId = createClientId();

		// With no stored values the mode is normal and preset 2 applies: audio 100, video 1800,
		// width 960, keyframe 90.
		boolean bNormalMode = Prefs.getBooleanPref(this, "lastWheelMode", true); 
		if (bNormalMode) {
			int	nNormalVal = Prefs.getIntPref(this, "lastWheelNormalState", 2);
			switch(nNormalVal) {
				case 0:
					nAB = 40;
					nVB = 200; 
					nKeyFrame = 45;
					nWidth = 480;
					resolutionWeChose = getString(R.string.normal_low_bandwidth);
					goodFor = getString(R.string.normal_low_bandwidth_tip);
					break;
					
				case 1:
					nAB = 40;
					nVB = 600; 
					nKeyFrame = 90;
					nWidth = 640;
					resolutionWeChose = getString(R.string.normal_normal_resolution);
					goodFor = getString(R.string.normal_normal_resolution_tip);
					break;
					
				case 2:
					nAB = 100;
					nVB = 1800; 
					nKeyFrame = 90;
					nWidth = 960;
					resolutionWeChose = getString(R.string.normal_high_resolution);
					goodFor = getString(R.string.normal_high_resolution_tip);
					break;
					
				case 3:
					nAB = 100;
					nVB = 2500; 
					nKeyFrame = 90;
					nWidth = 1280;
					resolutionWeChose = getString(R.string.normal_very_high_resolution);
					goodFor = getString(R.string.normal_very_high_resolution_tip);
					break;
					
				default:
					break;
			}
			
			// Only the first line of the tip is sent. For example, "Wi-Fi\nmore text" becomes
			// "Wi-Fi", which is then encoded after "&good=".
			int index = goodFor.indexOf("\n");
			if (index != -1) {
				goodFor = goodFor.substring(0, index).trim();
			}
			
			goodFor = "&good="+Uri.encode(goodFor);
			
		} else {
			// Each advanced preference holds a wheel index, and the switch turns it into the real
			// value in the same variable. For example, index 2 becomes 100.
			nAB = Prefs.getIntPref(this, "lastWheelABState", 0);
			switch(nAB) {
				case 0:		// 40
					nAB = 40;
					break;
				case 1:		// 60
					nAB = 60;
					break;
				case 2:		// 100
					nAB = 100;
					break;
				case 3:		// 200
					nAB = 200;
					break;
				default:
					break;
			}
			
			nVB = Prefs.getIntPref(this, "lastWheelVBState", 0);
			switch(nVB) {
				case 0:		// low, 200
					nVB = 200;
					break;
				case 1:		// mid, 600
					nVB = 600;
					break;
				case 2:		// high, 1800
					nVB = 1800;
					break;
				case 3:		// higher, 2500
					nVB = 2500;
					break;
				default:
					break;
			}
			
			// Index 4 maps to width 0, which matches the wheel row for the original size.
			nWidth = Prefs.getIntPref(this, "lastWheelWidthState", 0);
			switch(nWidth) {
				case 0:		// regular, 480
					nWidth = 480;
					break;
				case 1:		// high, 640
					nWidth = 640;
					break;
				case 2:		// higher, 960
					nWidth = 960;
					break;
				case 3:		// hd, 1280
					nWidth = 1280;
					break;
				
				case 4:		// original size, auto
					nWidth = 0;
					break;
				default:
					break;
			}
			
			// The keyframe interval follows the chosen video bitrate: below 240 gives 30, 240 to
			// 439 gives 45, and anything else gives 90. For example, 200 gives 30 and 600 gives
			// 90.
			nKeyFrame = 90;
			if (nVB > 0) {
				if (nVB < 240) {
					nKeyFrame = 30;
				} else if (nVB < 440) {
					nKeyFrame = 45;
				}
			}
			
			// Builds a label such as "Width:960, Video:1800, Audio:100" from localized titles.
			// goodFor is emptied, so advanced mode sends no good parameter.
			resolutionWeChose = String.format("%s:%d, %s:%d, %s:%d", getString(R.string.advanced_width_title), nWidth, getString(R.string.advanced_video_title), nVB, getString(R.string.advanced_audio_title), nAB);
			goodFor = "";
		}
		
		// check audio format
		String audioConversion = "";
		// Format 0 adds no codec parameter. Formats 1 and 2 force mp3 or aac, and any other number
		// also adds nothing.
		Prefsx prefsx = new Prefsx(this);
		int audioFormatNo = prefsx.getAudioFormat();
		switch (audioFormatNo) 
		{
		case 0:
			// pass-through
			audioConversion = "";
			break;
		case 1:
			// mp3
			audioConversion = "&acodec=mp3";
			break;
			
		case 2:
			// aac
			audioConversion = "&acodec=aac";
			break;
		}
		
		// check what subtitle was selected
		int nSubtitleVal = Prefs.getIntPref(this, "lastWheelSubtitleState", 1);
		String subtitles;
		// Positions 0 and 1 are the fixed disable and default rows. A higher position sends that
		// row's server track, so mSubTitles must already hold an entry at that index.
		switch (nSubtitleVal) {
		case 0:
			subtitles = "&subtitles=0";
			break;
			
		case 1:
			subtitles = "&subtitles=1";
			break;
			
		default:
			subtitles = String.format("&subtitles=1&subtitletrack=%s", mSubTitles.get(nSubtitleVal).track);
			break;
		}
		
		// check what audio-track was selected
		String	audio_tracks = "";
		// Position 0 is the fixed default row and adds no parameter. A higher position sends the
		// matching server track from mAudioTracks.
		int nAudioTracksVal = Prefs.getIntPref(this, "lastWheelAudioTrackState", 0);
		if (nAudioTracksVal > 0) {
			audio_tracks = String.format("&audiotrack=%s", mAudioTracks.get(nAudioTracksVal).track);
		}
				
		// The path and date are URI-encoded and mType is inserted as it is. The optional codec,
		// audio-track and subtitle parameters come last, in that order, and usehelpersettings is
		// always 1.
		String command = String.format(
			"secure?command=create2&set=%s&keyframe=%d%s&type=%s&clientid=%s&vb=%d&file=%s&date=%s&ab=%d&width=%d&usehelpersettings=1%s%s%s", 
			 Uri.encode(resolutionWeChose), nKeyFrame, 
			 goodFor, mType, Uri.encode(clientId), nVB,
			 Uri.encode(mPath), Uri.encode(nowDate), nAB, nWidth, audioConversion, audio_tracks, subtitles);

		// The screen has finished by the time the caller reads these, so the preferences carry the
		// command and the id out of it.
		Prefs.setStringPref(this, "lastWheelCommand", command);
		Prefs.setStringPref(this, "lastWheelClientId", clientId);
		return command;
	}
	
	/**
	 * Saves all six wheel positions as indexes plus the mode flag. ComposeCreateCommand and
	 * InitWheels decode these indexes.
	 */
	public void SaveWheels() {
		WheelView wheelNormal = (WheelView)findViewById(R.id.wheelNormal);
		WheelView wheelWidth = (WheelView)findViewById(R.id.wheelWidth);
		WheelView wheelVB = (WheelView)findViewById(R.id.wheelVB);
		WheelView wheelAB = (WheelView)findViewById(R.id.wheelAB);
		WheelView wheelSubtitles = (WheelView)findViewById(R.id.wheelSubtitles);
		WheelView wheelAudioTrack = (WheelView)findViewById(R.id.wheelAudioTrack);
		
		Prefs.setBooleanPref	(this, "lastWheelMode", mNormalMode);
		Prefs.setIntPref		(this, "lastWheelNormalState", wheelNormal.getCurrentItem());
		Prefs.setIntPref		(this, "lastWheelWidthState", wheelWidth.getCurrentItem());
		Prefs.setIntPref		(this, "lastWheelVBState", wheelVB.getCurrentItem());
		Prefs.setIntPref		(this, "lastWheelABState", wheelAB.getCurrentItem());
		Prefs.setIntPref		(this, "lastWheelSubtitleState", wheelSubtitles.getCurrentItem());
		Prefs.setIntPref		(this, "lastWheelAudioTrackState", wheelAudioTrack.getCurrentItem());
	}	
	
	
	/**
	 * Returns early if any wheel is absent from the inflated layout. The fixed wheels get adapters
	 * whose item counts match the switch cases, and their stored positions use the same defaults
	 * as ComposeCreateCommand.
	 */
	public void InitWheels() {
		WheelView wheelNormal = (WheelView)findViewById(R.id.wheelNormal);
		WheelView wheelWidth = (WheelView)findViewById(R.id.wheelWidth);
		WheelView wheelVB = (WheelView)findViewById(R.id.wheelVB);
		WheelView wheelAB = (WheelView)findViewById(R.id.wheelAB);
		WheelView wheelSubtitles = (WheelView)findViewById(R.id.wheelSubtitles);
		WheelView wheelAudioTrack = (WheelView)findViewById(R.id.wheelAudioTrack);
		if (wheelNormal == null) {
			return;
		}
		if (wheelAB == null) {
			return;
		}
		if (wheelVB == null) {
			return;
		}
		if (wheelWidth == null) {
			return;
		}
		if (wheelSubtitles == null) {
			return;
		}
		if (wheelAudioTrack == null) {
			return;
		}

		int	nVal;
		wheelNormal.setVisibleItems(4);
		wheelNormal.setViewAdapter(new NormalAdapter(this, 4));
		wheelWidth.setVisibleItems(5);
		wheelWidth.setViewAdapter(new WidthAdapter(this, 5));
		wheelVB.setVisibleItems(4);
		wheelVB.setViewAdapter(new VBAdapter(this, 4));
		wheelAB.setVisibleItems(4);
		wheelAB.setViewAdapter(new ABAdapter(this, 4));

		nVal = Prefs.getIntPref(this, "lastWheelNormalState", 2);
		wheelNormal.setCurrentItem(nVal);
		nVal = Prefs.getIntPref(this, "lastWheelWidthState", 0);
		wheelWidth.setCurrentItem(nVal);
		nVal = Prefs.getIntPref(this, "lastWheelVBState", 0);
		wheelVB.setCurrentItem(nVal);
		nVal = Prefs.getIntPref(this, "lastWheelABState", 0);
		wheelAB.setCurrentItem(nVal);
		
		// setup subtitles wheel, with defaults internal records, additional records will be added from info-command
		mSubTitles.clear();
		// The fixed rows carry tracks "0" and "1". Because rows sort by numeric track, they keep
		// their order among the server tracks.
		addWheelLine(mSubTitles, 
				getString(R.string.subtitles_disable),
				getString(R.string.subtitles_disable_tip),
				"0");
		addWheelLine(mSubTitles, 
				getString(R.string.subtitles_defaults),
				getString(R.string.subtitles_defaults_tip),
				"1");
		
		// setup audio-tracks wheel, with defaults internal record, additional records will be added from info-command
		mAudioTracks.clear();
		addWheelLine(mAudioTracks, 
				getString(R.string.subtitles_defaults),
				getString(R.string.subtitles_defaults_tip),
				"1");
		
		// define sizes for both wheels
		wheelSubtitles.setVisibleItems(mSubTitles.size());
		// An adapter's item count is fixed when it is built, so onPostExecute builds new adapters
		// after the lists grow.
		wheelSubtitles.setViewAdapter(new SubtitlesAdapter(this, mSubTitles.size()));
		wheelAudioTrack.setVisibleItems(mAudioTracks.size());
		wheelAudioTrack.setViewAdapter(new AudioTrackAdapter(this, mAudioTracks.size()));
		
		// select the default entries
		nVal = Prefs.getIntPref(this, "lastWheelSubtitleState", 1);
		// At this point the lists hold only the fixed rows, so the subtitle wheel starts on the
		// default row and the audio wheel on its single row.
		wheelSubtitles.setCurrentItem(1);
		nVal = Prefs.getIntPref(this, "lastWheelAudioTrackState", 0);
		wheelAudioTrack.setCurrentItem(0);

		// hide badges, we will enable them when the info command returns
		TextView tv = (TextView)findViewById(R.id.badgeSubtitles);
		// The badges stay hidden until the info task reports tracks beyond the fixed rows.
		tv.setVisibility(View.INVISIBLE);
		tv = (TextView)findViewById(R.id.badgeAudioTracks);
		tv.setVisibility(View.INVISIBLE);

	}	
	
	
	
    /**
     * Closes the analytics session opened in onStart.
     */
    @Override
    public void onStop()
    {
       super.onStop();
       FlurryProxy.onEndSession(this);
    }

	/**
	 * Cancels any pending info request, so its result is not applied after the screen is paused.
	 */
	@Override
	public void onPause() { 
	    super.onPause(); 
	    StopGetFileInfo();
	}	
    
	/**
	 * Chooses the large or normal layout, then wires the four mode buttons and the two action
	 * buttons. InitWheels runs before StartGetFileInfo, so the task appends to lists that have
	 * just been reset.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(main.ScreenIsLarge(this)) 
			setContentView(R.layout.create_movie_screen_large);
		else 
			setContentView(R.layout.create_movie_screen);
		
		// Kept so the copy listener below can pass the activity to the blocking alert.
		create_movie_screen movieScreen = this;
		
		Button btn = (Button)findViewById(R.id.btnSelectNormal);
		btn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){ 
				mCurrentMode = 0;
				UpdateMode();
			}
		});

		btn = (Button)findViewById(R.id.btnSelectAdvanced);
		btn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){ 
				mCurrentMode = 1;
				UpdateMode();
			}
		});
		
		btn = (Button)findViewById(R.id.btnSelectSubtitles);
		btn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){ 
				mCurrentMode = 2;
				UpdateMode();
			}
		});
		
		btn = (Button)findViewById(R.id.btnSelectAudioTrack);
		btn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){ 
				mCurrentMode = 3;
				UpdateMode();
			}
		});
		
		// Watch saves the wheels, builds and stores the command, then returns result 1.
		ImageButton ib = (ImageButton)findViewById(R.id.btnWatch);
		InitHugeImageButton(R.id.btnWatch);
		ib.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v){ 
				SaveWheels();
				ComposeCreateCommand();
				setResult(1);
				finish();
			}
		});
	    
		// Copy builds the same command without running it. The paid version makes a new folder
		// named by a random UUID and picks again until the name is unused. If the folder cannot be
		// made, the user picks a directory. The free version shows a blocking alert.
		ib = (ImageButton)findViewById(R.id.btnCopyToDevice);
		InitHugeImageButton(R.id.btnCopyToDevice);
		ib.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v){ 
				SaveWheels();
				
				// save command without executing it
				ComposeCreateCommand();
				
				if (main.isPaidVersion()) {
					Prefsx prefsx = new Prefsx(create_movie_screen.this);
					String basePath = prefsx.getDownloadFolder();
					// The UUID is appended directly, so basePath must already end with a separator
					// for the result to be a subfolder.
					String moviePath = basePath + UUID.randomUUID().toString();
					File f = new File(moviePath);
					while (f.exists()) {						
						moviePath = basePath + UUID.randomUUID().toString();
						f = new File(moviePath);
					}

					boolean res = f.mkdirs();
					
					if (res) {
						// This static path is set before the alert; the value lives in the
						// download service's shared static field.
						MoviesDownloadService.customLocalPath = moviePath;
						ShowMovieQueuedAlert();
					} else {
						startPathPicker();
					}
				} else {
					main.MyBlockingAlert(movieScreen);			
				}
				
			}
		});
			    
	    
	    
		int		nVal;
		// A stored true becomes mode 0 (normal) and false becomes mode 1 (advanced).
		nVal = Prefs.getBooleanPref(this,  "lastWheelMode", true) ? 0 : 1;
		mCurrentMode = nVal;
		InitWheels();
		UpdateMode();
		StartGetFileInfo();
	}

    /**
     * Shows a directory chooser. Picking a folder creates a uniquely named UUID folder inside a
     * fixed subfolder of it and queues the movie. Cancelling only dismisses the dialog.
     */
    public void startPathPicker() {

		final DirectoryChooserConfig config =
				DirectoryChooserConfig.builder()
				.newDirectoryName("DirChooserSample")
				.allowReadOnlyDirectory(true)
				.allowNewDirectoryNameModification(true)
				.build();

		final CustomDirectoryChooserFragment dialogFragment = CustomDirectoryChooserFragment.newInstance(config);

		dialogFragment.setDirectoryChooserListener(new CustomDirectoryChooserFragment.OnFragmentInteractionListener() {
			@Override
			public void onSelectDirectory(String path) {
				{
					String basePath = path + File.separator + "VLCStreamer/";
					String moviePath = basePath + UUID.randomUUID().toString();
					File f = new File(moviePath);
					while (f.exists()) {
						moviePath = basePath + UUID.randomUUID().toString();
						f = new File(moviePath);
					}

					f.mkdirs();
					MoviesDownloadService.customLocalPath = moviePath;
					ShowMovieQueuedAlert();
				}
			}

			@Override
			public void onCancelChooser() {
				dialogFragment.dismiss();
			}
		});

		dialogFragment.show(getFragmentManager(), null);
	}

    /**
     * OK returns result 2 and finishes the screen. Without a tap, the screen stays open.
     */
    public void ShowMovieQueuedAlert() {
    	String title = getString(R.string.movie_queued_title);
    	String msg = getString(R.string.movie_queued_tip);

    	Dialog alertDialog = new AlertDialog.Builder(this)
    		      .setTitle(title)
    		      .setMessage(msg)
    		      .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
    		          public void onClick(DialogInterface dialog, int whichButton) {
    		   			setResult(2);
    		        	finish();
    		          }
    		      })
    		      .create();
    	alertDialog.show();
    }    
	
	
	/*******************  Info Command ****************************/
	
	private GetFileInfoTask mGetFileInfoTask = null;
	
	/**
	 * Sets the task's own flag and also calls cancel(true), because both doInBackground and
	 * onPostExecute check the flag. Clearing the field makes repeated calls do nothing.
	 */
	private void StopGetFileInfo() {
		if (mGetFileInfoTask != null) {
    		mGetFileInfoTask.mCanceled = true;
    		mGetFileInfoTask.cancel(true);
    		mGetFileInfoTask = null;
		}
	}
	
	/**
	 * Appends one row to the given list; nothing is re-sorted or redrawn here.
	 */
	private void addWheelLine(ArrayList<sWheelRec> trg, String title, String subtitle, String track) {
		sWheelRec rec = new sWheelRec();
		rec.title = title;
		rec.subtitle = subtitle;
		rec.track = track;
		trg.add(rec);
		
	}
	
	/**
	 * One wheel row: the title line, the subtitle line and the track id sent to the server. Rows
	 * sort by numeric track, for example "3" before "10" (3-10 = -7), so every track must parse as
	 * an integer or the sort throws NumberFormatException.
	 */
	static class sWheelRec implements Comparable<sWheelRec>{
		String title;
		String subtitle;
		String track;
		
		@Override
		public int compareTo(sWheelRec other) {
			int nThis = Integer.valueOf(track);
			int nThat = Integer.valueOf(other.track);
			return nThis - nThat;
		}
	}
		
	
	/**
	 * Each call builds a fresh task and replaces the field, so StopGetFileInfo cancels the latest
	 * one. doInBackground never reads the "??" argument.
	 */
	private void StartGetFileInfo() {
    	mGetFileInfoTask = new GetFileInfoTask();
    	mGetFileInfoTask.mMainContext = create_movie_screen.this;
    	mGetFileInfoTask.mCanceled = false;
		mGetFileInfoTask.execute(new String[] { "??" });
	}	
	
	
	/**
	 * Sends the info command and appends the returned tracks to the shared lists from the worker
	 * thread. It then rebuilds the wheels on the UI thread, or starts a new request when the
	 * result is null.
	 */
	public class GetFileInfoTask extends AsyncTask<String, Integer, String> {
		
		public boolean mCanceled;
		public Context mMainContext;
		
		@Override
		protected String doInBackground(String... params) {
			
			// Joins the base address, the info command and the URI-encoded file path.
			String myurl = String.format("%ssecure?command=info&file=%s", main.baseAddress(g_szAddress), Uri.encode(mPath));

			CommandResult response = Command.SendCommandWithAuth(mMainContext, myurl, g_szAddress, null, false, new AtomicBoolean(), null);
			
			// Checked after the blocking send, so a response that arrives after cancellation is
			// never parsed.
			if (isCancelled() || mCanceled) return null;
			if (response == null || response.response == null) {
				return null;
			} 

			try {
				JSONObject dict = new JSONObject(response.response);
				if (dict == null) {
					return "ok";
				}
				
				// getJSONObject throws when "info" is missing. The outer catch then returns null,
				// which triggers another request.
				JSONObject infoDict = dict.getJSONObject("info");
				if (infoDict != null) {
					// take stream infos
					try {
						// A missing "tracks-subtitle" array throws into the inner catch, so audio
						// tracks are still parsed.
						JSONArray arrSubtitles = infoDict.getJSONArray("tracks-subtitle"); 
						if (arrSubtitles != null && arrSubtitles.length() > 0) {
							Log.i("*** streamer ***", String.format("dbg: ### subtitles=%s ###", arrSubtitles.toString()));
							int tot = arrSubtitles.length();
							for (int i = 0; i < tot; ++i) {
								JSONObject subDict = arrSubtitles.getJSONObject(i);
								if (subDict != null) {
									sWheelRec rec = new sWheelRec();
									// Uses the language when present, otherwise the description,
									// otherwise null. A missing "track" makes getString throw,
									// which skips the rest of this array.
									rec.title = GetStringFromDict(subDict, "Language");
									if (rec.title == null) {
										rec.title = GetStringFromDict(subDict, "Description");
									}
									rec.track = subDict.getString("track");
									rec.subtitle = String.format("Track %s", rec.track);
									mSubTitles.add(rec);
								}
							}
						}
					} catch (JSONException e) {
					}
				}
				// Sorting by numeric track puts the fixed and server rows in one order, and the
				// saved wheel position indexes that order.
				Collections.sort(mSubTitles);
				
				infoDict = dict.getJSONObject("info");
				if (infoDict != null) {
					// take audio-track infos
					try {
						// Parsed the same way as the subtitles, into the audio list.
						JSONArray arrAudioTracks = infoDict.getJSONArray("tracks-audio"); 
						if (arrAudioTracks != null && arrAudioTracks.length() > 0) {
							Log.i("*** streamer ***", String.format("dbg: ### audio-tracks=%s ###", arrAudioTracks.toString()));
							int tot = arrAudioTracks.length();
							for (int i = 0; i < tot; ++i) {
								JSONObject subDict = arrAudioTracks.getJSONObject(i);
								if (subDict != null) {
									sWheelRec rec = new sWheelRec();
									rec.title = GetStringFromDict(subDict, "Language");
									if (rec.title == null) {
										rec.title = GetStringFromDict(subDict, "Description");
									}
									rec.track = subDict.getString("track");
									rec.subtitle = String.format("Track %s", rec.track);
									mAudioTracks.add(rec);
								}
							}
						}
					} catch (JSONException e) {
					}
				}
				// Keeps the audio rows in numeric track order before the adapters are rebuilt.
				Collections.sort(mAudioTracks);
				return "ok";
			} catch (JSONException e) {
				// A response that is not JSON returns null, so onPostExecute retries.
				Log.i("*** streamer ***", String.format("dbg: ### not JSON, resp=%s ###", response));
			}
			return null;
		}
		

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		/**
		 * Rebuilds both adapters because their counts are fixed. Badges count rows beyond the
		 * fixed ones. For example, 3 server subtitles give a list of 5 and a badge of 3.
		 */
		@Override
		protected void onPostExecute(String res) {
			if (isCancelled() || mCanceled) return;
			
			if (res != null) {
				WheelView wheelSubtitles = (WheelView)findViewById(R.id.wheelSubtitles);
				WheelView wheelAudioTrack = (WheelView)findViewById(R.id.wheelAudioTrack);

				wheelSubtitles.setVisibleItems(mSubTitles.size());
				wheelSubtitles.setViewAdapter(new SubtitlesAdapter(mMainContext, mSubTitles.size()));			
				wheelAudioTrack.setVisibleItems(mAudioTracks.size());
				wheelAudioTrack.setViewAdapter(new AudioTrackAdapter(mMainContext, mAudioTracks.size()));			

				TextView tv = (TextView)findViewById(R.id.badgeSubtitles);
				if (mSubTitles.size() > 2) {
					tv.setText(String.format("%d", mSubTitles.size() - 2));
					tv.setVisibility(View.VISIBLE);
				} else {
					tv.setVisibility(View.INVISIBLE);
				}
				
				tv = (TextView)findViewById(R.id.badgeAudioTracks);
				if (mAudioTracks.size() > 1) {
					tv.setText(String.format("%d", mAudioTracks.size() - 1));
					tv.setVisibility(View.VISIBLE);
				} else {
					tv.setVisibility(View.INVISIBLE);
				}
				
			} else {
				// Any null result starts a new request right away, which also replaces
				// mGetFileInfoTask.
				StartGetFileInfo();
			}

			
		}

	}	
	
	
	// ==========================================================
	
	private class NormalAdapter extends AbstractWheelTextAdapter {
		/**
		 * getItemsCount returns this number, which is set once when the adapter is built.
		 */
		int maxValue = 0;
		Context mCtx;
		
		/**
		 * Rows use the two-line wheel item layout, with subTitle as the base text view.
		 */
		protected NormalAdapter(Context context, int max) {
	        super(context, R.layout.wheel_text_item, NO_RESOURCE);
	        mCtx = context;
	        maxValue = max;
	        setItemTextResource(R.id.subTitle);
	    }
		
        /**
         * Fills both text views by index, using the same four presets as ComposeCreateCommand. An
         * index outside 0 to 3 gets empty text.
         */
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
        	String aTitle;
        	String aSubtitle;
        	switch(index) {
        		case 0:
        			aTitle = mCtx.getString(R.string.normal_low_bandwidth);
        			aSubtitle = mCtx.getString(R.string.normal_low_bandwidth_tip);
        			break;
        			
        		case 1:
        			aTitle = mCtx.getString(R.string.normal_normal_resolution);
        			aSubtitle = mCtx.getString(R.string.normal_normal_resolution_tip);
        			break;
        			
        		case 2:
        			aTitle = mCtx.getString(R.string.normal_high_resolution);
        			aSubtitle = mCtx.getString(R.string.normal_high_resolution_tip);
        			break;
        			
        		case 3:
        			aTitle = mCtx.getString(R.string.normal_very_high_resolution);
        			aSubtitle = mCtx.getString(R.string.normal_very_high_resolution_tip);
        			break;

        		default:
            		aTitle = "";
            		aSubtitle = "";
        			break;
        	}
        	
            View view = super.getItem(index, cachedView, parent);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView subTitle = (TextView) view.findViewById(R.id.subTitle);
            title.setText(aTitle);
            subTitle.setText(aSubtitle);

            return view;
        }	
		
        @Override
        public int getItemsCount() {
            return maxValue;
        }
		
        /**
         * getItem sets the text itself, so the base text stays empty.
         */
        @Override
        protected CharSequence getItemText(int index) {
			return "";
        }
	}	
	
	// ==========================================================
	
	private class WidthAdapter extends AbstractWheelTextAdapter {
		int maxValue = 0;
		Context mCtx;
		
		/**
		 * Built with five rows by InitWheels, one per width case.
		 */
		protected WidthAdapter(Context context, int max) {
	        super(context, R.layout.wheel_text_item, NO_RESOURCE);
	        mCtx = context;
	        maxValue = max;
	        setItemTextResource(R.id.subTitle);
	    }
		
        /**
         * The rows match the advanced width mapping: 480, 640, 960 and 1280, with index 4 for the
         * original size and no pixel text.
         */
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
        	String aTitle;
        	String aSubtitle;
        	switch(index) {
        		case 0:
        			aTitle = mCtx.getString(R.string.wheel_normal);
        			aSubtitle = "480 pixels";
        			break;
        			
        		case 1:
        			aTitle = mCtx.getString(R.string.wheel_high);
        			aSubtitle = "640 pixels";
        			break;
        			
        		case 2:
        			aTitle = mCtx.getString(R.string.wheel_higher);
        			aSubtitle = "960 pixels";
        			break;
        			
        		case 3:
        			aTitle = mCtx.getString(R.string.wheel_hd);
        			aSubtitle = "1280 pixels";
        			break;

        		case 4:
        			aTitle = mCtx.getString(R.string.wheel_as_original);
        			aSubtitle = "";
        			break;

        		default:
            		aTitle = "";
            		aSubtitle = "";
        			break;
        	}
        	
            View view = super.getItem(index, cachedView, parent);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView subTitle = (TextView) view.findViewById(R.id.subTitle);
            title.setText(aTitle);
            subTitle.setText(aSubtitle);

            return view;
        }	
		
        @Override
        public int getItemsCount() {
            return maxValue;
        }
		
        @Override
        protected CharSequence getItemText(int index) {
			return "";
        }
	}	
	
	// ==========================================================
	
	private class VBAdapter extends AbstractWheelTextAdapter {
		int maxValue = 0;
		Context mCtx;
		
		protected VBAdapter(Context context, int max) {
	        super(context, R.layout.wheel_text_item, NO_RESOURCE);
	        mCtx = context;
	        maxValue = max;
	        setItemTextResource(R.id.subTitle);
	    }
		
        /**
         * The rows match the video bitrate mapping used in ComposeCreateCommand: 200, 600, 1800
         * and 2500 Kbps.
         */
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
        	String aTitle;
        	String aSubtitle;
        	switch(index) {
        		case 0:
        			aTitle = mCtx.getString(R.string.wheel_low);
        			aSubtitle = "200 Kbps";
        			break;
        			
        		case 1:
        			aTitle = mCtx.getString(R.string.wheel_medium);
        			aSubtitle = "600 Kbps";
        			break;
        			
        		case 2:
        			aTitle = mCtx.getString(R.string.wheel_high);
        			aSubtitle = "1800 Kbps";
        			break;
        			
        		case 3:
        			aTitle = mCtx.getString(R.string.wheel_higher);
        			aSubtitle = "2500 Kbps";
        			break;
        			
        		default:
            		aTitle = "";
            		aSubtitle = "";
        			break;
        	}
        	
            View view = super.getItem(index, cachedView, parent);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView subTitle = (TextView) view.findViewById(R.id.subTitle);
            title.setText(aTitle);
            subTitle.setText(aSubtitle);

            return view;
        }	
		
        @Override
        public int getItemsCount() {
            return maxValue;
        }
		
        @Override
        protected CharSequence getItemText(int index) {
			return "";
        }
	}	
	
	// ==========================================================
	
	private class ABAdapter extends AbstractWheelTextAdapter {
		int maxValue = 0;
		Context mCtx;
		
		protected ABAdapter(Context context, int max) {
	        super(context, R.layout.wheel_text_item, NO_RESOURCE);
	        mCtx = context;
	        maxValue = max;
	        setItemTextResource(R.id.subTitle);
	    }
		
        /**
         * The rows match the audio bitrate mapping: 40, 60, 100 and 200 Kbps.
         */
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
        	String aTitle;
        	String aSubtitle;
        	switch(index) {
        		case 0:
        			aTitle = mCtx.getString(R.string.wheel_low);
        			aSubtitle = "40 Kbps";
        			break;
        			
        		case 1:
        			aTitle = mCtx.getString(R.string.wheel_normal);
        			aSubtitle = "60 Kbps";
        			break;
        			
        		case 2:
        			aTitle = mCtx.getString(R.string.wheel_high);
        			aSubtitle = "100 Kbps";
        			break;
        			
        		case 3:
        			aTitle = mCtx.getString(R.string.wheel_higher);
        			aSubtitle = "200 Kbps";
        			break;
        			
        		default:
            		aTitle = "";
            		aSubtitle = "";
        			break;
        	}
        	
            View view = super.getItem(index, cachedView, parent);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView subTitle = (TextView) view.findViewById(R.id.subTitle);
            title.setText(aTitle);
            subTitle.setText(aSubtitle);

            return view;
        }	
		
        @Override
        public int getItemsCount() {
            return maxValue;
        }
		
        @Override
        protected CharSequence getItemText(int index) {
			return "";
        }
	}	
	
	// ==========================================================
	
	private class SubtitlesAdapter extends AbstractWheelTextAdapter {
		/**
		 * Fixed when the adapter is built, so new subtitle rows show only after the adapter is
		 * replaced.
		 */
		int maxValue = 0;
		
		protected SubtitlesAdapter(Context context, int max) {
	        super(context, R.layout.wheel_text_item, NO_RESOURCE);
	        maxValue = max;
	        setItemTextResource(R.id.subTitle);
	    }
		
        /**
         * Reads the live list on each call. An index past its end gets empty text.
         */
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
        	String aTitle;
        	String aSubtitle;
        	if (index < mSubTitles.size()) {
        		aTitle = mSubTitles.get(index).title;
        		aSubtitle = mSubTitles.get(index).subtitle;
        	} else {
        		aTitle = "";
        		aSubtitle = "";
        	}
        	
            View view = super.getItem(index, cachedView, parent);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView subTitle = (TextView) view.findViewById(R.id.subTitle);
            title.setText(aTitle);
            subTitle.setText(aSubtitle);

            return view;
        }	
		
        @Override
        public int getItemsCount() {
            return maxValue;
        }
		
        @Override
        protected CharSequence getItemText(int index) {
			return "";
        }
	}	
	
	// ==========================================================
	
	private class AudioTrackAdapter extends AbstractWheelTextAdapter {
		/**
		 * Fixed when the adapter is built, like the subtitle count.
		 */
		int maxValue = 0;
		
		protected AudioTrackAdapter(Context context, int max) {
	        super(context, R.layout.wheel_text_item, NO_RESOURCE);
	        maxValue = max;
	        setItemTextResource(R.id.subTitle);
	    }
		
        /**
         * Reads the live audio list on each call. An index past its end gets empty text.
         */
        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
        	String aTitle;
        	String aSubtitle;
        	if (index < mAudioTracks.size()) {
        		aTitle = mAudioTracks.get(index).title;
        		aSubtitle = mAudioTracks.get(index).subtitle;
        	} else {
        		aTitle = "";
        		aSubtitle = "";
        	}
        	
            View view = super.getItem(index, cachedView, parent);
            TextView title = (TextView) view.findViewById(R.id.title);
            TextView subTitle = (TextView) view.findViewById(R.id.subTitle);
            title.setText(aTitle);
            subTitle.setText(aSubtitle);

            return view;
        }	
		
        @Override
        public int getItemsCount() {
            return maxValue;
        }
		
        @Override
        protected CharSequence getItemText(int index) {
			return "";
        }
	}	
	
}

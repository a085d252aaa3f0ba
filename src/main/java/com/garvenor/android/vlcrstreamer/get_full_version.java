/*
 * Presents the reasons to buy the full version and offers three buttons: one closes the screen,
 * and two open the purchase URL from main.UrlForBuyFullVersion. Init278ImageButton gives each
 * button its pressed-state feedback. onCreate fills in the text lines and wires the clicks.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashMap;

public class get_full_version extends Activity {

	
	/**
	 * For bBlue buttons, sets a store badge drawable (chosen by main.ThisIsAmazon()) and swaps to
	 * its pressed variant on ACTION_DOWN, restoring it on ACTION_UP or ACTION_CANCEL. Other
	 * buttons get a halo while pressed and no background otherwise. Returning false leaves the
	 * event unconsumed, so the click listener still runs.
	 */
	private void Init278ImageButton(int id, final boolean in_bBlue) {
		// Copied into a final local, so the anonymous listener can read it.
		final boolean bBlue = in_bBlue;
	    ImageButton ib = (ImageButton) findViewById(id);
	    
		if (bBlue) {
			if (main.ThisIsAmazon()) {
		    	ib.setBackgroundResource(com.garvenor.android.vlcrstreamer_free.R.drawable.get_it_on_amazon_logo_large); 		
			}
			else {
		    	ib.setBackgroundResource(com.garvenor.android.vlcrstreamer_free.R.drawable.geton_google_play_pressed); 		
			}
		}

	    ib.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
            public boolean onTouch(View v, MotionEvent evt) {
                if (bBlue) {
                	if (main.ThisIsAmazon()) {
	                    if (evt.getAction() == MotionEvent.ACTION_DOWN) {
	                    	v.setBackgroundResource(com.garvenor.android.vlcrstreamer_free.R.drawable.get_it_on_amazon_logo_large_p); 
	                    } 
	                    if ((evt.getAction() == MotionEvent.ACTION_UP) || (evt.getAction() == MotionEvent.ACTION_CANCEL)) {
	                    	v.setBackgroundResource(com.garvenor.android.vlcrstreamer_free.R.drawable.get_it_on_amazon_logo_large); 
	                    }
                	}
                	else {
	                    if (evt.getAction() == MotionEvent.ACTION_DOWN) {
	                    	v.setBackgroundResource(com.garvenor.android.vlcrstreamer_free.R.drawable.geton_google_play_pressedd); 
	                    } 
	                    if ((evt.getAction() == MotionEvent.ACTION_UP) || (evt.getAction() == MotionEvent.ACTION_CANCEL)) {
	                    	v.setBackgroundResource(com.garvenor.android.vlcrstreamer_free.R.drawable.geton_google_play_pressed); 
	                    }
                	}
                }
                else {
	                if (evt.getAction() == MotionEvent.ACTION_DOWN) {
	                	v.setBackgroundResource(com.garvenor.android.vlcrstreamer_free.R.drawable.button_halo); 
	                } 
	                if ((evt.getAction() == MotionEvent.ACTION_UP) || (evt.getAction() == MotionEvent.ACTION_CANCEL)) {
	                	v.setBackgroundResource(0); 
	                }
                }
                return false;
            }
	    });
	}

	@Override
	public void onStart() {
		super.onStart();
    	FlurryProxy.onStartSession(this, main.GetFlurryKey());  
    	FlurryProxy.onEvent(this, "get full version view", new HashMap<String, String>());
	}

	@Override
	public void onStop() {
		super.onStop();
    	FlurryProxy.onEndSession(this);
	}

	/**
	 * Opens the purchase URL with ACTION_VIEW. If no installed app can handle it, the
	 * ActivityNotFoundException is swallowed, and the tap has no visible effect.
	 */
	private void DoPurchaseFullApp() {
		try {
			Uri myUri = Uri.parse(main.UrlForBuyFullVersion());
			Intent callIntent = new Intent(Intent.ACTION_VIEW);
			callIntent.setData(myUri);
			startActivity(callIntent);
		} catch (ActivityNotFoundException ex) {
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.garvenor.android.vlcrstreamer_free.R.layout.get_full_version);

		String strToDisplay = getString(com.garvenor.android.vlcrstreamer_free.R.string.full_version_advantages);
		// The resource is expected to hold three paragraphs separated by blank lines, e.g.
		// "A\n\nB\n\nC" splits into three parts. With any other count, the three TextViews keep
		// whatever text the layout gives them.
		String[] advantagesArray = strToDisplay.split("\n\n");
		if (advantagesArray.length == 3) {

			TextView line1View = (TextView) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.TextViewLine1);
			line1View.setText(advantagesArray[0]);
			
			TextView line2View = (TextView) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.TextViewLine2);
			line2View.setText(advantagesArray[1]);
			
			TextView line3View = (TextView) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.TextViewLine3);
			line3View.setText(advantagesArray[2]);
		}
        
        ImageButton laterButton = (ImageButton) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.btnLater);
        Init278ImageButton(com.garvenor.android.vlcrstreamer_free.R.id.btnLater, false);
        laterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				finish();
			}
        });
        

        ImageButton getFullButton = (ImageButton) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.btnGetFullVersion);
        // Passing false gives this button the halo feedback instead of a badge, even though it
        // also leads to the purchase.
        Init278ImageButton(com.garvenor.android.vlcrstreamer_free.R.id.btnGetFullVersion, false);
        getFullButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				DoPurchaseFullApp ();
			}
        });
        
        ImageButton fullBlueButton = (ImageButton) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.btnGetFullVersion1);
        Init278ImageButton(com.garvenor.android.vlcrstreamer_free.R.id.btnGetFullVersion1, true);
        fullBlueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				DoPurchaseFullApp ();
			}
        });
	}
}

/*
 * Displays one web page whose address comes from the "urlToOpen" preference. The value "@feed@"
 * instead fills a bundled HTML template with the feedTitle and feedBody preferences and loads the
 * result as data; any other value is loaded as a URL. JavaScript runs, alert dialogs are
 * swallowed, and tapped links load inside this same WebView.
 */
package com.garvenor.android.vlcrstreamer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;

import com.garvenor.android.vlcrstreamer_free.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class web_screen extends Activity
{
	private WebView mWebView = null;
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	// Read before super.onCreate; an unset preference gives "", and the else branch then loads
    	// that empty string.
    	String szUrlToOpen = Prefs.getStringPref(this, "urlToOpen", "");
    	Log.i("*** streamer ***", String.format("### open URL: %s ###", szUrlToOpen));

    	super.onCreate(savedInstanceState);

        setContentView(R.layout.web_screen);

        mWebView = (WebView) findViewById(R.id.wv);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Passing null restores the WebView's default user agent.
        mWebView.getSettings().setUserAgentString(null);        
        mWebView.setWebViewClient(new HellomWebViewClient());
        
        mWebView.setInitialScale(100);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        
        mWebView.setVerticalScrollBarEnabled(false);
        
        ScrollView sv = (ScrollView)findViewById(R.id.sv);
        sv.setVerticalScrollBarEnabled(false);
        
        mWebView.setOnTouchListener(new View.OnTouchListener()
        {
        	@Override
        	public boolean onTouch(View view, MotionEvent event)
            {
        		switch (event.getAction())
                {
	        		case MotionEvent.ACTION_DOWN:
                    {
	        			if (mWebView.hasFocus() == false)
	        			{
	        			}
	        			break;
                    }
        			
                }                         	
        		// Returning false leaves the touch for the WebView to handle as usual.
        		return false;
            }
        });
        
        mWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                    final JsResult result)                {
                    // empty method to avoid the javascript alert dialog
                return true;
            }
        });
        
        // load the file from assets folder
        if (szUrlToOpen.equalsIgnoreCase("@feed@") == true)
        {
            try 
            {
                InputStream is = getAssets().open("feedTemplate.htm");
                String template = convertStreamToString(is);
                
                String szTitle = Prefs.getStringPref(this, "feedTitle", "");
                String szBody = Prefs.getStringPref(this, "feedBody", "");

                // The template gets title then body through String.format, so it needs two %s
                // placeholders, and any literal percent sign in it must be written as %%.
                String htmlContentInStringFormat = String.format(template, szTitle, szBody);
                String szURL = Prefs.getStringPref(this, "feedURL", "");

                // HTML mime type
                String mime = "text/html";

                // HTML encoding
                String encoding = "utf-8";

                // Relative images resolve against the assets images folder, and feedURL is passed
                // as the history URL.
                mWebView.loadDataWithBaseURL("file:///android_asset/images", htmlContentInStringFormat, mime, encoding, szURL);
                
            } 
            catch (IOException e) 
            {
                    // On a read failure nothing is loaded and the view stays empty.
                    e.printStackTrace();
            }             
        }
        else
        {        	
	        mWebView.loadUrl(szUrlToOpen);
        }
    }
    
 
    /**
     * Reads the whole stream as UTF-8 and ends every line with \n, so a last line without one
     * gains it; a null stream gives "", and the stream is closed even if reading fails.
     */
    public String convertStreamToString(InputStream is) throws IOException 
    {
            if (is != null) {
                    StringBuilder sb = new StringBuilder();
                    String line;

                    try {
                            BufferedReader reader = new BufferedReader(
                                            new InputStreamReader(is, "UTF-8"));
                            while ((line = reader.readLine()) != null) {
                                    sb.append(line).append("\n");
                            }
                    } finally {
                        is.close();
                    }
                    return sb.toString();
            } else {
                    return "";
            }
    }

    /**
     * Loads each tapped link in this same view and returns true, so no other app is asked to open
     * it.
     */
    private class HellomWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
                view.loadUrl(url);
                return true;
        }
        
        @Override
        public void onPageFinished(WebView view, String url) 
        {
		}
    }
}

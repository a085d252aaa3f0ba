/*
 * Asks for the password of the computer at the address given to InitValues, then stores it through
 * main.SavePassword and returns result 1. The caller must call InitValues before starting the
 * activity, because onCreate reads the static address both to prefill the field from
 * Command.GetPassword and as the key when saving. An empty password is refused with an alert, and
 * the screen stays open.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.HashMap;

public class login_screen extends Activity {
	/**
	 * Set by InitValues but not read anywhere in this class.
	 */
	public static Context mainContext = null;
	private static String g_szAddress = "";
	
	
	static public void InitValues (Context ctx, String ip) {
		mainContext = ctx;
		g_szAddress = ip;
	}

	
	@Override
	public void onStart() {
		super.onStart();
		FlurryProxy.onStartSession(this, main.GetFlurryKey());  
		FlurryProxy.onEvent(this, "login screen", new HashMap<String, String>());
	}

	
	@Override
	public void onStop() {
		super.onStop();
		FlurryProxy.onEndSession(this);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.garvenor.android.vlcrstreamer_free.R.layout.login_screen);
		
        ImageButton sendButton = (ImageButton) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.btnSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v) {
				EditText passwordEdit = (EditText) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.EditPassword);
				String Password = passwordEdit.getText().toString();
				// Only emptiness is checked; any non-empty text, including spaces, is saved as
				// typed.
				if (Password.length() == 0) {
					MyAlert(getString(com.garvenor.android.vlcrstreamer_free.R.string.login_please_enter_password), getString(com.garvenor.android.vlcrstreamer_free.R.string.app_name));
				}
				else {
					main.SavePassword(login_screen.this, g_szAddress, Password);
					setResult(1);
					// Leaving without sending (e.g. with back) sets no result here, so the caller
					// sees the default result rather than 1.
					finish();
				}
        	}
        });
        
        Button lostPasswordButton = (Button) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.btnLostPassword);
		lostPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View view) {
				MyAlert(getString(com.garvenor.android.vlcrstreamer_free.R.string.lost_password_tip), getString(com.garvenor.android.vlcrstreamer_free.R.string.app_name));
			}
		});

		EditText passwordEdit = (EditText) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.EditPassword);
		// Prefills any password already saved for this address, so a resend works without
		// retyping.
		passwordEdit.setText(Command.GetPassword(login_screen.this, g_szAddress));
	}

	
	public void MyAlert (String txt, final String title) {
		MyRealAlert (this, txt, title);
	}
	
	
	/**
	 * Same as in the add-computer screen: a BadTokenException from show is swallowed, so the alert
	 * is dropped when the window is no longer valid.
	 */
	public void MyRealAlert (final Context ctx, String txt, final String title) {
		Dialog dlg = new AlertDialog.Builder(ctx)
		.setTitle(title)
		.setMessage(txt)
		.setPositiveButton(getString(com.garvenor.android.vlcrstreamer_free.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int sumthin) {
			}
		})
		.create();
		try {
			dlg.show();
		} catch (WindowManager.BadTokenException ex) {
		}
	}
}

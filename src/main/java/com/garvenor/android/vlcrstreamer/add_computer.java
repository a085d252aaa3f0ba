package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashMap;

public class add_computer extends Activity {

	/**
	 * Static so that values set by InitValues before launch are still there when onCreate runs,
	 * and stay readable by the caller after finish.
	 */
	private static String g_szName = "";
	private static String g_szAddress = "";
	private static boolean g_AllowDelete = false;
	/**
	 * Only stored and handed back by getTextRecord; nothing in this activity reads or changes it.
	 */
	private static HashMap<String,String>g_TxtRecord=new HashMap<String,String>();

	
	static public void InitValues (String szName, String szAddress, boolean AllowDelete, HashMap<String,String>txtRecord) {
		g_szName = szName;
		g_szAddress = szAddress;
		g_AllowDelete = AllowDelete;
		g_TxtRecord = txtRecord;
	}

	
	static public String getName () {
		return(g_szName);
	}

	
	static public HashMap<String,String>getTextRecord () {
		return(g_TxtRecord);
	}
	
	
	/**
	 * Filters again on read, so even a raw value set through InitValues comes back with only the
	 * allowed characters.
	 */
	static public String getAddress () {
		return(ValidateAddressFormat(g_szAddress));
	}

	
	static private String ValidateAddressFormat (String src) {
		String trg;
		if (src == null) {
			trg = "";
		}
		else {
			int i;
			int tot; 
			
			trg = "";
			tot = src.length();
			for (i = 0; i < tot; i++) {
				char tav =  src.charAt(i);
				if (((tav >= '0') && (tav <= '9')) ||
					((tav >= 'a') && (tav <= 'z')) ||
					((tav >= 'A') && (tav <= 'Z')) ||
					(tav == '.') ||
					(tav == ':') || 
					(tav == '-') ||
					(tav == '/')) {
					trg += String.format("%c", tav);
				}
			}
		}
        
        return(trg);
	}
	
	
	/**
	 * The touch listener returns false, so the event is not consumed and the click listener set on
	 * the same button still fires.
	 */
	public void InitHugeImageButton(int id) {
	    ImageButton button = (ImageButton) findViewById(id);
	    button.setOnTouchListener(new View.OnTouchListener() {
	    	@Override
            public boolean onTouch(View v, MotionEvent evt) {
                // Shows the halo while pressed; ACTION_UP clears the background with resource 0.
                if (evt.getAction() == MotionEvent.ACTION_DOWN) {
                	v.setBackgroundResource(com.garvenor.android.vlcrstreamer_free.R.drawable.button_halo); 
                } 
                if (evt.getAction() == MotionEvent.ACTION_UP) {
                	v.setBackgroundResource(0); 
                }
                return false;
            }
	    });
	}

	
	@Override
    public void onStart() {
        super.onStart();
    	FlurryProxy.onStartSession(this, main.GetFlurryKey());  
    	FlurryProxy.onEvent(this, "manual add computer", new HashMap<String, String>());
    }
	
	
	/**
	 * Fills in an empty or null name with the default string resource and writes the result back
	 * into the name field, so the user sees what will be saved.
	 */
	private String UpdateNameDisplayAndParameter (String in_name) {
		String strToSave;
		if ((in_name == null) || (in_name.length() == 0)) {
			strToSave = getString(com.garvenor.android.vlcrstreamer_free.R.string.add_computer_name_default);
		}
		else {
			strToSave = in_name;
		}
		EditText nameEdit = (EditText) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.EditName);
		nameEdit.setText(strToSave);	
		
		return (strToSave);
	}

	
	private String UpdateAddressDisplayAndParameter (String in_in_ip, boolean bShowError, boolean bUpdateEditText) {
    	String strToDisp;
    	String strToSave = null;
    	String in_ip;
    	
    	in_ip = ValidateAddressFormat(in_in_ip);
    	if ((in_ip == null) || (in_ip.length() == 0)) {
			if (bShowError) {
				MyAlert(getString(com.garvenor.android.vlcrstreamer_free.R.string.please_enter_name), getString(com.garvenor.android.vlcrstreamer_free.R.string.app_name));
    		}
    	}
    	else {
        	/*
        	 * check to make sure begins with http if not then add http
        	 * check to make sure it has :port-number following address, if not add it
        	 */
        	if (in_ip.startsWith("http:") || in_ip.startsWith("https:")) {
        		if (in_ip.startsWith("http://")) {
        			strToDisp = in_ip;
            		strToSave = in_ip.substring(7);
        		}
        		else {
					if (bShowError) {
						MyAlert(getString(com.garvenor.android.vlcrstreamer_free.R.string.error_in_address), getString(com.garvenor.android.vlcrstreamer_free.R.string.app_name));
                	}
        			return (strToSave);
        		}
        	}
        	else {
        		strToDisp = "http://" + in_ip;
        		strToSave = in_ip;
        	}
        	// The port is only added for display, so a stored address without a colon relies on
        	// the caller to apply the port.
        	if (strToSave.indexOf(":") == -1) {
        		strToDisp = strToDisp + ":54340";
        	}
	    	
	        EditText addressEdit = (EditText) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.EditAddress);
	    	// Callers from the text watcher pass false, because setText inside afterTextChanged
	    	// would fire the watcher again and loop.
	    	if (bUpdateEditText) {
		        addressEdit.setText(strToDisp);
	    	}
	    	TextView titleView = (TextView) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.remote_address_title);
			titleView.setText(String.format("%s (%s)", getString(com.garvenor.android.vlcrstreamer_free.R.string.remote_address), strToDisp));
    	}    	

 		return (strToSave);
	}
	
	@Override
    public void onStop() {
        super.onStop();
       
    	FlurryProxy.onEndSession(this);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.garvenor.android.vlcrstreamer_free.R.layout.add_computer);
        ImageButton saveButton = (ImageButton) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText nameEdit = (EditText) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.EditName);
				// Name and address are both written to the static fields before validation, so a
				// failed save still leaves the edited name and a null address in them.
				g_szName = UpdateNameDisplayAndParameter (nameEdit.getText().toString());
		        EditText addressEdit = (EditText) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.EditAddress);
		    	g_szAddress = UpdateAddressDisplayAndParameter (addressEdit.getText().toString(), true, true);
				// Only a non-empty address closes the activity; otherwise the form stays open,
				// with the error alert already shown by the call above.
				if ((g_szAddress != null) && (g_szAddress.length() != 0)) {
					setResult(1);
					finish();
				}
			}
        });
		InitHugeImageButton(com.garvenor.android.vlcrstreamer_free.R.id.btnSave);
		
        ImageButton cancelButton = (ImageButton) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
        });
		InitHugeImageButton(com.garvenor.android.vlcrstreamer_free.R.id.btnCancel);

        final ImageButton deleteButton = (ImageButton) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.btnDelete);
        // Delete is offered only when InitValues allowed it. INVISIBLE, unlike GONE, keeps the
        // layout's space, so the other controls do not move.
        if (g_AllowDelete) {
        	findViewById(com.garvenor.android.vlcrstreamer_free.R.id.deleteLayout).setVisibility(View.VISIBLE);
            
            deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AskAboutDeletingComputer ();
				}
            });
    		InitHugeImageButton(com.garvenor.android.vlcrstreamer_free.R.id.btnDelete);
        }
        else {
        	findViewById(com.garvenor.android.vlcrstreamer_free.R.id.deleteLayout).setVisibility(View.INVISIBLE);
        }
        
        ImageButton helpButton = (ImageButton) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.btnHelp);
    	InitHugeImageButton(com.garvenor.android.vlcrstreamer_free.R.id.btnHelp);
        final Context activity = this;    
        helpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				main.OpenURLInternally (activity, "https://vendor.example/MobileHelp/VLCStreamer_Site/helpManualEntry.htm");
			}
        });

        
		EditText nameEdit = (EditText) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.EditName);
		nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				// On losing focus, an emptied name field is refilled with the default name.
				// g_szName itself is only updated on save.
				if (!hasFocus) {
					EditText nameEdit = (EditText) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.EditName);
					UpdateNameDisplayAndParameter(nameEdit.getText().toString());
				}
			}
        });
		nameEdit.setText(g_szName);


		
		EditText addressEdit = (EditText) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.EditAddress);
		addressEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					EditText addressEdit = (EditText) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.EditAddress);
			    	// Errors are suppressed here so that moving between fields does not pop
			    	// alerts; only the save button reports them.
			    	UpdateAddressDisplayAndParameter (addressEdit.getText().toString(), false, true);
				}
			}
        });
		addressEdit.addTextChangedListener(new TextWatcher() {
			
			
			// Refreshes only the title with the live display URL on every edit; the field itself
			// is left untouched (see bUpdateEditText).
			public void afterTextChanged(Editable s) {
				EditText addressEdit = (EditText) findViewById(com.garvenor.android.vlcrstreamer_free.R.id.EditAddress);
		    	UpdateAddressDisplayAndParameter (addressEdit.getText().toString(), false, false);
			}

			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
		});
    	// Runs after the watcher is registered, so its setText also triggers afterTextChanged
    	// once. That is harmless, because that call passes false for updating the field.
    	UpdateAddressDisplayAndParameter (g_szAddress, false, true);
	}

	
	private void AskAboutDeletingComputer () {
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(getString(com.garvenor.android.vlcrstreamer_free.R.string.are_you_sure));
		dlg.setIcon(com.garvenor.android.vlcrstreamer_free.R.drawable.delete);
		dlg.setPositiveButton(getString(com.garvenor.android.vlcrstreamer_free.R.string.yes),
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
						// Result code 2 tells the caller to delete the computer; "no" does nothing
						// and just lets the dialog close.
						setResult(2);
						finish();
			        }
			    });
		dlg.setNegativeButton(getString(com.garvenor.android.vlcrstreamer_free.R.string.no), 
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        }
			    });
		dlg.create();
		dlg.show();
	}

	
	public void MyAlert (String txt, final String title) {
		MyRealAlert (this, txt, title);
	}

	
	/**
	 * A BadTokenException from show, raised when the activity's window is no longer valid, is
	 * swallowed, so the alert is simply not shown.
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

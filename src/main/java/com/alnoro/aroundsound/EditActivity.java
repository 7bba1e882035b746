/*
 * Provides the plug-in settings screen a host automation app opens to configure an action: a
 * spinner picks a profile, and three check boxes choose whether to switch to it, start listening
 * or stop listening. onCreate builds the views first and then, on a fresh start, fills them from
 * the bundle the host passes back from an earlier edit. Click listeners and the spinner listener
 * keep the profile, setProfile, start and stop fields in step with the widgets. finish packs those
 * fields into the result bundle and a short description, unless the user cancelled.
 */
package com.alnoro.aroundsound;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

public class EditActivity extends Activity {

	Intent mIntent = null;
	Context mContext = null;
	/**
	 * Defaults to OK, so leaving with Back also returns the current choices; only the cancel
	 * button sets RESULT_CANCELED.
	 */
	int result = Activity.RESULT_OK;
	boolean start = false;
	boolean stop = false;
	boolean setProfile = false;
	/**
	 * Zero-based position in the profiles list; it is stored as-is and only shown one higher in
	 * the description.
	 */
	int profile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The views must exist before the forwarded bundle is applied to them below.
		launchUI();

		// On recreation the widgets restore themselves and onRestoreInstanceState rebuilds the
		// fields from them, so the bundle is read only on a fresh start.
		if (savedInstanceState == null) {
			final Bundle forwardedBundle = getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

				// A new action arrives without a bundle, leaving every box unticked, the spinner
				// disabled and profile at 0 until the spinner reports a selection.
				if(null != forwardedBundle) {
					profile = forwardedBundle.getInt( "AROUND_SOUND_PROFILE_NUM", 0 );
					setProfile = forwardedBundle.getBoolean( "AROUND_SOUND_CHANGE_PROFILE", false );
					start = forwardedBundle.getBoolean( "AROUND_SOUND_START", false );
					stop = forwardedBundle.getBoolean( "AROUND_SOUND_STOP", false );
					((CheckBox) findViewById(R.id.cbProfile)).setChecked(setProfile);
					((CheckBox) findViewById(R.id.cbStart)).setChecked(start);
					((CheckBox) findViewById(R.id.cbStop)).setChecked(stop);
					// The spinner reports its selection when first laid out, so it starts on the saved profile.
					Spinner s = (Spinner) findViewById(R.id.spinPluginProfile);
					s.setSelection(profile);
					// The spinner stays usable only when the profile switch was ticked, matching
					// what the profile check box listener does.
					s.setEnabled(setProfile);
				}
			}


	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The check boxes come back ticked as they were, so the choices follow them.
		setProfile = ((CheckBox) findViewById(R.id.cbProfile)).isChecked();
		start = ((CheckBox) findViewById(R.id.cbStart)).isChecked();
		stop = ((CheckBox) findViewById(R.id.cbStop)).isChecked();
		findViewById(R.id.spinPluginProfile).setEnabled(setProfile);
	}

	private void launchUI() {
		setContentView(R.layout.main_profile);

		final Button b = (Button) findViewById(R.id.button_save);
		Button b2 = (Button) findViewById(R.id.button_cancel);
		CheckBox cbProfile = (CheckBox) findViewById(R.id.cbProfile);		
		CheckBox cbStart = (CheckBox) findViewById(R.id.cbStart);		
		CheckBox cbStop = (CheckBox) findViewById(R.id.cbStop);		

		Spinner s = (Spinner) findViewById(R.id.spinPluginProfile);
		ArrayAdapter<CharSequence> adapter_profile = ArrayAdapter.createFromResource(
				getApplicationContext(), R.array.profiles_array, R.layout.spinner_text);

		adapter_profile
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(adapter_profile);
		s.setOnItemSelectedListener(new MyOnItemSelectedListener());
		// Disabled until the profile check box is ticked; its listener still records every
		// selection.
		s.setEnabled(false);
		
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				result = Activity.RESULT_OK;
				finish();
			}
		});

		b2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				result = Activity.RESULT_CANCELED;
				finish();
			}
		});

		cbProfile.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				Spinner s = (Spinner) findViewById(R.id.spinPluginProfile); 
				if (((CheckBox) v).isChecked()) {
					s.setEnabled(true);
					setProfile = true;
				} else {
					s.setEnabled(false);
					setProfile = false;
				}
			}
		});
		
		cbStart.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox cbStart = (CheckBox) findViewById(R.id.cbStart);
				CheckBox cbStop = (CheckBox) findViewById(R.id.cbStop);
				// Start and stop are mutually exclusive: ticking one clears the other box and its
				// field. setChecked does not run the other box's click listener, so the other
				// field is cleared here directly.
				if (((CheckBox) v).isChecked()) {
					start = true;
					stop = false;
					cbStop.setChecked(false);
				} else {
					start = false;
				}

			}
		});

		cbStop.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				CheckBox cbStart = (CheckBox) findViewById(R.id.cbStart);
				CheckBox cbStop = (CheckBox) findViewById(R.id.cbStop);
				if (((CheckBox) v).isChecked()) {
					stop = true;
					start = false;
					cbStart.setChecked(false);
				} else {
					stop = false;
				}
			}
		});

	}
	
	@Override
    public void finish() {
        final Intent returnIntent = new Intent();
 
        // A cancelled result is returned with no bundle and no description.
        if (result == Activity.RESULT_OK) {
        	 String returnString = "";
        	 if (setProfile) {
        		 returnString = Integer.valueOf(profile).toString() + "profile set; ";
        	 }
        	
	    	/*
	         * This extra stores the Bundle of extras to be dispatched by Tasker at the appropriate
	         * time.
	         */
	        final Bundle storeAndForwardExtras = new Bundle();
	        // All four values are stored even when a switch is off, so profile always holds the
	        // last spinner position whatever setProfile says.
	        storeAndForwardExtras.putBoolean( "AROUND_SOUND_CHANGE_PROFILE", setProfile );
	        storeAndForwardExtras.putInt("AROUND_SOUND_PROFILE_NUM", profile);
	        storeAndForwardExtras.putBoolean("AROUND_SOUND_START", start);
	        storeAndForwardExtras.putBoolean("AROUND_SOUND_STOP", stop);
	
	        returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", storeAndForwardExtras);
	
	        /*
	         * A plug-in should set this as a concise, human-readable description of what
	         * the Bundle represents. Tasker may optionally show this to the user.
	         */
	        String returnBlurb = "";
        	// Built from the fields, e.g. profile 2 with setProfile and start ticked gives "Set
        	// Profile 3\nStart Listening"; with nothing ticked it is an empty string.
        	if (setProfile) {
        		returnBlurb = "Set Profile " + Integer.toString(profile+1) + "\n";
        	}

        	if (start) {
        		returnBlurb = returnBlurb + "Start Listening";
        	}
        	
        	if (stop) {
        		returnBlurb = returnBlurb + "Stop Listening";
        	}

	        returnIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", returnBlurb);
       
        }
 
        if (result == Activity.RESULT_OK) {
            setResult(result, returnIntent);
        } else {
        	setResult(result);
        }
        // The result has to be set before super.finish, which closes the activity and hands the
        // result back.
        super.finish();
    }

	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(AdapterView<?> parent,
				View view, int pos, long id) {
			// Records the position even while the spinner is disabled; whether it takes effect
			// depends on the AROUND_SOUND_CHANGE_PROFILE flag stored with it.
			profile = pos;	    
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing.
		}
	}

}

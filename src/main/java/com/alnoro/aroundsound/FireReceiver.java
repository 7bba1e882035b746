/*
 * Receives the host's fire broadcast for the plug-in and passes its bundle on, unchanged, as an
 * ordered broadcast with the app's own TASKER_BUNDLE action for the listening side to act on.
 */
package com.alnoro.aroundsound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in.
 */
public class FireReceiver extends BroadcastReceiver
{
	int profile=-1;
	
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		
		Log.d("Location", "Receiver");
		/*
		 * Always be strict on input parameters! A malicious third-party app could send a malformed Intent. 
		 */
		if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction()))
		{
			// Any other action is ignored before the bundle is read.
			return;
		}

		Log.d("Location", "FIRE Setting");
		final Bundle b = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
		
		// Read here only for logging; the whole bundle is forwarded, so the receiving side reads
		// the profile number again.
		profile = b.getInt("AROUND_SOUND_PROFILE_NUM", 0);
		Log.d("Location", "received intent profile: " + Integer.toString(profile));
		
		if (profile > 0 && profile < 5) {
		}
		Intent i = new Intent();
    	i.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", b);
    	i.setAction("com.AlnoRo.AroundSound.action.TASKER_BUNDLE");
    	Log.d("Location", "Resend action: " + i.getAction());
    	
    	//pass intent to AroundSound
		context.sendOrderedBroadcast(i, null);
			
	}

	
}

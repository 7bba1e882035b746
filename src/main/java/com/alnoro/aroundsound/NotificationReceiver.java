/*
 * Forwards notification button taps to the Audio service. An EXIT extra becomes an exit request,
 * and otherwise a nonzero STARTSTOP extra becomes a start/stop request.
 */
package com.alnoro.aroundsound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {

    int profile = -1;
    
	@Override
	public void onReceive(Context context, Intent intent) {
		if("com.AlnoRo.AroundSound.Audio.NOTIFICATION_CODE".equals(intent.getAction())) {
			// EXIT is checked first, so an intent carrying both extras only asks the service to
			// exit.
			if(intent.getBooleanExtra("EXIT", false)==true) {
				Intent myService = new Intent(context, Audio.class);
				myService.putExtra("EXIT", true);
				context.startService(myService);
			} 
			else if(intent.getIntExtra("STARTSTOP", 0)!=0) {
				Intent myService = new Intent(context, Audio.class);
				myService.putExtra("STARTSTOP",1);
				context.startService(myService);
			}
		}
	}

}

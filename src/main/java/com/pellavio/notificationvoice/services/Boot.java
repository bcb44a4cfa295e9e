/*
 * Starts the notification-reading Service through Service.start for any broadcast it receives, and
 * logs and swallows any failure.
 */
package com.pellavio.notificationvoice.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Boot extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Service.start(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

// Plain stand-in for the Firebase push service, written for this project.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A service that is handed new push tokens and incoming pushes; the subclass overrides what it needs. */
public class FirebaseMessagingService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onNewToken(String token) {
	}

	public void onMessageReceived(RemoteMessage message) {
	}
}

package com.obledor.smartphone;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * The application object: process-wide settings and the hand-off slots between screens.
 */
public class MainApp extends Application {

	/**
	 * Set first in onCreate, so Senders, stores and the push service can use it.
	 */
	public static Application app;

	public static boolean DEBUG = BuildConfig.DEBUG;

	/**
	 * Number of messages a sender shows unless set otherwise.
	 */
	public static int DEFAULT_VISIBLE_LIMIT = 25;

	private PrivacyContact currentPrivacyContact;

	@Override
	public void onCreate() {
		app = this;
		super.onCreate();
		// Both singletons keep the first context they get, so they get the application here.
		Preferences.getPreferences(this);
		MessagingController.getInstance(this);
	}

	/**
	 * Sends the push token that Com4ComFirebaseMessagingService.onNewToken stored to the server.
	 * MessagingController skips it while there is no token or no phone number.
	 */
	public static void updateRegistrationId() {
		String registrationId = Preferences.getPreferences(app).getStringEncrypted("RegistrationId");
		MessagingController.getInstance(app).updateRegistrationId(registrationId, null);
	}

	/**
	 * Enables the push messaging service, the app's background component.
	 */
	public static void setServicesEnabled(Context context) {
		context.getPackageManager().setComponentEnabledSetting(
				new ComponentName(context, Com4ComFirebaseMessagingService.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				PackageManager.DONT_KILL_APP);
	}

	/**
	 * Logout: removes every sender, with its settings and its message database.
	 */
	public void deleteAllSenders() {
		Preferences preferences = Preferences.getPreferences(this);
		for (Sender sender : preferences.getSenders()) {
			try {
				sender.getLocalStore().delete();
			} catch (MessagingException e) {
				Log.e("Com4Com", "Unable to delete the store of sender " + sender.getSenderIdStr(), e);
			}
			preferences.deleteSender(sender);
		}
	}

	public PrivacyContact getCurrentPrivacyContact() {
		return currentPrivacyContact;
	}

	public void setCurrentPrivacyContact(PrivacyContact contact) {
		currentPrivacyContact = contact;
	}
}

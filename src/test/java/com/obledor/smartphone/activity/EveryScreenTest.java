/*
 * Opens every activity the app's manifest declares, each with the extras its callers pass, and
 * checks that it either finishes at once or puts something into its content view. extras() maps a
 * screen's simple class name to a bundle. The test reads the declared activities from the package
 * manager, builds an intent for each class and opens it, after logging in and setting a current
 * privacy contact.
 */
package com.obledor.smartphone.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.obledor.smartphone.AppHarness;
import com.obledor.smartphone.Contact;
import com.obledor.smartphone.MainApp;
import com.obledor.smartphone.PrivacyContact;

public class EveryScreenTest extends AppHarness {

	/** The extras that each screen's callers pass (a screen not named here gets none). */
	private static Bundle extras(String name) {
		Bundle b = new Bundle();
		switch (name) {
		case "ChooseClassLengthActivity":
			b.putString("ClassListName", "7A"); b.putString("classListId", "1"); b.putString("TeacherId", "1"); break;
		case "PinScreenActivity":
			b.putString("ClassListName", "7A"); b.putString("classListId", "1"); b.putString("TeacherId", "1"); b.putString("Hours", "1"); break;
		case "EndAttendanceActivity":
			b.putString("ClassListName", "7A"); b.putString("classListId", "1"); b.putString("Id", "1"); b.putString("Pin", "1234"); break;
		case "StudentsPrevAttendanceActivity":
			b.putString("ClassListName", "7A"); b.putString("ClassListId", "1"); b.putString("Hours", "1");
			b.putString("TimeStamp", "1700000000000"); b.putString("Id", "1"); b.putString("Pin", "1234"); break;
		case "ComposeOrgsActivity":
		case "ComposeTopicsActivity":
		case "ComposeContactsActivity":
			b.putString("Perform", "eMail"); b.putString("ObjectsXML", "<Objects></Objects>"); b.putString("OrgUsername", "springfield"); break;
		case "ComposeSMSActivity":
			b.putString("Perform", "SMS"); b.putInt("Credit", 0); break;
		case "ComposeSendActivity":
			b.putString("Perform", "eMail"); b.putString("ObjectsXML", "<Objects></Objects>"); b.putString("Subject", "s");
			b.putString("Body", "b"); b.putString("Attachments", ""); b.putString("Images", ""); b.putInt("CreditNeeded", 0); break;
		case "ContactsRegActivity":
		case "HouseholdRegActivity":
			b.putString("Objects", "<Objects></Objects>"); b.putString("Name", "Springfield School"); b.putInt("Mode", 1); break;
		case "ContactActivity":
			b.putString("contactId", "501"); break;
		case "UpdateContactViewActivity":
			b.putString("contactXml", new Contact("501").toXML(false)); break;
		case "SendersMessagesActivity":
		case "MessageActivity":
			b.putString("SenderIdStr", "98989898"); b.putString("MessageIdStr", "1"); break;
		case "SetupContactSelectionActivity":
			b.putString("com.obledor.SetupDevice.contactsxml", "<Contacts></Contacts>"); b.putString("com.obledor.SetupDevice.validation_code", "1"); break;
		case "WebViewActivity":
		case "VisualIVRActivity":
			b.putString("UrlStr", "http://127.0.0.1:8765/"); break;
		case "NotificationActivity":
			b.putString("Username", "springfield"); b.putString("OrgName", "Springfield School"); b.putInt("SubjectId", 1); break;
		}
		return b;
	}

	@Test
	public void everyDeclaredScreenOpens() throws Exception {
		// Login and a current privacy contact are set first, so screens that read them on opening
		// find them set.
		loginAs("dana");
		((MainApp) RuntimeEnvironment.getApplication()).setCurrentPrivacyContact(new PrivacyContact());
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ActivityInfo[] activities = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
				PackageManager.GET_ACTIVITIES).activities;
		// More than 40 declared activities are required, so a package read that lists few or none
		// cannot pass the loop by default.
		assertTrue(activities.length > 40);
		for (ActivityInfo info : activities) {
			// asSubclass throws ClassCastException for a declared entry that is not an Activity,
			// which fails the test there.
			Class<? extends Activity> type = Class.forName(info.name).asSubclass(Activity.class);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtras(extras(type.getSimpleName()));
			Activity activity = open(type, intent);
			ViewGroup content = activity.findViewById(android.R.id.content);
			// A screen that finishes itself on opening passes too. Otherwise its content must hold
			// at least one view.
			assertTrue(info.name + " shows nothing", activity.isFinishing() || content.getChildCount() > 0);
		}
	}
}

/*
 * Settings screen that puts a navigation bar with a home button above six buttons and a version
 * label. Five buttons open sub-screens through the shared onClick, which picks the target activity
 * by view id and starts it with request code 0. The logout button opens a yes/no dialog, and only
 * "yes" reaches performLogout. performLogout clears the local user data and sends the user back to
 * country selection. The notifications button is disabled rather than wired when the stored phone
 * number starts with "INVALID".
 */
package com.obledor.smartphone.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obledor.smartphone.MainApp;
import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.Preferences;
import com.obledor.smartphone.R;

/**
 * Screen for the settings menu.
 * 
 */
public class SettingsMenuActivity extends BaseActivity implements View.OnClickListener {

	private Button mLanguageButton;
	private Button mNotificationsButton;
	private Button mLogoutButton;
	private Button mUpdateDetailsButton;
	private Button mUpdatePrivacyButton;
	private Button mSendToSupportButton;
	private TextView mAppDetails;
	
	private Preferences mPrefs = null;
	
	/**
	 * Built in onCreate and inserted at index 0 of the root layout, so it sits above the views
	 * inflated from settings_menu.
	 */
	NavigationBar nb;

	/**
	 * Simply starts this activity.
	 */
	public static void actionSettingsMenu(Context context) {

		Intent intent = new Intent(context, SettingsMenuActivity.class);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        
		// requestWindowFeature has to be called before setContentView or the platform throws;
		// hiding the title lets the custom bar act as the header.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.settings_menu);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.settings_menu);
		
		nb = new NavigationBar(this);
		
		nb.setBarTitle(getResources().getString(R.string.settings));
		nb.setRightBarButton(getResources().getString(R.string.home_action));
		
		com.obledor.smartphone.NavigationBar.NavigationBarListener nbListener = 
		new NavigationBar.NavigationBarListener() {
				
			@Override
			public void OnNavigationButtonClick(int identifier) {

				// 1 is the right bar button.
				if (identifier == NavigationBar.NAVIGATION_BUTTON_RIGHT)
					onHome();
			}
		};
		
		nb.setNavigationBarListener(nbListener);
		
		layout.addView(nb, 0);
		
		mPrefs = Preferences.getPreferences(this);
		
		mLanguageButton = (Button) findViewById(R.id.language);
		mLanguageButton.setOnClickListener(this);

		mNotificationsButton = (Button) findViewById(R.id.notifications);
		// A stored number beginning with "INVALID" leaves the button disabled with no listener, so
		// that sub-screen cannot be opened. Any other value enables it, including the empty string
		// that performLogout writes.
		if (mPrefs.getPreferences().getString("phoneNumber", null).startsWith("INVALID"))
			mNotificationsButton.setEnabled(false);
		else
			mNotificationsButton.setOnClickListener(this);

		mUpdateDetailsButton = (Button) findViewById(R.id.update_details);
		mUpdateDetailsButton.setOnClickListener(this);

		mUpdatePrivacyButton = (Button) findViewById(R.id.update_privacies);
		mUpdatePrivacyButton.setOnClickListener(this);

		mSendToSupportButton = (Button) findViewById(R.id.send_to_support);
		mSendToSupportButton.setOnClickListener(this);

		mLogoutButton = (Button) findViewById(R.id.go_logout);
		mLogoutButton.setOnClickListener(this);
		
		mAppDetails = (TextView) findViewById(R.id.app_details);
		try {

            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String appVersion = packageInfo.versionName;
            // If versionName is empty, the label keeps its layout text. Otherwise the version
            // fills the placeholder in the app_details format string; for example, "2.1" is
            // substituted into the resource text.
            if (appVersion.length() > 0) {
            	String msg = String.format(getResources().getString(R.string.app_details), appVersion);
            	mAppDetails.setText(msg);
            }
            
		} catch (PackageManager.NameNotFoundException e) {

			// A missing package only logs the stack trace, and the label stays as laid out.
			e.printStackTrace();
		}
	}


	public void onClick(View view) {

		if (view.getId() == R.id.update_details) {

			Intent i = new Intent(this, UpdateContactsActivity.class);
			startActivityForResult(i, 0);
		} else if (view.getId() == R.id.update_privacies) {

			Intent i = new Intent(this, UpdatePrivaciesActivity.class);
			startActivityForResult(i, 0);
		} else if (view.getId() == R.id.language) {

			Intent i = new Intent(this, LanguageSettingsActivity.class);
			startActivityForResult(i, 0);
		} else if (view.getId() == R.id.notifications) {

			Intent i = new Intent(this, OrgsNotificationsActivity.class);
			startActivityForResult(i, 0);
		} else if (view.getId() == R.id.send_to_support) {

			Intent i = new Intent(this, ReportToManagementActivity.class);
			startActivityForResult(i, 0);
		} else if (view.getId() == R.id.go_logout) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.confirm_logout_title);
			builder.setMessage(R.string.confirm_logout_text);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {

					// The dialog is cancelled first, then performLogout runs, which finishes this
					// activity.
					dialog.cancel();

					performLogout();
				}
			});
	
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	
				public void onClick(DialogInterface dialog, int which) {
	
					dialog.cancel();
				}
			});
	
			AlertDialog alert = builder.create();
	
			alert.show();
			
		}
	}
	
	/**
	 * The steps run in a fixed order. First the senders are removed from the database and the
	 * stored phone number is overwritten with an empty string. Then the messaging controller's
	 * user is cleared. Last, the country screen starts and this one finishes, so Back does not
	 * return to settings.
	 */
	public void performLogout() {
		
		// Remove all senders from the Database.
		MainApp app = (MainApp)MainApp.app;
		app.deleteAllSenders();
		
		// Clear all data.
		mPrefs.getPreferences().edit().putString("phoneNumber", "").commit();

		MessagingController msgController = MessagingController.getInstance(getApplication());
		msgController.clearUser();
		
		CountryActivity.actionCountry(this);
		finish();
	}
}

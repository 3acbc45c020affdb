/*
 * Lets the user pick one contact from a server-supplied list and then completes login with it. The
 * launcher passes the contacts XML and a validation code as extras. onCreate parses the XML into
 * SetupContactSelection entries and shows them through ContactsAdapter. Tapping a row calls
 * selected, which sends the stored email address, the validation code and the contact id to the
 * server on a background thread. On success the reply is split into credentials, which are stored
 * before services are enabled and the main menu opens.
 */
package com.obledor.smartphone.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obledor.smartphone.MainApp;
import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.Preferences;
import com.obledor.smartphone.R;
import com.obledor.smartphone.ServerStore;
import com.obledor.smartphone.SetupContactSelection;
import com.obledor.smartphone.Utility;
import com.obledor.smartphone.XML.SetupContactSelectionParser;

import java.util.ArrayList;
import java.util.List;

public class SetupContactSelectionActivity extends BaseActivity {
	
	/**
	 * Extra keys shared by the launcher, onCreate and selected; they must match for the values to
	 * arrive.
	 */
	private static final String EXTRA_CONTACTS = "com.obledor.SetupDevice.contactsxml";
	private static final String EXTRA_VALIDATION_CODE = "com.obledor.SetupDevice.validation_code";
	
	ListView mItemsListView;
	ArrayList<SetupContactSelection> contacts;
	ContactsAdapter adapter;

	NavigationBar nb;
	
	/**
	 * Create & start activity. 
	 * @param context
	 * @param contactsXml The String representation of XML containing the contacts list.
	 * @param validation_code
	 */
	public static void actionSetupContactSelectionActivity(Context context, String contactsXml, String validation_code) {
		Intent intent = new Intent(context, SetupContactSelectionActivity.class);
        intent.putExtra(EXTRA_CONTACTS, contactsXml);
        intent.putExtra(EXTRA_VALIDATION_CODE, validation_code);
        context.startActivity(intent);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.setup_contact_selection_main);
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.setup_contact_selection_main);

		nb = new NavigationBar(this);
		
		nb.setLeftBarButton(getResources().getString(R.string.back));
		nb.setBarTitle(getResources().getString(R.string.setup_contact_selection_title));
	
		com.obledor.smartphone.NavigationBar.NavigationBarListener nbListener 
		= new NavigationBar.NavigationBarListener() {

			public void OnNavigationButtonClick(int identifier) {
				
				// 0 is the left bar button.
				if (identifier == NavigationBar.NAVIGATION_BUTTON_LEFT)
					onBackPressed();	
			}
		};
		
		nb.setNavigationBarListener(nbListener);
		
		layout.addView(nb, 0);
		
		mItemsListView = (ListView) findViewById(R.id.setup_contact_selection_list);
		
		String xmlContacts = getIntent().getStringExtra(EXTRA_CONTACTS);
		// Without the contacts extra, no adapter is set and the list stays empty.
		if (xmlContacts != null) {
			contacts = (new SetupContactSelectionParser(xmlContacts).parse(
					getResources()));
		
			refreshView();
		}
	}
	
	private void refreshView() {
		
		// The RTL flag is computed once per refresh and handed to the adapter.
		boolean isRTL = Utility.isRtl(this);
		adapter = new ContactsAdapter(this, contacts, isRTL);

		mItemsListView.setAdapter(adapter);
	}
	
	protected void onCancel() {
		finish();
	}

	public class ContactsAdapter extends ArrayAdapter<SetupContactSelection> {
		private SetupContactSelectionActivity ctx;
		public List<SetupContactSelection> contacts;
		boolean isRtl;

		public ContactsAdapter(SetupContactSelectionActivity ctx, List<SetupContactSelection> contacts, boolean isRtl) 
		{
			super(ctx, R.layout.setup_contact_selection_item_details, contacts);
			this.ctx = ctx;
			this.contacts = contacts;
			this.isRtl = isRtl;
		}

		/**
		 * Each call inflates a new row from setup_contact_selection_item_details and fills in the
		 * name and instances. It then attaches a click listener bound to that row's entry. A null
		 * entry returns the bare row with no listener.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater vi = (LayoutInflater) getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			View v = vi.inflate(R.layout.setup_contact_selection_item_details, null);

			SetupContactSelection entry = contacts.get(position);

			if (entry != null) {
					
				String fullName = entry.getFullName();

				TextView tv	= (TextView) v.findViewById(R.id.full_name);
				if (tv != null)
					tv.setText(fullName);
				
				tv	= (TextView) v.findViewById(R.id.setup_contact_selection_instances);
				ArrayList<String> instances = entry.getInstances();
				// Instances are joined with newlines and no trailing separator; for example,
				// ["Main", "Branch"] becomes "Main\nBranch". An empty list gives empty text.
				StringBuilder sb = new StringBuilder();
				for (String instance : instances) {
					if (sb.length() > 0)
						sb.append("\n");
					
					sb.append(instance);
				}
				
				tv.setText(sb.toString());

				v.setOnClickListener(new OnItemClickListener(entry));
			}

			return v;
		}

		private class OnItemClickListener implements View.OnClickListener {  

			private SetupContactSelection entry;

			OnItemClickListener(SetupContactSelection entry) {

				this.entry = entry;            
			}

			public void onClick(View arg0) {
				
				// Delegates to the activity, so the adapter keeps no selection state of its own.
				ctx.selected(entry);
			}
		}
	}

	public void selected(final SetupContactSelection contact) {

		final Preferences prefs = Preferences.getPreferences(this);
		// The validation code comes from the launching intent. The email address comes from
		// preferences, where SetupDeviceEmailActivity stores it after a successful request.
		final String validation_code = getIntent().getStringExtra(EXTRA_VALIDATION_CODE);
		final String emailAddress = prefs.getPreferences().getString("emailAddress", null);

		final ServerStore sStore = ServerStore.getInstance();

		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));

		new Thread(new Runnable() {

			public void run() {

				final String result = sStore.checkEmailCode(
						getApplicationContext(), emailAddress, validation_code, contact.getContactId());
							
				// isDestroyed exists only from API 17. On those versions, if the screen was
				// destroyed while the request ran, the thread returns without touching the dialog
				// or views. Older versions skip the check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (isDestroyed())
						return;
				}

				dialog.dismiss();

				// Any reply that starts with "success" counts here, because the reply carries data
				// after that prefix.
				if (result.startsWith("success")) {

					runOnUiThread(new Runnable() {

						public void run() {

							// The decoded reply is read by position. Field 0 is skipped, and
							// fields 1 to 4 give user id, password, phone number and name. Each
							// value is the second piece of splitting its field on "=". For a
							// decoded "x;a=1;b=2;c=3;d=4" the values are 1, 2, 3 and 4, and a
							// field with no "=" yields an empty string.
							String clearXML = Utility.decodeXML(result);
							String[] parsed = clearXML.split(";");
							String[] keyValue = parsed[1].split("=");
							String serverUserID = keyValue.length > 1 ? keyValue[1] : "";
							keyValue = parsed[2].split("=");
							String serverPassword = keyValue.length > 1 ? keyValue[1] : "";
							keyValue = parsed[3].split("=");
							String myPhoneNumber = keyValue.length > 1 ? keyValue[1] : "";
							keyValue = parsed[4].split("=");
							String myName = keyValue.length > 1 ? keyValue[1] : "";

			                // Clear all data.
			                MessagingController msgController = MessagingController.getInstance(getApplication());
			                // The previous messaging user is cleared before any of the new values
			                // are written to preferences.
			                msgController.clearUser();

							// The user id and password are stored through putStringEncrypted,
							// while the phone number and name are plain preference strings. The
							// name is passed through decodeXML a second time before it is saved.
							prefs.putStringEncrypted("serverUserid", serverUserID);
							prefs.putStringEncrypted("serverPassword", serverPassword);
							prefs.getPreferences().edit().putString("phoneNumber", myPhoneNumber).commit();
							prefs.getPreferences().edit().putString("name", Utility.decodeXML(myName)).commit();
							
							updateRegistrationId();
							
							finishSetup(serverUserID, serverPassword, myPhoneNumber);
						}
					});
				} else {
					if (result.indexOf("no connection") >= 0)
						longToast(R.string.no_connection);
					else
						longToast(R.string.general_error);
				}
			}
		}).start();

	}

	private void updateRegistrationId() {
		
		MainApp.updateRegistrationId();
	}
	
	private void finishSetup(String serverUserID, String serverPassword, String myPhoneNumber) {

		try {
    		
			// Any exception from enabling services or starting the main menu is swallowed. In that
			// case the steps after the throwing call, including finish, do not run.
			MainApp.setServicesEnabled(this);
			
    		// Run next activity...
    		MainMenuActivity.actionMainMenu(this);
    		
        	finish();
    	    
    	} catch (Exception e) {

    		// Errors while finishing setup are ignored.
    	}

	}
}

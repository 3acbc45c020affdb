/*
 * Phone-number setup step. The user types a number and taps send, and onNext calls the server on a
 * background thread. It either connects a new device or, when launched with existing credentials,
 * updates the account's phone number. An exact "success" reply saves the number and opens
 * ValidateDeviceActivity, while any other reply maps to a toast. The send button acts only while
 * the required-field check on the number passes, and a RESULT_OK from a started activity closes
 * this screen.
 */
package com.obledor.smartphone.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.obledor.smartphone.Preferences;
import com.obledor.smartphone.R;
import com.obledor.smartphone.ServerStore;
import com.obledor.smartphone.Utility;

/**
 * Screen for entering user's phone number.
 * 
 */
public class SetupDeviceActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

	private static final String EXTRA_PHONENUMBER = "com.obledor.SetupDevice.phonenumber";
	private static final int DIALOG_NOTE = 1;

    private EditText mPhoneNumberView;
	private Button mSendCodeButton;
	private Button mBackButton;
	private Preferences mPrefs = null;
	/**
	 * Set only from the extras of the four-argument launcher; a non-empty existingUsername selects
	 * the update-number path in onNext.
	 */
	private String existingUsername = null;
	private String existingPassword = null;
	private String prevPhoneNumber = null;
	

	/**
	 * Simply starts this activity.
	 */
	public static void actionSetupDevice(Context context) {
		Intent intent = new Intent(context, SetupDeviceActivity.class);
        context.startActivity(intent);
    }

	public static void actionSetupDevice(Context context, String existingUsername, String existingPassword, String prevPhoneNumber) {
		Intent intent = new Intent(context, SetupDeviceActivity.class);
		intent.putExtra("existingUsername", existingUsername);
		intent.putExtra("existingPassword", existingPassword);
		intent.putExtra("prevPhoneNumber", prevPhoneNumber);
        context.startActivity(intent);
    }

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.setup_device);
		
		mSendCodeButton = (Button) findViewById(R.id.send_code_button);
		mSendCodeButton.setOnClickListener(this);

		mBackButton = (Button) findViewById(R.id.back_button);
		mBackButton.setOnClickListener(this);

		mPrefs = Preferences.getPreferences(this);
		
	    mPhoneNumberView = (EditText) findViewById(R.id.phone_number);

	    mPhoneNumberView.addTextChangedListener(this);

		Bundle extras = getIntent().getExtras();
		// The presence of the "existingUsername" key decides whether these fields are read. Its
		// value may still be null or empty, and then onNext falls back to connecting a new device.
		if (extras != null && extras.containsKey("existingUsername")) {

			existingUsername = extras.getString("existingUsername");
			existingPassword = extras.getString("existingPassword");
			prevPhoneNumber = extras.getString("prevPhoneNumber");

		} else {

			existingUsername = null;
			existingPassword = null;
			prevPhoneNumber = null;
		}
		
		if (savedInstanceState != null) {

	        if (savedInstanceState.containsKey(EXTRA_PHONENUMBER)) {
	        }
	    }

	}
	
    @Override
    public void onResume() {

        super.onResume();
        
        // The field is rechecked here, but the result is not used; only onClick acts on it.
        validateFields();
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	
	@Override
	public Dialog onCreateDialog(int id) {
		
		return null;
	}


	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		// No need to validate here.
	}
	
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		// No need to validate here.
	}

	public void afterTextChanged(Editable s) {

		validateFields();
	}

	private boolean validateFields() {

		return Utility.requiredFieldValid(mPhoneNumberView);
	}

	
	protected void onNext() {
		
		final String phoneNumber = mPhoneNumberView.getText().toString();

		final ServerStore sStore = ServerStore.getInstance();

		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));


		new Thread(new Runnable() {

			public void run() {

				final String result;
				// One of two server calls runs. updatePhoneNumber gets the existing credentials
				// and the previous number; connectNewDevice gets only the typed number.
				if (existingUsername != null && existingUsername.length() > 0)
					result = sStore.updatePhoneNumber(
						getApplicationContext(), existingUsername, existingPassword, prevPhoneNumber, phoneNumber);
				else {

					result = sStore.connectNewDevice(
							getApplicationContext(), phoneNumber);
					
					// The LoginByPhone flag is written as soon as connectNewDevice returns,
					// whether or not the call succeeded.
					mPrefs.getPreferences().edit().putString("LoginByPhone", "Yes").commit();
				}
							
				// On API 17 and later, a destroyed screen ends the thread here and leaves the
				// dialog and views untouched.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (isDestroyed())
						return;
				}

				dialog.dismiss();

				if (result.equals("success")) {

					runOnUiThread(new Runnable() {

						public void run() {

							// The number is saved on the UI thread and only after an exact
							// "success", so a failed request leaves the previously stored number
							// in place.
							mPrefs.getPreferences().edit().putString("phoneNumber", phoneNumber).commit();

							finishSetup();
						}
					});
				} else {

					// Replies are matched by substring in this order, and the first match picks
					// the toast. For example, a reply containing both "cant send sms" and "no
					// connection" shows cant_send_sms. Anything unmatched shows general_error.
					if (result.indexOf("too many failed attempts") >= 0)
						longToast(R.string.too_many_failed_attempts);
					else if (result.indexOf("cant send sms") >= 0)
						longToast(R.string.cant_send_sms);
					else if (result.indexOf("no connection") >= 0)
						longToast(R.string.no_connection);
					else if (result.indexOf("unknown_phone_number") >= 0)
						longToast(R.string.phone_doesnt_exist);
					else if (result.indexOf("need_userid_and_password_login") >= 0)
						longToast(R.string.need_userid_and_password_login);
					else
						longToast(R.string.general_error);
				}
			}
		}).start();
	}

	private void finishSetup() {

		ValidateDeviceActivity.actionValidateDevice(this);
		finish();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

       if (resultCode == RESULT_OK) {

    	   finish();
       }
    }

    public void onClick(View view) {

		// The two checks are independent, but the ids differ, so at most one fires. A tap on send
		// is ignored while validateFields returns false.
		if (view.getId() == R.id.send_code_button && validateFields()) {

			onNext();
		}

		if (view.getId() == R.id.back_button) {

			finish();
		}
	}
}

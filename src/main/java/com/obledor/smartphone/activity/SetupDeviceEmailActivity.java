/*
 * Email setup step. The user enters an address, and tapping send runs connectByEmail on a
 * background thread while a progress dialog shows. An exact "success" reply stores the address
 * under "emailAddress", where the contact selection screen later reads it, and opens
 * ValidateDeviceEmailActivity. Any other reply becomes a toast chosen by substring. Sending goes
 * ahead only while the required-field check passes, and a RESULT_OK from a started activity closes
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
 * Screen for entering user's email address.
 * 
 */
public class SetupDeviceEmailActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

	private static final int DIALOG_NOTE = 1;

    private EditText mEmailAddressView;
	private Button mSendCodeButton;
	private Button mBackButton;
	private Preferences mPrefs = null;
	

	/**
	 * Simply starts this activity.
	 */
	public static void actionSetupDeviceEmail(Context context) {
		Intent intent = new Intent(context, SetupDeviceEmailActivity.class);
        context.startActivity(intent);
    }

	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.setup_device_email);

		mSendCodeButton = (Button) findViewById(R.id.send_code_button);
		mSendCodeButton.setOnClickListener(this);

		mBackButton = (Button) findViewById(R.id.back_button);
		mBackButton.setOnClickListener(this);

		mPrefs = Preferences.getPreferences(this);
		
	    mEmailAddressView = (EditText) findViewById(R.id.email_address);

	    mEmailAddressView.addTextChangedListener(this);
	}
	
    @Override
    public void onResume() {

        super.onResume();
        
        // Validation runs on resume and after each edit, but only onClick acts on the result.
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

		return Utility.requiredFieldValid(mEmailAddressView);
	}

	
	protected void onNext() {
		
		final String emailAddress = mEmailAddressView.getText().toString();

		final ServerStore sStore = ServerStore.getInstance();

		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));


		new Thread(new Runnable() {

			public void run() {

				final String result = sStore.connectByEmail(
					getApplicationContext(), emailAddress);

				// Before API 17 isDestroyed is unavailable, so the dialog is dismissed and the
				// reply handled even if the screen is gone.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (isDestroyed())
						return;
				}

				dialog.dismiss();

				if (result.equals("success")) {

					runOnUiThread(new Runnable() {

						public void run() {

							// The address is stored only on success, on the UI thread, just before
							// the validation screen starts.
							mPrefs.getPreferences().edit().putString("emailAddress", emailAddress).commit();

							finishSetup();
						}
					});
				} else {

					// The first matching substring wins, in this order. For example, a reply
					// containing "unknown_email_address" shows email_doesnt_exist, and an
					// unrecognized reply shows general_error.
					if (result.indexOf("too many failed attempts") >= 0)
						longToast(R.string.too_many_failed_attempts);
					else if (result.indexOf("cant send email") >= 0)
						longToast(R.string.cant_send_email);
					else if (result.indexOf("no connection") >= 0)
						longToast(R.string.no_connection);
					else if (result.indexOf("unknown_email_address") >= 0)
						longToast(R.string.email_doesnt_exist);
					else if (result.indexOf("need_userid_and_password_login") >= 0)
						longToast(R.string.need_userid_and_password_login);
					else
						longToast(R.string.general_error);
				}
			}
		}).start();
	}

	private void finishSetup() {

		ValidateDeviceEmailActivity.actionValidateDeviceEmail(this);
		// finish removes this screen, so Back from the validation step does not return here.
		finish();
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

       if (resultCode == RESULT_OK) {

    	   finish();
       }
    }

    public void onClick(View view) {

		// A tap on send with invalid input does nothing; the back button simply finishes.
		if (view.getId() == R.id.send_code_button && validateFields()) {

			onNext();
		}

		if (view.getId() == R.id.back_button) {

			finish();
		}
	}
}

/*
 * Second step of device setup. The user enters a validation code, and a worker thread sends it
 * with the stored phone number to ServerStore.validateNewDevice. A success reply is decoded and
 * split into semicolon-separated fields. From those, the server user id and password are stored
 * encrypted and the user name is stored plainly. Then the registration id is updated, services are
 * enabled and the main menu opens. Failure replies become toasts or a dialog. Back returns to
 * SetupDeviceActivity.
 */
package com.obledor.smartphone.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.obledor.smartphone.MainApp;
import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.Preferences;
import com.obledor.smartphone.R;
import com.obledor.smartphone.ServerStore;
import com.obledor.smartphone.Utility;

public class ValidateDeviceActivity extends BaseActivity implements
		View.OnClickListener, TextWatcher {

	private Button mLoginButton;
	private Button mBackButton;
	private Preferences mPrefs;
	private EditText mCodeView;
	private static final String EXTRA_PHONENUMBER = "com.obledor.SetupDevice.phonenumber";
	private static final int DIALOG_NOTE = 1;

	public static void actionValidateDevice(Context context) {
		Intent i = new Intent(context, ValidateDeviceActivity.class);
		context.startActivity(i);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.validate_device);

		mLoginButton = (Button) findViewById(R.id.login_button);
		mLoginButton.setOnClickListener(this);

		mBackButton = (Button) findViewById(R.id.back_button);
		mBackButton.setOnClickListener(this);

		mPrefs = Preferences.getPreferences(this);
		mCodeView = (EditText) findViewById(R.id.validation_code);
		mCodeView.addTextChangedListener(this);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(EXTRA_PHONENUMBER)) {

			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on resume and after every text change, where its result is discarded. Only the
		// login click uses the result to decide whether to call onFinish.
		validateFields();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void afterTextChanged(Editable s) {
		validateFields();
	}

	private boolean validateFields() {
		return Utility.requiredFieldValid(mCodeView);
	}

	protected void onFinish() {
		final String validationCode = mCodeView.getText().toString();
		final ServerStore sStore = ServerStore.getInstance();
		final SharedPreferences preferences = mPrefs.getPreferences();
		// Read from the "phoneNumber" preference, which SetupDeviceActivity is expected to have
		// stored. It is null when that key is missing.
		final String phoneNumber = preferences.getString("phoneNumber", null);
		
		final ProgressDialog dialog = ProgressDialog.show(this, getResources()
				.getString(R.string.loading), getResources().getString(
				R.string.please_wait));
		
		new Thread(new Runnable() {
			public void run() {

				final String result = sStore.validateNewDevice(getApplicationContext(), phoneNumber, validationCode);
				
				// On API 17 and later, a destroyed activity makes the worker return before
				// dismissing the dialog or reporting anything.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
				    // the activity is already destroyed, stop here
					return;
				}
				dialog.dismiss();
				
				if (result.startsWith("success")) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Fields 1 to 3 are read by position, and each value is taken from
							// after '='. For "success;userid=7;password=p;name=n" this gives
							// userId "7", serverPassword "p" and userName "n". A field with no '='
							// gives an empty string.
							String userData[] = Utility.decodeXML(result).split(";");
							String[] userIdValue = userData[1].split("=");
							String userId = userIdValue.length > 1 ? userIdValue[1] : "";
							
							String[] passwordValue = userData[2].split("=");
							String serverPassword = 
								passwordValue.length > 1 ? passwordValue[1] : "";
							
							String[] nameValue = userData[3].split("=");
							String userName = nameValue.length > 1 ? nameValue[1] : "";
							
							MessagingController msgController = MessagingController
									.getInstance(getApplication());
							// Clears the previous user from the controller before the new
							// credentials are stored.
							msgController.clearUser();

							mPrefs.putStringEncrypted("serverUserid", userId);
							mPrefs.putStringEncrypted(
									"serverPassword",
									serverPassword);
							
							// Guardamos el nombre del usuario
							String decodeName = Utility.decodeXML(userName);
							// commit writes synchronously, so the name is stored before
							// finishSetup opens the main menu.
							mPrefs.getPreferences().edit().putString("name", decodeName).commit();
							
							updateRegistrationId();
							finishSetup(userId,	serverPassword, phoneNumber);

						}
					});

				} else {

					// Matched by substring in this order: too many attempts, wrong code, no
					// connection, and then the general error.
					if (result.indexOf("too many failed attempts") >= 0) {
						longToast(R.string.too_many_failed_attempts);
					} else if (result.indexOf("wrong validation code") >= 0){
						
						// The alert dialog is built on the UI thread because it is shown from
						// wrongValidationCode.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								wrongValidationCode();
							}
						});
						
					} else if (result.indexOf("no connection") >= 0) {
						longToast(R.string.no_connection);
					} else {
						// anything else
						longToast(R.string.general_error);
					}
				}
			}
		}).start();

	}

	private void wrongValidationCode() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.wrong_validation_code));
		builder.setPositiveButton(R.string.ok_action, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {

					}
				});
				
			}
		});
		builder.show();
		
		
	}

	private void finishSetup(String userid, String password, String phoneNumber) {

		try {
			// Any exception from these calls is caught and ignored, and in that case this screen
			// stays open.
			MainApp.setServicesEnabled(this);
			MainMenuActivity.actionMainMenu(this);
			finish();
		} catch (Exception ex) {

		}

	}

	private void updateRegistrationId() {
		MainApp.updateRegistrationId();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onBackPressed() {
		// Back goes to the phone-number step instead of just closing this screen.
		onPrev();
	}

	protected void onPrev() {
		SetupDeviceActivity.actionSetupDevice(this);
		finish();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		return null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK finishes this activity. Every other result code leaves it open.
		switch (resultCode) {

		// exit after authentication
		case RESULT_OK:
			finish();
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// The login click calls onFinish only when the code field passes
		// Utility.requiredFieldValid.
		if (v.getId() == R.id.login_button) {
			if (validateFields())
				onFinish();
		}
		if (v.getId() == R.id.back_button) {
			onPrev();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

}

/*
 * Shows the setup start screen and sends the user on to login, device setup by phone, or device
 * setup by e-mail. actionSetupMain starts it from any Context with an explicit intent. onCreate
 * makes this activity the shared click listener of all three buttons, and onClick picks the next
 * screen by the clicked view's id.
 */
package com.obledor.smartphone.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.obledor.smartphone.R;

public class SetupMainActivity extends BaseActivity implements View.OnClickListener {
	
	
	private Button mLoginButton;
	private Button mPhoneButton;
	private Button mEmailButton;
	public static void actionSetupMain(Context context) {
		Intent i = new Intent(context, SetupMainActivity.class);
    	context.startActivity(i);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content; Android throws if
        // the order is reversed.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

    	setContentView(R.layout.setup_main);
    	
    	mLoginButton = (Button) findViewById(R.id.setup_main_login);
    	mLoginButton.setOnClickListener(this);
    	
    	mPhoneButton = (Button) findViewById(R.id.setup_main_phone);
    	mPhoneButton.setOnClickListener(this);
    	
    	mEmailButton = (Button) findViewById(R.id.setup_main_email);
    	mEmailButton.setOnClickListener(this);
    	
    	
    }
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.setup_main_login){
			//login
			
			LoginActivity.actionLogin(this);
			
		}else if(v.getId() == R.id.setup_main_phone){
			//setup by phone 
			
			SetupDeviceActivity.actionSetupDevice(SetupMainActivity.this);
			
		}else if(v.getId() == R.id.setup_main_email){
			
			SetupDeviceEmailActivity.actionSetupDeviceEmail(SetupMainActivity.this);
		}
		
	}
}

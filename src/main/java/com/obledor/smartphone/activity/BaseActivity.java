package com.obledor.smartphone.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.R;

/**
 * Base of every screen that is not a list screen; BaseListActivity is its twin. Result 701 means
 * "go home": a screen returning it is finished by each caller in turn.
 */
public class BaseActivity extends Activity {

	// Adds no content, so subclasses can still call requestWindowFeature after super.onCreate.
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		BaseListActivity.applyLanguage(this);
	}
	
	public void longToast(final int stringid) {
		BaseListActivity.showLongToast(this, getText(stringid));
	}
	
	public void longToast(String text) {
		BaseListActivity.showLongToast(this, text);
	}
	
	public void sessionExpired() {
		longToast(R.string.session_expired);
		MessagingController.getInstance(getApplication()).sessionExpired();
		// Runs after the toast request, so finishing the activity comes last.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(BaseActivity.this.getApplicationContext(), R.string.session_expired, Toast.LENGTH_LONG).show();
				BaseActivity.this.setOKResult();
			}
		});
	}
	
	public void upgradeRequired() {
		longToast(R.string.upgrade_required);
	}
	
	public void setOKResult() {
		// The result is set before finish so that it reaches the calling activity.
		setResult(RESULT_OK);
		finish();
	}
	
	public void onHome() {
		// Result 701 asks each caller to finish as well, unwinding back to the home screen.
		setResult(701);
		finish();
	}
	
	/**
	 * Hook for screens with a "next" step.
	 */
	protected void onNext() {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes 701 further up the stack. Other results are ignored here.
		if (resultCode == 701) {
			setResult(701);
			finish();
		}
	}
}

/*
 * Lets a student type a PIN whose first four characters are mirrored one per box into four
 * TextViews. When the text reaches four characters, the text watcher passes it to studentSubmitPin
 * and clears the field. studentSubmitPin checks it through MessagingController on a worker thread
 * behind a progress dialog. An accepted PIN leads to refreshView, which hides the keyboard and
 * swaps the entry panel for the second layout. A refused PIN or an exception shows a toast
 * instead.
 */
package com.obledor.smartphone.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.R;

public class StudentInsertPinActivity extends BaseActivity implements View.OnClickListener{

	private EditText mPinEditText;
	private ImageView mWhiteCircle;
	private RelativeLayout mRelativeLayout1;
	private RelativeLayout mRelativeLayout2;
	private TextView mPinTextLine1;
	private TextView mPinTextLine2;
	private TextView mPinTextLine3;
	private TextView mPinTextLine4;
	/**
	 * Built in code rather than inflated, and inserted at index 0 of the root layout so it sits
	 * above the inflated content.
	 */
	NavigationBar nb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.student_insert_pin);

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.student_insert_pin);
		nb = new NavigationBar(this);

		nb.setLeftBarButton(getResources().getString(R.string.back));
		nb.setBarTitle(getResources().getString(R.string.enter_pin));

		NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {

			@Override
			public void OnNavigationButtonClick(int which) {
				if (which == NavigationBar.NAVIGATION_BUTTON_LEFT) {
					// The left bar button acts exactly like the system back key.
					StudentInsertPinActivity.this.onBackPressed();
				}
			}
		};
		nb.setNavigationBarListener(listener);
		linearLayout.addView(nb, 0);

		mPinTextLine1 = (TextView) findViewById(R.id.pin_input1);
		mPinTextLine2 = (TextView) findViewById(R.id.pin_input2);
		mPinTextLine3 = (TextView) findViewById(R.id.pin_input3);
		mPinTextLine4 = (TextView) findViewById(R.id.pin_input4);
		mPinEditText = (EditText) findViewById(R.id.pin_input);
		// Focus is requested so that keystrokes and the soft keyboard shown below go to the PIN
		// field.
		mPinEditText.setFocusable(true);
		mPinEditText.setFocusableInTouchMode(true);
		mPinEditText.requestFocus();
		mWhiteCircle = (ImageView) findViewById(R.id.white_circle);
		mRelativeLayout1 = (RelativeLayout) findViewById(R.id.rel_lay1);
		mRelativeLayout2 = (RelativeLayout) findViewById(R.id.rel_lay2);

		// The screen starts on the entry panel; rel_lay2 stays hidden until refreshView runs after
		// an accepted PIN.
		mRelativeLayout1.setVisibility(View.VISIBLE);
		mRelativeLayout2.setVisibility(View.INVISIBLE);
		android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(mPinEditText, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);

		
		mPinEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Box n shows character n-1 of the text when the text is long enough, otherwise a
				// space. For example, "37" shows "3", "7", " ", " ".
				if (s.length() >= 1) {
					char[] value = { s.charAt(0) };
					mPinTextLine1.setText(value, 0, 1);
				} else {
					char[] value = { ' ' };
					mPinTextLine1.setText(value, 0, 1);
				}
				if (s.length() >= 2) {
					char[] value = { s.charAt(1) };
					mPinTextLine2.setText(value, 0, 1);
				} else {
					char[] value = { ' ' };
					mPinTextLine2.setText(value, 0, 1);
				}
				if (s.length() >= 3) {
					char[] value = { s.charAt(2) };
					mPinTextLine3.setText(value, 0, 1);
				} else {
					char[] value = { ' ' };
					mPinTextLine3.setText(value, 0, 1);
				}
				if (s.length() >= 4) {
					char[] value = { s.charAt(3) };
					mPinTextLine4.setText(value, 0, 1);
				} else {
					char[] value = { ' ' };
					mPinTextLine4.setText(value, 0, 1);
				}
				// A pasted text longer than four characters is also submitted whole.
				if (s.length() >= 4) {
					
					Runnable runnable = new Runnable() {
						public void run() {
							char[] value = { ' ' };
							mPinTextLine1.setText(value, 0, 1);
							mPinTextLine2.setText(value, 0, 1);
							mPinTextLine3.setText(value, 0, 1);
							mPinTextLine4.setText(value, 0, 1);
							mPinEditText.setText("");
						}
					};

					// A Handler built without a Looper binds to the current thread's one. That is
					// the UI thread here, because TextWatcher callbacks run there.
					Handler h = new Handler();
					h.postDelayed(runnable, 400);
					
					// The text must be read before the next line clears it, or an empty PIN would
					// be submitted. The clearing re-enters this watcher with length 0, which
					// blanks all four boxes, and the delayed runnable blanks them again 400 ms
					// later.
					studentSubmitPin(mPinEditText.getText().toString());
					mPinEditText.setText("");
				}

			}

		});

	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Shows a modal progress dialog, then runs checkForCorrectPin on a new thread so the UI thread
	 * is not held while the check runs. fpin is a final copy so the anonymous Runnable can capture
	 * it.
	 */
	public void studentSubmitPin(String pin) {
		final String fpin = pin;

		final ProgressDialog progressBar;

		progressBar = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));

		new Thread(new Runnable() { // Start the new thread
					public void run() {
						try {

							String result = MessagingController.getInstance(getApplication()).checkForCorrectPin(fpin);
							
	         				// isDestroyed exists only from API 17, so older versions skip this
	         				// test. When it does return here, the dialog is left as is and no view
	         				// is touched.
	         				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) { 
          				    	   return;
	         				}

							// Only a result starting with "success", other than the exact
							// "success;xml=wrong pin", is accepted. Anything else, such as no
							// connection or no account, counts as a wrong PIN.
							if (result.equals("success;xml=wrong pin") || !result.startsWith("success")) {
								longToast(R.string.wrong_pin);
								progressBar.dismiss();
							} else {

								// refreshView changes views, so it is posted to the UI thread
								// instead of running on this worker thread.
								runOnUiThread(new Runnable() {
									public void run() {

										refreshView();
									}
								});

								progressBar.dismiss();
							}
						} catch (Exception e) {
							progressBar.dismiss();
							longToast(R.string.general_error);
						}
					}
				}).start();

	}

	

	/**
	 * getCurrentFocus can be null, so the keyboard is hidden only when a focused view supplies a
	 * window token. The entry panel and white circle are then hidden and the second panel is
	 * shown.
	 */
	private void refreshView() {

		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		mRelativeLayout1.setVisibility(View.INVISIBLE);
		mWhiteCircle.setVisibility(View.INVISIBLE);
		mRelativeLayout2.setVisibility(View.VISIBLE);

	}
}

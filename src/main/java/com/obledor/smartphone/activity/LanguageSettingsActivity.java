/*
 * Lets the user choose the app language, stored under the preference key "Language" as "Default",
 * "he" or "en_US". On open, the radio button that matches the stored value is checked, and any
 * unknown value falls back to Default. Checking a button writes the new value and relaunches the
 * app from its launch intent. The nav bar's right button goes home. The text-watcher and click
 * callbacks are empty.
 */
package com.obledor.smartphone.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.Preferences;
import com.obledor.smartphone.R;

public class LanguageSettingsActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
	private Preferences mPrefs;
	NavigationBar nb;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.language_selection);
		LinearLayout ll = (LinearLayout)findViewById(R.id.language_selection);
		nb = new NavigationBar(this);
		
		nb.setBarTitle(getResources().getString(R.string.language_selection));
		nb.setRightBarButton(getResources().getString(R.string.home_action));
		
		NavigationBar.NavigationBarListener navigationListener = new NavigationBar.NavigationBarListener() {
			public void OnNavigationButtonClick(int which) {
				if (which == NavigationBar.NAVIGATION_BUTTON_RIGHT) {
					onHome();
				}
			}
		};
		nb.setNavigationBarListener(navigationListener);
		
		ll.addView(nb,0);
		
		mPrefs = Preferences.getPreferences(this);
		SharedPreferences prefs = mPrefs.getPreferences();
		// A missing key reads as "Default", so a fresh install shows the default option checked.
		String selectedLanguage = prefs.getString("Language", "Default");
		if (selectedLanguage.equals("he")) {
			RadioButton radioButton = (RadioButton) findViewById(R.id.language_hebrew);
			radioButton.setChecked(true);
		}else if (selectedLanguage.equals("en_US")) {
			RadioButton radioButton = (RadioButton) findViewById(R.id.language_english);
			radioButton.setChecked(true);
		}else{
			RadioButton radioButton = (RadioButton) findViewById(R.id.language_default);
			radioButton.setChecked(true);
		}

	}
    
	public void onRadioButtonClicked(View view) {
	    // Is the button now checked?
	    boolean checked = ((RadioButton) view).isChecked();
	    
	    // Each case stores its own code and restarts only when its button ends up checked.
	    switch(view.getId()) {
	        case R.id.language_default:
	            if (checked){
	            	SharedPreferences prefs = mPrefs.getPreferences();
	        		// commit writes synchronously, so the new value is saved before the app
	        		// restarts.
	        		prefs.edit().putString("Language", "Default").commit();	        	
	        		restartApp();
	            }
	            break;
	        case R.id.language_hebrew:
	            if (checked){
	            	SharedPreferences prefs = mPrefs.getPreferences();
	        		prefs.edit().putString("Language", "he").commit();
	        		restartApp();
	            }
	            break;
	        case R.id.language_english:
	            if (checked){
	            	SharedPreferences prefs = mPrefs.getPreferences();
	        		prefs.edit().putString("Language", "en_US").commit();
	        		restartApp();
	            }
	            break;
	    }
	}
	
	private void restartApp(){
		// Uses the package's launch intent to reopen the app from its entry activity.
		Intent i = getBaseContext()
	            .getPackageManager().getLaunchIntentForPackage(
	                getBaseContext().getPackageName());
		// CLEAR_TOP clears activities above the launch activity if it is already in the task.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);
	    // Finishing this screen keeps it from staying on the back stack after the restart.
	    finish();
	}

	@Override
	public void afterTextChanged(Editable arg0) {
		
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onClick(View arg0) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		
	}

}

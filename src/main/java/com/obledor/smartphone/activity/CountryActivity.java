/*
 * Stores the user's country, "US" or "IL", in preferences and moves on to setup. When the country
 * resource already holds one of those values it is saved and no layout is shown; otherwise radio
 * buttons appear, preselected from any saved choice, and Continue saves the checked one. The
 * TextWatcher callbacks do nothing.
 */
package com.obledor.smartphone.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import com.obledor.smartphone.Preferences;
import com.obledor.smartphone.R;

public class CountryActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

	private Preferences mPrefs;

	private Button continueButton;

	/**
	 * NEW_TASK lets callers start this from a non-activity context; from API 11, CLEAR_TASK also
	 * removes the task's existing activities so this screen becomes its root.
	 */
	public static void actionCountry(Context context) {
        Intent i = new Intent(context, CountryActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(i);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = Preferences.getPreferences(this);
        String country = getResources().getString(R.string.country);
        // An empty resource or any other value falls through to manual selection.
        if (country != null && country.length() > 0) {
            if (country.equals("US")) {
                mPrefs.getPreferences().edit().putString("Country", "US").commit();
                moveToNextScreen();
                return;
            } else if (country.equals("IL")) {
                mPrefs.getPreferences().edit().putString("Country", "IL").commit();
                moveToNextScreen();
                return;

            }
        }

        // The title feature must be requested before setContentView, or the window rejects it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.country_selection);

        continueButton = (Button) findViewById(R.id.continue_button);
        continueButton.setOnClickListener(this);
        String savedCountry = mPrefs.getPreferences().getString("Country", "");
        if (savedCountry.equals("US")) {
            ((RadioButton)findViewById(R.id.country_us)).setChecked(true);
        } else if (savedCountry.equals("IL")) {
            ((RadioButton)findViewById(R.id.country_il)).setChecked(true);
        }
    }

    private void onNextClicked() {
        // If neither button is checked, the click does nothing and the screen stays open.
        if (((RadioButton) findViewById(R.id.country_us)).isChecked()) {
            mPrefs.getPreferences().edit().putString("Country", "US").commit();
            moveToNextScreen();
        }
        if (((RadioButton) findViewById(R.id.country_il)).isChecked()) {
            mPrefs.getPreferences().edit().putString("Country", "IL").commit();
            moveToNextScreen();
        }
    }

	private void moveToNextScreen() {
        SetupMainActivity.actionSetupMain(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.continue_button) {
			onNextClicked();
		}		
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}

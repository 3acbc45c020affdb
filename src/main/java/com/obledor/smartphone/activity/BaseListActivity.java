/*
 * Base list screen that applies the app's chosen language when created and offers helpers to its
 * subclasses. onCreate applies the language stored under the Language preference to the
 * application's resources. setLanguage is a separate static helper that sets a locale from a code
 * on one context. The toast helpers post to the UI thread, and sessionExpired and setOKResult end
 * the screen with RESULT_OK.
 */
package com.obledor.smartphone.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.Preferences;
import com.obledor.smartphone.R;

import java.util.Locale;

public class BaseListActivity extends ListActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Runs after super.onCreate, so the platform has set up the activity before the stored
		// language is applied.
		onCreate(icicle, true);
	}
	
	public void onCreate(Bundle icicle, boolean changeLang) {
		applyLanguage(this);
	}
	
	/**
	 * Shared with BaseActivity.
	 */
	static void applyLanguage(Context context) {
		String language = Preferences.getPreferences(context).getPreferences().getString("Language", "Default");
		// "Default" takes the device's own locale back. Any other stored value is used whole as a
		// language code.
		Locale locale = language.equals("Default") ? Resources.getSystem().getConfiguration().locale : new Locale(language);
		// Also sets the JVM-wide default, so Locale-based formatting elsewhere in the process
		// follows the choice.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// A new Configuration with only the locale set is applied to the application context's
		// resources, with no display metrics.
		context.getApplicationContext().getResources().updateConfiguration(config, null);
	}
	
	/**
	 * Unlike applyLanguage, this changes only the given context's resources and leaves the JVM
	 * default alone. "pt_BR" (five characters, underscore at index 2) becomes language pt with
	 * country BR, "de" becomes language de alone, and null or "" uses the current default locale.
	 */
	public static void setLanguage(Context context, String lang) {
		Locale locale = null;
		if(lang != null && !lang.equals("")) {
			if (lang.length() == 5 && lang.charAt(2) == '_') {
				locale = new Locale(lang.substring(0, 2), lang.substring(3));
			} else {
				locale = new Locale(lang);
			}
		} else {
			locale = Locale.getDefault();
		}
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
	
	public void longToast(final int stringid) {
		showLongToast(this, getText(stringid));
	}
	
	/**
	 * Shared with BaseActivity.
	 */
	static void showLongToast(final Activity activity, final CharSequence message) {
		// Posted to the UI thread so callers on background threads can show the toast.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				LayoutInflater inflater = activity.getLayoutInflater();
				// Inflates the custom_toast layout, whose text view then receives the message.
				View layout = inflater.inflate(R.layout.custom_toast,
				                               (ViewGroup) activity.findViewById(R.id.toast_layout_root));

				TextView text = (TextView) layout.findViewById(R.id.text);
				text.setText(message);

				// Built on the application context, centered, shown for the long duration, with
				// the inflated layout as its view.
				Toast toast = new Toast(activity.getApplicationContext());
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();	
			}
		});
	}
	
	/**
	 * Shows the custom toast and notifies MessagingController. Then, on the UI thread, it shows a
	 * standard toast with the same text and finishes the screen with RESULT_OK.
	 */
	public void sessionExpired() {
		longToast(R.string.session_expired);
		MessagingController.getInstance(getApplication()).sessionExpired();
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(BaseListActivity.this.getApplicationContext(), R.string.session_expired, Toast.LENGTH_LONG).show();
				BaseListActivity.this.setOKResult();
			}
		});
	}
	
	public void upgradeRequired() {
		longToast(R.string.upgrade_required);
	}
	
	/**
	 * The result is set before finish so the calling activity receives RESULT_OK.
	 */
	public void setOKResult() {
		setResult(RESULT_OK);
		finish();
	}
}

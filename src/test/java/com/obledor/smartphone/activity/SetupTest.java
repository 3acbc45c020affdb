package com.obledor.smartphone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.obledor.smartphone.AppHarness;
import com.obledor.smartphone.R;

import replacement.State;

/** Set-up: the launcher, country, the three ways to register, and their error paths (J1–J7). */
public class SetupTest extends AppHarness {

	static Intent launchIntent() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/** From the launcher with no account, through the country screen to the set-up choice. */
	static SetupMainActivity launchToSetup() {
		CountryActivity country = follow(open(MainMenuActivity.class, launchIntent()), CountryActivity.class);
		((RadioButton) country.findViewById(R.id.country_il)).setChecked(true);
		click(country, R.id.continue_button);
		return follow(country, SetupMainActivity.class);
	}

	static <T extends Activity> T choose(SetupMainActivity setup, int button, Class<T> next) {
		click(setup, button);
		return follow(setup, next);
	}

	/** Types the address into a set-up screen and sends it; gives the validation screen. */
	static <T extends Activity> T send(Activity setup, int field, String address, Class<T> next) {
		type(setup, field, address);
		click(setup, R.id.send_code_button);
		return follow(setup, next);
	}

	/** Types the code (the one the server last sent) and confirms it. */
	static <T extends Activity> T enterCode(Activity validate, String code, Class<T> next) {
		type(validate, R.id.validation_code, code);
		click(validate, R.id.login_button);
		return follow(validate, next);
	}

	/** Waits for an alert (not a progress dialog) other than the given one. */
	static AlertDialog dialogAfter(Dialog previous) {
		waitFor("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog() != previous);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}


	static void assertHello(MainMenuActivity menu, String name) {
		assertEquals(text(R.string.new_hello_name), text(menu, R.id.hello_text));
		assertEquals(name, text(menu, R.id.hello_name));
	}

	@Test
	public void withAnAccountTheLauncherShowsTheMainMenuWithTheName() {
		loginAs("dana");
		MainMenuActivity menu = open(MainMenuActivity.class, launchIntent());
		assertHello(menu, "Dana Levi");
		assertTrue(menu.findViewById(R.id.view_messages).isEnabled());
		loginAs("noa");
		menu = open(MainMenuActivity.class, launchIntent());
		assertFalse(menu.findViewById(R.id.view_messages).isEnabled());
		assertFalse(menu.findViewById(R.id.sent_messages).isEnabled());
	}

	@Test
	public void aViewedLinkOpensInTheWebView() {
		String url = "http://127.0.0.1:8765/page.html";
		Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
		assertEquals(MainMenuActivity.class.getName(), handler.name);
		view.setClassName(handler.packageName, handler.name);
		WebViewActivity web = follow(open(MainMenuActivity.class, view), WebViewActivity.class);
		assertEquals(url, shadowOf((android.webkit.WebView) web.findViewById(R.id.wv_main)).getLastLoadedUrl());
	}

	@Test
	public void theCountryChosenIsStoredAndNothingChosenStaysPut() {
		CountryActivity country = open(CountryActivity.class);
		click(country, R.id.continue_button);
		assertNull(shadowOf(country).getNextStartedActivity());
		((RadioButton) country.findViewById(R.id.country_us)).setChecked(true);
		click(country, R.id.continue_button);
		follow(country, SetupMainActivity.class);
		assertEquals("US", prefs().getPreferences().getString("Country", ""));
	}

	@Test
	public void theSetupChoiceOpensLoginPhoneOrEmail() {
		SetupMainActivity setup = launchToSetup();
		assertEquals("IL", prefs().getPreferences().getString("Country", ""));
		choose(setup, R.id.setup_main_login, LoginActivity.class);
		choose(setup, R.id.setup_main_phone, SetupDeviceActivity.class);
		choose(setup, R.id.setup_main_email, SetupDeviceEmailActivity.class);
	}

	@Test
	public void registeringByPhoneAndSmsCodeReachesTheMainMenu() {
		SetupDeviceActivity setup = choose(launchToSetup(), R.id.setup_main_phone, SetupDeviceActivity.class);
		ValidateDeviceActivity validate = send(setup, R.id.phone_number, "+972501234567", ValidateDeviceActivity.class);
		assertHello(enterCode(validate, state().lastCodeFor("+972501234567"), MainMenuActivity.class), "Dana Levi");
		assertEquals("42", prefs().getStringEncrypted("serverUserid"));
		assertEquals("Yes", prefs().getPreferences().getString("LoginByPhone", ""));
	}

	@Test
	public void aWrongSmsCodeIsRefusedAndTooManyLockTheNumber() {
		SetupDeviceActivity setup = choose(launchToSetup(), R.id.setup_main_phone, SetupDeviceActivity.class);
		ValidateDeviceActivity validate = send(setup, R.id.phone_number, "+972501234567", ValidateDeviceActivity.class);
		type(validate, R.id.validation_code, "wrong");
		click(validate, R.id.login_button);
		AlertDialog wrong = dialogAfter(null);
		assertEquals(text(R.string.wrong_validation_code), shadowOf(wrong).getMessage().toString());
		click(validate, R.id.login_button);
		dialogAfter(wrong);
		assertEquals(text(R.string.too_many_failed_attempts), toastAfter(() -> click(validate, R.id.login_button)));
		// Locked: the right code and a new code are refused too.
		type(validate, R.id.validation_code, state().lastCodeFor("+972501234567"));
		assertEquals(text(R.string.too_many_failed_attempts), toastAfter(() -> click(validate, R.id.login_button)));
		SetupDeviceActivity again = open(SetupDeviceActivity.class);
		type(again, R.id.phone_number, "+972501234567");
		assertEquals(text(R.string.too_many_failed_attempts), toastAfter(() -> click(again, R.id.send_code_button)));
		assertNull(prefs().getStringEncrypted("serverUserid"));
	}

	@Test
	public void registeringByEmailAndCodeReachesTheMainMenu() {
		SetupDeviceEmailActivity setup = choose(launchToSetup(), R.id.setup_main_email, SetupDeviceEmailActivity.class);
		ValidateDeviceEmailActivity validate = send(setup, R.id.email_address, "ron@example.com", ValidateDeviceEmailActivity.class);
		assertHello(enterCode(validate, state().lastCodeFor("ron@example.com"), MainMenuActivity.class), "Ron Cohen");
		assertEquals("EMAIL:ron@example.com", prefs().getPreferences().getString("phoneNumber", null));
	}

	@Test
	public void anEmailOfSeveralContactsAsksWhichOneIAm() {
		SetupDeviceEmailActivity setup = choose(launchToSetup(), R.id.setup_main_email, SetupDeviceEmailActivity.class);
		ValidateDeviceEmailActivity validate = send(setup, R.id.email_address, "dana@example.com", ValidateDeviceEmailActivity.class);
		SetupContactSelectionActivity select = enterCode(validate, state().lastCodeFor("dana@example.com"), SetupContactSelectionActivity.class);
		ListView list = select.findViewById(R.id.setup_contact_selection_list);
		assertEquals(2, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(1, null, list);
		assertEquals("Dana Levi-Cohen", ((android.widget.TextView) row.findViewById(R.id.full_name)).getText().toString());
		assertEquals("Springfield School", ((android.widget.TextView) row.findViewById(R.id.setup_contact_selection_instances)).getText().toString());
		row.performClick();
		assertHello(follow(select, MainMenuActivity.class), "Dana Levi-Cohen");
		// The contact had no account; it has one now, and this device is bound to it.
		State.Account made = state().nodes.get("502").owner;
		assertEquals(made.id, prefs().getStringEncrypted("serverUserid"));
	}

	@Test
	public void eachSetupScreenSaysWhyTheServerRefusedTheAddress() {
		SetupDeviceActivity phone = open(SetupDeviceActivity.class);
		String[][] phones = { { "+15550000000", text(R.string.phone_doesnt_exist) },
				{ "+972509999999", text(R.string.need_userid_and_password_login) },
				{ "0501112233", text(R.string.cant_send_sms) } };
		for (String[] p : phones) {
			type(phone, R.id.phone_number, p[0]);
			assertEquals(p[0], p[1], toastAfter(() -> click(phone, R.id.send_code_button)));
		}
		SetupDeviceEmailActivity email = open(SetupDeviceEmailActivity.class);
		String[][] emails = { { "nobody@example.com", text(R.string.email_doesnt_exist) },
				{ "office@springfield.example", text(R.string.need_userid_and_password_login) },
				{ "yossi@localhost", text(R.string.cant_send_email) } };
		for (String[] e : emails) {
			type(email, R.id.email_address, e[0]);
			assertEquals(e[0], e[1], toastAfter(() -> click(email, R.id.send_code_button)));
		}
		assertNull(shadowOf(phone).getNextStartedActivity());
		assertNull(shadowOf(email).getNextStartedActivity());
	}

	@Test
	public void withoutTheServerTheSetupScreensSayNoConnection() {
		server.stop();
		SetupDeviceActivity phone = open(SetupDeviceActivity.class);
		type(phone, R.id.phone_number, "+972501234567");
		assertEquals(text(R.string.no_connection), toastAfter(() -> click(phone, R.id.send_code_button)));
		SetupDeviceEmailActivity email = open(SetupDeviceEmailActivity.class);
		type(email, R.id.email_address, "ron@example.com");
		assertEquals(text(R.string.no_connection), toastAfter(() -> click(email, R.id.send_code_button)));
		prefs().getPreferences().edit().putString("phoneNumber", "+972501234567").putString("emailAddress", "ron@example.com").commit();
		ValidateDeviceActivity validate = open(ValidateDeviceActivity.class);
		type(validate, R.id.validation_code, "123456");
		assertEquals(text(R.string.no_connection), toastAfter(() -> click(validate, R.id.login_button)));
		ValidateDeviceEmailActivity validateEmail = open(ValidateDeviceEmailActivity.class);
		type(validateEmail, R.id.validation_code, "123456");
		assertEquals(text(R.string.no_connection), toastAfter(() -> click(validateEmail, R.id.login_button)));
	}
}

/*
 * Walks the first-run screens against the replacement server. It covers the launcher with a stored
 * account, the country choice, the set-up menu, and registration by phone or e-mail code,
 * including choosing a contact when one address belongs to several. Codes are read from the server
 * state with lastCodeFor. Results are checked in the screens reached, the toasts and dialogs
 * shown, and the preferences left behind. The error tests feed addresses the server refuses,
 * repeat wrong codes until the number is locked, and stop the server to check that each screen
 * reports no connection.
 */
package com.obledor.smartphone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.obledor.smartphone.AppHarness;
import com.obledor.smartphone.R;

import replacement.State;

/** Set-up: the launcher, country, the three ways to register, and their error paths. */
public class SetupTest extends AppHarness {

	@Test
	public void withAnAccountTheLauncherShowsTheMainMenuWithTheName() {
		loginAs("dana");
		// With an account, the launcher intent opens the main menu greeting the account's name.
		MainMenuActivity menu = open(MainMenuActivity.class, launchIntent());
		assertHello(menu, "Dana Levi");
		assertTrue(menu.findViewById(R.id.view_messages).isEnabled());
		// Noa's account gets a menu with both message buttons disabled.
		loginAs("noa");
		menu = open(MainMenuActivity.class, launchIntent());
		assertFalse(menu.findViewById(R.id.view_messages).isEnabled());
		assertFalse(menu.findViewById(R.id.sent_messages).isEnabled());
	}

	@Test
	public void aViewedLinkOpensInTheWebView() {
		String url = "http://127.0.0.1:8765/page.html";
		// The view intent is limited to the app's own package, so only the app's handlers are
		// resolved.
		Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityInfo handler = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo;
		assertEquals(MainMenuActivity.class.getName(), handler.name);
		view.setClassName(handler.packageName, handler.name);
		// The main menu receives the link and starts the web view, which loads the same address.
		WebViewActivity web = follow(open(MainMenuActivity.class, view), WebViewActivity.class);
		assertEquals(url, shadowOf((android.webkit.WebView) web.findViewById(R.id.wv_main)).getLastLoadedUrl());
	}

	@Test
	public void theCountryChosenIsStoredAndNothingChosenStaysPut() {
		CountryActivity country = open(CountryActivity.class);
		// With no country chosen, Continue starts no screen.
		click(country, R.id.continue_button);
		assertNull(shadowOf(country).getNextStartedActivity());
		((RadioButton) country.findViewById(R.id.country_us)).setChecked(true);
		clickAndFollow(country, R.id.continue_button, SetupMainActivity.class);
		assertEquals("US", prefs().getPreferences().getString("Country", ""));
	}

	@Test
	public void theSetupChoiceOpensLoginPhoneOrEmail() {
		SetupMainActivity setup = launchToSetup();
		// Reaching set-up through launchToSetup leaves IL as the stored country.
		assertEquals("IL", prefs().getPreferences().getString("Country", ""));
		clickAndFollow(setup, R.id.setup_main_login, LoginActivity.class);
		clickAndFollow(setup, R.id.setup_main_phone, SetupDeviceActivity.class);
		clickAndFollow(setup, R.id.setup_main_email, SetupDeviceEmailActivity.class);
	}

	@Test
	public void registeringByPhoneAndSmsCodeReachesTheMainMenu() {
		SetupDeviceActivity setup = clickAndFollow(launchToSetup(), R.id.setup_main_phone, SetupDeviceActivity.class);
		ValidateDeviceActivity validate = send(setup, R.id.phone_number, "+972501234567", ValidateDeviceActivity.class);
		// The SMS code is read from the server's state for the number just sent.
		assertHello(enterCode(validate, state().lastCodeFor("+972501234567"), MainMenuActivity.class), "Dana Levi");
		// The server's user id is stored encrypted, and phone login is marked with Yes.
		assertEquals("42", prefs().getStringEncrypted("serverUserid"));
		assertEquals("Yes", prefs().getPreferences().getString("LoginByPhone", ""));
	}

	@Test
	public void aWrongSmsCodeIsRefusedAndTooManyLockTheNumber() {
		SetupDeviceActivity setup = clickAndFollow(launchToSetup(), R.id.setup_main_phone, SetupDeviceActivity.class);
		ValidateDeviceActivity validate = send(setup, R.id.phone_number, "+972501234567", ValidateDeviceActivity.class);
		type(validate, R.id.validation_code, "wrong");
		click(validate, R.id.login_button);
		// dialogAfter is given the previous dialog, null at first, so each wrong code must show a
		// dialog of its own.
		AlertDialog wrong = dialogAfter(null);
		assertEquals(text(R.string.wrong_validation_code), message(wrong));
		click(validate, R.id.login_button);
		assertEquals(text(R.string.wrong_validation_code), message(dialogAfter(wrong)));
		// The third wrong code locks the number with a toast instead of a dialog.
		assertEquals(text(R.string.too_many_failed_attempts), toastAfter(() -> click(validate, R.id.login_button)));
		// Locked: the right code and a new code are refused too.
		type(validate, R.id.validation_code, state().lastCodeFor("+972501234567"));
		assertEquals(text(R.string.too_many_failed_attempts), toastAfter(() -> click(validate, R.id.login_button)));
		// Asking for a new code to the same number is refused as well, and no user id is stored.
		SetupDeviceActivity again = open(SetupDeviceActivity.class);
		type(again, R.id.phone_number, "+972501234567");
		assertEquals(text(R.string.too_many_failed_attempts), toastAfter(() -> click(again, R.id.send_code_button)));
		assertNull(prefs().getStringEncrypted("serverUserid"));
	}

	@Test
	public void registeringByEmailAndCodeReachesTheMainMenu() {
		SetupDeviceEmailActivity setup = clickAndFollow(launchToSetup(), R.id.setup_main_email, SetupDeviceEmailActivity.class);
		ValidateDeviceEmailActivity validate = send(setup, R.id.email_address, "ron@example.com", ValidateDeviceEmailActivity.class);
		assertHello(enterCode(validate, state().lastCodeFor("ron@example.com"), MainMenuActivity.class), "Ron Cohen");
		// An e-mail registration keeps its address under phoneNumber with the EMAIL: prefix.
		assertEquals("EMAIL:ron@example.com", prefs().getPreferences().getString("phoneNumber", null));
	}

	@Test
	public void anEmailOfSeveralContactsAsksWhichOneIAm() {
		SetupDeviceEmailActivity setup = clickAndFollow(launchToSetup(), R.id.setup_main_email, SetupDeviceEmailActivity.class);
		ValidateDeviceEmailActivity validate = send(setup, R.id.email_address, "dana@example.com", ValidateDeviceEmailActivity.class);
		SetupContactSelectionActivity select = enterCode(validate, state().lastCodeFor("dana@example.com"), SetupContactSelectionActivity.class);
		ListView list = select.findViewById(R.id.setup_contact_selection_list);
		// Dana's address belongs to two contacts. The second row is Dana Levi-Cohen with her one
		// school.
		assertEquals(2, list.getAdapter().getCount());
		View row = row(list, 1);
		assertEquals("Dana Levi-Cohen", text(row, R.id.full_name));
		assertEquals("Springfield School", text(row, R.id.setup_contact_selection_instances));
		row.performClick();
		assertHello(follow(select, MainMenuActivity.class), "Dana Levi-Cohen");
		// The contact had no account; it has one now, and this device is bound to it.
		State.Account made = state().nodes.get("502").owner;
		assertEquals(made.id, prefs().getStringEncrypted("serverUserid"));
	}

	@Test
	public void eachSetupScreenSaysWhyTheServerRefusedTheAddress() {
		SetupDeviceActivity phone = open(SetupDeviceActivity.class);
		// Each address is paired with the toast its refusal must show. The address is the
		// assertion message, so a failure names it.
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
		// After the refusals, neither screen has started another.
		assertNull(shadowOf(phone).getNextStartedActivity());
		assertNull(shadowOf(email).getNextStartedActivity());
	}

	@Test
	public void withoutTheServerTheSetupScreensSayNoConnection() {
		// The server is stopped first, so every request below fails to connect.
		server.stop();
		SetupDeviceActivity phone = open(SetupDeviceActivity.class);
		type(phone, R.id.phone_number, "+972501234567");
		assertEquals(text(R.string.no_connection), toastAfter(() -> click(phone, R.id.send_code_button)));
		SetupDeviceEmailActivity email = open(SetupDeviceEmailActivity.class);
		type(email, R.id.email_address, "ron@example.com");
		assertEquals(text(R.string.no_connection), toastAfter(() -> click(email, R.id.send_code_button)));
		// Preferences get the number and address before the validate screens are opened directly,
		// without the send step.
		prefs().getPreferences().edit().putString("phoneNumber", "+972501234567").putString("emailAddress", "ron@example.com").commit();
		ValidateDeviceActivity validate = open(ValidateDeviceActivity.class);
		type(validate, R.id.validation_code, "123456");
		assertEquals(text(R.string.no_connection), toastAfter(() -> click(validate, R.id.login_button)));
		ValidateDeviceEmailActivity validateEmail = open(ValidateDeviceEmailActivity.class);
		type(validateEmail, R.id.validation_code, "123456");
		assertEquals(text(R.string.no_connection), toastAfter(() -> click(validateEmail, R.id.login_button)));
	}
}

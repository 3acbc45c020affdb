/*
 * Walks the account flows through real activities against the replacement server: username and
 * password login, the SMS phone check on a new device and its change-phone path, logout, the
 * language switch, the version line, replacement of an old device id, and the error report after a
 * dropped connection. Each test checks both what the screens show and what ended up in the server
 * state and the app's preferences. The helpers login and settings build the usual entry paths;
 * login fills the form without submitting, so each test chooses when to click.
 */
package com.obledor.smartphone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.obledor.smartphone.AppHarness;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Sender;
import com.obledor.smartphone.StorageManager;
import com.obledor.smartphone.ServerStore;

import replacement.ReplacementServer;
import replacement.State;

/** Login, the phone check after it, Settings' logout, language and version, the device id and error reports. */
public class AccountTest extends AppHarness {

	private static LoginActivity login(String username, String password) {
		// Starts from the setup screen reached from the launcher and fills in both fields without
		// pressing send.
		LoginActivity login = clickAndFollow(launchToSetup(), R.id.setup_main_login, LoginActivity.class);
		type(login, R.id.username, username);
		type(login, R.id.password, password);
		return login;
	}

	private static SettingsMenuActivity settings() {
		// Needs a logged-in state, since the main menu is opened from the launch intent before
		// Settings is clicked.
		return clickAndFollow(open(MainMenuActivity.class, launchIntent()), R.id.settings, SettingsMenuActivity.class);
	}

	@Test
	public void loggingInWithUsernameAndPasswordReachesTheMainMenu() {
		LoginActivity login = login("ron", "wrong");
		// A wrong password shows the error toast and stays on the login screen, so the same
		// activity can be retried with the right password.
		assertEquals(text(R.string.error_incorrect_username_or_password), toastAfter(() -> click(login, R.id.send_code_button)));
		type(login, R.id.password, "ron123");
		assertHello(clickAndFollow(login, R.id.send_code_button, MainMenuActivity.class), "Ron Cohen");
		assertEquals("43", prefs().getStringEncrypted("serverUserid"));
		// "No" marks that this login used a username and password rather than the phone check.
		assertEquals("No", prefs().getPreferences().getString("LoginByPhone", ""));
		// An account with no name on file logs in as well.
		state().accounts.get("43").name = "";
		LoginActivity again = open(LoginActivity.class);
		type(again, R.id.username, "ron");
		type(again, R.id.password, "ron123");
		clickAndFollow(again, R.id.send_code_button, MainMenuActivity.class);
		assertEquals("", prefs().getPreferences().getString("name", null));
	}

	@Test
	public void aLoginOnANewDeviceConfirmsThePhoneBySms() {
		LoginActivity login = login("dana", "dana123");
		click(login, R.id.send_code_button);
		// The confirmation dialog shows the phone on file in display form, while the code is
		// looked up under the number in international form.
		AlertDialog ask = dialogAfter(null);
		assertTrue(message(ask).contains("(050) 1234567"));
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ValidateDeviceActivity validate = follow(login, ValidateDeviceActivity.class);
		assertHello(enterCode(validate, state().lastCodeFor("+972501234567"), MainMenuActivity.class), "Dana Levi");
		assertEquals("42", prefs().getStringEncrypted("serverUserid"));
	}

	@Test
	public void aLoginOnANewDeviceCanChangeThePhone() {
		LoginActivity login = login("dana", "dana123");
		click(login, R.id.send_code_button);
		// The negative button leads to SetupDeviceActivity, where a different number is entered
		// and then confirmed by its own code.
		dialogAfter(null).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		SetupDeviceActivity change = follow(login, SetupDeviceActivity.class);
		ValidateDeviceActivity validate = send(change, R.id.phone_number, "+972501110000", ValidateDeviceActivity.class);
		assertHello(enterCode(validate, state().lastCodeFor("+972501110000"), MainMenuActivity.class), "Dana Levi");
		assertEquals("+972501110000", state().accounts.get("42").phone);
		assertEquals("+972501110000", prefs().getPreferences().getString("phoneNumber", null));
	}

	@Test
	public void loggingOutFromSettingsGoesBackToTheCountryScreen() throws Exception {
		loginAs("dana");
		Sender sender = new Sender(prefs(), "7");
		// Saving the sender and opening its local store creates a database file, so the test can
		// check that logout deletes it.
		sender.save(prefs());
		sender.getLocalStore();
		File store = StorageManager.getInstance(RuntimeEnvironment.getApplication()).getDatabase("7", sender.getLocalStorageProviderId());
		assertTrue(store.exists());
		SettingsMenuActivity settings = settings();
		click(settings, R.id.go_logout);
		dialogAfter(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		follow(settings, CountryActivity.class);
		// Logout must clear the user id, the phone number and the senders and delete the store;
		// opening the main menu again must then lead to the country screen.
		assertNull(prefs().getStringEncrypted("serverUserid"));
		assertEquals("", prefs().getPreferences().getString("phoneNumber", null));
		assertEquals(0, prefs().getSenders().length);
		assertFalse(store.exists());
		follow(open(MainMenuActivity.class, launchIntent()), CountryActivity.class);
	}

	@Test
	public void choosingALanguageRestartsTheAppInIt() {
		loginAs("dana");
		SettingsMenuActivity settings = settings();
		LanguageSettingsActivity language = clickAndFollow(settings, R.id.language, LanguageSettingsActivity.class);
		clickAndFollow(language, R.id.language_hebrew, MainMenuActivity.class);
		// The language screen finishes itself; the app's configuration becomes Hebrew with
		// right-to-left layout, and the server language becomes "HE".
		assertTrue(language.isFinishing());
		Configuration config = RuntimeEnvironment.getApplication().getResources().getConfiguration();
		assertEquals("he", config.getLocales().get(0).getLanguage());
		assertEquals(View.LAYOUT_DIRECTION_RTL, config.getLayoutDirection());
		assertEquals("HE", ServerStore.getLang(prefs()));

		LanguageSettingsActivity again = clickAndFollow(settings(), R.id.language, LanguageSettingsActivity.class);
		clickAndFollow(again, R.id.language_default, MainMenuActivity.class);
		config = RuntimeEnvironment.getApplication().getResources().getConfiguration();
		// The default choice returns to the test device's own locale, English, with left-to-right
		// layout.
		assertEquals("the device's own", "en", config.getLocales().get(0).getLanguage());
		assertEquals(View.LAYOUT_DIRECTION_LTR, config.getLayoutDirection());
	}

	@Test
	public void settingsShowTheAppVersion() {
		loginAs("dana");
		assertEquals("Version 4.0.4", text(settings(), R.id.app_details));
	}

	@Test
	public void anOldDeviceIdIsReplacedOnceAndTheServerMovesTheDevice() {
		State.Account dana = loginAs("dana");
		// Binds the account on the server to a digits-only device id and stores that id locally,
		// so opening the main menu starts the id replacement.
		prefs().putStringEncrypted("serverPassword", state().bind(dana, "351234567890123", "obledor-android"));
		prefs().getPreferences().edit().putString("DeviceId", "351234567890123").commit();
		open(MainMenuActivity.class, launchIntent());
		waitFor("the device to move", () -> !state().devices.containsKey("351234567890123"));
		String id = prefs().getPreferences().getString("DeviceId", "");
		// The replacement id must contain a dash, belong to the same account on the server, and be
		// what ServerStore reports from then on.
		assertTrue(id, id.contains("-"));
		assertSame(dana, state().devices.get(id).account);
		assertEquals(id, ServerStore.getInstance().getDeviceId(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void aBrokenConnectionIsReportedToTheServer() throws Exception {
		// The server is stopped so that a plain socket can take its port and drop the first call.
		server.stop();
		// Something on the server's port that drops the first call, then the server is back.
		ServerSocket dropping = new ServerSocket();
		Thread drop = new Thread(() -> {
			try (Socket call = dropping.accept()) {
				call.setSoTimeout(10000);
				call.getInputStream().read(new byte[100]);
				dropping.close();
				// Only after the dropped call does a new server start on the same port, so that
				// the error report sent afterwards reaches it; the field is reassigned from this
				// thread.
				server = ReplacementServer.start(8765);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		try {
			// Set before bind so the port can be taken again right after the server released it.
			dropping.setReuseAddress(true);
			dropping.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765));
			drop.start();
			LoginActivity login = open(LoginActivity.class);
			type(login, R.id.username, "ron");
			type(login, R.id.password, "ron123");
			// The dropped call makes the login show the no-connection toast and store no user id.
			assertEquals(text(R.string.no_connection), toastAfter(() -> click(login, R.id.send_code_button)));
			drop.join(10000);
			assertFalse("the server is back", drop.isAlive());
			// Exactly one error report must reach the restarted server.
			assertEquals(1, state().errorReports.size());
			assertNull(prefs().getStringEncrypted("serverUserid"));
		} finally {
			// Closing again is harmless if the thread already closed the socket, and frees the
			// port if the thread never accepted a call.
			dropping.close();
		}
	}
}

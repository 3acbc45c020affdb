package com.obledor.smartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.obledor.smartphone.activity.CountryActivity;
import com.obledor.smartphone.activity.MainMenuActivity;
import com.obledor.smartphone.activity.SetupMainActivity;
import com.obledor.smartphone.preferences.Storage;

import replacement.Handler;
import replacement.MessageOps;
import replacement.ReplacementServer;
import replacement.State;

/**
 * Runs the app under Robolectric against the replacement server, started on the port that the
 * app's server_url strings name. Each test gets a fresh server state and fresh app singletons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHarness.RealSleep.class)
public abstract class AppHarness {

	/**
	 * Screens poll for the server's answer with SystemClock.sleep; Robolectric's clock would let
	 * those polls pass at once, so this sleeps for real, as on a device.
	 */
	@Implements(value = SystemClock.class, isInAndroidSdk = false)
	public static class RealSleep extends ShadowPausedSystemClock {
		/** Set when a test ends, so that the app's timers and polls end within it. */
		static volatile boolean ending;

		@Implementation
		protected static void sleep(long millis) {
			if (ending)
				return;
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	protected ReplacementServer server;

	@Before
	public void startServer() throws Exception {
		RealSleep.ending = false;
		server = ReplacementServer.start(8765);
		// The app's singletons keep the first context and state they got, and threads left from an
		// earlier test may have made them again; each test has a new Application, so they start
		// again with it.
		reset(Preferences.class, "preferences", null);
		reset(Storage.class, "storage", null);
		reset(MessagingController.class, "inst", null);
		reset(ServerStore.class, "inst", null);
		reset(ServerStore.class, "deviceId", null);
		reset(StorageManager.class, "sInstance", null);
		((Map<?, ?>) get(Store.class, "mLocalStores")).clear();
		RuntimeEnvironment.getApplication().onCreate();
	}

	@After
	public void stopServer() throws Exception {
		// What the app's threads still have to do goes to this test's server and main looper: the
		// next test's set-up runs the main looper before its application exists.
		MessagingController controller = (MessagingController) get(MessagingController.class, "inst");
		Collection<?> commands = controller == null ? List.of()
				: (BlockingQueue<?>) get(MessagingController.class, "mCommands", controller);
		RealSleep.ending = true;
		try {
			waitFor("the app's threads to end", () -> commands.isEmpty() && !appThreadsBusy());
		} finally {
			server.stop();
		}
	}

	/** Whether a thread runs the app's code, other than a controller waiting for its next command. */
	protected static boolean appThreadsBusy() {
		return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> {
			List<String> frames = Arrays.stream(e.getValue()).map(f -> f.getClassName() + "." + f.getMethodName()).toList();
			int run = frames.indexOf(MessagingController.class.getName() + ".run");
			return e.getKey() != Thread.currentThread() && frames.stream().anyMatch(f -> f.startsWith("com.obledor.smartphone."))
					&& !(run > 0 && frames.get(run - 1).endsWith(".take"));
		});
	}

	private static Object get(Class<?> type, String name) throws Exception {
		return get(type, name, null);
	}

	private static Object get(Class<?> type, String name, Object owner) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static void reset(Class<?> type, String name, Object value) throws Exception {
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	protected State state() {
		return server.state();
	}

	protected Preferences prefs() {
		return Preferences.getPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Stores the account as the set-up flow does, with a credential the server issued for it to
	 * the device "test-device", which the app then sends as its DeviceId.
	 */
	protected State.Account loginAs(String username) {
		State.Account a = state().accounts.values().stream().filter(x -> x.username.equals(username)).findFirst().get();
		String credential = state().bind(a, "test-device", "obledor-android");
		prefs().putStringEncrypted("serverUserid", a.id);
		prefs().putStringEncrypted("serverPassword", credential);
		prefs().getPreferences().edit().putString("phoneNumber", a.phone).putString("name", a.name)
				.putString("DeviceId", "test-device").commit();
		return a;
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> type) {
		return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Runs the main looper until the condition holds, for work done on the app's own threads. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.nanoTime() + 30_000_000_000L;
		while (System.nanoTime() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Waits for the screen to start the next Activity, checks its class and opens it. */
	protected static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent[] next = new Intent[1];
		waitFor("a screen after " + from.getClass().getSimpleName(),
				() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		return open(type, next[0]);
	}

	/** Clicks the button and opens the screen it starts, checking its class. */
	protected static <T extends Activity> T clickAndFollow(Activity from, int buttonId, Class<T> type) {
		click(from, buttonId);
		return follow(from, type);
	}

	/** Opens the main menu, clicks one of its buttons and opens the screen it starts. */
	protected static <T extends Activity> T fromMainMenu(int buttonId, Class<T> type) {
		return clickAndFollow(open(MainMenuActivity.class), buttonId, type);
	}

	/** Delivers the result a finished screen set to the screen that started it. */
	protected static void returnTo(Activity parent, Activity child) {
		waitFor(child.getClass().getSimpleName() + " to finish", child::isFinishing);
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	/** The intent the launcher starts the app with. */
	protected static Intent launchIntent() {
		return RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
	}

	/** From the launcher with no account, through the country screen to the set-up choice. */
	protected static SetupMainActivity launchToSetup() {
		CountryActivity country = follow(open(MainMenuActivity.class, launchIntent()), CountryActivity.class);
		((RadioButton) country.findViewById(R.id.country_il)).setChecked(true);
		return clickAndFollow(country, R.id.continue_button, SetupMainActivity.class);
	}

	/** Types the address into a set-up screen and sends it; gives the validation screen. */
	protected static <T extends Activity> T send(Activity setup, int field, String address, Class<T> next) {
		type(setup, field, address);
		return clickAndFollow(setup, R.id.send_code_button, next);
	}

	/** Types the code (the one the server last sent) and confirms it. */
	protected static <T extends Activity> T enterCode(Activity validate, String code, Class<T> next) {
		type(validate, R.id.validation_code, code);
		return clickAndFollow(validate, R.id.login_button, next);
	}

	protected static void assertHello(MainMenuActivity menu, String name) {
		assertEquals(text(R.string.new_hello_name), text(menu, R.id.hello_text));
		assertEquals(name, text(menu, R.id.hello_name));
	}

	/** Waits for an alert (not a progress dialog) other than the given one. */
	protected static AlertDialog dialogAfter(Dialog previous) {
		waitFor("a dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog() != previous);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	protected static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	/** The row the list's adapter makes for the position, with its listeners, once the list has it. */
	protected static View row(AdapterView<?> list, int position) {
		waitFor("row " + position, () -> list.getAdapter() != null && list.getAdapter().getCount() > position);
		return list.getAdapter().getView(position, null, list);
	}

	/** Waits for a toast and gives its text (the app's custom toasts carry it in R.id.text). */
	protected static String waitForToast() {
		waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
		Toast toast = ShadowToast.getLatestToast();
		View view = toast.getView();
		return view != null && view.findViewById(R.id.text) != null
				? ((TextView) view.findViewById(R.id.text)).getText().toString()
				: ShadowToast.getTextOfLatestToast();
	}

	protected static String toastAfter(Runnable action) {
		ShadowToast.reset();
		action.run();
		return waitForToast();
	}

	protected MessageOps.Mailbox mailbox() {
		return state().area(MessageOps.Mailbox.class);
	}

	/** From now on each sound the app plays is added, as its MediaPlayer data source, to played. */
	protected static void recordSounds(Collection<DataSource> played) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
	}

	/** Puts a handler in front of the server's own for the operation, which the wrapper is given. */
	@SuppressWarnings("unchecked")
	protected void around(String operation, UnaryOperator<Handler> wrapper) throws Exception {
		Map<String, Handler> operations = (Map<String, Handler>) get(ReplacementServer.class, "ops", server);
		operations.put(operation, wrapper.apply(operations.get(operation)));
	}

	/** The server forgets the app's session, as when it restarts. */
	protected static void loseSession() throws Exception {
		((Map<?, ?>) get(ServerStore.class, "cookies", ServerStore.getInstance())).clear();
	}

	protected static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	protected static String text(Activity activity, int viewId) {
		return text(activity.getWindow().getDecorView(), viewId);
	}

	/** The text of a view inside a screen or a list's row. */
	protected static String text(View parent, int viewId) {
		TextView view = parent.findViewById(viewId);
		assertNotNull(view);
		return view.getText().toString();
	}

	protected static void click(Activity activity, int viewId) {
		activity.findViewById(viewId).performClick();
		ShadowLooper.idleMainLooper();
	}

	protected static void type(Activity activity, int viewId, String text) {
		((TextView) activity.findViewById(viewId)).setText(text);
		ShadowLooper.idleMainLooper();
	}
}

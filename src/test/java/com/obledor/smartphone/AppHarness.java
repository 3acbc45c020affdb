package com.obledor.smartphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowToast;

import com.obledor.smartphone.preferences.Storage;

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
		@Implementation
		protected static void sleep(long millis) {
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
	public void stopServer() {
		server.stop();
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
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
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

	/** The server forgets the app's session, as when it restarts. */
	protected static void loseSession() throws Exception {
		((Map<?, ?>) get(ServerStore.class, "cookies", ServerStore.getInstance())).clear();
	}

	protected static String text(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	protected static String text(Activity activity, int viewId) {
		TextView view = activity.findViewById(viewId);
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

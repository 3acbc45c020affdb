/*
 * Drives the app's FCM messaging service with data pushes under Robolectric and checks what
 * follows: the notification and its tap target, the sound played, the popup toast, activities
 * started, and calls back to the replacement server. receive builds a fresh service, runs
 * onMessageReceived on a worker thread and blocks until it returns, so each assertion after it
 * sees the push's effects. Sounds go into the shared played list, which recordSounds hooks up
 * again on every receive. Server state, login and waiting for background work come from the
 * AppHarness helpers.
 */
package com.obledor.smartphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import com.google.firebase.messaging.RemoteMessage;
import com.obledor.smartphone.activity.SendersMessagesActivity;
import com.obledor.smartphone.activity.VisualIVRActivity;

import replacement.MessageOps;
import replacement.State;

/** Pushes as FCM hands them to the app's messaging service. */
public class PushTest extends AppHarness {

	/**
	 * The Robolectric application; it supplies the package name for sound URIs, the notification
	 * service and the queue of started activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/** The sounds the app played, as MediaPlayer data sources. */
	private final List<DataSource> played = new ArrayList<>();

	@Test
	public void aNewMessagePushNotifiesWithTheSendersSoundAndOpensItsMessages() throws Exception {
		State.Account dana = loginAs("dana");
		// The server addresses pushes to the device's stored registration id, so setting it before
		// delivery is what makes the push carry token-1.
		state().devices.get("test-device").details.put("AndroidRegistrationId", "token-1");
		MessageOps.Message moved = mailbox().deliver(state().accounts.get("43"), List.of(dana), "eMail", "Trip moved", "<p>The trip is on Thursday.</p>",
				"Grade 7 parents (3)", List.of());
		// The delivery above queued this push as the first, and here the only, entry.
		MessageOps.Push push = mailbox().pushes.get(0);
		assertEquals("token-1", push.token());
		// The device syncs only once the notification has been tapped.
		CountDownLatch tapped = new CountDownLatch(1);
		// The wrapped sync handler first waits up to 10 seconds for the tap latch, so the messages
		// screen can be checked before it syncs; if the wait times out, the real handler still
		// answers.
		around("getMessages2", sync -> (request, session) -> {
			try {
				tapped.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return sync.handle(request, session);
		});
		receive(push.data());

		Notification shown = notifications().get(0);
		assertEquals("Message From: Grade 7 Science & Math", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(List.of(sound(R.raw.dingdong)), played);
		// Opens the activity from the intent saved in the notification's content PendingIntent,
		// which is what tapping the notification would start.
		SendersMessagesActivity messages = open(SendersMessagesActivity.class, shadowOf(shown.contentIntent).getSavedIntent());
		assertEquals("not synced yet", "Empty", text(messages, R.id.sender_name));
		// Releasing the latch lets the blocked sync request reach the real handler.
		tapped.countDown();
		// After the sync the list is expected to hold three items, with the delivered message at
		// the top.
		waitFor("the new message", () -> messages.getListAdapter().getCount() == 3);
		assertEquals(moved.id, ((Message) messages.getListAdapter().getItem(0)).getId());
		assertEquals("Grade 7 Science & Math", text(messages, R.id.sender_name));
	}

	@Test
	public void theIsAlivePushAnswersTheServer() {
		loginAs("dana");
		receive(Map.of("cmd", "IsAlive"));
		// The server records the device's answer by setting lastAlive above zero.
		waitFor("isAlive2", () -> state().devices.get("test-device").lastAlive > 0);
	}

	@Test
	public void aVisualIvrPushOpensItsPage() {
		loginAs("dana");
		String page = "https://ivr.springfield.example/menu?call=7";
		// VisualIVR_This opens the URL in the app's own web view, while VisualIVR_Other hands the
		// same URL to a plain ACTION_VIEW intent.
		receive(Map.of("cmd", "VisualIVR_This", "url", page));
		VisualIVRActivity ivr = open(VisualIVRActivity.class, shadowOf(app).getNextStartedActivity());
		assertEquals(page, shadowOf((WebView) ivr.findViewById(R.id.wv_visual_ivr)).getLastLoadedUrl());

		receive(Map.of("cmd", "VisualIVR_Other", "url", page));
		Intent other = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, other.getAction());
		assertEquals(page, other.getDataString());
	}

	@Test
	public void aNewPushTokenIsRegisteredWithTheServer() {
		State.Account dana = loginAs("dana");
		// Called directly on the test thread; the token should reach the server and the encrypted
		// preferences.
		service().onNewToken("token-2");
		waitFor("updateDeviceDetails2", () -> "token-2".equals(state().devices.get("test-device").details.get("AndroidRegistrationId")));
		assertEquals("token-2", prefs().getStringEncrypted("RegistrationId"));
		// A push sent after the token change must be addressed to the new token.
		mailbox().deliver(state().accounts.get("47"), List.of(dana), "SMS", "", "Office closed", "Dana Levi", List.of());
		assertEquals("token-2", mailbox().pushes.get(0).token());
	}

	@Test
	public void aPushPlaysTheChosenSoundOnlyWhenItNamesOne() {
		loginAs("dana");
		// A sound_id of "1" selects the applause1 raw sound.
		receive(Map.of("cmd", "NewMessage", "sender_name", "Springfield Office", "sender_id", "14", "message", "Fees", "message_id", "9003",
				"sound_id", "1"));
		assertEquals(List.of(sound(R.raw.applause1)), played);
		// Same push without sound_id: played must keep its single entry, and only one notification
		// is listed after both pushes.
		receive(Map.of("cmd", "NewMessage", "sender_name", "Springfield Office", "sender_id", "14", "message", "Fees", "message_id", "9003"));
		assertEquals(1, played.size());
		assertEquals(1, notifications().size());
	}

	@Test
	public void aNewMessagePushShowsThePopupWhenItIsChosen() {
		loginAs("dana");
		// The OptionPopup preference turns on the toast, whose text is the sender name and message
		// joined by ": ".
		prefs().getPreferences().edit().putBoolean("OptionPopup", true).commit();
		assertEquals("Springfield Office: Fees", toastAfter(() -> receive(Map.of("cmd", "NewMessage", "sender_name", "Springfield Office",
				"sender_id", "14", "message", "Fees", "message_id", "9003"))));
	}

	/**
	 * Each call builds and creates a new service instance, so no service state carries over
	 * between pushes.
	 */
	private Com4ComFirebaseMessagingService service() {
		return Robolectric.buildService(Com4ComFirebaseMessagingService.class).create().get();
	}

	/** Hands a data push to the service on a worker thread, as FCM does, and waits for it. */
	private void receive(Map<String, String> data) {
		// Re-hooked on every push so sounds from the new service instance also land in played.
		recordSounds(played);
		Com4ComFirebaseMessagingService service = service();
		// The FutureTask wraps the call as a Runnable with a null result; any exception thrown
		// inside reaches get as an ExecutionException and is rethrown as an AssertionError that
		// fails the test.
		FutureTask<Void> delivery = new FutureTask<>(() -> service.onMessageReceived(new RemoteMessage(data)), null);
		new Thread(delivery).start();
		try {
			delivery.get();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private DataSource sound(int raw) {
		// Builds an android.resource URI from the package name and the numeric resource id, the
		// form a played raw sound is recorded in.
		return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw);
	}

	private List<Notification> notifications() {
		// Lists every notification posted through the shadow NotificationManager, in the order
		// they were posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}

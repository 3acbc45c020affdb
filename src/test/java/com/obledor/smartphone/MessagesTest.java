package com.obledor.smartphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDownloadManager;

import com.obledor.smartphone.activity.MessageActivity;
import com.obledor.smartphone.activity.SendersListActivity;
import com.obledor.smartphone.activity.SendersMessagesActivity;
import com.obledor.smartphone.activity.SentMessagesActivity;

import replacement.MessageOps;
import replacement.State;
import replacement.Xml;

/** Received and sent messages and their sync with the server. */
public class MessagesTest extends AppHarness {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theSendersWithMessagesAreListedNewestFirst() {
		loginAs("dana");
		SendersListActivity list = fromMainMenu(R.id.view_messages, SendersListActivity.class);
		waitFor("two senders", () -> list.getListAdapter().getCount() == 2);
		View office = row(list.getListView(), 0);
		View cohen = row(list.getListView(), 1);
		assertEquals("Springfield Office", text(office, R.id.sender_name));
		assertEquals("1 new", text(office, R.id.new_message_counter));
		assertEquals("Grade 7 Science & Math", text(cohen, R.id.sender_name));
		assertEquals("2 new", text(cohen, R.id.new_message_counter));
		assertEquals(View.GONE, list.findViewById(R.id.no_messages).getVisibility());
		// The refresh item of the standard menu fetches what came since.
		mailbox().deliver(state().accounts.get("43"), List.of(state().accounts.get("42")), "SMS", "", "The bus is late", "Grade 7 parents (3)", List.of());
		RoboMenu menu = new RoboMenu(list);
		list.standardCreateOptionsMenu(menu);
		list.onMenuItemSelected(0, menu.getItem(0));
		waitFor("the new message", () -> text(row(list.getListView(), 0), R.id.new_message_counter).equals("3 new"));
	}

	@Test
	public void readingASendersMessagesMarksThemRead() {
		loginAs("dana");
		SendersListActivity list = open(SendersListActivity.class);
		waitFor("two senders", () -> list.getListAdapter().getCount() == 2);
		row(list.getListView(), 1).performClick();
		SendersMessagesActivity messages = follow(list, SendersMessagesActivity.class);
		assertEquals(2, messages.getListAdapter().getCount());
		View closes = row(messages.getListView(), 0);
		View trip = row(messages.getListView(), 1);
		assertEquals("School closes at 12 today", text(closes, R.id.message_text));
		assertEquals(View.GONE, closes.findViewById(R.id.message_subject).getVisibility());
		assertEquals("Trip tomorrow", text(trip, R.id.message_subject));
		assertEquals("Bring water and a hat. The bus leaves at 8:00 from the main gate.", text(trip, R.id.message_text));
		assertTrue(stored("12").stream().allMatch(Message::getWasRead));
		messages.onBackPressed();
		returnTo(list, messages);
		assertEquals("0 new", text(row(list.getListView(), 1), R.id.new_message_counter));
	}

	@Test
	public void aMessageOpensWithItsFullBodyFetchedFromTheServer() {
		loginAs("dana");
		sync(MessagingController.REFRESH_SINCE_LAST);
		MessageActivity message = openMessage("12", "9001");
		waitFor("the full body", () -> shown(message).contains("Bring <b>water</b> and a hat."));
		assertEquals("Trip tomorrow", text(message, R.id.title));
		assertEquals("Grade 7 Science & Math", text(message, R.id.sender_name));
		assertEquals("2/2", text(message, R.id.message_index));
		Message stored = stored("12").get(1);
		assertTrue(stored.getFullBody().startsWith("<p>Bring <b>water</b>"));
		assertTrue(stored.getWasRead());
		String emailTime = text(message, R.id.time_of_message);
		click(message, R.id.prev_message);
		assertEquals("an SMS has no subject", "", text(message, R.id.title));
		assertShownAs(message, R.id.sms_icon, R.id.mail_icon);
		assertFalse(text(message, R.id.time_of_message).equals(emailTime));
		click(message, R.id.next_message);
		assertEquals("Trip tomorrow", text(message, R.id.title));
		assertShownAs(message, R.id.mail_icon, R.id.sms_icon);
		assertEquals(emailTime, text(message, R.id.time_of_message));
	}

	/** The first icon shows and the other is hidden. */
	private static void assertShownAs(MessageActivity message, int shown, int hidden) {
		assertEquals(View.VISIBLE, message.findViewById(shown).getVisibility());
		assertEquals(View.GONE, message.findViewById(hidden).getVisibility());
	}

	@Test
	public void aMessageWhoseBodyTheServerCannotGiveShowsItsPreview() {
		loginAs("dana");
		sync(MessagingController.REFRESH_SINCE_LAST);
		copy("9003").deleted = 1; // by Dana's other phone
		MessageActivity message = openMessage("14", "9003");
		waitFor("the preview", () -> shown(message).contains(">The fees for May are due by the 10th.</body>"));
		assertEquals("", stored("14").get(0).getFullBody());
		assertTrue(openMessage("14", "8999").isFinishing());
	}

	@Test
	public void anAttachmentIsDownloadedFromTheServerAndOpened() throws Exception {
		loginAs("dana");
		sync(MessagingController.REFRESH_SINCE_LAST);
		MessageActivity message = openMessage("12", "9001");
		ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.View");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("application/pdf");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
		View row = row(message.findViewById(R.id.attachments), 0);
		assertEquals("permission.pdf", text(row, R.id.attachment_btn));
		row.findViewById(R.id.attachment_btn).performClick();

		// The system's DownloadManager: fetch the url into the destination, then report it done.
		ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		long id = downloads.getRequestCount() - 1;
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
		try (InputStream in = new URL(request.getUri().toString()).openStream()) {
			Files.write(new File(request.getDestination().getPath()).toPath(), in.readAllBytes());
		}
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Delivered as the system does, to the receiver with the Activity that registered it.
		BroadcastReceiver done = shadowOf(app).getRegisteredReceivers().stream()
				.filter(w -> w.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).findFirst().get().broadcastReceiver;
		done.onReceive(message, new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("content://com.obledor.smartphone.provider/downloads/attachment.pdf", opened.getDataString());
		assertEquals("application/pdf", opened.getType());
		File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "attachment.pdf");
		assertArrayEquals("%PDF-1.4 Permission slip for the Grade 7 trip. Sign and return.".getBytes("UTF-8"), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aDeletedMessageIsGoneAndStaysGoneAfterTheNextSync() {
		loginAs("dana");
		sync(MessagingController.REFRESH_SINCE_LAST);
		SendersMessagesActivity messages = open(SendersMessagesActivity.class,
				SendersMessagesActivity.prepareIntent(new Intent(app, SendersMessagesActivity.class), 12, false));
		row(messages.getListView(), 0).performClick();
		Intent toMessage = shadowOf(messages).getNextStartedActivity();
		MessageActivity message = open(MessageActivity.class, toMessage);
		assertEquals("1/2", text(message, R.id.message_index));
		String smsTime = text(message, R.id.time_of_message);
		click(message, R.id.delete);
		assertEquals("1/1", text(message, R.id.message_index));
		assertEquals("Trip tomorrow", text(message, R.id.title));
		assertShownAs(message, R.id.mail_icon, R.id.sms_icon);
		assertFalse(text(message, R.id.time_of_message).equals(smsTime));
		assertEquals(MessageActivity.RESULT_CODE_DELETE, shadowOf(message).getResultCode());

		shadowOf(messages).receiveResult(toMessage, MessageActivity.RESULT_CODE_DELETE, null);
		waitFor("the list without it", () -> messages.getListAdapter().getCount() == 1);
		assertFalse(messages.isFinishing());

		sync(MessagingController.REFRESH_SINCE_SERVER_DECIDES);
		assertEquals(List.of("9001"), ids(stored("12")));
		assertTrue(copy("9002").deleted > 0);
	}

	@Test
	public void sentMessagesAreListedAndOneReadsInFull() {
		loginAs("dana");
		SentMessagesActivity sent = fromMainMenu(R.id.sent_messages, SentMessagesActivity.class);
		waitFor("the sent message", () -> sent.getListAdapter().getCount() == 1);
		View row = row(sent.getListView(), 0);
		assertEquals("Carpool", text(row, R.id.message_subject));
		row.performClick();
		MessageActivity message = follow(sent, MessageActivity.class);
		assertEquals(View.GONE, message.findViewById(R.id.delete).getVisibility());
		assertEquals("", text(message, R.id.sender_name));
		waitFor("the full body", () -> shown(message).contains("<p>Can you take the kids on Monday?</p>"));
	}

	@Test
	public void syncTakesNewMessagesAndGivesTheServerWhatWasReadAndDeleted() throws Exception {
		State.Account dana = loginAs("dana");
		sync(MessagingController.REFRESH_SINCE_LAST);
		long until = prefs().getPreferences().getLong("serverLastRefreshMessagesRemote", 0);
		Sender cohen = sender("12");
		Message trip = cohen.getMessageById("9001");
		trip.setWasRead();
		cohen.updateMessage(trip);
		cohen.deleteMessage(cohen.getMessageById("9002"));
		MessageOps.Message late = mailbox().deliver(state().accounts.get("43"), List.of(dana), "SMS", "", "The bus is late", "Grade 7 parents (3)", List.of());
		// Dana's other phone deletes the office's message.
		ServerStore.getInstance().getMessagesXML(app, 0, dana.id, prefs().getStringEncrypted("serverPassword"), "",
				"9003-" + copy("9003").key + "=1,", "other-phone");

		sync(MessagingController.REFRESH_SINCE_LAST);
		assertEquals(trip.getReadTime(), copy("9001").readTime);
		assertTrue(copy("9002").deleted > 0);
		assertEquals(List.of(late.id, "9001"), ids(stored("12")));
		assertTrue(stored("14").isEmpty());
		assertTrue(cohen.getLocalStore().getDeletedMessages(0, Long.MAX_VALUE).isEmpty());
		assertTrue(prefs().getPreferences().getLong("serverLastRefreshMessagesRemote", 0) > until);
	}

	@Test
	public void idsGivenInPiecesAndBodyMarkupAreReadWhole() throws Exception {
		// Character references split the ids' text; the SMS comes as markup with escaped attribute values.
		String markup = "<a href=\"https://example.com/trip?day=1&amp;bus=8\" title=\"The &quot;big&quot; trip\">School closes at 12 today</a>";
		around("getMessages2", handler -> (request, session) -> handler.handle(request, session)
				.replace(Xml.esc("<Id>12</Id>"), Xml.esc("<Id>1&#50;</Id>")).replace(Xml.esc("<Id>9003</Id>"), Xml.esc("<Id>900&#51;</Id>"))
				.replace(Xml.esc("<Body>School closes at 12 today</Body>"), Xml.esc("<Body>" + markup + "</Body>")));
		State.Account dana = loginAs("dana");
		sync(MessagingController.REFRESH_SINCE_LAST);
		assertEquals(List.of("9002", "9001"), ids(stored("12")));
		assertEquals(markup, stored("12").get(0).getFullBody());
		ServerStore.getInstance().getMessagesXML(app, 0, dana.id, prefs().getStringEncrypted("serverPassword"), "",
				"9003-" + copy("9003").key + "=1,", "other-phone");
		sync(MessagingController.REFRESH_SINCE_LAST);
		assertTrue(stored("14").isEmpty());
	}

	@Test
	public void receiptsAndUntilWaitForASuccessfulSync() {
		loginAs("dana");
		sync(MessagingController.REFRESH_SINCE_LAST);
		long until = prefs().getPreferences().getLong("serverLastRefreshMessagesRemote", 0);
		Sender office = sender("14");
		Message fees = office.getMessages().get(0);
		fees.setWasRead();
		office.updateMessage(fees);
		String password = prefs().getStringEncrypted("serverPassword");
		prefs().putStringEncrypted("serverPassword", "wrong");
		sync(MessagingController.REFRESH_SINCE_LAST);
		assertEquals(0, copy("9003").readTime);
		assertEquals(until, prefs().getPreferences().getLong("serverLastRefreshMessagesRemote", 0));

		prefs().putStringEncrypted("serverPassword", password);
		sync(MessagingController.REFRESH_SINCE_LAST);
		assertEquals(fees.getReadTime(), copy("9003").readTime);
		assertEquals("", new SendersList(prefs(), app).getReadMessagesIds(
				prefs().getPreferences().getLong("clientLastNotifyOnRead", 0), Long.MAX_VALUE));
	}

	@Test
	public void aStoreOfAnOlderSchemaIsUpgradedKeepingItsMessages() throws Exception {
		File file = app.getDatabasePath("77.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE messages (message_id TEXT PRIMARY KEY, short_body TEXT, full_body TEXT, time BIGINT, read_time BIGINT, "
				+ "delete_time BIGINT, subject TEXT, recipient_key TEXT, perform TEXT, attachments TEXT)");
		db.execSQL("INSERT INTO messages VALUES ('1', 'Hello', '', 5, 0, 0, '', 'r1', 'SMS', '')");
		db.setVersion(5);
		db.close();

		LocalStore store = Store.getLocalInstance("77", StorageManager.INTERNAL_PROVIDER_ID, app);
		Message m = new Message();
		m.setId("2");
		m.setSentTo("Grade 7 parents (3)");
		m.addAttachment("a1", "slip.pdf", 3, "application/pdf", "http://127.0.0.1:8765/files/1");
		store.saveMessages(List.of(m));
		List<Message> all = store.getMessages(0);
		assertEquals(List.of("1", "2"), ids(all));
		assertEquals("Hello", all.get(0).getShortBody());
		assertEquals("Grade 7 parents (3)", all.get(1).getSentTo());
		assertEquals("http://127.0.0.1:8765/files/1", all.get(1).getAttachments().get(0).getUrl());
		assertEquals(List.of("1"), ids(store.getMessages(1)));
		store.resetVisibleLimits(10);
	}

	@Test
	public void aMessageWithNoFullBodyCanBeHashed() {
		Message m = new Message();
		m.setId("1");
		m.setFullBody(null);
		assertTrue(new HashSet<>(List.of(m)).contains(m));
	}

	@Test
	public void aSentRefreshIsNotTakenForAQueuedRefreshOfMessages() throws Exception {
		loginAs("dana");
		CountDownLatch syncing = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		around("getMessages2", sync -> (request, session) -> {
			syncing.countDown();
			try {
				answer.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			return sync.handle(request, session);
		});
		MessagingController controller = MessagingController.getInstance(app);
		controller.refreshMessagesRemote(MessagingController.REFRESH_SINCE_LAST, null);
		syncing.await(10, TimeUnit.SECONDS);
		controller.refreshMessagesRemote(MessagingController.REFRESH_SINCE_LAST, null);
		boolean[] done = new boolean[1];
		controller.refreshSentRemote(MessagingController.REFRESH_SINCE_LAST, new MessagingListener() {
			@Override
			public void refreshRemoteMessagesFinished() {
				done[0] = true;
			}
		});
		answer.countDown();
		waitFor("the sent refresh", () -> done[0]);
		assertEquals(1, new SentList().getMessages().size());
	}

	/** Dana's copy of a message. */
	private MessageOps.Copy copy(String messageId) {
		return mailbox().copies.stream().filter(c -> c.message.id.equals(messageId) && c.account.id.equals("42")).findFirst().get();
	}

	/** Runs one sync of received messages, as the screens ask for it, to its end. */
	private void sync(long since) {
		boolean[] done = new boolean[1];
		MessagingController.getInstance(app).refreshMessagesRemote(since, new MessagingListener() {
			@Override
			public void refreshRemoteMessagesFinished() {
				done[0] = true;
			}

			@Override
			public void refreshRemoteMessagesFailed() {
				done[0] = true;
			}
		});
		waitFor("the sync", () -> done[0]);
	}

	private Sender sender(String id) {
		Sender s = new Sender(prefs(), id);
		s.loadMessages(0);
		return s;
	}

	private List<Message> stored(String senderId) {
		return sender(senderId).getMessages();
	}

	private MessageActivity openMessage(String senderId, String messageId) {
		Message m = new Message();
		m.setId(messageId);
		return open(MessageActivity.class, MessageActivity.actionMessage(app, m, senderId));
	}

	private static String shown(MessageActivity message) {
		WebView body = message.findViewById(R.id.message_text);
		return shadowOf(body).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(body).getLastLoadDataWithBaseURL().data;
	}

	private static List<String> ids(List<Message> messages) {
		return messages.stream().map(Message::getId).toList();
	}
}

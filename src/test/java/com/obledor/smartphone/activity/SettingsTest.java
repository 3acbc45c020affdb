/*
 * Exercises the Settings screens against the replacement server: editing my details, my
 * household's and my family's, choosing which fields others see, and notification subscriptions
 * and sounds per topic. Tests open a list screen and wait for its adapter, then open an entry by
 * matching the adapter's item objects through position(). They change it, save with
 * saveAndReturn(), and then reload the list or read the server's state() to check the outcome.
 * around() wraps a server operation's handler, so a test can count calls, fail the first one or
 * rewrite a response. The last tests change the server between loading and saving, to check that
 * refusals and a lost session leave data unchanged.
 */
package com.obledor.smartphone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.obledor.smartphone.AppHarness;
import com.obledor.smartphone.Contact;
import com.obledor.smartphone.ContactItem;
import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.OrgNotification;
import com.obledor.smartphone.PrivacyContact;
import com.obledor.smartphone.R;

/** My details, privacy and notification subscriptions, from the Settings menu. */
public class SettingsTest extends AppHarness {

	@Test
	public void updatesMyMyHouseholdsAndMyFamilysDetails() throws Exception {
		loginAs("dana");
		UpdateContactsActivity list = fromSettings(R.id.update_details, UpdateContactsActivity.class);
		// A non-null adapter is taken as the list having loaded.
		waitFor("my details", () -> list.adapter != null);
		// My own entry belongs to both schools; comparing as a set ignores their order.
		assertEquals(Set.of("Springfield School", "Shelbyville School"), new HashSet<>(list.contacts.getMySelf().get(0).getOrgs()));

		UpdateContactViewActivity me = openContact(list, "Dana Levi");
		assertEquals(text(R.string.phones), text(row(me.findViewById(R.id.update_contact_items_list), 0), R.id.update_contact_view_item_title));
		// The edit button toggles: this click enters edit mode and the next one saves.
		click(me, R.id.edit_button);
		// The counter is installed after entering edit mode, so it counts only the save below.
		AtomicInteger updates = callsTo("updateContacts");
		String before = values();
		click(me, R.id.edit_button);
		// The sleep and the looper idle give a save done off the main thread time to reach the
		// server and post back, so the three negative checks are not passed too early.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertFalse("a save with no change sends nothing", me.isFinishing());
		assertEquals(0, updates.get());
		assertEquals(before, values());
		// My e-mail is the same in both schools, so it is one field that changes both.
		save(list, me, "Email1Address", "dana.levi@example.com");
		save(list, openContact(list, "Levi household"), "HomeLabel", "14 Elm St, Springfield");
		save(list, openContact(list, "Noa Levi"), "Birthday", "2012-03-05");

		// Both of my server nodes, 501 and 701, hold the new address after one save.
		assertEquals("dana.levi@example.com", state().nodes.get("501").value("Email1Address"));
		assertEquals("dana.levi@example.com", state().nodes.get("701").value("Email1Address"));
		assertEquals("14 Elm St, Springfield", state().nodes.get("6000").value("HomeLabel"));
		// The list's own model shows Noa's birthday, so a change saved in a child screen reaches
		// the list it returns to.
		assertEquals("2012-03-05", list.contacts.getMyFamily().get(0).getOthers().get(0).getValue());
	}

	@Test
	public void choosesWhichOfMyDetailsOthersSee() throws Exception {
		loginAs("dana");
		UpdatePrivaciesActivity list = fromSettings(R.id.update_privacies, UpdatePrivaciesActivity.class);
		waitFor("my privacy", () -> list.adapter != null);

		UpdatePrivacyViewActivity me = openPrivacy(list, "Springfield School");
		ListView fields = me.findViewById(R.id.update_privacy_items_list);
		// Finds the mobile number row by the item object's type, not by its position.
		int mobile = position(fields, o -> o instanceof ContactItem && ((ContactItem) o).getType().equals("MobileTelephoneNumber"));
		((CheckBox) row(fields, mobile).findViewById(R.id.field_is_visible)).setChecked(false);
		AtomicInteger failures = new AtomicInteger(1);
		// Only the first updatePrivacy call fails. With failures at 1, getAndDecrement returns 1,
		// so the response is failure;reason=general. From then on it returns 0 or less and the
		// real handler answers.
		around("updatePrivacy", handler -> (request, session) -> failures.getAndDecrement() > 0 ? "failure;reason=general" : handler.handle(request, session));
		assertEquals(text(R.string.general_error), toastAfter(() -> click(me, R.id.button)));
		// The changes failed to save are sent again.
		saveAndReturn(list, me, R.id.button);
		// After a successful save the screen returns the result code asking the list to refresh.
		assertEquals(UpdatePrivacyViewActivity.RESULT_CODE_NEED_REFRESH, shadowOf(me).getResultCode());

		UpdatePrivacyViewActivity noa = openPrivacy(list, "Noa Levi");
		click(noa, R.id.privacy_show_contact);
		saveAndReturn(list, noa, R.id.button);

		// A fresh screen loads from the server, so these checks read what was stored, not what the
		// earlier screens hold.
		UpdatePrivaciesActivity again = open(UpdatePrivaciesActivity.class);
		waitFor("my privacy again", () -> again.adapter != null);
		// The first phone's permission holds 1001 after the unchecking above, and Noa, toggled
		// with privacy_show_contact, is no longer visible.
		assertEquals(1001, again.contacts.getMySelf().get(0).getPhones().get(0).getPermission());
		assertFalse(again.contacts.getMyFamily().get(0).isVisible());

		// Logged in as Ron inside Springfield, Dana's card keeps her e-mail but not her mobile
		// number, and Noa's card carries NoPermission.
		loginAs("ron");
		MessagingController mc = MessagingController.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(mc.loginByUsername("springfield").startsWith("success"));
		String dana = mc.getContact("501");
		assertTrue(dana, dana.contains("dana@example.com") && !dana.contains("+972501234567"));
		assertTrue(mc.getContact("504").contains("NoPermission"));
	}

	@Test
	public void managesNotificationSubscriptionsPerTopic() {
		loginAs("dana");
		OrgsNotificationsActivity orgs = fromSettings(R.id.notifications, OrgsNotificationsActivity.class);
		waitFor("the topics", () -> orgs.adapter != null);
		// Before any change, Homework's row shows the SMS sound by name and e-mail as opted out.
		View homework = row(orgs.findViewById(R.id.notifications_orgs_list), topic(orgs, "Homework"));
		assertEquals("Applause 3", text(homework, R.id.notify_sound_on_sms));
		assertEquals(text(R.string.opt_out), text(homework, R.id.notify_sound_on_email));

		NotificationActivity n = openTopic(orgs, "Homework");
		// Each click toggles a channel: SMS goes from on to off and e-mail from off to on. The row
		// then shows these as opted out and No sound.
		click(n, R.id.notify_on_sms);
		click(n, R.id.notify_on_email);
		saveAndReturn(orgs, n, R.id.save_button);
		homework = row(orgs.findViewById(R.id.notifications_orgs_list), topic(orgs, "Homework"));
		assertEquals(text(R.string.opt_out), text(homework, R.id.notify_sound_on_sms));
		assertEquals("No sound", text(homework, R.id.notify_sound_on_email));

		NotificationActivity trips = openTopic(orgs, "Trips");
		click(trips, R.id.notification_is_subscribed);
		saveAndReturn(orgs, trips, R.id.right_button);

		OrgsNotificationsActivity again = open(OrgsNotificationsActivity.class);
		waitFor("the topics again", () -> again.adapter != null);
		Map<String, OrgNotification> topics = again.orgsNotifications.get("springfield").getNotifications();
		// Turning SMS off suspends its plan but keeps sound 3, and turning e-mail on makes its
		// plan active.
		assertEquals(OrgNotification.PLAN_STATUS_SUSPENDED, topics.get("7").getSmsPlanStatus());
		assertEquals(OrgNotification.PLAN_STATUS_ACTIVE, topics.get("7").getEmailPlanStatus());
		assertEquals(3, topics.get("7").getSmsSoundId());
		assertTrue(topics.get("8").isSubscribed());
	}

	@Test
	public void previewsAndPicksANotificationSound() {
		Set<DataSource> played = new HashSet<>();
		recordSounds(played);
		loginAs("dana");
		OrgsNotificationsActivity orgs = fromSettings(R.id.notifications, OrgsNotificationsActivity.class);
		waitFor("the topics", () -> orgs.adapter != null);
		NotificationActivity n = openTopic(orgs, "Homework");
		RingtonePickerActivity picker = clickAndFollow(n, R.id.notification_sms_line2, RingtonePickerActivity.class);
		ListView sounds = picker.getListView();
		assertEquals(46, sounds.getCount());
		for (int i = 0; i < 46; i++)
			sounds.performItemClick(null, i, i);
		// A set of DataSource keeps one entry per distinct source, so 46 entries after 46 clicks
		// means no two sounds share a file.
		assertEquals("every sound plays from its own file", 46, played.size());
		// The player of the last preview is kept so its state can be checked once another preview
		// starts.
		MediaPlayer last = picker.mp;
		sounds.performItemClick(null, 15, 15);
		assertEquals("a new preview stops the one playing", ShadowMediaPlayer.State.END, shadowOf(last).getState());
		// With ASSERT, a call on the current player in a state it does not allow fails the test
		// instead of being ignored.
		shadowOf(picker.mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		// Advancing the looper one second lets the preview finish before the same sound is picked
		// again.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		sounds.performItemClick(null, 15, 15);
		assertTrue("after a preview that has finished", picker.mp.isPlaying());
		click(picker, R.id.right_button);
		returnTo(n, picker);
		// Position 15 is Ding Dong. Once saved it is stored as sound id 16, one more than its list
		// position, as checked below.
		assertEquals("Ding Dong", text(n, R.id.notification_sound_sms));
		saveAndReturn(orgs, n, R.id.save_button);

		OrgsNotificationsActivity again = open(OrgsNotificationsActivity.class);
		waitFor("the topics again", () -> again.adapter != null);
		assertEquals(16, again.orgsNotifications.get("springfield").getNotifications().get("7").getSmsSoundId());
	}

	@Test
	public void refusalsAndALostSessionChangeNothing() throws Exception {
		loginAs("office");
		open(UpdateContactsActivity.class);
		// The office account has no contacts of its own to update.
		assertEquals("no contacts of my own", text(R.string.update_no_permission), waitForToast());

		// Noa leaves the household after the list was loaded.
		loginAs("dana");
		UpdateContactsActivity list = open(UpdateContactsActivity.class);
		waitFor("my details", () -> list.adapter != null);
		UpdateContactViewActivity noa = openContact(list, "Noa Levi");
		click(noa, R.id.edit_button);
		edit(noa, "Birthday", "2012-03-05");
		// Noa is taken out of node 600's children on the server after her screen loaded.
		// ShadowToast.reset makes waitForToast find the refusal rather than an earlier toast.
		state().nodes.get("600").children.remove(state().nodes.get("504"));
		ShadowToast.reset();
		click(noa, R.id.edit_button);
		assertEquals(text(R.string.update_no_permission), waitForToast());
		// The server keeps the birthday it had before the edit.
		assertEquals("2012-03-04", state().nodes.get("504").value("Birthday"));

		// Dana leaves Shelbyville after its topics were loaded.
		OrgsNotificationsActivity orgs = open(OrgsNotificationsActivity.class);
		waitFor("the topics", () -> orgs.adapter != null);
		NotificationActivity general = openTopic(orgs, "General");
		click(general, R.id.notify_on_sms);
		// Removing node 701 from account 42 takes Dana out of Shelbyville while its General topic
		// is open.
		state().accounts.get("42").contacts.remove(state().nodes.get("701"));
		ShadowToast.reset();
		click(general, R.id.save_button);
		assertEquals(text(R.string.update_no_permission), waitForToast());

		// The server loses the session between loading and saving.
		UpdatePrivaciesActivity privacy = open(UpdatePrivaciesActivity.class);
		waitFor("my privacy", () -> privacy.adapter != null);
		UpdatePrivacyViewActivity me = openPrivacy(privacy, "Springfield School");
		click(me, R.id.privacy_show_contact);
		// The session is lost after the change is made on screen but before it is saved, so the
		// screen closes and node 501 stays visible.
		loseSession();
		ShadowToast.reset();
		click(me, R.id.button);
		assertEquals(text(R.string.session_expired), waitForToast());
		waitFor("the screen to close", me::isFinishing);
		assertTrue(state().nodes.get("501").visible);
	}

	@Test
	public void aPrivacyListThatCannotBeReadIsAnError() throws Exception {
		// A field of my first contact comes without its permission.
		around("getPrivacyForUpdate", handler -> (request, session) -> handler.handle(request, session)
				.replaceFirst("&lt;permission&gt;\\d+&lt;/permission&gt;", ""));
		// The response carries the list as escaped XML, so the rewrite cuts the first
		// &lt;permission&gt; element together with its number.
		loginAs("dana");
		UpdatePrivaciesActivity list = open(UpdatePrivaciesActivity.class);
		assertEquals(text(R.string.general_error), waitForToast());
		// The failed read leaves the screen without an adapter.
		assertNull(list.adapter);
	}

	/**
	 * Opens the Settings menu and follows the screen that the given button starts.
	 */
	private static <T extends Activity> T fromSettings(int button, Class<T> type) {
		return clickAndFollow(open(SettingsMenuActivity.class), button, type);
	}

	/** Counts the operation's calls as they reach the server. */
	private AtomicInteger callsTo(String operation) throws Exception {
		AtomicInteger calls = new AtomicInteger();
		// The count is taken before delegating, so calls that then fail are counted too.
		around(operation, handler -> (request, session) -> {
			calls.incrementAndGet();
			return handler.handle(request, session);
		});
		return calls;
	}

	/** Every field value of the server's directory. */
	private String values() {
		// Used only as a before-and-after string within one test.
		return state().nodes.values().stream().flatMap(n -> n.fields.values().stream()).map(f -> f.value).toList().toString();
	}

	private static UpdateContactViewActivity openContact(UpdateContactsActivity list, String name) {
		ListView rows = list.findViewById(R.id.update_contacts_list);
		// Matches the adapter's item by full name and clicks that row's view.
		row(rows, position(rows, o -> o instanceof Contact && ((Contact) o).getFullName().equals(name))).performClick();
		return follow(list, UpdateContactViewActivity.class);
	}

	private static UpdatePrivacyViewActivity openPrivacy(UpdatePrivaciesActivity list, String nameOrOrg) {
		ListView rows = list.findViewById(R.id.update_privacies_list);
		// Matches either a person's full name or an organisation's name; the first matching row is
		// opened.
		row(rows, position(rows, o -> o instanceof PrivacyContact
				&& (((PrivacyContact) o).getFullName().equals(nameOrOrg) || ((PrivacyContact) o).getOrgName().equals(nameOrOrg)))).performClick();
		return follow(list, UpdatePrivacyViewActivity.class);
	}

	private static int topic(OrgsNotificationsActivity orgs, String name) {
		return position(orgs.findViewById(R.id.notifications_orgs_list),
				o -> o instanceof OrgNotification && ((OrgNotification) o).getSubjectName().equals(name));
	}

	private static NotificationActivity openTopic(OrgsNotificationsActivity orgs, String name) {
		ListView rows = orgs.findViewById(R.id.notifications_orgs_list);
		// Topic rows open through the list's item click, with the found position and an id of 0.
		rows.performItemClick(null, topic(orgs, name), 0);
		return follow(orgs, NotificationActivity.class);
	}

	/** Types the value into the field's row of the details screen, which is in edit mode. */
	private static void edit(UpdateContactViewActivity view, String field, String value) {
		ListView fields = view.findViewById(R.id.update_contact_items_list);
		int i = position(fields, o -> o instanceof ContactItem && ((ContactItem) o).getType().equals(field));
		((EditText) row(fields, i).findViewById(R.id.edit_value)).setText(value);
	}

	private static void save(UpdateContactsActivity list, UpdateContactViewActivity view, String field, String value) {
		// The edit button both enters edit mode and saves, so it is clicked first only when the
		// screen is not already editing.
		if (!view.inEdit)
			click(view, R.id.edit_button);
		edit(view, field, value);
		saveAndReturn(list, view, R.id.edit_button);
	}

	private static void saveAndReturn(Activity parent, Activity child, int saveButton) {
		// Clicks the child's save button, then goes back to the parent screen through returnTo.
		click(child, saveButton);
		returnTo(parent, child);
	}

	private static int position(ListView list, Predicate<Object> match) {
		// Returns the first adapter position whose item matches. If none matches, the test fails
		// with AssertionError.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (match.test(list.getAdapter().getItem(i)))
				return i;
		throw new AssertionError("no such row");
	}
}

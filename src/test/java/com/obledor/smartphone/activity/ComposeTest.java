/*
 * Drives the app's compose screens through Robolectric and checks what lands in the replacement
 * server's state. The screens covered are e-mail, SMS, the send screen, the organisation → topic →
 * contacts picker, reporting to management and the attendance link. Tests walk from the main menu
 * into the picker and back. They share the orgs and topics fields, which toContacts or the first
 * test set and backToCompose reads, so a walk into the picker must come before any return. Picked
 * files are written into the app's files directory. They are handed back either as file Uris or
 * through the Picked provider. Results are read from the ComposeOps sendings and reports and from
 * mailbox copies.
 */
package com.obledor.smartphone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import com.obledor.smartphone.AppHarness;
import com.obledor.smartphone.ObjectNode;
import com.obledor.smartphone.R;

import replacement.ComposeOps;
import replacement.MessageOps;
import replacement.State;

/** Composing and sending from the main menu against the replacement server. */
public class ComposeTest extends AppHarness {

	/**
	 * The screens of the current walk into the picker; backToCompose closes them in reverse order,
	 * so they must belong to the same test's latest walk.
	 */
	private ComposeOrgsActivity orgs;
	private ComposeTopicsActivity topics;

	/** Organisation, topic, contacts; a list and a household opened, a household marked, back, a filter. */
	@Test
	public void choosesRecipientsThroughOrganisationTopicAndContacts() {
		loginAs("dana");
		ComposeEmailActivity email = fromMainMenu(R.id.send_new_email_message, ComposeEmailActivity.class);
		orgs = clickAndFollow(email, R.id.select_recipients, ComposeOrgsActivity.class);
		// Rows read "name selected/selectable" as built by rows(); nothing is marked yet, so both
		// organisations show 0/0.
		waitFor("the organisations", () -> rows(orgs, R.id.orgs_list).toString().equals("[Springfield School 0/0, Shelbyville School 0/0]"));
		row(orgs.findViewById(R.id.orgs_list), 0).findViewById(R.id.object_node_name).performClick();
		topics = follow(orgs, ComposeTopicsActivity.class);
		ListView topicList = topics.findViewById(R.id.topics_list);
		waitFor("the topics", () -> topicList.getAdapter() != null);
		assertEquals(3, topicList.getAdapter().getCount());
		// Position 1 opens the second topic, whose top level differs from the one toContacts
		// reaches with position 0.
		topicList.performItemClick(null, 1, 1);
		ComposeContactsActivity contacts = follow(topics, ComposeContactsActivity.class);
		waitFor("the counts", () -> rows(contacts, R.id.contacts_reg_list).toString()
				.equals("[Grade 7 parents 0/4, Teachers & staff 0/1, Staff room 0/0]"));
		clickRow(contacts, 0, R.id.object_node_name);
		waitFor("the list", () -> rows(contacts, R.id.contacts_reg_list).toString()
				.equals("[Levi household 0/2, Mizrahi household 0/1, Dana Levi-Cohen 0/1]"));
		// The three-state selector marks every selectable member of the household at once: 0/2
		// becomes 2/2.
		clickRow(contacts, 0, R.id.selection_three_states);
		waitFor("the mark", () -> rows(contacts, R.id.contacts_reg_list).get(0).equals("Levi household 2/2"));
		clickRow(contacts, 1, R.id.object_node_name);
		waitFor("the household", () -> rows(contacts, R.id.contacts_reg_list).toString().equals("[Yossi Mizrahi 0/1]"));
		// Going back one level must keep the marks made below it.
		contacts.onBackPressed();
		waitFor("the list again", () -> rows(contacts, R.id.contacts_reg_list).get(0).equals("Levi household 2/2"));
		contacts.onBackPressed();
		// The two members marked inside Levi household count toward the parent, so Grade 7 parents
		// shows 2/4.
		waitFor("the top list", () -> rows(contacts, R.id.contacts_reg_list).get(0).equals("Grade 7 parents 2/4"));
		click(contacts, R.id.action);
		PopupMenu filter = ShadowPopupMenu.getLatestPopupMenu();
		// The expected rows after this menu item show the earlier 2/4 gone and only Teachers &
		// staff counted at 1/1.
		shadowOf(filter).getOnMenuItemClickListener().onMenuItemClick(filter.getMenu().findItem(4));
		waitFor("the teachers only", () -> rows(contacts, R.id.contacts_reg_list).toString()
				.equals("[Grade 7 parents 0/4, Teachers & staff 1/1, Staff room 0/0]"));
		backToCompose(email, contacts);
		// The single Teachers & staff contact left by the filter is what the compose title counts.
		waitFor("the count", () -> text(email, R.id.select_recipients_title).equals(recipientsSelected(1)));
	}

	/** An e-mail with a file picked from a provider and an inline image reaches the chosen teacher's received messages. */
	@Test
	public void sendsAnEmailWithAnAttachmentAndAnInlineImage() throws Exception {
		loginAs("dana");
		// The picks below read files through the app, so the permission is granted before any
		// attach.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		ComposeEmailActivity email = fromMainMenu(R.id.send_new_email_message, ComposeEmailActivity.class);
		type(email, R.id.subject, "Trip tomorrow");
		type(email, R.id.body, "Bring water.");
		Robolectric.setupContentProvider(Picked.class, "picked");
		File permission = file("permission.txt", "Signed by a parent".getBytes());
		// The size parameter carries the real file length, so the provider reports the size of the
		// bytes it serves.
		pick(email, R.id.attach_files, Uri.parse("content://picked/permission.txt?size=" + permission.length()));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 20×10 bitmap compressed to PNG gives real image bytes for the inline-image path.
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		pick(email, R.id.attach_images, Uri.fromFile(file("photo.png", png.toByteArray())));
		// Subject and body are filled, but with no recipients the send button must stay disabled.
		assertFalse(email.findViewById(R.id.send_email).isEnabled());
		chooseRecipients(email, 1);
		waitFor("the recipients", () -> email.findViewById(R.id.send_email).isEnabled());
		ComposeSendActivity send = clickAndFollow(email, R.id.send_email, ComposeSendActivity.class);
		waitFor("the addresses", () -> text(send, R.id.total_recipients).equals("1"));
		click(send, R.id.send_btn);
		// No dialog has shown yet, so the first dialog found must be the sent confirmation.
		MessageOps.Message m = sent(null);
		assertEquals("[43]", recipients(m).toString());
		assertEquals("Trip tomorrow permission.txt Signed by a parent", m.subject + " " + m.attachments.get(0).name() + " "
				+ new String(state().files.get(m.attachments.get(0).url().replaceAll(".*/", "")).bytes()));
		// (?s) lets . span line breaks. The pattern keeps only the digits after files/ in the img
		// tag that comes before the body text. For example, src="…files/7" followed later by
		// "Bring water." yields "7".
		String image = m.body.replaceAll("(?s).*<img alt=\"\" src=\"" + state().baseUrl + "files/(\\d+)\".*Bring water\\.", "$1");
		// The picked image was PNG, yet the server must hold it as image/jpeg.
		assertEquals("image/jpeg", state().files.get(image).type());
	}

	/** No credit gives the dialog; with credit an SMS goes to the chosen teacher and is charged. */
	@Test
	public void sendsAnSmsWithinTheCredit() {
		// The account is kept so its credit can be changed during the test.
		State.Account dana = loginAs("dana");
		MainMenuActivity menu = open(MainMenuActivity.class);
		click(menu, R.id.send_new_text_message);
		// With no credit the menu shows a dialog instead of opening the SMS screen.
		AlertDialog noCredit = dialogAfter(null);
		assertEquals(text(R.string.no_credit_for_sms), message(noCredit));
		// Credit is set on the server's account object; the same menu button now opens the screen.
		dana.smsCredit = 10;
		ComposeSMSActivity sms = clickAndFollow(menu, R.id.send_new_text_message, ComposeSMSActivity.class);
		type(sms, R.id.body, "School closes at 12 today");
		chooseRecipients(sms, 1);
		waitFor("the count", () -> sms.findViewById(R.id.send_sms).isEnabled());
		ComposeSendActivity send = clickAndFollow(sms, R.id.send_sms, ComposeSendActivity.class);
		waitFor("the phones", () -> text(send, R.id.total_recipients).equals("1"));
		click(send, R.id.send_btn);
		// Passing the no-credit dialog makes sent look past it for the confirmation.
		MessageOps.Message m = sent(noCredit);
		assertEquals("[43] School closes at 12 today", recipients(m) + " " + m.body);
		// One part to one recipient costs one credit: 10 − 1 = 9.
		assertEquals(9, dana.smsCredit);
	}

	/** Sent for tomorrow without replies, the message waits on the server. */
	@Test
	public void sendsLaterWithoutReplies() {
		loginAs("dana");
		ComposeEmailActivity email = fromMainMenu(R.id.send_new_email_message, ComposeEmailActivity.class);
		type(email, R.id.subject, "Meeting");
		type(email, R.id.body, "On Monday at 8.");
		chooseRecipients(email, 1);
		waitFor("the recipients", () -> email.findViewById(R.id.send_email).isEnabled());
		ComposeSendActivity send = clickAndFollow(email, R.id.send_email, ComposeSendActivity.class);
		click(send, R.id.send_later);
		click(send, R.id.send_date);
		// Clicking send_date brings up this date dialog.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The day after the one the screen offers, at the time it shows.
		DatePicker offered = date.getDatePicker();
		Calendar tomorrow = Calendar.getInstance();
		// Calendar.set lets the day overflow, so 31 December plus one becomes 1 January of the
		// next year. The normalised fields are read back for updateDate.
		tomorrow.set(offered.getYear(), offered.getMonth(), offered.getDayOfMonth() + 1);
		date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The shown time is "hour:minute"; its two fields complete the expected due time.
		String[] time = text(send, R.id.send_time).split(":");
		tomorrow.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
		tomorrow.set(Calendar.MINUTE, Integer.parseInt(time[1]));
		// The click switches the reply option off; the expected replyOption afterwards is 1.
		click(send, R.id.allow_reply);
		waitFor("the addresses", () -> text(send, R.id.total_recipients).equals("1"));
		click(send, R.id.send_btn);
		// A scheduled sending holds no delivered message, so sent returns null. Passing the date
		// dialog keeps it from being read as the confirmation.
		assertNull(sent(date));
		ComposeOps.Sending later = state().area(ComposeOps.class).sendings.get(0);
		assertEquals(1, later.replyOption);
		// Seconds and milliseconds of tomorrow still come from getInstance's current time, so the
		// due time may differ by up to a minute.
		assertTrue(Math.abs(later.due - tomorrow.getTimeInMillis()) < 60000);
	}

	/** The form is prefilled; a report goes to the chosen organisation. */
	@Test
	public void reportsToAnOrganisationsManagement() {
		loginAs("dana");
		SettingsMenuActivity settings = fromMainMenu(R.id.settings, SettingsMenuActivity.class);
		ReportToManagementActivity report = clickAndFollow(settings, R.id.send_to_support, ReportToManagementActivity.class);
		Spinner to = report.findViewById(R.id.org_names);
		waitFor("the organisations", () -> to.getAdapter() != null);
		// Index 2 is shelbyville here; reportRules uses index 3 for the support entry.
		assertEquals(4, to.getAdapter().getCount());
		// Name and e-mail are prefilled from the logged-in account.
		assertEquals("Dana Levi", text(report, R.id.from_name));
		assertEquals("dana@example.com", text(report, R.id.from_email));
		type(report, R.id.body, "The gate is broken");
		to.setSelection(2);
		click(report, R.id.send_button);
		assertEquals(text(R.string.message_sent), waitForToast());
		ComposeOps.Report r = state().area(ComposeOps.class).reports.get(0);
		// The phone number is not typed in the form, so it must come from the account.
		assertEquals("shelbyville The gate is broken +972501234567", r.toOrg + " " + r.content + " " + r.fromPhoneNumber);
	}

	/** The attendance button opens the page of Dana's school; an account without one is told so. */
	@Test
	public void opensTheAttendancePage() {
		loginAs("dana");
		WebViewActivity web = fromMainMenu(R.id.attendance, WebViewActivity.class);
		// The link must carry Dana's school id, the form and the language.
		assertEquals("https://attendance.springfield.example/form?school=44&form=daily&lang=HE", web.getIntent().getStringExtra("UrlStr"));
		loginAs("office");
		// The office account has no such link, so the button shows a toast and opens no page.
		click(open(MainMenuActivity.class), R.id.attendance);
		assertEquals(text(R.string.corona_link_not_found), waitForToast());
	}

	/** Every SMS part to every recipient needs credit: more than 4 parts, too little credit here or on the server. */
	@Test
	public void smsNeedsCreditForEveryPartToEveryRecipient() {
		State.Account dana = loginAs("dana");
		// Three credits with two recipients chosen below.
		dana.smsCredit = 3;
		ComposeSMSActivity sms = fromMainMenu(R.id.send_new_text_message, ComposeSMSActivity.class);
		chooseRecipients(sms, 0);
		waitFor("the count", () -> text(sms, R.id.select_recipients_title).equals(recipientsSelected(2)));
		// 700 characters is refused for taking more than 4 parts, before any credit check.
		type(sms, R.id.body, "x".repeat(700));
		click(sms, R.id.send_sms);
		assertEquals(text(R.string.long_sms_count), waitForToast());
		// Within the part limit, but its parts times two recipients need more than the 3 credits
		// held, so the compose screen refuses it itself.
		type(sms, R.id.body, "x".repeat(200));
		click(sms, R.id.send_sms);
		assertEquals(text(R.string.not_enough_credit_2), message(dialogAfter(null)));
		// 60 characters fits in one part: 1 × 2 = 2 ≤ 3, so the send screen opens.
		type(sms, R.id.body, "x".repeat(60));
		ComposeSendActivity send = clickAndFollow(sms, R.id.send_sms, ComposeSendActivity.class);
		waitFor("the phones", () -> text(send, R.id.total_recipients).equals("2"));
		// Credit drops after the local check has passed, so only the server-side check can refuse
		// the send.
		dana.smsCredit = 1;
		// Clears earlier toasts so the read below can only see the new one.
		ShadowToast.reset();
		click(send, R.id.send_btn);
		assertEquals(text(R.string.not_enough_credit), waitForToast());
		// The refused send charges nothing and records no sending.
		assertEquals(1, dana.smsCredit);
		assertTrue(state().area(ComposeOps.class).sendings.isEmpty());
	}

	/** E-mail: subject, body and recipients are required; files total under 10 MB; one send per address. */
	@Test
	public void emailRules() {
		loginAs("dana");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Robolectric.setupContentProvider(Picked.class, "picked");
		ComposeEmailActivity email = fromMainMenu(R.id.send_new_email_message, ComposeEmailActivity.class);
		pick(email, R.id.attach_files, Uri.parse("content://picked/a.pdf?size=6000000"));
		// 6,000,000 + 4,000,000 = 10,000,000 bytes reaches the limit and is refused with a toast.
		pick(email, R.id.attach_files, Uri.parse("content://picked/b.pdf?size=4000000"));
		assertEquals(text(R.string.exceed_attachments), waitForToast());
		// 6,000,000 + 3,999,999 = 9,999,999 is under the limit, so two attachment views remain.
		pick(email, R.id.attach_files, Uri.parse("content://picked/c.pdf?size=3999999"));
		assertEquals(2, ((ViewGroup) email.findViewById(R.id.attachments)).getChildCount());
		chooseRecipients(email, 0);
		// Row 0 counts 4 on the title, yet the send screen lists 3 addresses: contacts sharing an
		// address are sent once.
		waitFor("the count", () -> text(email, R.id.select_recipients_title).equals(recipientsSelected(4)));
		type(email, R.id.subject, "Trip");
		assertFalse(email.findViewById(R.id.send_email).isEnabled());
		// A body of only a space counts as empty.
		type(email, R.id.body, " ");
		assertFalse(email.findViewById(R.id.send_email).isEnabled());
		type(email, R.id.body, "Bring water.");
		assertTrue(email.findViewById(R.id.send_email).isEnabled());
		ComposeSendActivity send = clickAndFollow(email, R.id.send_email, ComposeSendActivity.class);
		waitFor("the addresses", () -> text(send, R.id.total_recipients).equals("3"));
	}

	/** Reports: name and text required, a recipient must be chosen; support gets the app's details; no orgs, only support. */
	@Test
	public void reportRules() {
		loginAs("dana");
		ReportToManagementActivity report = open(ReportToManagementActivity.class);
		Spinner to = report.findViewById(R.id.org_names);
		waitFor("the organisations", () -> to.getAdapter() != null);
		type(report, R.id.body, "Hello");
		// A sender name of only a space counts as missing and disables sending.
		type(report, R.id.from_name, " ");
		assertFalse(report.findViewById(R.id.send_button).isEnabled());
		type(report, R.id.from_name, "Dana");
		click(report, R.id.send_button);
		// With the default selection left, sending asks for a recipient.
		assertEquals(text(R.string.please_select_recipient), waitForToast());
		to.setSelection(3);
		click(report, R.id.send_button);
		waitFor("the report", () -> !state().area(ComposeOps.class).reports.isEmpty());
		ComposeOps.Report r = state().area(ComposeOps.class).reports.get(0);
		// Support gets the body, a line break, then the app's details; the content is the failure
		// message.
		assertTrue(r.content, r.toOrg.equals("Com4Com") && r.content.startsWith("Hello\n") && r.content.contains("App id: obledor-android"));
		loginAs("office");
		Spinner only = open(ReportToManagementActivity.class).findViewById(R.id.org_names);
		waitFor("the list", () -> only.getAdapter() != null);
		// With no organisations, the spinner holds only the support name.
		assertEquals(text(R.string.com4com_support_name), only.getAdapter().getItem(0));
		assertEquals(1, only.getAdapter().getCount());
	}

	/** A household's level shown again drops its own contact again; a reused row acts only for the node it shows. */
	@Test
	public void contactLevelsShownAgain() {
		loginAs("dana");
		// Adds node 5002 under node 610. The household level below then also lists Teachers &
		// staff, which can be entered and left from there.
		state().nodes.get("610").children.add(state().nodes.get("5002"));
		ComposeContactsActivity contacts = toContacts(fromMainMenu(R.id.send_new_email_message, ComposeEmailActivity.class));
		clickRow(contacts, 0, R.id.object_node_name);
		waitFor("the list", () -> rows(contacts, R.id.contacts_reg_list).get(0).equals("Levi household 0/2"));
		clickRow(contacts, 1, R.id.object_node_name);
		String household = "[Yossi Mizrahi 0/1, Teachers & staff 0/1]";
		waitFor("the household", () -> rows(contacts, R.id.contacts_reg_list).toString().equals(household));
		clickRow(contacts, 1, R.id.object_node_name);
		waitFor("the staff", () -> rows(contacts, R.id.contacts_reg_list).toString().equals("[Ron Cohen 0/1]"));
		contacts.onBackPressed();
		// Coming back, the household level must show the same two rows, none dropped and none
		// added.
		waitFor("the household again", () -> rows(contacts, R.id.contacts_reg_list).toString().equals(household));
		contacts.onBackPressed();
		waitFor("the list again", () -> rows(contacts, R.id.contacts_reg_list).get(0).equals("Levi household 0/2"));
		clickRow(contacts, 0, R.id.object_node_name);
		waitFor("the Levis", () -> rows(contacts, R.id.contacts_reg_list).toString().equals("[Dana Levi 0/1, Avi Levi 0/1, Noa Levi 0/0]"));
		ListView list = contacts.findViewById(R.id.contacts_reg_list);
		// Row 0's view passed as convertView makes the adapter reuse it for row 2, Noa Levi 0/0.
		View reused = list.getAdapter().getView(2, list.getAdapter().getView(0, null, list), list);
		Dialog before = ShadowDialog.getLatestDialog();
		for (int id : new int[] {R.id.object_node_name, R.id.compose_node_data, R.id.selection_three_states_view})
			reused.findViewById(id).performClick();
		// Clicks on the reused view must act for Noa Levi, whose row has nothing selectable; no
		// new dialog may appear, compared by identity.
		assertSame(before, ShadowDialog.getLatestDialog());
	}

	/** An inline image gone from the cache before sending is left out of the images sent. */
	@Test
	public void sendsWithoutAnImageMissingFromTheCache() throws Exception {
		loginAs("dana");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// A one-element array lets the lambda store the captured value.
		String[] images = new String[1];
		// Wraps the server's sendMessage4 handler to record imagesStr before the request is
		// handled as usual.
		around("sendMessage4", h -> (req, s) -> {
			images[0] = req.get("imagesStr");
			return h.handle(req, s);
		});
		ComposeEmailActivity email = fromMainMenu(R.id.send_new_email_message, ComposeEmailActivity.class);
		type(email, R.id.subject, "Trip");
		type(email, R.id.body, "Bring water.");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		pick(email, R.id.attach_images, Uri.fromFile(file("photo.png", png.toByteArray())));
		chooseRecipients(email, 1);
		waitFor("the recipients", () -> email.findViewById(R.id.send_email).isEnabled());
		ComposeSendActivity send = clickAndFollow(email, R.id.send_email, ComposeSendActivity.class);
		// Removes the cached copy of the picked image after the send screen opens; assertTrue
		// fails the test if that name was never written.
		assertTrue(new File(email.getCacheDir(), "image_101.jpg").delete());
		waitFor("the addresses", () -> text(send, R.id.total_recipients).equals("1"));
		click(send, R.id.send_btn);
		sent(null);
		// An empty imagesStr means the missing image was left out of the send.
		assertEquals("", images[0]);
	}

	/** A camera that gives no picture leaves no photo; a photo too big even at the lowest quality is still sent. */
	@Test
	@Config(shadows = LargePhoto.class)
	public void reportPhotos() throws Exception {
		loginAs("dana");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With the camera feature present, the photo menu offers the take-photo item.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ReportToManagementActivity report = open(ReportToManagementActivity.class);
		Spinner to = report.findViewById(R.id.org_names);
		waitFor("the organisations", () -> to.getAdapter() != null);
		photoMenu(report, R.id.take_photo);
		// RESULT_OK with no data intent gives no picture.
		shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivity(), Activity.RESULT_OK, null);
		assertEquals("Problem getting the image", waitForToast());
		click(report, R.id.take_picture_btn);
		// After the failed shot, the menu offers no delete item, so no photo was kept.
		assertNull(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.delete_photo));
		photoMenu(report, R.id.select_existing_photo);
		shadowOf(report).receiveResult(shadowOf(report).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(file("gate.jpg", "a photo".getBytes()))));
		ImageButton photo = report.findViewById(R.id.take_picture_btn);
		Drawable camera = photo.getDrawable();
		// The button's drawable changes from the camera icon once the chosen photo has loaded.
		waitFor("the photo", () -> photo.getDrawable() != camera);
		type(report, R.id.body, "The gate is broken");
		to.setSelection(3);
		click(report, R.id.send_button);
		waitFor("the report", () -> !state().area(ComposeOps.class).reports.isEmpty());
		// The MIME base64 image decodes to 600000 bytes, exactly what each compress writes, so the
		// oversized photo is still sent.
		assertEquals(600000, Base64.getMimeDecoder().decode(state().area(ComposeOps.class).reports.get(0).image).length);
	}

	/** A photo whose JPEG is above the report's limit at every quality; compressing it again and again fails, as a loop that never ends would. */
	@Implements(value = Bitmap.class, isInAndroidSdk = false)
	public static class LargePhoto extends ShadowLegacyBitmap {
		/**
		 * Counts compress calls on this bitmap's shadow.
		 */
		private int compressed;

		@Implementation
		@Override
		protected boolean compress(Bitmap.CompressFormat format, int quality, OutputStream stream) {
			// The 21st call throws, so endless recompression fails the test instead of hanging it.
			if (++compressed > 20)
				throw new IllegalStateException("compressed " + compressed + " times");
			try {
				// Writes 600000 zero bytes whatever the quality, so no quality brings the size
				// down.
				stream.write(new byte[600000]);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return true;
		}
	}

	/** Opens the report screen's photo menu and clicks the item. */
	private static void photoMenu(ReportToManagementActivity report, int item) {
		click(report, R.id.take_picture_btn);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
	}

	/** The message the first accepted send delivered (null if it waits), once a dialog after the given one says it was sent. */
	private MessageOps.Message sent(Dialog previous) {
		// The dialog following previous must carry the sent message.
		assertEquals(text(R.string.dialog_message_sent_message), message(dialogAfter(previous)));
		// The first recorded sending; its message is null for a sending scheduled for later.
		return state().area(ComposeOps.class).sendings.get(0).message;
	}

	/** The title a compose screen shows for this many recipients. */
	private static String recipientsSelected(int count) {
		// Fills the count into the resource's format string.
		return String.format(text(R.string.select_recipients_with_number), count);
	}

	/** The ids of the accounts that received the message. */
	private List<String> recipients(MessageOps.Message m) {
		List<String> ids = new ArrayList<>();
		// Matches copies by identity with the given message object.
		for (MessageOps.Copy c : mailbox().copies)
			if (c.message == m)
				ids.add(c.account.id);
		return ids;
	}

	/** Writes a file for a picker to hand back. */
	private static File file(String name, byte[] bytes) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		Files.write(f.toPath(), bytes);
		return f;
	}

	/** Chooses an attachment kind from the popup and hands the picker's result back. */
	private static void pick(Activity compose, int item, Uri uri) {
		click(compose, R.id.attachment);
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		// Answers the picker the menu item started with the Uri. Idling the main looper then runs
		// the work the result posted before the caller checks anything.
		shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));
		ShadowLooper.idleMainLooper();
	}

	/** From a compose screen to the contacts of Springfield's first topic. */
	private ComposeContactsActivity toContacts(Activity compose) {
		orgs = clickAndFollow(compose, R.id.select_recipients, ComposeOrgsActivity.class);
		row(orgs.findViewById(R.id.orgs_list), 0).findViewById(R.id.object_node_name).performClick();
		topics = follow(orgs, ComposeTopicsActivity.class);
		ListView topicList = topics.findViewById(R.id.topics_list);
		waitFor("the topics", () -> topicList.getAdapter() != null);
		topicList.performItemClick(null, 0, 0);
		ComposeContactsActivity contacts = follow(topics, ComposeContactsActivity.class);
		// The first topic's top level has three rows once loaded.
		waitFor("the counts", () -> rows(contacts, R.id.contacts_reg_list).size() == 3);
		return contacts;
	}

	/** Marks whole rows of the top level and goes back to the compose screen. */
	private void chooseRecipients(Activity compose, int... rows) {
		ComposeContactsActivity contacts = toContacts(compose);
		for (int row : rows) {
			clickRow(contacts, row, R.id.selection_three_states);
			// Waits for a selected count of 1 or more: "Teachers & staff 1/1" matches, "Teachers &
			// staff 0/1" does not.
			waitFor("the mark", () -> rows(contacts, R.id.contacts_reg_list).get(row).matches(".* [1-9][0-9]*/.*"));
		}
		backToCompose(compose, contacts);
	}

	private void backToCompose(Activity compose, ComposeContactsActivity contacts) {
		// Each returnTo closes one screen into the one below it: contacts to topics, topics to
		// organisations, organisations to compose.
		click(contacts, R.id.back_to_the_email);
		returnTo(topics, contacts);
		returnTo(orgs, topics);
		returnTo(compose, orgs);
	}

	/** "name selected/selectable" of each node the screen lists. */
	private static List<String> rows(Activity a, int listId) {
		ListView list = a.findViewById(listId);
		List<String> rows = new ArrayList<>();
		// A list without an adapter yet gives an empty result, so waitFor conditions can poll
		// before loading finishes.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			ObjectNode n = (ObjectNode) list.getAdapter().getItem(i);
			// For example "Levi household 2/2": its name, its selected count and its selectable
			// total.
			rows.add(n.getName() + " " + n.getCount() + "/" + n.getTotalSelectable());
		}
		return rows;
	}

	/** Clicks a view of a row of the contacts list, as the row's own listener has it. */
	private static void clickRow(Activity contacts, int row, int viewId) {
		row(contacts.findViewById(R.id.contacts_reg_list), row).findViewById(viewId).performClick();
		// Runs the work the click posted before the caller reads the list.
		ShadowLooper.idleMainLooper();
	}

	/** A picker's provider: each file has the name and size its Uri gives, and the bytes of the app's file of that name. */
	public static class Picked extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			c.addRow(new Object[] {uri.getLastPathSegment(), Long.valueOf(uri.getQueryParameter("size"))});
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The last path segment excludes the query, so the size parameter plays no part in
			// which file is opened.
			return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			// No type, and insert, delete and update change nothing.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}

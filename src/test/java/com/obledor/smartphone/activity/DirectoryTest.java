/*
 * Drives the contacts directory screens against the replacement server as different logged-in
 * accounts, tapping rows and following the screens they start. Each test logs in and reaches the
 * organisation list through contacts(), or the Shelbyville Teachers search through search(). It
 * then walks lists, households, search results and contact cards, checking row texts and toasts.
 * Rows are read through rows() and texts(), which flatten each row's text views into one
 * space-joined string, so an expectation such as "Eli Katz Shelbyville School" is a name followed
 * by an organisation. search() records the list it started from in searchedFrom, which
 * searchesTheDirectory later backs out of.
 */
package com.obledor.smartphone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.obledor.smartphone.AppHarness;
import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.R;

import replacement.State;

/** The contacts directory from the main menu against the replacement server. */
public class DirectoryTest extends AppHarness {

	/**
	 * Set only by search(): the Shelbyville Teachers list the search screen was opened from, so a
	 * test can return to it afterwards. It is null until search() runs.
	 */
	private ContactsRegActivity searchedFrom;

	/** Several organisations as a list; a public one's group, its list, and back up the stack. */
	@Test
	public void browsesGroupsAndListsOfSeveralOrganisations() {
		loginAs("dana");
		ContactsTopActivity top = contacts();
		// The top screen lists organisations in the platform's android.R.id.list rather than in
		// contacts_reg_list, so its list id is passed explicitly.
		waitFor("the organisations", () -> rows(top, android.R.id.list).equals(List.of("Springfield School", "Shelbyville School")));
		ContactsRegActivity shelbyville = into(top, android.R.id.list, "Shelbyville School", ContactsRegActivity.class);
		assertEquals("Shelbyville School", text(shelbyville, R.id.name));
		assertEquals(List.of("Teachers", "Parents committee", "Stern family"), rows(shelbyville));
		ContactsRegActivity teachers = open(shelbyville, "Teachers", List.of("All teachers"));
		ContactsRegActivity all = open(teachers, "All teachers", List.of("Eli Katz"));
		// Back in a list both finishes the screen and leaves the parent level's rows in its own
		// list, which the next assertion reads from the finishing screen.
		all.onBackPressed();
		waitFor("back to the group", () -> all.isFinishing());
		assertEquals(List.of("All teachers"), rows(all));
		teachers.onBackPressed();
		waitFor("back to the top", () -> teachers.isFinishing());
		// Two levels up from All teachers, the finishing Teachers screen holds Shelbyville's
		// groups again.
		assertEquals(List.of("Teachers", "Parents committee", "Stern family"), rows(teachers));
	}

	/** A household (in a single organisation, opened by itself, with a list whose name holds "&"): its address and members. */
	@Test
	public void showsAHousehold() {
		loginAs("ron");
		// With a single organisation for this account, the top screen opens that organisation's
		// list itself, so the test follows straight to it instead of tapping a row.
		ContactsRegActivity springfield = follow(contacts(), ContactsRegActivity.class);
		assertEquals(List.of("Grade 7 parents", "Teachers & staff", "Staff room"), rows(springfield));
		ContactsRegActivity parents = open(springfield, "Grade 7 parents", List.of("Levi household", "Mizrahi household", "Dana Levi-Cohen"));
		HouseholdRegActivity household = into(parents, R.id.contacts_reg_list, "Mizrahi household", HouseholdRegActivity.class);
		waitFor("the household", () -> text(household, R.id.address).equals("3 Oak Ave")
				&& rows(household).equals(List.of("Yossi Mizrahi")));
		household.onBackPressed();
		waitFor("back", () -> household.isFinishing());
		// The row whose name holds "&" is matched by its exact text and must open like any other.
		// The toast count then shows that no error was raised along the whole walk.
		open(springfield, "Teachers & staff", List.of("Ron Cohen"));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** Results across organisations, one opened and left; a search that finds nothing; the stack kept. */
	@Test
	public void searchesTheDirectory() {
		loginAs("dana");
		ContactsSearchActivity search = search("levi");
		ContactsRegActivity results = follow(search, ContactsRegActivity.class);
		// Each result row is a name and its organisation joined by a space, so Dana Levi appears
		// twice, once per school.
		waitFor("the results", () -> rows(results).equals(List.of("Levi household Springfield School",
				"Dana Levi Springfield School", "Avi Levi Springfield School", "Noa Levi Springfield School",
				"Dana Levi-Cohen Springfield School", "Dana Levi Shelbyville School")));
		HouseholdRegActivity household = into(results, R.id.contacts_reg_list, "Levi household", HouseholdRegActivity.class);
		waitFor("the household", () -> rows(household).equals(List.of("Dana Levi", "Avi Levi", "Noa Levi")));
		household.onBackPressed();
		waitFor("back to the results", () -> household.isFinishing());
		// Back from the results cancels the search and returns to the search screen, which is
		// typed into again below.
		results.onBackPressed();
		waitFor("the search cancelled", () -> results.isFinishing());

		type(search, R.id.search_text, "nobody");
		// Even a search with no match opens a results screen, and the empty outcome is told by a
		// toast.
		ContactsRegActivity none = clickAndFollow(search, R.id.search_button, ContactsRegActivity.class);
		assertEquals(text(R.string.no_contacts_found), waitForToast());
		none.onBackPressed();
		waitFor("the search cancelled", () -> none.isFinishing());
		// The list the search started from is still on the stack after both searches. Backing out
		// of it leaves Shelbyville's groups in it, as in the first test.
		searchedFrom.onBackPressed();
		waitFor("back to the top", () -> searchedFrom.isFinishing());
		assertEquals(List.of("Teachers", "Parents committee", "Stern family"), rows(searchedFrom));
	}

	/** A result row used again for an entry with no organisation shows none, and opens nothing by it. */
	@Test
	public void aReusedResultRowShowsOnlyItsOwnOrganisation() throws Exception {
		loginAs("dana");
		// Blanks the Shelbyville name in every searchList response, so the sixth result, Dana Levi
		// of Shelbyville, arrives with an empty organisation.
		around("searchList", handler -> (request, session) -> handler.handle(request, session).replace("Shelbyville School", ""));
		ContactsRegActivity results = follow(search("levi"), ContactsRegActivity.class);
		waitFor("the results", () -> rows(results).size() == 6);
		ListView list = results.findViewById(R.id.contacts_reg_list);
		// Row 0, which shows Springfield School, is passed as the convertView for position 5, so
		// the adapter must overwrite or clear the organisation text that view already holds.
		View reused = list.getAdapter().getView(5, row(list, 0), list);
		assertEquals("Dana Levi", text(reused, R.id.object_node_name));
		assertEquals("", text(reused, R.id.object_node_orgname));
		// performClick returns false when no click listener is set, so the blank organisation
		// opens nothing.
		assertFalse(reused.findViewById(R.id.object_node_orgname).performClick());
	}

	/** A contact's card with its name, phones, e-mails, addresses and others. */
	@Test
	public void showsAContactsCard() {
		loginAs("dana");
		ContactsSearchActivity search = search("katz");
		ContactsRegActivity results = follow(search, ContactsRegActivity.class);
		waitFor("the results", () -> rows(results).equals(List.of("Eli Katz Shelbyville School")));
		ContactActivity card = into(results, R.id.contacts_reg_list, "Eli Katz", ContactActivity.class);
		waitFor("the card", () -> text(card, R.id.contact_name).equals("Eli Katz"));
		// The card lays out headings and label-value pairs in order. Each pair is a child layout
		// whose texts texts() joins with a space.
		assertEquals(List.of(text(R.string.phones), text(R.string.home_phone) + " +97235556789", text(R.string.emails),
				text(R.string.email1) + " eli@example.com", text(R.string.addresses), text(R.string.home_address) + " 5 Main St, Shelbyville",
				text(R.string.others), text(R.string.comment) + " Mornings only"), texts((ViewGroup) card.findViewById(R.id.contact_items)));
	}

	/** The organisation list is kept by the controller and loaded again when the session is lost. */
	@Test
	public void aLostSessionClosesTheListAndReloadsTheOrganisations() throws Exception {
		State.Account dana = loginAs("dana");
		MessagingController controller = MessagingController.getInstance(RuntimeEnvironment.getApplication());
		MainMenuActivity menu = open(MainMenuActivity.class);
		// The list is loaded once through the main menu, and loadObjectsNodeList(false) must
		// report true before the server state is changed.
		waitFor("the organisations kept", () -> controller.loadObjectsNodeList(false));
		// Dana loses node 701 on the server, yet the top screen below still lists both
		// organisations, as it is built from the kept list.
		dana.contacts.remove(state().nodes.get("701"));
		ContactsTopActivity top = clickAndFollow(menu, R.id.contacts_button, ContactsTopActivity.class);
		assertEquals(List.of("Springfield School", "Shelbyville School"), rows(top, android.R.id.list));
		ContactsRegActivity springfield = into(top, android.R.id.list, "Springfield School", ContactsRegActivity.class);
		// With the session gone, opening the next list closes it with a session-expired toast and
		// makes the controller load the organisations again, now only one.
		loseSession();
		ContactsRegActivity parents = into(springfield, R.id.contacts_reg_list, "Grade 7 parents", ContactsRegActivity.class);
		waitFor("the list closed", () -> parents.isFinishing());
		assertEquals(text(R.string.session_expired), waitForToast());
		waitFor("the organisations reloaded", () -> controller.loadObjectsNodeList(false)
				&& controller.getOrgHeadObjects().size() == 1);
		// With one organisation left, the contacts button goes straight through to its list.
		follow(clickAndFollow(menu, R.id.contacts_button, ContactsTopActivity.class), ContactsRegActivity.class);
	}

	/** The refusals and a lost connection, as each screen tells them. */
	@Test
	public void refusalsAndNoConnection() {
		loginAs("lior");
		assertEquals(text(R.string.not_allowed_to_view), toastAfter(this::contacts));

		loginAs("dana");
		ContactsTopActivity top = contacts();
		waitFor("the organisations", () -> rows(top, android.R.id.list).size() == 2);
		ContactsRegActivity springfield = into(top, android.R.id.list, "Springfield School", ContactsRegActivity.class);
		// The server refuses Staff room, which the list screen reports as a general error. Once
		// the server stops, the next tap reports no connection.
		assertEquals(text(R.string.general_error), toastAfter(() -> into(springfield, R.id.contacts_reg_list, "Staff room", ContactsRegActivity.class)));
		server.stop();
		assertEquals(text(R.string.no_connection), toastAfter(() -> into(springfield, R.id.contacts_reg_list, "Grade 7 parents", ContactsRegActivity.class)));
	}

	/**
	 * Opens the directory from the main menu's contacts button.
	 */
	private ContactsTopActivity contacts() {
		return fromMainMenu(R.id.contacts_button, ContactsTopActivity.class);
	}

	/** Searches from the search field of Shelbyville's Teachers. */
	private ContactsSearchActivity search(String text) {
		ContactsTopActivity top = contacts();
		waitFor("the organisations", () -> rows(top, android.R.id.list).size() == 2);
		searchedFrom = open(into(top, android.R.id.list, "Shelbyville School", ContactsRegActivity.class), "Teachers", List.of("All teachers"));
		// Focusing the search field is what starts the search screen; no button is pressed for it.
		searchedFrom.findViewById(R.id.search).requestFocus();
		ContactsSearchActivity search = follow(searchedFrom, ContactsSearchActivity.class);
		type(search, R.id.search_text, text);
		click(search, R.id.search_button);
		return search;
	}

	/** Taps the row and opens the screen it starts. */
	private static <T extends Activity> T into(Activity from, int listId, String row, Class<T> type) {
		tap(from, listId, row);
		return follow(from, type);
	}

	/** Taps the row and waits for the list it opens. */
	private static ContactsRegActivity open(ContactsRegActivity from, String row, List<String> rows) {
		ContactsRegActivity next = into(from, R.id.contacts_reg_list, row, ContactsRegActivity.class);
		waitFor(row, () -> rows(next).equals(rows));
		return next;
	}

	/**
	 * Reads the contacts_reg_list used by the list, household and results screens.
	 */
	private static List<String> rows(Activity activity) {
		return rows(activity, R.id.contacts_reg_list);
	}

	/** The rows a list shows, each row's texts joined by a space. */
	private static List<String> rows(Activity activity, int listId) {
		ListView list = activity.findViewById(listId);
		List<String> rows = new ArrayList<>();
		// A list without an adapter reads as no rows rather than failing, so waitFor conditions
		// can be tried before data arrives.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			rows.add(String.join(" ", texts((ViewGroup) row(list, i))));
		return rows;
	}

	/**
	 * Clicks the name text of the first row whose name equals the given one exactly. An absent
	 * name fails the test with AssertionError.
	 */
	private static void tap(Activity activity, int listId, String name) {
		ListView list = activity.findViewById(listId);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = row(list, i);
			if (text(row, R.id.object_node_name).equals(name)) {
				row.findViewById(R.id.object_node_name).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** The non-empty texts of the children, each child layout's texts joined by a space. */
	private static List<String> texts(ViewGroup group) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// An empty TextView is dropped, but a nested layout always adds an entry, which is an
			// empty string if none of its texts are set.
			if (child instanceof TextView && ((TextView) child).getText().length() > 0)
				result.add(((TextView) child).getText().toString());
			else if (child instanceof ViewGroup)
				result.add(String.join(" ", texts((ViewGroup) child)));
		}
		return result;
	}


}

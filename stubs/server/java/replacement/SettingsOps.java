// Part of the replacement server standing in for the app's real server, which can't be had.
package replacement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import replacement.State.Account;
import replacement.State.DirNode;
import replacement.State.Field;
import replacement.State.Org;

/**
 * My details, privacy and notification subscriptions (protocol.md §3.3, §3.5). An account may
 * update its own contacts (Myself), the own contacts of its households (Household) and the kids
 * of its households and families (Family); the changes go to the directory's data, so the
 * directory shows them. An update needs the session in which the account loaded the list
 * ("session expired" without it). Subscriptions are kept per account and topic, seeded from
 * data/notifications.xml.
 */
final class SettingsOps {

	private static final String NOT_FOUND = "failure;reason=PhoneNotFound";
	private static final String EXPIRED = "failure;reason=session expired";
	private static final String NO_PERMISSION = "failure;reason=no_permission";
	private static final String[] SECTIONS = { "Myself", "Household", "Family" };

	/** Put in the session by getContactsForUpdate and getPrivacyForUpdate. */
	private static final class Loaded {
		final Account account;

		Loaded(Account account) {
			this.account = account;
		}
	}

	/** An account's choice for a topic. */
	private static final class Setting {
		boolean subscribed = true;
		int smsPlan = 1;
		int smsSound = -1;
		int emailPlan = 1;
		int emailSound = -1;
	}

	/** A field shared by the contacts that have it with the same value. */
	private static final class Merged {
		final String name;
		final Field field;
		final List<DirNode> nodes = new ArrayList<>();

		Merged(String name, Field field) {
			this.name = name;
			this.field = field;
		}
	}

	private final State state;
	/** SUBJECTDESCRIPTION by topic id. */
	private final Map<String, String> descriptions = new HashMap<>();
	/** By account id + "/" + topic id. */
	private final Map<String, Setting> settings = new HashMap<>();

	private SettingsOps(State state) {
		this.state = state;
		Element root = state.document("notifications.xml").getDocumentElement();
		for (Element e : State.elements(root, "subject"))
			descriptions.put(e.getAttribute("topic"), e.getAttribute("description"));
		for (Element e : State.elements(root, "setting")) {
			Setting st = new Setting();
			st.subscribed = !e.getAttribute("subscribed").equals("No");
			st.smsPlan = number(e, "smsPlan", st.smsPlan);
			st.smsSound = number(e, "smsSound", st.smsSound);
			st.emailPlan = number(e, "emailPlan", st.emailPlan);
			st.emailSound = number(e, "emailSound", st.emailSound);
			settings.put(e.getAttribute("account") + "/" + e.getAttribute("topic"), st);
		}
	}

	static void register(Map<String, Handler> ops, State state) {
		SettingsOps o = new SettingsOps(state);
		ops.put("getContactsForUpdate", o::getContactsForUpdate);
		ops.put("updateContacts", o::updateContacts);
		ops.put("getPrivacyForUpdate", o::getPrivacyForUpdate);
		ops.put("updatePrivacy", o::updatePrivacy);
		ops.put("getNotifications2", o::getNotifications2);
		ops.put("updateNotification3", o::updateNotification3);
	}

	/** The three sections, each contact's fields as UpdateContactsParser reads them; Myself is one merged contact. */
	private String getContactsForUpdate(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		if (a.contacts.isEmpty())
			return "failure;reason=NoPermission";
		s.put(Loaded.class, new Loaded(a));
		return "success;xml=" + Xml.esc(contacts(a));
	}

	/** Sets each field's value on every contact of its contactIds; replies with the list as updated. */
	private String updateContacts(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		if (!loaded(s, a))
			return EXPIRED;
		List<Element> fields = State.elements(parse(req.get("contactsXML")), "field");
		List<DirNode> mine = editable(a);
		for (Element f : fields)
			for (String id : text(f, "contactIds").split(";"))
				if (!mine.contains(state.nodes.get(id)))
					return NO_PERMISSION;
		for (Element f : fields)
			for (String id : text(f, "contactIds").split(";")) {
				Field field = state.nodes.get(id).fields.get(text(f, "name"));
				if (field != null)
					field.value = text(f, "value");
			}
		return "success;xml=" + Xml.esc(contacts(a));
	}

	/** Each contact of the three sections with its org, whether it is shown and each field's permission. */
	private String getPrivacyForUpdate(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		if (a.contacts.isEmpty())
			return "failure;reason=NoPermission";
		s.put(Loaded.class, new Loaded(a));
		StringBuilder b = new StringBuilder("<Privacy>");
		List<List<DirNode>> sections = sections(a);
		for (int i = 0; i < 3; i++) {
			b.append('<').append(SECTIONS[i]).append('>');
			for (DirNode n : sections.get(i)) {
				b.append("<Contact><contactname>").append(Xml.esc(n.name())).append("</contactname><visible>")
						.append(n.visible ? "Yes" : "No").append("</visible><contactids>").append(n.id)
						.append("</contactids><org>").append(Xml.esc(n.org.name)).append("</org>");
				for (Map.Entry<String, Field> f : n.fields.entrySet())
					b.append("<field><name>").append(Xml.esc(f.getKey())).append("</name><display>")
							.append(Xml.esc(f.getValue().display)).append("</display><permission>")
							.append(f.getValue().permission).append("</permission></field>");
				b.append("</Contact>");
			}
			b.append("</").append(SECTIONS[i]).append('>');
		}
		return "success;xml=" + Xml.esc(b.append("</Privacy>").toString());
	}

	/** Sets whether the contacts are shown, and the permission of the fields sent. */
	private String updatePrivacy(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		if (!loaded(s, a))
			return EXPIRED;
		Element c = parse(req.get("privacyXML"));
		List<DirNode> mine = editable(a);
		String[] ids = text(c, "contactids").split(";");
		for (String id : ids)
			if (!mine.contains(state.nodes.get(id)))
				return NO_PERMISSION;
		for (String id : ids) {
			DirNode n = state.nodes.get(id);
			n.visible = text(c, "visible").equals("Yes");
			for (Element f : State.elements(c, "field")) {
				Field field = n.fields.get(text(f, "name"));
				if (field != null)
					field.permission = Integer.parseInt(text(f, "permission"));
			}
		}
		return "success";
	}

	/** The topics of each of the account's orgs with the account's choices, as OrgsNotificationsParser reads them. */
	private String getNotifications2(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		StringBuilder b = new StringBuilder("<ORGANIZATIONS>");
		for (Org org : a.orgs()) {
			b.append("<ORGANIZATION><USERNAME>").append(Xml.esc(org.username)).append("</USERNAME><ORGNAME>")
					.append(Xml.esc(org.name)).append("</ORGNAME><SUBJECTS>");
			for (Element t : topics(org)) {
				String id = t.getAttribute("id");
				Setting st = settings.getOrDefault(a.id + "/" + id, new Setting());
				b.append("<SUBJECT><SUBJECTID>").append(id).append("</SUBJECTID><SUBJECTNAME>").append(Xml.esc(t.getAttribute("name")))
						.append("</SUBJECTNAME><SUBJECTDESCRIPTION>").append(Xml.esc(descriptions.getOrDefault(id, "")))
						.append("</SUBJECTDESCRIPTION><CONTACTIDS>").append(contactIds(a, org)).append("</CONTACTIDS><ISSUBSCRIBED>")
						.append(st.subscribed ? "Yes" : "No").append("</ISSUBSCRIBED><NOTIFICATIONID>").append(id)
						.append("</NOTIFICATIONID><PerformNotification><PERFORM>SMS</PERFORM><PLANSTATUS>").append(st.smsPlan)
						.append("</PLANSTATUS><SOUNDID>").append(st.smsSound).append("</SOUNDID></PerformNotification>")
						.append("<PerformNotification><PERFORM>eMail</PERFORM><PLANSTATUS>").append(st.emailPlan)
						.append("</PLANSTATUS><SOUNDID>").append(st.emailSound).append("</SOUNDID></PerformNotification>")
						.append("<VIBRATEID>0</VIBRATEID></SUBJECT>");
			}
			b.append("</SUBJECTS></ORGANIZATION>");
		}
		return "success;xml=" + Xml.esc(b.append("</ORGANIZATIONS>").toString());
	}

	/** Stores the subscription and one channel's plan status and sound; the contactIds must be the account's in the topic's org. */
	private String updateNotification3(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		String id = req.get("subjectId");
		Org org = null;
		for (Org o : a.orgs())
			for (Element t : topics(o))
				if (t.getAttribute("id").equals(id))
					org = o;
		if (org == null || !req.get("contactIds").equals(contactIds(a, org)))
			return NO_PERMISSION;
		Setting st = settings.computeIfAbsent(a.id + "/" + id, k -> new Setting());
		st.subscribed = req.get("isSubscribed").equals("true");
		if (req.get("perform").equals("SMS")) {
			st.smsPlan = Integer.parseInt(req.get("planStatus"));
			st.smsSound = Integer.parseInt(req.get("soundId"));
		} else {
			st.emailPlan = Integer.parseInt(req.get("planStatus"));
			st.emailSound = Integer.parseInt(req.get("soundId"));
		}
		return "success";
	}

	private static boolean loaded(Session s, Account a) {
		Loaded l = s.area(Loaded.class);
		return l != null && l.account == a;
	}

	/**
	 * Myself: the account's contacts. Household: the own contact (first child) of each household
	 * holding one of them. Family: the kids (role="kid") of those households and of the families
	 * holding one of them, other than the account's own contacts.
	 */
	private List<List<DirNode>> sections(Account a) {
		List<DirNode> household = new ArrayList<>();
		List<DirNode> family = new ArrayList<>();
		for (DirNode n : state.nodes.values()) {
			if (n.type != 4 || n.children.stream().noneMatch(a.contacts::contains))
				continue;
			if (n.contactType == 241)
				household.add(n.children.get(0));
			for (DirNode c : n.children)
				if ("kid".equals(c.attrs.get("role")) && !a.contacts.contains(c) && !family.contains(c))
					family.add(c);
		}
		return List.of(a.contacts, household, family);
	}

	private List<DirNode> editable(Account a) {
		List<DirNode> result = new ArrayList<>();
		for (List<DirNode> section : sections(a))
			result.addAll(section);
		return result;
	}

	/** The Contacts list; a field with the same name and value in several contacts is one field with all their ids and orgs. */
	private String contacts(Account a) {
		StringBuilder b = new StringBuilder("<Contacts>");
		List<List<DirNode>> sections = sections(a);
		for (int i = 0; i < 3; i++) {
			b.append('<').append(SECTIONS[i]).append('>');
			if (i == 0)
				contact(b, sections.get(0));
			else
				for (DirNode n : sections.get(i))
					contact(b, List.of(n));
			b.append("</").append(SECTIONS[i]).append('>');
		}
		return b.append("</Contacts>").toString();
	}

	private static void contact(StringBuilder b, List<DirNode> nodes) {
		Map<String, Merged> merged = new LinkedHashMap<>();
		for (DirNode n : nodes)
			for (Map.Entry<String, Field> f : n.fields.entrySet())
				merged.computeIfAbsent(f.getKey() + "\n" + f.getValue().value, k -> new Merged(f.getKey(), f.getValue())).nodes.add(n);
		b.append("<Contact>");
		for (Merged m : merged.values()) {
			List<String> ids = new ArrayList<>();
			List<String> orgs = new ArrayList<>();
			for (DirNode n : m.nodes) {
				ids.add(n.id);
				orgs.add(n.org.name);
			}
			b.append("<field><name>").append(Xml.esc(m.name)).append("</name><display>").append(Xml.esc(m.field.display))
					.append("</display><type>").append(Xml.esc(m.field.type)).append("</type><value>").append(Xml.esc(m.field.value))
					.append("</value><contactIds>").append(String.join(";", ids)).append("</contactIds><orgs>")
					.append(Xml.esc(String.join(";", orgs))).append("</orgs></field>");
		}
		b.append("</Contact>");
	}

	/** The ids of the account's contacts in the org, joined by ";". */
	private static String contactIds(Account a, Org org) {
		List<String> ids = new ArrayList<>();
		for (DirNode n : a.contacts)
			if (n.org == org)
				ids.add(n.id);
		return String.join(";", ids);
	}

	/** The topic elements of the org's element in directory.xml. */
	private List<Element> topics(Org org) {
		for (Element o : State.elements(state.data.getDocumentElement(), "org"))
			if (o.getAttribute("username").equals(org.username))
				return State.elements(o, "topic");
		return List.of();
	}

	private static Element parse(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The text of the first child element with the name, or "". */
	private static String text(Element parent, String name) {
		List<Element> found = State.elements(parent, name);
		return found.isEmpty() ? "" : found.get(0).getTextContent();
	}

	private static int number(Element e, String attribute, int otherwise) {
		return e.hasAttribute(attribute) ? Integer.parseInt(e.getAttribute(attribute)) : otherwise;
	}
}

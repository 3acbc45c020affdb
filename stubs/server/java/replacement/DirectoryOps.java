// Part of the replacement server standing in for the app's real server, which can't be had.
package replacement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import replacement.State.Account;
import replacement.State.DirNode;
import replacement.State.Field;
import replacement.State.Org;

/**
 * The contacts directory (protocol.md §3.2, §4.2): the organisation list, entering an
 * organisation, and the per-session navigation stack and search over its groups, lists,
 * households and contacts.
 */
final class DirectoryOps {

	private static final String NOT_FOUND = "failure;reason=PhoneNotFound";
	private static final String EXPIRED = "failure;reason=session expired";

	/**
	 * The TotalSelected and TotalSelectable of a node. The compose area puts one in the session,
	 * s.put(DirectoryOps.Counts.class, ...); without one both are 0.
	 */
	public interface Counts {
		int selected(DirNode n);

		int selectable(DirNode n);
	}

	private final State state;

	private DirectoryOps(State state) {
		this.state = state;
	}

	static void register(Map<String, Handler> ops, State state) {
		DirectoryOps o = new DirectoryOps(state);
		ops.put("getOrgsList2", o::getOrgsList2);
		ops.put("loginByUsername2", o::loginByUsername2);
		ops.put("loginByContactId", o::loginByContactId);
		ops.put("intoGroupList", (req, s) -> o.into(req, s, req.get("contactId")));
		ops.put("intoList", (req, s) -> o.into(req, s, req.get("objectId")));
		ops.put("backList", o::backList);
		ops.put("searchList", o::searchList);
		ops.put("cancelSearch", o::cancelSearch);
		ops.put("getContact", o::getContact);
	}

	/** The top-level nodes of every organisation of the account; none for an account barred from the lists. */
	private String getOrgsList2(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		if ("false".equals(a.attrs.get("viewLists")))
			return "failure;reason=NotAllowedToViewList";
		List<DirNode> top = new ArrayList<>();
		for (Org org : a.orgs())
			top.addAll(shown(org.top, a));
		return objects(top, a, s);
	}

	/** Enters a personal-access organisation; its top level is the one getOrgsList2 gave. */
	private String loginByUsername2(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		Org org = state.orgs.get(req.get("username"));
		if (org == null || !org.personal || !a.orgs().contains(org))
			return "failure;reason=NotAllowedToViewList";
		enter(s, a, org);
		return "success";
	}

	/** Enters the organisation of a node, the head of a public organisation. */
	private String loginByContactId(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		DirNode n = state.nodes.get(req.get("contactId"));
		if (n == null || !a.orgs().contains(n.org))
			return "failure;reason=NotAllowedToViewList";
		enter(s, a, n.org);
		return "success;username=" + Xml.esc(n.org.username);
	}

	/** Opens a group, list, family or household, pushing it on the stack. */
	private String into(Request req, Session s, String id) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		if (!s.in(a))
			return EXPIRED;
		DirNode n = state.nodes.get(id);
		if (n == null || n.type == 3 || !a.orgs().contains(n.org))
			return "failure;reason=unknown list";
		if (!n.canView(a))
			return "failure;reason=NotAllowedToViewList";
		List<DirNode> shown = shown(n.children, a);
		s.levels.push(new Session.Level(n, shown));
		return objects(shown, a, s);
	}

	/** Pops the stack and shows the level below, or the organisation's top level when none is left. */
	private String backList(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		if (!s.in(a))
			return EXPIRED;
		s.levels.poll();
		Session.Level level = s.levels.peek();
		return objects(level != null ? level.shown : shown(s.org.top, a), a, s);
	}

	/** Finds nodes by name (case-insensitive) in all the account's organisations; pushes the results. */
	private String searchList(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		if (!s.in(a))
			return EXPIRED;
		String text = req.get("textToSearch").toLowerCase();
		List<DirNode> found = new ArrayList<>();
		for (Org org : a.orgs())
			search(shown(org.top, a), text, a, found);
		if (found.isEmpty())
			return "failure;reason=NoContactsFound";
		s.levels.push(new Session.Level(null, found));
		return objects(found, a, s);
	}

	/** Pops the stack down to and including the last search results, if there are any. */
	private String cancelSearch(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		if (!s.in(a))
			return EXPIRED;
		if (s.levels.stream().anyMatch(l -> l.node == null))
			while (s.levels.poll().node != null)
				;
		return "success";
	}

	/**
	 * A contact's fields, a household's those of its own contact; fields hidden by privacy are left
	 * out unless it is the account's own contact.
	 */
	private String getContact(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		if (!s.in(a))
			return EXPIRED;
		DirNode n = state.nodes.get(req.get("objectId"));
		if (n != null && n.contactType == 241)
			n = n.children.get(0);
		if (n == null || n.type != 3 || !a.orgs().contains(n.org))
			return "failure;reason=unknown contact";
		boolean own = n.owner == a;
		if (!n.visible && !own)
			return "failure;reason=NoPermission";
		StringBuilder b = new StringBuilder("<contact><C>");
		for (Map.Entry<String, Field> f : n.fields.entrySet())
			if (own || f.getValue().visible())
				b.append("<field NAME=\"").append(Xml.esc(f.getKey())).append("\">").append(Xml.esc(f.getValue().value)).append("</field>");
		b.append("</C></contact>");
		return "success;xml=" + Xml.esc(b.toString());
	}

	private static void enter(Session s, Account a, Org org) {
		s.account = a;
		s.org = org;
		s.levels.clear();
	}

	private static void search(List<DirNode> nodes, String text, Account a, List<DirNode> found) {
		for (DirNode n : nodes) {
			if (n.name().toLowerCase().contains(text) && !found.contains(n))
				found.add(n);
			if (n.canView(a)) {
				List<DirNode> children = shown(n.children, a);
				// A household's first child is its own contact, found as the household itself.
				search(n.contactType == 241 ? children.subList(1, children.size()) : children, text, a, found);
			}
		}
	}

	/** The nodes the account may see: contacts hidden by privacy are left out, except its own. */
	private static List<DirNode> shown(List<DirNode> nodes, Account a) {
		List<DirNode> result = new ArrayList<>();
		for (DirNode n : nodes)
			if (n.type != 3 || n.visible || n.owner == a)
				result.add(n);
		return result;
	}

	/**
	 * The Objects list ObjectsNodesParser reads. Username is written only for personal-access
	 * organisations, since the parser would fill an empty one from the next text.
	 */
	private static String objects(List<DirNode> nodes, Account a, Session s) {
		Counts counts = s.area(Counts.class);
		StringBuilder b = new StringBuilder("<Objects>");
		for (DirNode n : nodes) {
			b.append("<Object><ObjectId>").append(Xml.esc(n.id)).append("</ObjectId><Name>").append(Xml.esc(n.name()))
					.append("</Name><ObjectType>").append(n.type).append("</ObjectType><ContactType>").append(n.contactType).append("</ContactType>");
			if (n.org.personal)
				b.append("<Username>").append(Xml.esc(n.org.username)).append("</Username>");
			b.append("<OrgName>").append(Xml.esc(n.org.name)).append("</OrgName><OrgUsername>").append(Xml.esc(n.org.username))
					.append("</OrgUsername><TotalSelected>").append(counts == null ? 0 : counts.selected(n))
					.append("</TotalSelected><TotalSelectable>").append(counts == null ? 0 : counts.selectable(n))
					.append("</TotalSelectable><Permission>").append(n.canView(a) ? 1 : 0).append("</Permission></Object>");
		}
		return "success;xml=" + Xml.esc(b.append("</Objects>").toString());
	}
}

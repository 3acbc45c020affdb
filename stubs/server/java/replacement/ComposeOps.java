// Part of the replacement server standing in for the app's real server, which can't be had.
package replacement;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

import replacement.State.Account;
import replacement.State.DirNode;
import replacement.State.Field;
import replacement.State.Org;

/**
 * Composing and sending (protocol.md §3.4, §3.5): the topics of an organisation, the per-session
 * marking of recipients on the directory tree, sending e-mail and SMS (SMS against the account's
 * credit), the sender's personal data, reports to management or support, and the attendance link.
 * Topics are the topic elements of an org in directory.xml; the attendance link is the org's
 * attendanceLink attribute.
 */
public final class ComposeOps {

	private static final String NOT_FOUND = "failure;reason=PhoneNotFound";
	private static final String EXPIRED = "failure;reason=session expired";
	/** The toOrg of reports to support. */
	private static final String SUPPORT = "Com4Com";
	/** The role (contact attribute) each filterList markType keeps. */
	private static final Map<String, String> ROLES = Map.of("Parents", "parent", "Kids", "kid", "Teachers", "teacher");

	/** Reports received through notifyManagement, in order. */
	public final List<Report> reports = new ArrayList<>();
	/** Messages accepted by sendMessage4, in order. */
	public final List<Sending> sendings = new ArrayList<>();

	private final State state;
	/** Sends the messages sent for later; made with the first one. */
	private Timer timer;

	private ComposeOps(State state) {
		this.state = state;
	}

	static void register(Map<String, Handler> ops, State state) {
		ComposeOps o = new ComposeOps(state);
		state.put(ComposeOps.class, o);
		ops.put("getSubjects", o::getSubjects);
		ops.put("prepListForMarking", o::prepListForMarking);
		ops.put("getCheckedNumber", o.marked(o::getCheckedNumber));
		ops.put("markList", o.marked(o::markList));
		ops.put("filterList", o.marked(o::filterList));
		ops.put("getSelectedEmails", o.marked((req, a, m) -> o.selected(req, a, m, false)));
		ops.put("getSelectedPhones", o.marked((req, a, m) -> o.selected(req, a, m, true)));
		ops.put("sendMessage4", o.marked(o::sendMessage4));
		ops.put("getCreditStatus", o::getCreditStatus);
		ops.put("getPersonalData", o::getPersonalData);
		ops.put("getNotifiableOrgs", o::getNotifiableOrgs);
		ops.put("notifyManagement", o::notifyManagement);
		ops.put("getCoronaLink", o::getCoronaLink);
	}

	/** The org's topics for the channel asked for, as TopicsParser reads them. */
	private String getSubjects(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		Org org = state.orgs.get(req.get("ownerUsername"));
		if (org == null || !a.orgs().contains(org))
			return "failure;reason=NotAllowedToViewList";
		String perform = "true".equals(req.get("isSMS")) ? "SMS" : "eMail";
		StringBuilder b = new StringBuilder("<Subjects>");
		for (Element t : topics(org))
			if (List.of(t.getAttribute("perform").split(" ")).contains(perform))
				b.append("<Subject><SubjectId>").append(Xml.esc(t.getAttribute("id"))).append("</SubjectId><Name>")
						.append(Xml.esc(t.getAttribute("name"))).append("</Name></Subject>");
		return "success;xml=" + Xml.esc(b.append("</Subjects>").toString());
	}

	/** Starts a new, empty marking set for the session; it stays until the next one. */
	private String prepListForMarking(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		if (!s.in(a))
			return EXPIRED;
		if (nodes(req.get("objectIds"), a) == null)
			return "failure;reason=unknown list";
		Marking m = new Marking(a, "true".equals(req.get("isSMS")));
		s.put(Marking.class, m);
		s.put(DirectoryOps.Counts.class, m);
		return "success";
	}

	private String getCheckedNumber(Request req, Account a, Marking m) {
		List<DirNode> nodes = nodes(req.get("objectIds"), a);
		if (nodes == null)
			return "failure;reason=unknown list";
		return "success;checked=" + checked(m, nodes);
	}

	/** Marks, or unmarks, every recipient under the node. */
	private String markList(Request req, Account a, Marking m) {
		List<DirNode> nodes = nodes(req.get("objectId"), a);
		if (nodes == null || nodes.size() != 1)
			return "failure;reason=unknown list";
		if ("true".equals(req.get("markIt")))
			m.marked.addAll(m.recipients(nodes.get(0)));
		else
			m.marked.removeAll(m.recipients(nodes.get(0)));
		return "success;checked=" + checked(m, nodes);
	}

	/** Under each node, marks all recipients, only those of one role (unmarking the rest), or none. */
	private String filterList(Request req, Account a, Marking m) {
		List<DirNode> nodes = nodes(req.get("objectIds"), a);
		String type = req.get("markType");
		if (nodes == null || !(type.equals("All") || type.equals("RemoveAll") || ROLES.containsKey(type)))
			return "failure;reason=unknown filter";
		for (DirNode n : nodes)
			for (DirNode c : m.recipients(n))
				if (type.equals("All") || c.attrs.getOrDefault("role", "").equals(ROLES.get(type)))
					m.marked.add(c);
				else
					m.marked.remove(c);
		return "success;checked=" + checked(m, nodes);
	}

	/** The distinct addresses (e-mail or mobile) of the marked recipients under the nodes. */
	private String selected(Request req, Account a, Marking m, boolean sms) {
		List<DirNode> nodes = nodes(req.get("nodeIds"), a);
		if (nodes == null)
			return "failure;reason=unknown list";
		return "success;" + (sms ? "phones=" : "emails=") + Xml.esc(String.join(",", addresses(m, nodes, sms)));
	}

	/**
	 * Sends to the marked recipients under nodeIds, now or after delayByMillis: an SMS costs one
	 * credit per part per phone number, and is refused when the account's credit is short; e-mail
	 * is free. Recipients with an account get the message in their received messages.
	 */
	private String sendMessage4(Request req, Account a, Marking m) {
		List<DirNode> nodes = nodes(req.get("nodeIds"), a);
		if (nodes == null)
			return "failure;reason=unknown list";
		boolean sms = "SMS".equals(req.get("perform"));
		Set<String> to = addresses(m, nodes, sms);
		if (to.isEmpty())
			return "failure;reason=no recipients";
		String body = req.get("body");
		if (sms) {
			int cost = to.size() * smsParts(body);
			if (cost > a.smsCredit)
				return "failure;reason=No credit for SMS";
			a.smsCredit -= cost;
		} else {
			for (MessageOps.Attachment image : files(req.get("imagesStr")))
				body = body.replace("____P#A#T#H____/" + image.name(), state.putFile(image.type(), image.bytes()));
		}
		List<Account> accounts = new ArrayList<>();
		List<String> sentTo = new ArrayList<>();
		for (DirNode n : nodes) {
			for (DirNode c : m.recipients(n))
				if (m.marked.contains(c) && c.owner != null && !accounts.contains(c.owner))
					accounts.add(c.owner);
			if (m.selected(n) > 0)
				sentTo.add(n.name() + " (" + m.selected(n) + ")");
		}
		String subject = req.get("subject");
		String text = body;
		List<MessageOps.Attachment> attachments = files(req.get("attachmentsStr"));
		Sending sending = new Sending(a, req.get("perform"), Integer.parseInt(req.get("replyOption")),
				System.currentTimeMillis() + Long.parseLong(req.get("delayByMillis")), to);
		sendings.add(sending);
		Runnable send = () -> {
			for (String address : to)
				if (sms)
					state.gateway.sms(address, text);
				else
					state.gateway.email(address, subject + ": " + text);
			sending.message = state.area(MessageOps.Mailbox.class).deliver(a, accounts, sending.perform, subject, text,
					String.join(", ", sentTo), attachments);
		};
		if (sending.due <= System.currentTimeMillis()) {
			send.run();
		} else {
			if (timer == null)
				timer = new Timer(true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					send.run();
				}
			}, new Date(sending.due));
		}
		return "success";
	}

	/** The files of "name,type,base64;..." (a name may hold commas). */
	private static List<MessageOps.Attachment> files(String items) {
		List<MessageOps.Attachment> result = new ArrayList<>();
		for (String item : items.split(";")) {
			int data = item.lastIndexOf(',');
			if (data < 0)
				continue;
			int type = item.lastIndexOf(',', data - 1);
			result.add(new MessageOps.Attachment(item.substring(0, type), item.substring(type + 1, data),
					Base64.getMimeDecoder().decode(item.substring(data + 1))));
		}
		return result;
	}

	private String getCreditStatus(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		return "success;credit=" + a.smsCredit;
	}

	/** The account's own contact, all fields (the first contact; just the e-mail when it has none). */
	private String getPersonalData(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		StringBuilder b = new StringBuilder("<contact><C>");
		if (a.contacts.isEmpty())
			b.append("<field NAME=\"Email1Address\">").append(Xml.esc(a.email)).append("</field>");
		else
			for (Map.Entry<String, Field> f : a.contacts.get(0).fields.entrySet())
				b.append("<field NAME=\"").append(Xml.esc(f.getKey())).append("\">").append(Xml.esc(f.getValue().value)).append("</field>");
		b.append("</C></contact>");
		return "success;xml=" + Xml.esc(b.toString());
	}

	/** The account's organisations, username=name each. */
	private String getNotifiableOrgs(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		StringBuilder b = new StringBuilder("success");
		for (Org org : a.orgs())
			b.append(';').append(Xml.esc(org.username)).append('=').append(Xml.esc(org.name));
		return b.toString();
	}

	/** Keeps a report to one of the account's organisations or to support; name and text are required. */
	private String notifyManagement(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		String toOrg = req.get("toOrg");
		Org org = state.orgs.get(toOrg);
		if (!SUPPORT.equals(toOrg) && (org == null || !a.orgs().contains(org)))
			return "failure;reason=unknown org";
		Report r = new Report(a, req);
		if (r.fromName == null || r.fromName.isBlank() || r.content == null || r.content.isBlank())
			return "failure;reason=name and content are required";
		reports.add(r);
		System.out.println("[report] to " + toOrg + " from " + r.fromName + " (" + a.id + "): " + r.content
				+ (r.image == null ? "" : " [image]"));
		return "success";
	}

	/**
	 * The attendance page of the account's first organisation that has one, in the language asked
	 * for. The app opens the link as it comes, so it is not escaped.
	 */
	private String getCoronaLink(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		for (Org org : a.orgs())
			if (org.attrs.containsKey("attendanceLink")) {
				String link = org.attrs.get("attendanceLink");
				return "success;link=" + link + (link.contains("?") ? "&" : "?") + "lang=" + req.get("lang");
			}
		return "failure;reason=link not found";
	}

	/** The session's marking set, when it was made by this account in this directory context. */
	/** An operation on the session's marking, for the account that the request's credentials name. */
	private interface MarkedOp {
		String handle(Request req, Account a, Marking m);
	}

	/** Answers PhoneNotFound without credentials and session expired without a marking of the account. */
	private Handler marked(MarkedOp op) {
		return (req, s) -> {
			Account a = state.auth(req);
			if (a == null)
				return NOT_FOUND;
			Marking m = marking(s, a);
			return m == null ? EXPIRED : op.handle(req, a, m);
		};
	}

	private static Marking marking(Session s, Account a) {
		Marking m = s.area(Marking.class);
		return m != null && m.account == a && s.in(a) ? m : null;
	}

	/** The nodes of "id1;id2;..." in the account's organisations, or null when one is not. */
	private List<DirNode> nodes(String ids, Account a) {
		List<DirNode> result = new ArrayList<>();
		for (String id : ids.split(";")) {
			if (id.isEmpty())
				continue;
			DirNode n = state.nodes.get(id);
			if (n == null || !a.orgs().contains(n.org))
				return null;
			result.add(n);
		}
		return result;
	}

	/** "c/t,c/t,..." for the nodes, in order. */
	private static String checked(Marking m, List<DirNode> nodes) {
		List<String> rows = new ArrayList<>();
		for (DirNode n : nodes)
			rows.add(m.selected(n) + "/" + m.selectable(n));
		return String.join(",", rows);
	}

	private static Set<String> addresses(Marking m, List<DirNode> nodes, boolean sms) {
		Set<String> result = new LinkedHashSet<>();
		for (DirNode n : nodes)
			for (DirNode c : m.recipients(n))
				if (m.marked.contains(c) && !Marking.address(c, m.account, sms).isEmpty())
					result.add(Marking.address(c, m.account, sms));
		return result;
	}

	/** SMS parts: 160 characters in one, 153 a part beyond, or 70 and 67 for text that is not ASCII. */
	private static int smsParts(String body) {
		boolean ascii = body.chars().allMatch(c -> c < 128);
		int one = ascii ? 160 : 70;
		int part = ascii ? 153 : 67;
		return body.length() <= one ? 1 : (body.length() + part - 1) / part;
	}

	/** The topic elements of the org's element in directory.xml. */
	private List<Element> topics(Org org) {
		for (Element o : State.elements(state.data.getDocumentElement(), "org"))
			if (o.getAttribute("username").equals(org.username))
				return State.elements(o, "topic");
		return List.of();
	}

	/**
	 * A session's marking set, made by prepListForMarking for one channel: the marked recipients,
	 * and the TotalSelected/TotalSelectable the directory shows while it lasts.
	 */
	private static final class Marking implements DirectoryOps.Counts {
		final Account account;
		final boolean sms;
		final Set<DirNode> marked = new LinkedHashSet<>();

		Marking(Account account, boolean sms) {
			this.account = account;
			this.sms = sms;
		}

		@Override
		public int selected(DirNode n) {
			int count = 0;
			for (DirNode c : recipients(n))
				if (marked.contains(c))
					count++;
			return count;
		}

		@Override
		public int selectable(DirNode n) {
			return recipients(n).size();
		}

		/**
		 * The contacts under the node (or the contact itself) that can be sent to on this channel:
		 * seen by the account, in lists it may open, with an address it may see.
		 */
		Set<DirNode> recipients(DirNode n) {
			Set<DirNode> result = new LinkedHashSet<>();
			collect(n, result);
			return result;
		}

		private void collect(DirNode n, Set<DirNode> into) {
			if (n.type == 3) {
				if ((n.visible || n.owner == account) && !address(n, account, sms).isEmpty())
					into.add(n);
			} else if (n.canView(account)) {
				for (DirNode c : n.children)
					collect(c, into);
			}
		}

		/** The contact's mobile number or e-mail address, or "" when it has none or hides it from a. */
		static String address(DirNode c, Account a, boolean sms) {
			Field f = c.fields.get(sms ? "MobileTelephoneNumber" : "Email1Address");
			return f == null || !(c.owner == a || f.visible()) ? "" : f.value;
		}
	}

	/** A message accepted for sending. */
	public static final class Sending {
		public final Account from;
		public final String perform;
		/** 2 when replies are allowed, 1 when not. */
		public final int replyOption;
		/** When it is sent, epoch ms. */
		public final long due;
		/** The e-mail addresses or phone numbers. */
		public final Set<String> to;
		/** The message delivered, or null before it is due. */
		public volatile MessageOps.Message message;

		Sending(Account from, String perform, int replyOption, long due, Set<String> to) {
			this.from = from;
			this.perform = perform;
			this.replyOption = replyOption;
			this.due = due;
			this.to = to;
		}
	}

	/** A report to an organisation's management or to support. */
	public static final class Report {
		public final Account account;
		public final String fromName;
		public final String fromPhoneNumber;
		public final String fromEmail;
		public final String toOrg;
		public final String content;
		/** Base64 JPEG, or null. */
		public final String image;
		public final String location;

		Report(Account account, Request req) {
			this.account = account;
			fromName = req.get("fromName");
			fromPhoneNumber = req.get("fromPhoneNumber");
			fromEmail = req.get("fromEmail");
			toOrg = req.get("toOrg");
			content = req.get("content");
			image = req.get("imageStr");
			location = req.get("location");
		}
	}
}

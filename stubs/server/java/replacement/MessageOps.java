// Part of the replacement server standing in for the app's real server, which can't be had.
package replacement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import replacement.State.Account;
import replacement.State.Device;

/**
 * Received and sent messages (protocol.md §3.4): getMessages2, getSent and loadMessageBody. The
 * messages are kept in a Mailbox in the State (state.area(MessageOps.Mailbox.class)), seeded from
 * data/messages.xml (see the comment there); sendMessage4 delivers into it with Mailbox.deliver.
 * Every copy and every sent message gets a stamp from one clock, and a reply's "until" is a stamp
 * too, so a message stored after a reply always has a later stamp than its "until".
 */
public final class MessageOps {

	private static final String NOT_FOUND = "failure;reason=PhoneNotFound";

	private final State state;
	private final Mailbox box;

	private MessageOps(State state, Mailbox box) {
		this.state = state;
		this.box = box;
	}

	static void register(Map<String, Handler> ops, State state) {
		Mailbox box = new Mailbox(state);
		state.put(Mailbox.class, box);
		MessageOps o = new MessageOps(state, box);
		ops.put("getMessages2", o::getMessages2);
		ops.put("getSent", o::getSent);
		ops.put("loadMessageBody", o::loadMessageBody);
	}

	/**
	 * Takes the read and delete receipts first, then gives the account's copies stamped after
	 * since (0: all of them) by sender, and the ids of its copies deleted after since.
	 */
	private String getMessages2(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		long since = Long.parseLong(req.get("since"));
		synchronized (box) {
			receipts(a, req.get("readMessagesId"), true);
			receipts(a, req.get("deletedMessagesId"), false);
			Map<Sender, List<Copy>> bySender = new LinkedHashMap<>();
			StringBuilder deleted = new StringBuilder("<DeletedMessages>");
			for (Copy c : box.copies) {
				if (c.account != a)
					continue;
				if (c.deleted > since)
					deleted.append("<Id>").append(c.message.id).append("</Id>");
				else if (c.deleted == 0 && c.stamp > since)
					bySender.computeIfAbsent(c.message.from, k -> new ArrayList<>()).add(c);
			}
			StringBuilder b = new StringBuilder("<Root><Senders>");
			for (Map.Entry<Sender, List<Copy>> e : bySender.entrySet()) {
				Sender from = e.getKey();
				b.append("<Sender><Id>").append(from.id).append("</Id><Name>").append(Xml.esc(from.name)).append("</Name><OrgName>")
						.append(Xml.esc(from.orgName)).append("</OrgName><Messages>");
				for (Copy c : e.getValue())
					message(b, c.message, c.key, false);
				b.append("</Messages></Sender>");
			}
			b.append("</Senders>").append(deleted).append("</DeletedMessages></Root>");
			return "success;until=" + box.stamp() + ";xml=" + Xml.esc(b.toString());
		}
	}

	/** The messages the account sent, stored after since (0: all of them). */
	private String getSent(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		long since = Long.parseLong(req.get("since"));
		synchronized (box) {
			StringBuilder b = new StringBuilder("<Messages>");
			for (Message m : box.messages)
				if (m.from.account == a && m.stamp > since)
					message(b, m, m.sentKey, true);
			b.append("</Messages>");
			return "success;until=" + box.stamp() + ";xml=" + Xml.esc(b.toString());
		}
	}

	/** The full body of a message the account got (stamp "id-key" of its copy) or sent. */
	private String loadMessageBody(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		String stamp = req.get("stamp");
		synchronized (box) {
			for (Copy c : box.copies)
				if (c.account == a && c.deleted == 0 && stamp.equals(c.message.id + "-" + c.key))
					return "success;" + Xml.esc(c.message.body);
			for (Message m : box.messages)
				if (m.from.account == a && stamp.equals(m.id + "-" + m.sentKey))
					return "success;" + Xml.esc(m.body);
		}
		return "failure;reason=unknown message";
	}

	/** Applies "id-key=ms," receipts of the account's copies: the first read time, or a deletion. */
	private void receipts(Account a, String list, boolean read) {
		if (list == null)
			return;
		for (String entry : list.split(",")) {
			int eq = entry.lastIndexOf('=');
			if (eq < 0)
				continue;
			String stamp = entry.substring(0, eq);
			for (Copy c : box.copies) {
				if (c.account != a || !stamp.equals(c.message.id + "-" + c.key))
					continue;
				if (read && c.readTime == 0)
					c.readTime = Long.parseLong(entry.substring(eq + 1));
				else if (!read && c.deleted == 0)
					c.deleted = box.stamp();
			}
		}
	}

	/**
	 * One Message element as MessagesParser and SentParser read it. An e-mail carries a plain-text
	 * preview (plain_text="Yes"), so the app loads its full body when it is opened; an SMS carries
	 * its whole text.
	 */
	private static void message(StringBuilder b, Message m, String key, boolean sent) {
		boolean sms = m.perform.equalsIgnoreCase("SMS");
		b.append("<Message id=\"").append(m.id).append("\" sent=\"").append(m.sent).append("\" recipient_key=\"").append(key)
				.append("\" perform=\"").append(Xml.esc(m.perform)).append(sms ? "\">" : "\" plain_text=\"Yes\">");
		b.append("<Subject>").append(Xml.esc(m.subject)).append("</Subject>");
		if (sent)
			b.append("<SentTo>").append(Xml.esc(m.sentTo)).append("</SentTo>");
		b.append("<Body>").append(Xml.esc(sms ? m.body : m.preview())).append("</Body>");
		for (Stored f : m.attachments)
			b.append("<Attachment id=\"").append(f.id).append("\" size=\"").append(f.size).append("\" type=\"").append(Xml.esc(f.type))
					.append("\" url=\"").append(Xml.esc(f.url)).append("\">").append(Xml.esc(f.name)).append("</Attachment>");
		b.append("</Message>");
	}

	/** A file to attach: its name, MIME type and content. */
	public record Attachment(String name, String type, byte[] bytes) {
	}

	/** An attachment as stored: served at url. */
	public record Stored(String id, String name, String type, int size, String url) {
	}

	/** A new-message push as FCM would carry it to the device with this push token. */
	public record Push(String token, Map<String, String> data) {
	}

	/** Whom received messages are shown from: a class, a group or a person. */
	public static final class Sender {
		public final int id;
		public final String name;
		public final String orgName;
		/** The account that writes as this sender. */
		public final Account account;
		/** The notification sound id of its pushes, or "". */
		public final String sound;

		Sender(int id, String name, String orgName, Account account, String sound) {
			this.id = id;
			this.name = name;
			this.orgName = orgName;
			this.account = account;
			this.sound = sound;
		}
	}

	public static final class Message {
		public final String id;
		public final Sender from;
		public final String perform;
		public final String subject;
		/** The full body (HTML allowed). */
		public final String body;
		public final String sentTo;
		/** Epoch ms, shown as the message's time. */
		public final long sent;
		public final List<Stored> attachments = new ArrayList<>();
		/** The recipient key of the sender's own (sent) copy. */
		final String sentKey;
		final long stamp;

		Message(String id, Sender from, String perform, String subject, String body, String sentTo, long sent, String sentKey, long stamp) {
			this.id = id;
			this.from = from;
			this.perform = perform;
			this.subject = subject;
			this.body = body;
			this.sentTo = sentTo;
			this.sent = sent;
			this.sentKey = sentKey;
			this.stamp = stamp;
		}

		/** The body as plain text, at most 100 characters. */
		String preview() {
			String text = body.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
			return text.length() <= 100 ? text : text.substring(0, 100);
		}
	}

	/** One recipient's copy of a message, with its read and delete state. */
	public static final class Copy {
		public final Message message;
		public final Account account;
		public final String key;
		final long stamp;
		/** When the recipient read it (epoch ms from the app's receipt), or 0. */
		public long readTime;
		/** The stamp of its deletion by the recipient, or 0; a deleted copy is never sent again. */
		public long deleted;

		Copy(Message message, Account account, String key, long stamp) {
			this.message = message;
			this.account = account;
			this.key = key;
			this.stamp = stamp;
		}
	}

	/** All messages, their copies, and the pushes they made. */
	public static final class Mailbox {
		private final State state;
		private final Map<Integer, Sender> senders = new LinkedHashMap<>();
		public final List<Message> messages = new ArrayList<>();
		public final List<Copy> copies = new ArrayList<>();
		/** New-message pushes, for the devices that registered a push token (updateDeviceDetails2). */
		public final List<Push> pushes = new ArrayList<>();
		private long clock;
		private int lastId;
		private int lastKey;

		Mailbox(State state) {
			this.state = state;
			Element root = state.document("messages.xml").getDocumentElement();
			for (Element e : State.elements(root, "sender")) {
				int id = Integer.parseInt(e.getAttribute("id"));
				senders.put(id, new Sender(id, e.getAttribute("name"), state.orgs.get(e.getAttribute("org")).name,
						state.accounts.get(e.getAttribute("account")), e.getAttribute("sound")));
			}
			for (Element e : State.elements(root, "message")) {
				List<Account> to = new ArrayList<>();
				for (String id : e.getAttribute("to").split(" "))
					to.add(state.accounts.get(id));
				List<Attachment> files = new ArrayList<>();
				for (Element f : State.elements(e, "attachment"))
					files.add(new Attachment(f.getAttribute("name"), f.getAttribute("type"), f.getTextContent().getBytes(StandardCharsets.UTF_8)));
				lastId = Math.max(lastId, Integer.parseInt(e.getAttribute("id")));
				add(e.getAttribute("id"), senders.get(Integer.parseInt(e.getAttribute("from"))), to, e.getAttribute("perform"),
						e.getAttribute("subject"), State.elements(e, "body").get(0).getTextContent().trim(), e.getAttribute("sentTo"),
						Long.parseLong(e.getAttribute("sent")), files);
			}
		}

		/**
		 * Delivers a message from the account to each of the accounts, sent now, and adds it to the
		 * account's Sent list; the message is shown from the account's sender (one is made with the
		 * account's id and name when it has none). perform is "eMail" or "SMS"; sentTo describes
		 * the recipients in the Sent list. Returns the message.
		 */
		public synchronized Message deliver(Account from, List<Account> to, String perform, String subject, String body, String sentTo,
				List<Attachment> attachments) {
			Sender sender = null;
			for (Sender s : senders.values())
				if (s.account == from)
					sender = s;
			if (sender == null) {
				String org = from.orgs().isEmpty() ? "" : from.orgs().iterator().next().name;
				sender = new Sender(Integer.parseInt(from.id), from.name, org, from, "");
				senders.put(sender.id, sender);
			}
			return add(String.valueOf(++lastId), sender, to, perform, subject, body, sentTo, System.currentTimeMillis(), attachments);
		}

		/** The next stamp: later than any before it, and not before now. */
		synchronized long stamp() {
			clock = Math.max(clock + 1, System.currentTimeMillis());
			return clock;
		}

		private synchronized Message add(String id, Sender from, List<Account> to, String perform, String subject, String body,
				String sentTo, long sent, List<Attachment> attachments) {
			Message m = new Message(id, from, perform, subject, body, sentTo, sent, "s" + ++lastKey, stamp());
			for (Attachment a : attachments)
				m.attachments.add(new Stored("a" + ++lastKey, a.name(), a.type(), a.bytes().length, state.putFile(a.type(), a.bytes())));
			messages.add(m);
			for (Account a : to) {
				copies.add(new Copy(m, a, "r" + ++lastKey, stamp()));
				for (Device d : state.devices.values())
					if (d.account == a && d.details.containsKey("AndroidRegistrationId"))
						pushes.add(new Push(d.details.get("AndroidRegistrationId"), push(m)));
			}
			return m;
		}

		/** The data of a NewMessage push (Com4ComFirebaseMessagingService reads it). */
		private static Map<String, String> push(Message m) {
			Map<String, String> data = new LinkedHashMap<>();
			data.put("cmd", "NewMessage");
			data.put("sender_name", m.from.name);
			data.put("sender_id", String.valueOf(m.from.id));
			data.put("message", m.perform.equalsIgnoreCase("SMS") ? m.body : m.subject);
			data.put("message_id", m.id);
			if (!m.from.sound.isEmpty())
				data.put("sound_id", m.from.sound);
			return data;
		}
	}
}

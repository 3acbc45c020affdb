// Part of the replacement server standing in for the app's real server, which can't be had.
package replacement;

import java.io.File;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Everything the server knows, in memory, seeded from data/directory.xml (see the comments in that
 * file for its format). Other areas keep their own data objects here through area/put, and read
 * their own data files through document, e.g. document("attendance.xml").
 */
public class State {

	/** Element names that make a directory node, with the ObjectType each gives. */
	private static final Map<String, Integer> NODE_TYPES = Map.of("group", 1, "list", 2, "contact", 3, "family", 4, "household", 4);

	public final Path dataDir;
	/** The parsed directory.xml, for areas that keep their own sections in it. */
	public final Document data;
	public final String securityCode;
	public final int minVer;
	public final Set<String> appIds;
	public final int maxFailedAttempts;

	public final Map<String, Account> accounts = new LinkedHashMap<>();
	public final Map<String, Org> orgs = new LinkedHashMap<>();
	public final Map<String, DirNode> nodes = new LinkedHashMap<>();
	public final Map<String, Device> devices = new LinkedHashMap<>();
	/** Pending validations, keyed by the phone number or e-mail address the code went to. */
	public final Map<String, Verification> verifications = new HashMap<>();
	/** Texts received through reportError. */
	public final List<String> errorReports = new ArrayList<>();
	public final Gateway gateway = new Gateway();
	/** Files the server serves over HTTP GET at baseUrl + "files/" + key (attachments, images). */
	public final Map<String, StoredFile> files = new ConcurrentHashMap<>();
	/** The server's own address, e.g. "http://127.0.0.1:8765/", set when it starts. */
	public String baseUrl;

	private final Map<Class<?>, Object> areas = new HashMap<>();
	private final Random random = new SecureRandom();

	public State(Path dataDir) {
		this.dataDir = dataDir;
		data = document("directory.xml");
		Element root = data.getDocumentElement();
		Element config = elements(root, "config").get(0);
		securityCode = config.getAttribute("securityCode");
		minVer = Integer.parseInt(config.getAttribute("minVer"));
		appIds = Set.of(config.getAttribute("appIds").split(" "));
		maxFailedAttempts = Integer.parseInt(config.getAttribute("maxFailedAttempts"));
		for (Element o : elements(root, "org")) {
			Org org = new Org(o);
			orgs.put(org.username, org);
			makeNodes(o, org);
			place(o, org.top);
		}
		for (Element e : elements(root, "account")) {
			Account a = new Account(e);
			for (String id : e.getAttribute("contacts").split(" ")) {
				if (id.isEmpty())
					continue;
				DirNode n = nodes.get(id);
				n.owner = a;
				a.contacts.add(n);
			}
			accounts.put(a.id, a);
		}
	}

	/** Parses a file of the data folder. */
	public Document document(String fileName) {
		File file = dataDir.resolve(fileName).toFile();
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + file, e);
		}
	}

	/** The direct child elements of parent with the given name. */
	public static List<Element> elements(Element parent, String name) {
		List<Element> result = new ArrayList<>();
		for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element && (name == null || c.getNodeName().equals(name)))
				result.add((Element) c);
		return result;
	}

	/** An area's own data object, or null before the area has put one. */
	public <T> T area(Class<T> type) {
		return type.cast(areas.get(type));
	}

	public <T> void put(Class<T> type, T value) {
		areas.put(type, value);
	}

	/** The account whose userid and device credential the request carries, or null. */
	public Account auth(Request req) {
		Account a = accounts.get(req.get("userid"));
		if (a == null)
			return null;
		for (Device d : devices.values())
			if (d.account == a && d.credential.equals(req.get("password")))
				return a;
		return null;
	}

	public boolean appOk(String appId) {
		return appIds.contains(appId);
	}

	/**
	 * Binds the device to the account and issues a new credential for it, the password the client
	 * sends on every later call. Returns the credential.
	 */
	public String bind(Account a, String deviceId, String appId) {
		Device d = devices.computeIfAbsent(deviceId, Device::new);
		d.account = a;
		d.appId = appId;
		d.phone = a.phone;
		StringBuilder credential = new StringBuilder();
		for (int i = 0; i < 12; i++)
			credential.append("abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(56)));
		d.credential = credential.toString();
		return d.credential;
	}

	/** Keeps the bytes to be served and returns their URL. */
	public synchronized String putFile(String type, byte[] bytes) {
		String key = String.valueOf(files.size() + 1);
		files.put(key, new StoredFile(type, bytes));
		return baseUrl + "files/" + key;
	}

	public String newCode() {
		return String.format("%06d", random.nextInt(1000000));
	}

	/** The validation code last sent to this phone number or e-mail address, or null. */
	public String lastCodeFor(String phoneOrEmail) {
		Verification v = verifications.get(phoneOrEmail);
		return v == null ? null : v.code;
	}

	private void makeNodes(Element parent, Org org) {
		for (Element e : elements(parent, null)) {
			if (NODE_TYPES.containsKey(e.getNodeName()) && e.hasAttribute("id")) {
				DirNode n = new DirNode(e, org);
				nodes.put(n.id, n);
			}
			makeNodes(e, org);
		}
	}

	/** Fills each node's children in document order; "people" only defines, it places nothing. */
	private void place(Element parent, List<DirNode> into) {
		for (Element e : elements(parent, null)) {
			if (e.getNodeName().equals("people")) {
				place(e, null);
			} else if (e.getNodeName().equals("member")) {
				into.add(nodes.get(e.getAttribute("ref")));
			} else if (NODE_TYPES.containsKey(e.getNodeName())) {
				DirNode n = nodes.get(e.getAttribute("id"));
				if (into != null)
					into.add(n);
				place(e, n.children);
			}
		}
	}

	private static Map<String, String> attributes(Element e) {
		Map<String, String> result = new LinkedHashMap<>();
		NamedNodeMap map = e.getAttributes();
		for (int i = 0; i < map.getLength(); i++)
			result.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		return result;
	}

	public record StoredFile(String type, byte[] bytes) {
	}

	public static class Account {
		public String id;
		/** Login name and password for loginNewDevice3; null for accounts made by e-mail login. */
		public String username;
		public String password;
		/** The phone number, or a marker starting with EMAIL or INVALID. */
		public String phone;
		public String email;
		public String name;
		/** "password" when the account may only log in with username and password. */
		public String loginBy;
		public int smsCredit = 0;
		public final List<DirNode> contacts = new ArrayList<>();
		/** All attributes of the account element, for other areas. */
		public final Map<String, String> attrs;

		public Account(Element e) {
			attrs = attributes(e);
			id = e.getAttribute("id");
			username = e.getAttribute("username");
			password = e.getAttribute("password");
			phone = e.getAttribute("phone");
			email = e.getAttribute("email");
			name = e.getAttribute("name");
			loginBy = e.getAttribute("loginBy");
		}

		public Account(String id, String phone, String email, String name) {
			attrs = new HashMap<>();
			this.id = id;
			this.phone = phone;
			this.email = email;
			this.name = name;
			loginBy = "";
		}

		/** The organisations of this account's contacts. */
		public Set<Org> orgs() {
			Set<Org> result = new LinkedHashSet<>();
			for (DirNode n : contacts)
				result.add(n.org);
			return result;
		}
	}

	public static class Device {
		public String id;
		public Account account;
		public String credential;
		public String appId;
		public String phone;
		/** Values sent by updateDeviceDetails2, by keyword (e.g. AndroidRegistrationId). */
		public final Map<String, String> details = new HashMap<>();
		public long lastAlive;

		public Device(String id) {
			this.id = id;
		}
	}

	public static class Org {
		public final String username;
		public final String name;
		/** Personal-access organisations are entered with loginByUsername2, public ones with loginByContactId. */
		public final boolean personal;
		/** The top-level directory nodes. */
		public final List<DirNode> top = new ArrayList<>();
		public final Map<String, String> attrs;

		public Org(Element e) {
			attrs = attributes(e);
			username = e.getAttribute("username");
			name = e.getAttribute("name");
			personal = e.getAttribute("access").equals("personal");
		}
	}

	/** A directory object: group (1), list (2), contact (3), family or household (4). */
	public static class DirNode {
		public final String id;
		public final int type;
		/** 241 for a household. */
		public final int contactType;
		public final Org org;
		/** A household's first child is its own contact. */
		public final List<DirNode> children = new ArrayList<>();
		/** A contact's fields by SIF name, in data order. */
		public final Map<String, Field> fields = new LinkedHashMap<>();
		public boolean visible;
		/** Account ids allowed to open this node; null means every account of the organisation. */
		public final Set<String> viewers;
		/** The account this contact belongs to, or null. */
		public Account owner;
		public final Map<String, String> attrs;

		DirNode(Element e, Org org) {
			attrs = attributes(e);
			this.org = org;
			id = e.getAttribute("id");
			type = NODE_TYPES.get(e.getNodeName());
			contactType = e.getNodeName().equals("household") ? 241 : 0;
			visible = !e.getAttribute("visible").equals("false");
			viewers = e.hasAttribute("viewers") ? new LinkedHashSet<>(Arrays.asList(e.getAttribute("viewers").split(" "))) : null;
			for (Element f : elements(e, "field"))
				fields.put(f.getAttribute("name"), new Field(f));
		}

		/** The name attribute, else FirstName and LastName, else the Name field. */
		public String name() {
			if (attrs.containsKey("name"))
				return attrs.get("name");
			String full = (value("FirstName") + " " + value("LastName")).trim();
			return full.isEmpty() ? value("Name") : full;
		}

		/** A field's value, or "". */
		public String value(String field) {
			Field f = fields.get(field);
			return f == null ? "" : f.value;
		}

		public boolean canView(Account a) {
			return viewers == null || viewers.contains(a.id);
		}
	}

	public static class Field {
		public String value;
		/** Label and display type for the details screen (e.g. "10:1=Male;2=Female"). */
		public String display;
		public String type;
		/** 1 shown to others, 1001 hidden. */
		public int permission;

		Field(Element e) {
			value = e.getTextContent();
			display = e.getAttribute("display");
			type = e.getAttribute("type");
			permission = e.hasAttribute("permission") ? Integer.parseInt(e.getAttribute("permission")) : 1;
		}

		public boolean visible() {
			return permission > 0 && permission != 1001;
		}
	}

	public static class Verification {
		public final String address;
		public String code;
		/** The device the code was sent for; only that device may use it. */
		public String deviceId;
		/** The account being validated, or null for an e-mail login (chosen at checkEmailCode). */
		public Account account;
		/** True when the code confirms a new phone number for account (updatePhoneNumber). */
		public boolean newPhone;
		/** Wrong codes so far; kept across new codes until a validation succeeds. */
		public int failures;

		public Verification(String address) {
			this.address = address;
		}
	}
}

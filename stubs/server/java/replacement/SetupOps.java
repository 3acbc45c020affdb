// Part of the replacement server standing in for the app's real server, which can't be had.
package replacement;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import replacement.State.Account;
import replacement.State.DirNode;
import replacement.State.Device;
import replacement.State.Org;
import replacement.State.Verification;

/**
 * Device set-up, login and account operations (protocol.md §3.1). A validation code is made
 * here, kept in State.verifications and sent through the gateway stand-in; a successful
 * validation or login binds the device and issues the credential the client then sends as
 * password.
 */
final class SetupOps {

	private static final String TOO_MANY = "failure;reason=too many failed attempts";
	private static final String UNKNOWN_APP = "failure;reason=unknown app";
	private static final String NEED_LOGIN = "failure;reason=need_userid_and_password_login";

	private final State state;

	private SetupOps(State state) {
		this.state = state;
	}

	static void register(Map<String, Handler> ops, State state) {
		SetupOps o = new SetupOps(state);
		ops.put("loginNewDevice3", o::loginNewDevice3);
		ops.put("connectNewDevice2", o::connectNewDevice2);
		ops.put("smsSendNewDevice", o::smsSendNewDevice);
		ops.put("updatePhoneNumber", o::updatePhoneNumber);
		ops.put("checkCode2", o::checkCode2);
		ops.put("connectByEmail", o::connectByEmail);
		ops.put("checkEmailCode", o::checkEmailCode);
		ops.put("changeDeviceId", o::changeDeviceId);
		ops.put("updateDeviceDetails2", o::updateDeviceDetails2);
		ops.put("isAlive2", o::isAlive2);
		ops.put("reportError", o::reportError);
	}

	/**
	 * The password arrives form-encoded. A device not yet bound to an account whose phone can take
	 * an SMS gets no credentials, only the phone number, so the client asks to validate it.
	 */
	private String loginNewDevice3(Request req, Session s) {
		if (!state.appOk(req.get("appId")))
			return UNKNOWN_APP;
		Account a = byUsername(req.get("userid"));
		String password = URLDecoder.decode(req.get("password"), StandardCharsets.UTF_8);
		if (a == null || !a.password.equals(password))
			return "failure;reason=no account for userid and password";
		Device d = state.devices.get(req.get("deviceId"));
		if ((d == null || d.account != a) && state.gateway.reachesPhone(a.phone))
			return "success;userid=;password=;phoneNumber=" + Xml.esc(a.phone) + ";name=" + Xml.esc(a.name);
		return loggedIn(a, req, true);
	}

	private String connectNewDevice2(Request req, Session s) {
		if (!state.appOk(req.get("appId")))
			return UNKNOWN_APP;
		String phone = req.get("phoneNumber");
		Account a = byPhone(phone);
		if (a == null)
			return "failure;reason=unknown_phone_number";
		if (a.loginBy.equals("password"))
			return NEED_LOGIN;
		String sent = sendCode(phone, a, false, req.get("deviceId"), true);
		return sent != null ? sent : "failure;reason=cant send sms";
	}

	/** Sends a code to the phone of the account a login found (the "approve" choice). */
	private String smsSendNewDevice(Request req, Session s) {
		String phone = req.get("phoneNumber");
		Account a = byPhone(phone);
		if (a == null)
			return "failure;reason=unknown_phone_number";
		String sent = sendCode(phone, a, false, req.get("deviceId"), true);
		return sent != null ? sent : "failure;reason=Cant send sms to:" + phone;
	}

	/** Sends a code to the new number; checkCode2 with it then moves the account to that number. */
	private String updatePhoneNumber(Request req, Session s) {
		Account a = byUsername(req.get("existingUsername"));
		if (a == null || !a.password.equals(req.get("existingPassword")))
			return "failure;reason=no account for userid and password";
		if (!a.phone.equals(req.get("prevPhoneNumber")))
			return "failure;reason=unknown_phone_number";
		String phone = req.get("newPhoneNumber");
		Account other = byPhone(phone);
		if (other != null && other != a)
			return "failure;reason=phone number in use";
		String sent = sendCode(phone, a, true, req.get("deviceId"), true);
		return sent != null ? sent : "failure;reason=cant send sms";
	}

	private String checkCode2(Request req, Session s) {
		if (!state.appOk(req.get("appId")))
			return UNKNOWN_APP;
		String phone = req.get("phoneNumber");
		Verification v = phone == null ? null : state.verifications.get(phone);
		String wrong = check(v, req);
		if (wrong != null)
			return wrong;
		state.verifications.remove(phone);
		if (v.newPhone)
			v.account.phone = phone;
		return loggedIn(v.account, req, false);
	}

	private String connectByEmail(Request req, Session s) {
		if (!state.appOk(req.get("appId")))
			return UNKNOWN_APP;
		String email = req.get("emailAddress");
		List<Candidate> all = candidates(email);
		if (all.isEmpty())
			return "failure;reason=unknown_email_address";
		if (logins(all).isEmpty())
			return NEED_LOGIN;
		String sent = sendCode(email, null, false, req.get("deviceId"), false);
		return sent != null ? sent : "failure;reason=cant send email";
	}

	/**
	 * With the right code and no loginContactId, several people behind the address get
	 * "success;multiple=" and the list; the client then sends the same code again with the chosen
	 * ContactId. A chosen contact that has no account gets a new one.
	 */
	private String checkEmailCode(Request req, Session s) {
		if (!state.appOk(req.get("appId")))
			return UNKNOWN_APP;
		String email = req.get("emailAddress");
		Verification v = email == null ? null : state.verifications.get(email);
		String wrong = check(v, req);
		if (wrong != null)
			return wrong;
		List<Candidate> logins = logins(candidates(email));
		String contactId = req.get("loginContactId");
		Candidate chosen = null;
		if (contactId == null || contactId.isEmpty()) {
			if (logins.size() > 1)
				return "success;multiple=" + Xml.esc(multipleXml(logins));
			chosen = logins.get(0);
		} else {
			for (Candidate c : logins)
				if (c.id().equals(contactId) || c.contacts.stream().anyMatch(n -> n.id.equals(contactId)))
					chosen = c;
			if (chosen == null)
				return "failure;reason=unknown contact";
		}
		state.verifications.remove(email);
		Account a = chosen.account != null ? chosen.account : newAccount(chosen.contacts.get(0), email);
		return loggedIn(a, req, true);
	}

	/** Moves a device record to its new id (ServerStore.getDeviceId's migration). */
	private String changeDeviceId(Request req, Session s) {
		if (!state.appOk(req.get("appId")))
			return UNKNOWN_APP;
		Device d = state.devices.remove(req.get("oldDeviceId"));
		if (d == null)
			return "failure;reason=unknown device";
		d.id = req.get("deviceId");
		d.phone = req.get("phoneNumber");
		state.devices.put(d.id, d);
		return "success";
	}

	private String updateDeviceDetails2(Request req, Session s) {
		if (!state.appOk(req.get("appId")))
			return UNKNOWN_APP;
		Device d = state.devices.get(req.get("deviceId"));
		if (d == null)
			return "failure;reason=unknown device";
		d.phone = req.get("phoneNumber");
		d.details.put(req.get("keywords"), req.get("values"));
		return "success";
	}

	private String isAlive2(Request req, Session s) {
		if (!state.appOk(req.get("appId")))
			return UNKNOWN_APP;
		Device d = state.devices.get(req.get("deviceId"));
		if (d == null)
			return "failure;reason=unknown device";
		d.lastAlive = System.currentTimeMillis();
		return "success";
	}

	/** The error text comes in the appId parameter. */
	private String reportError(Request req, Session s) {
		state.errorReports.add(req.get("appId"));
		return "success";
	}

	/**
	 * Makes a code for the phone number or e-mail address and sends it. Returns "success", the
	 * too-many answer when the address is locked, or null when the gateway can't reach it.
	 */
	private String sendCode(String address, Account a, boolean newPhone, String deviceId, boolean bySms) {
		Verification v = state.verifications.computeIfAbsent(address, Verification::new);
		if (v.failures >= state.maxFailedAttempts)
			return TOO_MANY;
		String code = state.newCode();
		String text = "Your validation code is " + code;
		if (!(bySms ? state.gateway.sms(address, text) : state.gateway.email(address, text)))
			return null;
		v.code = code;
		v.deviceId = deviceId;
		v.account = a;
		v.newPhone = newPhone;
		return "success";
	}

	/** Null when the request's code is right for the pending validation, else the failure reply. */
	private String check(Verification v, Request req) {
		if (v == null || v.code == null)
			return "failure;reason=no validation pending";
		if (v.failures >= state.maxFailedAttempts)
			return TOO_MANY;
		if (!v.code.equals(req.get("code")) || !Objects.equals(v.deviceId, req.get("deviceId"))) {
			v.failures++;
			return v.failures >= state.maxFailedAttempts ? TOO_MANY : "failure;reason=wrong validation code";
		}
		return null;
	}

	private String loggedIn(Account a, Request req, boolean withPhone) {
		String credential = state.bind(a, req.get("deviceId"), req.get("appId"));
		return "success;userid=" + a.id + ";password=" + credential
				+ (withPhone ? ";phoneNumber=" + Xml.esc(a.phone) : "") + ";name=" + Xml.esc(a.name);
	}

	private Account byUsername(String username) {
		for (Account a : state.accounts.values())
			if (a.username != null && !a.username.isEmpty() && a.username.equals(username))
				return a;
		return null;
	}

	private Account byPhone(String phone) {
		for (Account a : state.accounts.values())
			if (a.phone.equals(phone))
				return a;
		return null;
	}

	/** One person behind an e-mail address: an account with its contacts, or a contact with no account. */
	private record Candidate(Account account, List<DirNode> contacts) {
		String id() {
			return contacts.isEmpty() ? account.id : contacts.get(0).id;
		}

		String fullName() {
			return account != null ? account.name : contacts.get(0).name();
		}
	}

	/** Accounts with this e-mail or with contacts that have it, then such contacts with no account. */
	private List<Candidate> candidates(String email) {
		List<Candidate> result = new ArrayList<>();
		for (Account a : state.accounts.values()) {
			List<DirNode> matching = a.contacts.stream().filter(n -> hasEmail(n, email)).toList();
			if (!matching.isEmpty() || a.email.equalsIgnoreCase(email))
				result.add(new Candidate(a, matching.isEmpty() ? a.contacts : matching));
		}
		for (DirNode n : state.nodes.values())
			if (n.type == 3 && n.owner == null && hasEmail(n, email))
				result.add(new Candidate(null, List.of(n)));
		return result;
	}

	/** The candidates that may log in by e-mail. */
	private static List<Candidate> logins(List<Candidate> candidates) {
		return candidates.stream().filter(c -> c.account == null || !c.account.loginBy.equals("password")).toList();
	}

	private static boolean hasEmail(DirNode n, String email) {
		return n.value("Email1Address").equalsIgnoreCase(email) || n.value("Email2Address").equalsIgnoreCase(email);
	}

	/** The list SetupContactSelectionParser reads: one Contact per candidate, a Name per organisation. */
	private static String multipleXml(List<Candidate> candidates) {
		StringBuilder b = new StringBuilder("<Contacts>");
		for (Candidate c : candidates) {
			b.append("<Contact><ContactId>").append(Xml.esc(c.id())).append("</ContactId><FullName>").append(Xml.esc(c.fullName()))
					.append("</FullName><IsUser>").append(c.account != null ? "True" : "False").append("</IsUser><Instances>");
			Set<Org> orgs = new LinkedHashSet<>();
			for (DirNode n : c.contacts)
				orgs.add(n.org);
			for (Org org : orgs)
				b.append("<Name>").append(Xml.esc(org.name)).append("</Name>");
			b.append("</Instances></Contact>");
		}
		return b.append("</Contacts>").toString();
	}

	/** An account for a contact that had none; its phone is the contact's mobile, else an EMAIL marker. */
	private Account newAccount(DirNode contact, String email) {
		int id = 0;
		for (String key : state.accounts.keySet())
			id = Math.max(id, Integer.parseInt(key));
		String mobile = contact.value("MobileTelephoneNumber");
		Account a = new Account(String.valueOf(id + 1), mobile.isEmpty() ? "EMAIL:" + email : mobile, email, contact.name());
		a.contacts.add(contact);
		contact.owner = a;
		state.accounts.put(a.id, a);
		return a;
	}
}

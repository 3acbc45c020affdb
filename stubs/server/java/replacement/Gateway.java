// Part of the replacement server standing in for the app's real server, which can't be had.
package replacement;

/**
 * Stand-in for the SMS and e-mail gateways: a message to an address it can reach is written to
 * stdout; for any other address it reports failure and sends nothing.
 */
public class Gateway {

	/** An international number: "+" and 8 to 15 digits. */
	public boolean reachesPhone(String phone) {
		return phone != null && phone.matches("\\+[1-9][0-9]{7,14}");
	}

	public boolean reachesEmail(String address) {
		return address != null && address.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	public boolean sms(String phone, String text) {
		if (!reachesPhone(phone))
			return false;
		System.out.println("[gateway] SMS to " + phone + ": " + text);
		return true;
	}

	public boolean email(String address, String text) {
		if (!reachesEmail(address))
			return false;
		System.out.println("[gateway] e-mail to " + address + ": " + text);
		return true;
	}
}

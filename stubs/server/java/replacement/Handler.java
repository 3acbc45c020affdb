// Part of the replacement server standing in for the app's real server, which can't be had.
package replacement;

/**
 * One SOAP operation. An area class registers its handlers by operation name (see
 * ReplacementServer's constructor).
 */
public interface Handler {

	/**
	 * Returns the reply without the "result=" prefix and ";;" suffix, e.g. "success;xml=..." or
	 * "failure;reason=...". Text the client XML-decodes must be escaped once with Xml.esc.
	 */
	String handle(Request req, Session s);
}

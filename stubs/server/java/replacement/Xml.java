// Part of the replacement server standing in for the app's real server, which can't be had.
package replacement;

/**
 * The escaping of replies. The client XML-decodes once (Utility.decodeXML and the like) the
 * payload after "xml=" and the whole of a key=value reply, so that text is escaped once here: an
 * XML payload is built with its values escaped as usual and then escaped as a whole, e.g.
 * "success;xml=" + Xml.esc("<Objects>...</Objects>"). The SOAP envelope escapes the result text
 * once more. Values of key=value replies must not hold ';' or '='.
 */
public final class Xml {

	private Xml() {
	}

	/** Escapes &amp;, &lt;, &gt; and &quot; (values go in text or in double-quoted attributes). */
	public static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

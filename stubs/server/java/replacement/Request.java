// Part of the replacement server standing in for the app's real server, which can't be had.
package replacement;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/** One SOAP request: the operation and its parameters by local name. */
public class Request {

	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public final String op;
	private final Map<String, String> params = new HashMap<>();

	/**
	 * The operation is the first child element of Body, or else the last part of SOAPAction.
	 * Types are ignored; a parameter sent as i:null="true" reads as null.
	 */
	Request(byte[] body, String soapAction) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
		Element call = null;
		for (Element e : State.elements(envelope, null))
			if (e.getLocalName().equals("Body") && !State.elements(e, null).isEmpty())
				call = State.elements(e, null).get(0);
		if (call == null) {
			String action = soapAction.replace("\"", "");
			op = action.substring(action.lastIndexOf('/') + 1);
			return;
		}
		op = call.getLocalName();
		List<Element> children = State.elements(call, null);
		for (Element p : children)
			params.put(p.getLocalName(), p.getAttributeNS(XSI, "null").equals("true") ? null : p.getTextContent());
	}

	/** The parameter's text, or null when it was sent as null or not at all. */
	public String get(String name) {
		return params.get(name);
	}
}

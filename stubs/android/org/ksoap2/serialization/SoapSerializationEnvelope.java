// Stand-in replacement for the ksoap2 library, written for this project.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A SOAP 1.1 envelope. The request is written with an i:type on each parameter from its Java class;
 * the reply's result is the text of the one element inside the Body's first element.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	/** When true the method element takes the namespace as its default one, the .NET way. */
	public boolean dotNet;
	private SoapObject bodyOut;
	private Object response;

	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = (SoapObject) soapObject;
	}

	public Object getResponse() {
		return response;
	}

	@Override
	public String write() {
		StringBuilder xml = new StringBuilder("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\""
				+ " xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Header /><v:Body>");
		String tag = dotNet ? bodyOut.name : "n0:" + bodyOut.name;
		xml.append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"").append(escape(bodyOut.namespace))
				.append("\" id=\"o0\" c:root=\"1\">");
		for (int i = 0; i < bodyOut.propertyNames.size(); i++) {
			String name = bodyOut.propertyNames.get(i);
			Object value = bodyOut.propertyValues.get(i);
			if (value == null) {
				xml.append('<').append(name).append(" i:null=\"true\" />");
				continue;
			}
			String type = value instanceof Integer ? "int" : value instanceof Long ? "long"
					: value instanceof Boolean ? "boolean" : "string";
			xml.append('<').append(name).append(" i:type=\"d:").append(type).append("\">")
					.append(escape(value.toString())).append("</").append(name).append('>');
		}
		xml.append("</").append(tag).append("></v:Body></v:Envelope>\r\n");
		return xml.toString();
	}

	@Override
	public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		response = null;
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("Body")) {
				// the method's response element, then the result element inside it
				if (parser.nextTag() == XmlPullParser.START_TAG && parser.nextTag() == XmlPullParser.START_TAG)
					response = new SoapPrimitive(parser.nextText());
				return;
			}
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

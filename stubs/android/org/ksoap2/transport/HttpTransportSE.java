// Stand-in replacement for the ksoap2 library, written for this project.
package org.ksoap2.transport;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Posts a SOAP envelope over HTTP and hands the reply back to the envelope. */
public class HttpTransportSE {
	private final String url;
	private final int timeout;
	/** When true, the reply's body is kept in responseDump. */
	public boolean debug;
	/**
	 * With debug set, this stub keeps only the reply text in responseDump, whereas ksoap2's
	 * transport also keeps the request envelope in requestDump, which has no counterpart here.
	 */
	public String responseDump;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	/** Sends the envelope with the given headers and returns the reply's headers, one per value. */
	public List<HeaderProperty> call(String soapAction, SoapEnvelope envelope, List<HeaderProperty> headers)
			throws IOException, XmlPullParserException {
		byte[] request = envelope.write().getBytes("UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("SOAPAction", soapAction);
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		for (HeaderProperty header : headers)
			connection.setRequestProperty(header.getKey(), header.getValue());
		connection.setFixedLengthStreamingMode(request.length);
		try {
			OutputStream out = connection.getOutputStream();
			out.write(request);
			out.close();
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP request failed, HTTP status: " + status);
			List<HeaderProperty> responseHeaders = new ArrayList<HeaderProperty>();
			for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet())
				for (String value : entry.getValue())
					responseHeaders.add(new HeaderProperty(entry.getKey(), value));
			byte[] reply = read(connection.getInputStream());
			if (debug)
				responseDump = new String(reply, "UTF-8");
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new ByteArrayInputStream(reply), null);
			envelope.parse(parser);
			return responseHeaders;
		}
		finally {
			connection.disconnect();
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; )
			bytes.write(buffer, 0, n);
		in.close();
		return bytes.toByteArray();
	}
}

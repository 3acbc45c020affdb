// Stand-in replacement for the ksoap2 library, written for this project.
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/** A SOAP envelope that writes its request and reads its reply. */
public abstract class SoapEnvelope {
	public static final int VER11 = 110;

	/** The whole request envelope as XML text. */
	public abstract String write();

	/** Reads the reply envelope from a parser set on its start. */
	public abstract void parse(XmlPullParser parser) throws IOException, XmlPullParserException;
}

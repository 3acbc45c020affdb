/*
 * Reads an XML list of sent messages into Message objects with a SAX handler whose flags mark
 * which element's text is being collected into one shared StringBuilder. startElement creates a
 * Message at each MESSAGE tag and adds it to the result at once. SUBJECT, SENTTO, ATTACHMENT and
 * BODY each start a new buffer, characters fills it, and endElement stores it into the current
 * message. Markup found inside BODY is written back into the buffer as text. Any parse failure is
 * swallowed, so the caller gets the messages read up to that point.
 */
package com.obledor.smartphone.XML;

import android.util.Log;

import com.obledor.smartphone.MainApp;
import com.obledor.smartphone.Message;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SentParser extends BaseMessagesParser {

	public SentParser(String inputString) {
		super(inputString);
	}

	public List<Message> parse() {
		List<Message> messages = new ArrayList<Message>();

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			DefaultHandler dh = new DefaultHandler() {

				// characters tests bBody first, so while a body is open every text chunk goes to
				// it whatever other flag is also set.
				boolean bBody = false, bSubject = false, bSentTo = false, bAttachment = false, 
						isPlainText = false;
				Message msg = null;
				Message.Attachment attachment = null;
				StringBuilder text = null; // text of the element being read

				public void startElement(String uri, String localName, String qName, Attributes attributes)
						throws SAXException {

					if (qName.equalsIgnoreCase("SUBJECT")) {
						bSubject = true;
						text = new StringBuilder();
					}

					if (qName.equalsIgnoreCase("SENTTO")) {
						bSentTo = true;
						text = new StringBuilder();
					}
					
					if (qName.equalsIgnoreCase("ATTACHMENT")) {
						bAttachment = true;
						text = new StringBuilder();
						// Attachment is an inner class of Message, so an ATTACHMENT must come
						// after a MESSAGE start; with msg still null this throws and parsing stops
						// through the catch below.
						attachment = msg.new Attachment();
						
						String value = attributes.getValue("id");
						if (value != null && value.length() > 0)
							attachment.setId(value);

						value = attributes.getValue("size");
						// A size that is not a decimal int throws NumberFormatException, which
						// also ends the parse through the catch.
						if (value != null && value.length() > 0)
							attachment.setSize(Integer.parseInt(value));
						
						value = attributes.getValue("type");
						if (value != null && value.length() > 0)
							attachment.setType(value);
						
						value = attributes.getValue("url");
						if (value != null && value.length() > 0)
							attachment.setUrl(value);
					}
					
					// markup inside the body is kept as text
					if (bBody) {
						// This test runs before the BODY check below, so the BODY tag itself is
						// never copied: for <BODY><b x="1">hi</b></BODY> the buffer ends as <b
						// x="1">hi</b>.
						text.append("<").append(qName);
						for( int i=0; i<attributes.getLength(); ++i)
							text.append(" ").append(attributes.getQName(i)).append("=").
								append('"').append(attributes.getValue(i)).append('"');
						text.append(">");
					}
					

					if (qName.equalsIgnoreCase("BODY")) {
						text = new StringBuilder();
						bBody = true;
					}

					if (qName.equalsIgnoreCase("MESSAGE")) {
						msg = new Message();
						// The flag is reset for each message, so a missing plain_text attribute
						// means a full body; only the value Yes, in any case, marks the body as
						// plain.
						isPlainText = false;

						String value = attributes.getValue("sent");
						if (value != null && value.length() > 0)
							msg.setInternalDate(Long.parseLong(value));
						
						value = attributes.getValue("id");
						if (value != null && value.length() > 0)
							msg.setId(value);
			
						value = attributes.getValue("recipient_key");
						if (value != null && value.length() > 0)
							msg.setRecipientKey(value);

						value = attributes.getValue("perform");
						if (value != null && value.length() > 0)
							msg.setPerform(value);
				
						value = attributes.getValue("plain_text");	
						if(value != null && value.length() > 0) {
							if(value.equalsIgnoreCase("Yes")) {
								isPlainText = true;
							}
						} 				
						
			
						messages.add(msg);
					}
				}

				public void endElement(String uri, String localName, String qName) throws SAXException {

					if (qName.equalsIgnoreCase("MESSAGE")) {
						// Nothing is left to finish, because the message was already added to the
						// list when it started.
						return;
					}

					if (qName.equalsIgnoreCase("SUBJECT")) {
						bSubject = false;
						msg.setSubject(text.toString());
						return;
					}


					if (qName.equalsIgnoreCase("SENTTO")) {
						bSentTo = false;
						msg.setSentTo(text.toString());
						return;
					}
					
					
					if (qName.equalsIgnoreCase("ATTACHMENT")) {
						// The element's text becomes the attachment's name; its id, size, type and
						// url were already taken from the start tag.
						attachment.setName(text.toString());
						msg.addAttachment(attachment);
						bAttachment = false;
						return;
					}

					if (qName.equalsIgnoreCase("BODY")) {
						
						Log.d("Com4Com", "SentParser: Body:"+text.toString());
						Log.d("Com4Com", "SentParser: isPlainText:"+isPlainText);
						
						// Plain-text bodies are stored as the short body, and all others as the
						// full body.
						if(isPlainText) {
							msg.setShortBody(text.toString());
						}
						else {
							msg.setFullBody(text.toString());
						}
						bBody = false;
						return;
					}
					
					if (bBody) {
						// Closing tags of markup nested in the body are echoed, so the copied
						// markup stays balanced.
						text.append("</").append(qName).append(">");
					}
				}

				public void characters(char[] ch, int start, int length) throws SAXException {
					// SAX may split one element's text across several calls, so each chunk is
					// appended rather than assigned.
					String s = new String(ch, start, length);

					if (bBody) {
						text.append(s);
						return;
					}

					if (bSubject) {
						text.append(s);
						return;
					}

					if (bSentTo) {
						text.append(s);
						return;
					}
					
					if (bAttachment) {
						text.append(s);
						return;
					}
				}
			};
			sp.parse(getInputStream(), dh);
		} catch (Exception e) {
			if (MainApp.DEBUG) {
				Log.v("Com4Com", "Cannot parse xml from server");
			}
		}

		return messages;
	}

}

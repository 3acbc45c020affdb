/*
 * Reads an XML list of subjects into Topic objects with a SAX handler. A Topic is created and
 * added to the result at each Subject start. Its numeric id is taken from the first text chunk
 * after a SubjectId start, and its name is gathered from the text after a Name start until the
 * next end tag. Errors are swallowed, leaving the topics read so far.
 */
package com.obledor.smartphone.XML;

import android.util.Log;

import com.obledor.smartphone.MainApp;
import com.obledor.smartphone.Topic;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TopicsParser extends BaseMessagesParser {

	public TopicsParser(String inputString) {
		super(inputString);
	}

	public List<Topic> parse()  {

		final List<Topic> topics = new ArrayList<Topic>();

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			DefaultHandler dh = new DefaultHandler() {

				boolean bSubjects = false, bSubject = false, bSubjectId = false, 
						bName = false;
				
				Topic currentTopic = null;
				String name = "";

				public void startElement(String uri, String localName, String qName, Attributes attributes)
						throws SAXException {

					if (qName.equalsIgnoreCase("Subjects")) 
						bSubjects = true;
					

					if (qName.equalsIgnoreCase("Subject")) {
						bSubject = true;
						currentTopic = new Topic();
						// Added before its children are read, so a topic whose id or name fails to
						// parse still appears in the list.
						topics.add(currentTopic);
					}

					if (qName.equalsIgnoreCase("SubjectId")) 
						bSubjectId = true;
			

					if (qName.equalsIgnoreCase("Name")) {
						bName = true;
						name = "";
					}
				}

				public void endElement(String uri, String localName, String qName) throws SAXException {

					if (bName) {
						bName = false;
						currentTopic.setName(name);
					}

				}

				public void characters(char[] ch, int start, int length) throws SAXException {
					String s = new String(ch, start, length);

					if (bSubjectId) {
						bSubjectId = false;
						// The flag is cleared on the first chunk, so the whole id must arrive in
						// that one chunk; text that is not a decimal long throws and ends the
						// parse.
						currentTopic.setSubjectId(Long.parseLong(s));
					}

					if (bName) {
						name += s;
					}

					if (bSubject) {
						bSubject = false;
					}

					if (bSubjects) {
						bSubjects = false;
					}
				}
			};
			sp.parse(getInputStream(), dh);
			
		} catch (Exception e) {
			if (MainApp.DEBUG) {
				Log.v("Com4Com", "Cannot parse xml from server");
			}
		}

		return topics;
	}
}

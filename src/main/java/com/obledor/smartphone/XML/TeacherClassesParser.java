/*
 * Walks a teacher's class list XML with a pull parser and builds one TeachersClass per Class
 * element, setting its teacher id, list name and list id from the text of those child elements as
 * each closes. Tags match in any case.
 */
package com.obledor.smartphone.XML;

import com.obledor.smartphone.TeachersClass;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class TeacherClassesParser {
			
	static final String KEY_CLASS = "Class"; // parent XML node
	static final String KEY_TEACHER_ID = "TeacherId";
	static final String KEY_NAME = "ClassListName";
	static final String KEY_CLASS_ID = "ClassListId";
	
	
	/**
	 * Returns every Class whose closing tag was reached before an error; the error itself is only
	 * printed.
	 */
	public static List<TeachersClass> getListOfClasses(String xml) {

		List<TeachersClass> listTeachersClass = new ArrayList<TeachersClass>();

		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setInput(new StringReader(xml));

			int eventType = parser.getEventType();

			TeachersClass currentItem = null;
			// Holds the text of the element last started; it is cleared at each start tag, so an
			// empty element such as <TeacherId/> is given "".
			String text = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {

				String name = parser.getName();

				switch (eventType) {
					case XmlPullParser.START_TAG:

						text = "";

						if (name.equalsIgnoreCase(KEY_CLASS)) {
							currentItem = new TeachersClass();
						}
						
						break;

					case XmlPullParser.TEXT:

						text = parser.getText();

						break;

					case XmlPullParser.END_TAG:

						// A class is added at its end, after its children were set; a child
						// element met before the first Class finds a null item, which ends parsing
						// through the catch.
						if (name.equalsIgnoreCase(KEY_CLASS)) {
							listTeachersClass.add(currentItem);
						}
						
						if (name.equalsIgnoreCase(KEY_TEACHER_ID)) {
							currentItem.setTeacherId(text);
						}
						
						if (name.equalsIgnoreCase(KEY_NAME)) {
							currentItem.setName(text);
						}
						
						if (name.equalsIgnoreCase(KEY_CLASS_ID)) {
							currentItem.setClassId(text);
						}
						
						break;
				}

				eventType = parser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return listTeachersClass;
	}
}

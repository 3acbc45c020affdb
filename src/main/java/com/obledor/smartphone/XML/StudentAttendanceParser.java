/*
 * Walks an attendance XML string with a pull parser and builds one StudentAttendanceObj per
 * Student element, filling its id and name from the child elements' text at their end tags. A
 * student is added to the list when its closing tag is reached, and any error is printed, leaving
 * the list as built so far.
 */
package com.obledor.smartphone.XML;

import com.obledor.smartphone.StudentAttendanceObj;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class StudentAttendanceParser {
			
	static final String KEY_STUDENT = "Student"; // parent XML node
	static final String KEY_STUDENT_ID = "StudentId";
	static final String KEY_STUDENT_NAME = "StudentName";

	public static List<StudentAttendanceObj> getListOfStudentsAttendance(String xml) {

		List<StudentAttendanceObj> listStudent = new ArrayList<StudentAttendanceObj>();

		try {
			XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setInput(new StringReader(xml));

			int eventType = parser.getEventType();

			StudentAttendanceObj currentItem = null;
			// Holds the text of the element last started; it is cleared at each start tag, so an
			// empty element such as <StudentId/> is given "".
			String text = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {

				// The name is only read in the start and end tag cases; for text events the parser
				// reports no tag name.
				String name = parser.getName();

				switch (eventType) {
					case XmlPullParser.START_TAG:

						text = "";

						if (name.equalsIgnoreCase(KEY_STUDENT)) {
							currentItem = new StudentAttendanceObj();
						}
						
						break;

					case XmlPullParser.TEXT:

						// Each text event replaces the held text rather than adding to it.
						text = parser.getText();

						break;

					case XmlPullParser.END_TAG:

						if (name.equalsIgnoreCase(KEY_STUDENT)) {
							listStudent.add(currentItem);
						}
						
						if (name.equalsIgnoreCase(KEY_STUDENT_ID)) {
							currentItem.setStudentContactId(text);
						}
						
						if (name.equalsIgnoreCase(KEY_STUDENT_NAME)) {
							currentItem.setStudentName(text);
						}
						
						break;
				}

				eventType = parser.next();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return listStudent;
	}
}

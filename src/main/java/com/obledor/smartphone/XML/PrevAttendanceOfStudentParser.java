/*
 * Turns an XML string of Student elements into a list of PrevAttendanceOfStudentObj, one per
 * Student, using a pull-parser loop. Each start tag clears the text holder, TEXT events fill it,
 * and each end tag copies it into the current object by tag name, matched ignoring case.
 */
package com.obledor.smartphone.XML;

import com.obledor.smartphone.PrevAttendanceOfStudentObj;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PrevAttendanceOfStudentParser {
	
	static final String KEY_STUDENT = "Student";
	static final String KEY_STUDENT_ID = "StudentId";
	static final String KEY_STUDENT_NAME = "StudentName";
	static final String KEY_STUDENT_ATTENDANCE = "StudentAttendance";

	/**
	 * On any parse error the stack trace is printed and the list built so far is returned. Fields
	 * that close after a Student has closed still write into that already-added object until a new
	 * Student starts.
	 */
	public static List<PrevAttendanceOfStudentObj> getListOfStudentsAttendance(String xmlInStringFormat) {
		List<PrevAttendanceOfStudentObj> prevAttendanceOfStudentList = new ArrayList<PrevAttendanceOfStudentObj>();

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();  
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xmlInStringFormat));

			int eventType = xpp.getEventType();  
			String txt = "";
			PrevAttendanceOfStudentObj prevAttendanceOfStudentObj = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {

				// getName is null for TEXT events, but name is only compared in the tag branches.
				String name=xpp.getName();

				switch (eventType){  
				case XmlPullParser.START_TAG:
					// Clearing here means an element with no text stores "" rather than the text
					// of the previous element.
					txt = "";
					if (name.equalsIgnoreCase(KEY_STUDENT)) {
						prevAttendanceOfStudentObj = new PrevAttendanceOfStudentObj();
					}
					break;

				case XmlPullParser.TEXT:  
					txt = xpp.getText();
					break;

				case XmlPullParser.END_TAG:
					if (name.equalsIgnoreCase(KEY_STUDENT)) {
						prevAttendanceOfStudentList.add(prevAttendanceOfStudentObj);
					}
					if (name.equalsIgnoreCase(KEY_STUDENT_ID)) {
						prevAttendanceOfStudentObj.setStudentId(txt);
					}
					if (name.equalsIgnoreCase(KEY_STUDENT_NAME)) {
						prevAttendanceOfStudentObj.setStudentName(txt);
					}
					if (name.equalsIgnoreCase(KEY_STUDENT_ATTENDANCE)) {
						prevAttendanceOfStudentObj.setStudentAttendance(txt);
					}

					break;  
				}  

				eventType = xpp.next(); 
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return prevAttendanceOfStudentList;  
	}

}

/*
 * Turns an XML string of Lesson elements into a list of PrevLessonObj, one per Lesson, using a
 * pull-parser loop. A start tag clears the text holder, TEXT events fill it, and each end tag
 * copies it by tag name, ignoring case, into the lesson opened last.
 */
package com.obledor.smartphone.XML;

import com.obledor.smartphone.PrevLessonObj;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PrevLessonsParser {

	static final String KEY_LESSON = "Lesson";
	static final String KEY_ID = "Id";
	static final String KEY_PIN = "Pin";
	/**
	 * The lesson name is read from the ClassListName element.
	 */
	static final String KEY_NAME = "ClassListName";
	static final String KEY_CLASS_LIST_ID = "ClassListId";
	static final String KEY_CLASS_HOURS = "ClassHours";
	static final String KEY_TIME_STAMP = "TimeStamp";


	/**
	 * For example <Lesson><Id>4</Id><Pin>9</Pin></Lesson> yields one PrevLessonObj with id "4" and
	 * pin "9", stored as strings without conversion. On a parse error the stack trace is printed
	 * and the lessons already closed are returned.
	 */
	public static List<PrevLessonObj> getListOfPrevLessons(String xmlInStringFormat) {
		List<PrevLessonObj> prevLessonsList = new ArrayList<PrevLessonObj>();

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();  
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xmlInStringFormat));

			int eventType = xpp.getEventType();  
			String txt = "";
			PrevLessonObj prevLessonObj = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {

				String name=xpp.getName();

				switch (eventType){  
				case XmlPullParser.START_TAG:
					// Clearing here means an element with no text stores "" rather than the text
					// of the previous element.
					txt = "";
					if (name.equalsIgnoreCase(KEY_LESSON)) {
						prevLessonObj = new PrevLessonObj();
					}
					break;

				case XmlPullParser.TEXT:  
					txt = xpp.getText();
					break;

				case XmlPullParser.END_TAG:
					if (name.equalsIgnoreCase(KEY_LESSON)) {
						prevLessonsList.add(prevLessonObj);
					}

					if (name.equalsIgnoreCase(KEY_ID)) {
						prevLessonObj.setId(txt);
					}
					if (name.equalsIgnoreCase(KEY_PIN)) {
						prevLessonObj.setPin(txt);
					}
					if (name.equalsIgnoreCase(KEY_NAME)) {
						prevLessonObj.setClassListName(txt);
					}
					if (name.equalsIgnoreCase(KEY_CLASS_LIST_ID)) {
						prevLessonObj.setClassListId(txt);
					}
					if (name.equalsIgnoreCase(KEY_CLASS_HOURS)) {
						prevLessonObj.setClassHours(txt);
					}
					if (name.equalsIgnoreCase(KEY_TIME_STAMP)) {
						prevLessonObj.setTimeStamp(txt);
					}

					break;  
				}  

				eventType = xpp.next(); 
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		return prevLessonsList;  
	}

}

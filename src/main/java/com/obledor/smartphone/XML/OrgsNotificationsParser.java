/*
 * Turns an XML reply that lists organizations and their notification subjects into a map from each
 * organization's username to an OrgNotifications holding its subjects. The SAX handler keeps one
 * flag per element. A start tag raises its flag and empties the shared text buffer, characters
 * appends to that buffer, and the next end tag writes the buffer into the current OrgNotification
 * or OrgNotifications and lowers the flag. A subject is attached to its organization when SUBJECT
 * closes, and the organization goes into the map when ORGANIZATION closes, so both objects must be
 * open before their child fields close.
 */
package com.obledor.smartphone.XML;

import android.util.Log;

import com.obledor.smartphone.MainApp;
import com.obledor.smartphone.OrgNotification;
import com.obledor.smartphone.OrgNotifications;
import com.obledor.smartphone.Utility;

import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The XML text is passed to the constructor and read back through getInputStream during parse.
 */
public class OrgsNotificationsParser extends BaseMessagesParser {

	public OrgsNotificationsParser(String content) {
		super(content);
	}
	
	/**
	 * Builds a new map on every call. Any exception from the parser or from a number conversion
	 * ends the parse, for example a SOUNDID of "abc" making Integer.valueOf throw. The exception
	 * is logged only when MainApp.DEBUG is set, and the map is returned holding just the
	 * organizations already closed.
	 */
	public HashMap<String,OrgNotifications> parse(){
		final HashMap<String,OrgNotifications> orgsNotifications = new HashMap<String,OrgNotifications>();
		try {
			/** Handling XML */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
				
			DefaultHandler handler = new DefaultHandler() {
				
				boolean bOrganizations = false;
				boolean bOrganization = false;
				boolean bUsername = false;
				boolean bOrgName = false;
				boolean bSubjects = false;
				boolean bSubject = false;
				boolean bSubjectId = false;
				boolean bSubjectName = false;
				boolean bSubjectDesc = false;
				boolean bContactIds = false;
				boolean bIsSubscribed = false;
				boolean bNotificationId = false;
				boolean bPerformNotification = false;
				boolean bPerform = false;
				boolean bPlanStatus = false;
				boolean bSoundId = false;
				boolean bVibrateId = false;
				
				// Holds the value of the last PERFORM element, and routes each later SOUNDID and
				// PLANSTATUS to the SMS setters when it equals "SMS" and to the email setters
				// otherwise. It is not cleared between subjects, and it stays "" until a PERFORM
				// closes, so values that come before any PERFORM go to the email setters.
				String perform = "";
				
				// Text gathered since the most recent recognized start tag; it is reset on those
				// start tags but not on end tags.
				String content = "";
				
				// The organization and subject being filled; each is replaced on its ORGANIZATION
				// or SUBJECT start tag and is null before the first one.
				OrgNotifications currentOrgNotifications = null;
				OrgNotification currentNotification = null;
				
				// Tag names are matched ignoring case, so "subjectid" and "SubjectId" both count.
				// Each recognized tag starts a fresh buffer and raises its flag, while
				// unrecognized tags leave the buffer and flags untouched.
				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes)
						throws SAXException {
					if (qName.equalsIgnoreCase("ORGANIZATIONS")) {
						content = "";
						bOrganizations = true;
					}
					
					if (qName.equalsIgnoreCase("ORGANIZATION")) {
						content = "";
						bOrganization = true;
						currentOrgNotifications = new OrgNotifications();
					}
					
					if (qName.equalsIgnoreCase("USERNAME")) {
						content = "";
						bUsername = true;
					}
					
					if (qName.equalsIgnoreCase("ORGNAME")) {
						content = "";
						bOrgName = true;
					}
					
					if (qName.equalsIgnoreCase("SUBJECTS")) {
						content = "";
						bSubjects = true;
					}
					
					if (qName.equalsIgnoreCase("SUBJECT")) {
						content = "";
						bSubject = true;
						currentNotification = new OrgNotification();
					}
					
					if (qName.equalsIgnoreCase("SUBJECTID")) {
						content = "";
						bSubjectId = true;
					}
					
					if (qName.equalsIgnoreCase("SUBJECTNAME")) {
						content = "";
						bSubjectName = true;
					}
					
					if (qName.equalsIgnoreCase("SUBJECTDESCRIPTION")) {
						content = "";
						bSubjectDesc = true;
					}
					
					if (qName.equalsIgnoreCase("CONTACTIDS")) {
						content = "";
						bContactIds = true;
					}
					
					if (qName.equalsIgnoreCase("ISSUBSCRIBED")) {
						content = "";
						bIsSubscribed = true;
					}
					
					if (qName.equalsIgnoreCase("NOTIFICATIONID")) {
						content = "";
						bNotificationId = true;
					}
					
					if (qName.equalsIgnoreCase("PerformNotification")) {
						content = "";
						bPerformNotification = true;
					}
					
					if (qName.equalsIgnoreCase("PERFORM")) {
						content = "";
						bPerform = true;
					}
					
					if (qName.equalsIgnoreCase("PLANSTATUS")) {
						content = "";
						bPlanStatus = true;
					}
					
					if (qName.equalsIgnoreCase("SOUNDID")) {
						content = "";
						bSoundId = true;
					}
					
					if (qName.equalsIgnoreCase("VIBRATEID")) {
						content = "";
						bVibrateId = true;
					}
						
				}
	
				// Acts on whichever flags are raised rather than on qName, so the buffer goes to
				// the field whose start tag came last. For example <SUBJECTID>12</SUBJECTID>
				// leaves content "12" with bSubjectId set, so this end tag calls setSubjectId(12).
				// Container flags such as bSubject are lowered at the first end tag of any kind.
				@Override
				public void endElement(String uri, String localName, String qName)
						throws SAXException {
					
					if(bVibrateId){
						bVibrateId = false;
						currentNotification.setVibrateId(Integer.valueOf(content));
					}
					
					if(bPerform){
						bPerform = false;
						perform = content;
					}
					
					if(bSoundId){
						bSoundId = false;
						// With perform "SMS" and content "3" this calls setSmsSoundId(3); any
						// other perform value calls setEmailSoundId(3).
						if(perform.equals("SMS")){
							currentNotification.setSmsSoundId(Integer.valueOf(content));
						}else{
							currentNotification.setEmailSoundId(Integer.valueOf(content));
						}
					}
					
					if(bPlanStatus){
						bPlanStatus = false;
						if(perform.equals("SMS")){
							currentNotification.setSmsPlanStatus(Integer.valueOf(content));
						}else{
							currentNotification.setEmailPlanStatus(Integer.valueOf(content));
						}
					}
					
					if(bNotificationId){
						bNotificationId = false;
						currentNotification.setNotificationId(Integer.valueOf(content));
					}
					
					if(bIsSubscribed){
						bIsSubscribed = false;
						// Only the exact, case-sensitive text "Yes" counts as subscribed; "yes" or
						// surrounding whitespace gives false.
						currentNotification.setSubscribed(content.equals("Yes"));
					}
					
					if(bContactIds){
						bContactIds = false;
						currentNotification.setContactIds(content);
					}
					
					if(bSubjectDesc){
						bSubjectDesc = false;
						// Names and descriptions pass through Utility.decodeBasicXML before they
						// are stored, while contact ids and usernames are stored as received.
						currentNotification.setSubjectDesc(Utility.decodeBasicXML(content));
					}
					
					if(bSubjectName){
						bSubjectName = false;
						currentNotification.setSubjectName(Utility.decodeBasicXML(content));
					}
					
					if(bSubjectId){	
						bSubjectId = false;
						currentNotification.setSubjectId(Integer.valueOf(content));
					}
					
					if(bOrgName){
						bOrgName = false;
						currentOrgNotifications.setOrgName(Utility.decodeBasicXML(content));
					}
					
					if(bUsername){
						bUsername = false;
						currentOrgNotifications.setUsername(content);
					}
					
					if(bPerformNotification){
						bPerformNotification = false;
					}
					
					if(bSubject){
						bSubject = false;
					}
					
					if(bSubjects){
						bSubjects = false;
					}
					
					if(bOrganization){
						bOrganization = false;
					}
					
					if(bOrganizations){
						bOrganizations = false;
					}
					
					// Stores the organization under its username, so a later organization with the
					// same username replaces the earlier entry.
					if (qName.equalsIgnoreCase("ORGANIZATION")) {
						bOrganization = false;
						orgsNotifications.put(currentOrgNotifications.getUsername(), currentOrgNotifications);
					}
					
					// Links the finished subject back to its organization and adds it to that
					// organization's list.
					if (qName.equalsIgnoreCase("SUBJECT")) {
						bSubject = false;
						currentNotification.setOrg(currentOrgNotifications);
						currentOrgNotifications.addNotification(currentNotification);
					}
					
				}
	
				// SAX may deliver one text node in several calls, so each chunk is appended rather
				// than assigned.
				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
					String strValue = new String(ch, start, length);
					content = content + strValue;
				}
				
	
			};
			// Runs the whole parse synchronously, and the handler fills orgsNotifications as
			// organizations close.
			sp.parse(getInputStream(), handler);
			
		} catch (Exception e) {
			if(MainApp.DEBUG) Log.v("Com4Com","Cannot parse xml from server");
		}
		
		return orgsNotifications;
	}
}

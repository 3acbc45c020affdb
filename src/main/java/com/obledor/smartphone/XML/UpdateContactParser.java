/*
 * Builds a single Contact from an XML list of field elements using a SAX handler. Each field start
 * clears the per-field strings, and the text of its child elements is collected into content and
 * stored by child name as each child closes. The field's own end tag turns these values into a
 * ContactItem that is filed into the contact's name, email, phone, address or other group. A parse
 * error is swallowed, and the contact keeps the fields completed so far.
 */
package com.obledor.smartphone.XML;

import android.util.Log;

import com.obledor.smartphone.Contact;
import com.obledor.smartphone.ContactItem;
import com.obledor.smartphone.MainApp;
import com.obledor.smartphone.Utility;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateContactParser extends BaseMessagesParser {

	public UpdateContactParser(String inputString) {
		super(inputString);
	}	
		
	public Contact parse()  {
		// The contact is created before parsing and filled by the handler, so callers always get a
		// Contact, possibly an empty one.
		final Contact result = new Contact(null); 

		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();

			DefaultHandler dh = new DefaultHandler() {

				boolean bField = false;
				String fieldName = null;
				String fieldValue = null;
				String displayName = null;
				String displayType = null;
				String contactIds = null;
				String orgNames = null;
				String content = "";

				public void startElement(String uri, String localName, String qName, Attributes attributes)
						throws SAXException {

					// Inside a field, each child start clears content, so a child's end sees only
					// its own text.
					if (bField) {
						content = "";
					}								

					if (qName.equalsIgnoreCase("field")) {
						bField = true;
						content = "";
						// Every per-field value restarts as an empty string, so a field missing a
						// child gets an empty value instead of one left over from the previous
						// field.
						fieldName = "";
						fieldValue = "";
						displayName = "";
						displayType = "";
						contactIds = "";
						orgNames = "";
					}
				}

				public void endElement(String uri, String localName, String qName) throws SAXException {

					if (bField) {
						// Every end tag inside a field decodes the collected text before matching;
						// the field end's own content matches no child name and is not used.
						content = Utility.decodeBasicXML(content); 

						if (qName.equalsIgnoreCase("name")) {
							fieldName =  content;
						}
						else if (qName.equalsIgnoreCase("display")) {
							displayName =  content;
						}
						else if (qName.equalsIgnoreCase("type")) {
							displayType =  content;
						}
						else if (qName.equalsIgnoreCase("value")) {
							fieldValue =  content;
						}
						else if (qName.equalsIgnoreCase("contactIds")) {
							contactIds =  content;
						}
						else if (qName.equalsIgnoreCase("orgs")) {
							orgNames =  content;
						}

						if (qName.equalsIgnoreCase("field")) {
							bField = false;
							// The item is built from the display, value and name children, then
							// filed by exact, case-sensitive field name, with unlisted names and a
							// field lacking a name child going to the other group.
							ContactItem item = new ContactItem(displayName, fieldValue, fieldName);
							item.setDisplayType(displayType);
							// Ids are separated by semicolons and empty pieces are skipped:
							// "12;;34" gives 12 and 34, and an empty string adds none.
							String[] array = contactIds.split(";");
							for (String id : array) {
								if (id.length() > 0)
									item.addContactId(id);
							}

							array = orgNames.split(";");
							for (String orgName : array) {
								if (orgName.length() > 0)
									item.addOrgName(orgName);
							}
							
							// sort the item into its group by field name
							if (fieldName.equals("FirstName")) 
								result.addName(item);
				
							else if (fieldName.equals("LastName")) 
								result.addName(item);
				
							else if (fieldName.equals("Name")) 
								result.addName(item);
				
							else if (fieldName.equals("Description")) 
								result.addName(item);
				
							else if (fieldName.equals("Email1Address")) 
								result.addEmail(item); 
				
							else if (fieldName.equals("Email2Address")) 
								result.addEmail(item); 
				
							else if (fieldName.equals("HomeTelephoneNumber"))
								result.addPhone(item);
							
							else if (fieldName.equals("MobileTelephoneNumber")) 
								result.addPhone(item);
							
							else if (fieldName.equals("BusinessTelephoneNumber"))
								result.addPhone(item);
							
							else if (fieldName.equals("OtherTelephoneNumber")) 
								result.addPhone(item);
							
							else if (fieldName.equals("HomeFaxNumber")) 
								result.addPhone(item);
							
							else if (fieldName.equals("HomeLabel"))
								result.addAddress(item);
							
							else if (fieldName.equals("5009_f")) 
								result.addAddress(item);
							
							else if (fieldName.equals("5010_f")) 
								result.addAddress(item);
							
							else if (fieldName.equals("5005_f"))
								result.addAddress(item);
							
							else if (fieldName.equals("5011_f")) 
								result.addAddress(item);
							
							else if (fieldName.equals("5012_f")) 
								result.addAddress(item);	
							
							else if (fieldName.equals("Birthday")) 
								result.addOther(item);
				
							else if (fieldName.equals("Body")) 
								result.addOther(item);
							
							else 
								result.addOther(item);
							
						}						
					}
				}

				// Text can arrive in several chunks, so each is appended to content.
				public void characters(char[] ch, int start, int length) throws SAXException {
					String s = new String(ch, start, length);

					if (bField) 
						content += s;					
				}
			};

			sp.parse(getInputStream(), dh);
			
		} catch (Exception e) {
			if (MainApp.DEBUG) {
				Log.v("Com4Com", "Cannot parse xml from server");
			}
		}		
	
		return result;
	}
}

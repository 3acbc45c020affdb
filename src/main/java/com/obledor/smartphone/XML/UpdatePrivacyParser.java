/*
 * Reads an XML response into PrivacyContactsForUpdate with a SAX handler that tracks Myself,
 * Household and Family grouping and a current contact. Besides field elements, it reads the
 * contactname, visible, contactids and org tags straight onto the current PrivacyContact. Each
 * field becomes a ContactItem carrying a display, a name and a numeric permission, with an empty
 * value. A contact joins its group's list at its closing Contact tag, so group tags must open
 * before their contacts.
 */
package com.obledor.smartphone.XML;

import android.content.res.Resources;
import android.util.Log;

import com.obledor.smartphone.ContactItem;
import com.obledor.smartphone.MainApp;
import com.obledor.smartphone.PrivacyContact;
import com.obledor.smartphone.PrivacyContactsForUpdate;
import com.obledor.smartphone.Utility;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdatePrivacyParser extends BaseMessagesParser {
	
	public UpdatePrivacyParser(String response) {
		super(response);
	}
	
	/**
	 * res is not used here. Any parse error is caught and only logged in debug builds, and null is
	 * returned, so the caller can tell a failure from an empty response.
	 */
	public PrivacyContactsForUpdate parse(Resources res) {
		final PrivacyContactsForUpdate contacts = new PrivacyContactsForUpdate();
		
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser sp = factory.newSAXParser();
            
            DefaultHandler handler = new DefaultHandler() {
            	
            	// Contact being filled, replaced at each Contact or group start tag. Every tag
            	// handled below writes to it, so those tags must appear inside a contact, or the
            	// resulting exception ends the parse.
            	PrivacyContact currentContact;
            	// Set by the latest group tag and not cleared at the group's end, so following
            	// contacts join that list until another group tag starts.
            	boolean bMyself=false;
            	boolean bHousehold=false;
            	boolean bFamily=false;

            	// True between a field's start and end tag, where the name, display and permission
            	// children are captured.
            	boolean bField=false;
            	
            	String field_name=null;
            	String field_display=null;
            	String field_permission=null;
            	
            	public void startElement(String uri, String localName,String qName, 
            			Attributes attributes) throws SAXException 
            	{
            		// The buffer is cleared at every start tag, so for a leaf element it holds
            		// exactly that element's own text when its end tag arrives.
            		this.inner_text = "";
            		
            		if (qName.equalsIgnoreCase("Contact")) {
            			currentContact = new PrivacyContact();
            		}
            		if (qName.equalsIgnoreCase("Myself")) {
            			bMyself = true;
            			bHousehold = false;
            			bFamily = false;
            			currentContact = new PrivacyContact();
            		}
            		if (qName.equalsIgnoreCase("Household")) {
            			bMyself = false;
            			bHousehold = true;
            			bFamily = false;
            			currentContact = new PrivacyContact();
            		}
            		if (qName.equalsIgnoreCase("Family")) {
            			bMyself = false;
            			bHousehold = false;
            			bFamily = true;
            			currentContact = new PrivacyContact();
            		}
            		// Parts reset to "" so a field with a missing child does not carry over the
            		// previous field's part.
            		if (qName.equalsIgnoreCase("field")) {
            			bField = true;
            			inner_text = "";
            			this.field_name = "";
            			this.field_display = "";
            			this.field_permission = "";
            		}
            	}
            	
            	public void endElement(String uri, String localName,
            			String qName) throws SAXException 
            	{
            		// A contact closed while no group flag is set is built but never stored.
            		if (qName.equalsIgnoreCase("contact")) {
            			if (bMyself) contacts.addMySelf(currentContact);
            			if (bHousehold) contacts.addMyHousehold(currentContact);
            			if (bFamily) contacts.addMyFamily(currentContact);
            		}
            		
            		// Runs for every end tag, including tags whose text goes unused.
            		inner_text = Utility.decodeBasicXML(inner_text);
            		
            		// This tag and visible, contactids and org are matched whether or not a field
            		// is open.
            		if (qName.equalsIgnoreCase("contactname")) 
            			currentContact.setFullName(inner_text);
            		
            		// Only "Yes", in any case, makes the contact visible. Empty or any other text
            		// makes it hidden.
            		if (qName.equalsIgnoreCase("visible")) 
            			currentContact.setVisible(inner_text.equalsIgnoreCase("Yes")?true:false);

            		if (qName.equalsIgnoreCase("contactids")) {
            			// "7;;9" adds 7 and 9, because the length check drops the empty piece. An
            			// empty tag adds no ids.
            			String []contactIds = inner_text.split(";");
	                	for (String contactId: contactIds)
	                	{
	                		if (contactId.length() > 0)
	                			currentContact.addContactId(contactId);
	                	}
            		}
            		
            		// A later org tag in the same contact overwrites the earlier name.
            		if (qName.equalsIgnoreCase("org"))
            			currentContact.setOrgName(inner_text);
            		
            		// Within a field, the name, display and permission tags take the buffer, and
            		// only the first matching tag is applied.
            		if(bField) {
            			// Any field
            			if (qName.equalsIgnoreCase("name")) this.field_name = this.inner_text;
            			else
            			if (qName.equalsIgnoreCase("display")) this.field_display = this.inner_text;
            			 else
            			if (qName.equalsIgnoreCase("permission")) this.field_permission = this.inner_text;
            			 
            			
            			// Closes the field. The item gets the display, an empty value and the
            			// name, then the permission. It is filed by name, compared with case: the
            			// name kinds go to addName, the two email addresses to addEmail, phone and
            			// fax numbers to addPhone, HomeLabel and the listed codes to addAddress,
            			// and Birthday, Body and any other name to addOther.
            			if (qName.equalsIgnoreCase("field")) {
            				this.bField = false;
            				ContactItem item = new ContactItem(this.field_display, "", this.field_name);
                			// permission must be decimal integer text. A field without one keeps
                			// "", and parseInt then throws NumberFormatException, which ends the
                			// whole parse in the catch below with null.
                			item.setPermission(Integer.parseInt(field_permission));
                			
                			// In what array group to place item
                			if (field_name.equals("FirstName")) this.currentContact.addName(item);
                			else
                			if (field_name.equals("LastName")) this.currentContact.addName(item);
                			else
                			if (field_name.equals("Name")) this.currentContact.addName(item);
                			else
                				if (field_name.equals("Description")) this.currentContact.addName(item);
                			else
                			if (field_name.equals("Email1Address")) this.currentContact.addEmail(item);
                			else
                			if (field_name.equals("Email2Address")) this.currentContact.addEmail(item);
                			else
                			if (field_name.equals("HomeTelephoneNumber")) this.currentContact.addPhone(item);
                			else
                			if (field_name.equals("MobileTelephoneNumber")) this.currentContact.addPhone(item);
                			else
                			if (field_name.equals("BusinessTelephoneNumber")) this.currentContact.addPhone(item);
                			else
                			if (field_name.equals("OtherTelephoneNumber")) this.currentContact.addPhone(item);
                			else
                			if (field_name.equals("HomeFaxNumber")) this.currentContact.addPhone(item);
                			else
                			if (field_name.equals("HomeLabel")) this.currentContact.addAddress(item);
                			else
                			if (field_name.equals("5009_f")) this.currentContact.addAddress(item);
                			else
                			if (field_name.equals("5010_f")) this.currentContact.addAddress(item);
                			else
                			if (field_name.equals("5005_f")) this.currentContact.addAddress(item);
                			else
                			if (field_name.equals("5011_f")) this.currentContact.addAddress(item);
                			else
                			if (field_name.equals("5012_f")) this.currentContact.addAddress(item);
                			else
                			if (field_name.equals("Birthday")) this.currentContact.addOther(item);
                			else
                			if (field_name.equals("Body")) this.currentContact.addOther(item);
                			 
                			
                			// Group other fields
                			else
                				this.currentContact.addOther(item);
            			}
            		}
            	}
            	
		        // Collects all character data, appending each chunk because SAX may split one text
		        // node across several characters calls.
		        String inner_text = "";
		        public void characters(char[] ch, int start, int length) throws SAXException {
		        	String read = new String(ch, start, length);
		        	this.inner_text+=read;
		        }
            };
            // Parsing runs on this thread, so the handler has seen the whole document, or thrown,
            // by the time parse returns.
            sp.parse(getInputStream(), handler);
		} catch (Exception e) {
			if (MainApp.DEBUG)
				Log.v("Com4Com", "Cannot parse xml from server");
			return null;
		}
		return contacts;
	}

}

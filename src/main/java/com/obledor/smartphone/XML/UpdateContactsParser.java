/*
 * Turns an XML response into a ContactsForUpdate by streaming it through a SAX handler. The group
 * tags Myself, Household and Family choose which list later contacts join, and each Contact tag
 * starts a fresh Contact. Each field element gathers its name, display, type, value, contactIds
 * and orgs children, is built into a ContactItem and is filed on the current contact. A contact
 * reaches the result only at its closing tag, so group tags must come before the contacts they
 * hold, and fields must sit inside a contact.
 */
package com.obledor.smartphone.XML;

import android.content.res.Resources;
import android.util.Log;

import com.obledor.smartphone.Contact;
import com.obledor.smartphone.ContactItem;
import com.obledor.smartphone.ContactsForUpdate;
import com.obledor.smartphone.MainApp;
import com.obledor.smartphone.Utility;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateContactsParser extends BaseMessagesParser {
	
	public UpdateContactsParser(String response) {
		super(response);
	}
	
	/**
	 * Fills the result while parsing. On any exception, including one from a field that arrives
	 * before any contact exists, the failure is logged only in debug builds and the contacts
	 * already added are still returned. res is not read.
	 */
	public ContactsForUpdate parse(Resources res) {
		final ContactsForUpdate contacts = new ContactsForUpdate();
		
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser sp = factory.newSAXParser();
            
            DefaultHandler handler = new DefaultHandler() {
            	
            	// Contact under construction. It is replaced by each Contact or group start tag,
            	// so a field goes to the most recently opened one.
            	Contact contact;
            	// The last group tag seen sets one of these three. They stay set past that group's
            	// end tag, so following contacts go to the same list until another group tag
            	// appears.
            	boolean bMyself=false;
            	boolean bHousehold=false;
            	boolean bFamily=false;

            	// True between a field's start and end tag, and only then is character text
            	// collected.
            	boolean bField=false;
            	
            	String field_name=null;
            	String field_value=null;
            	String field_display=null;
            	String field_type=null;
            	String field_contactIds=null;
            	String field_orgs=null;
            	
            	public void startElement(String uri, String localName,String qName, 
            			Attributes attributes) throws SAXException 
            	{
            		// Inside a field, each child start tag clears the buffer. A child's text
            		// therefore runs from its own start tag to its end tag, and whitespace between
            		// children is discarded.
            		if(bField) inner_text = "";
            			
            		// Tag names are compared without case, so Contact and contact both match here
            		// and at the closing tag.
            		if (qName.equalsIgnoreCase("Contact")) {
            			contact = new Contact ("");
            		}
            		if (qName.equalsIgnoreCase("Myself")) {
            			bMyself = true;
            			bHousehold = false;
            			bFamily = false;
            			contact = new Contact ("");
            		}
            		if (qName.equalsIgnoreCase("Household")) {
            			bMyself = false;
            			bHousehold = true;
            			bFamily = false;
            			contact = new Contact ("");
            		}
            		if (qName.equalsIgnoreCase("Family")) {
            			bMyself = false;
            			bHousehold = false;
            			bFamily = true;
            			contact = new Contact ("");
            		}
            		// All six parts start as empty strings, so a field lacking a child keeps ""
            		// for it rather than the previous field's value.
            		if (qName.equalsIgnoreCase("field")) {
            			this.bField = true;
            			this.inner_text = "";
            			this.field_name = "";
            			this.field_value = "";
            			this.field_display = "";
            			this.field_type = "";
            			this.field_contactIds = "";
            			this.field_orgs = "";
            		}
            			
            		
            	}
            	
            	public void endElement(String uri, String localName,
            			String qName) throws SAXException 
            	{
            		// If no group flag is set yet, the finished contact is not stored anywhere.
            		if (qName.equalsIgnoreCase("contact")) {
            			if (bMyself) contacts.addMySelf(contact);
            			if (bHousehold) contacts.addMyHousehold(contact);
            			if (bFamily) contacts.addMyFamily(contact);
            		}
            		// Every closing tag inside a field, the field's own included, passes the
            		// buffer through Utility.decodeBasicXML before anything is stored.
            		if(bField) {
            			// Any field
            			inner_text = Utility.decodeBasicXML(inner_text);
            			// Only the first matching child name is taken. An unknown child tag is
            			// decoded and then ignored.
            			if (qName.equalsIgnoreCase("name")) this.field_name = this.inner_text;
            			else
            			if (qName.equalsIgnoreCase("display")) this.field_display = this.inner_text;
            			 else
            			if (qName.equalsIgnoreCase("type")) this.field_type = this.inner_text;
            			 else
            			if (qName.equalsIgnoreCase("value")) this.field_value = this.inner_text;
            			 else
            			if (qName.equalsIgnoreCase("contactIds")) this.field_contactIds = this.inner_text;
            			 else
            			if (qName.equalsIgnoreCase("orgs")) this.field_orgs = this.inner_text;
            			
            			// Builds the item from display, value and name in that constructor order,
            			// with the type child as display type. It is then filed by its name,
            			// compared with case: the name kinds go to addName, the two email
            			// addresses to addEmail, phone and fax numbers to addPhone, HomeLabel and
            			// the listed codes to addAddress, and Birthday, Body and any other name to
            			// addOther.
            			if (qName.equalsIgnoreCase("field")) {
            				this.bField = false;
            				ContactItem item = new ContactItem(this.field_display, this.field_value, this.field_name);
                			item.setDisplayType(field_type);
                			// "12;;34;" splits into "12", "" and "34", because split drops
                			// trailing empties. The length check skips the empty piece, so ids 12
                			// and 34 are added, and an empty contactIds string adds none.
                			String []contactIds = this.field_contactIds.split(";");
                			for (String contactId: contactIds)
                			{
                				if (contactId.length() > 0)
                					item.addContactId(contactId);
                			}
                			
                			// Org names are split and filtered the same way as the ids.
                			String []orgs = this.field_orgs.split(";");
                			for (String orgName: orgs)
                			{
                				if (orgName.length() > 0)
                					item.addOrgName(orgName);
                			}
                			
                			// In what array group to place item
                			if (field_name.equals("FirstName")) this.contact.addName(item);
                			else
                			if (field_name.equals("LastName")) this.contact.addName(item);
                			else
                			if (field_name.equals("Name")) this.contact.addName(item);
                			else
                			if (field_name.equals("Description")) this.contact.addName(item);
                			else
                			if (field_name.equals("Email1Address")) this.contact.addEmail(item);
                			else
                			if (field_name.equals("Email2Address")) this.contact.addEmail(item);
                			else
                			if (field_name.equals("HomeTelephoneNumber")) this.contact.addPhone(item);
                			else
                			if (field_name.equals("MobileTelephoneNumber")) this.contact.addPhone(item);
                			else
                			if (field_name.equals("BusinessTelephoneNumber")) this.contact.addPhone(item);
                			else
                				if (field_name.equals("OtherTelephoneNumber")) this.contact.addPhone(item);
                			else
                			if (field_name.equals("HomeFaxNumber")) this.contact.addPhone(item);
                			else
                			if (field_name.equals("HomeLabel")) this.contact.addAddress(item);
                			else
                			if (field_name.equals("5009_f")) this.contact.addAddress(item);
                			else
                			if (field_name.equals("5010_f")) this.contact.addAddress(item);
                			else
                			if (field_name.equals("5005_f")) this.contact.addAddress(item);
                			else
                			if (field_name.equals("5011_f")) this.contact.addAddress(item);
                			else
                			if (field_name.equals("5012_f")) this.contact.addAddress(item);
                			else
                			if (field_name.equals("Birthday")) this.contact.addOther(item);
                			else
                			if (field_name.equals("Body")) this.contact.addOther(item);                			
                			// Group other fields
                			else
                				this.contact.addOther(item);
            			}
            		}
            	}
            	
            	// Text buffer for the current field child, an instance field of the handler like
            	// the others even though it is declared after the methods.
            	String inner_text = "";
		        // SAX may deliver one text node in several chunks, so each chunk is appended. Text
		        // outside a field is dropped.
		        public void characters(char[] ch, int start, int length) throws SAXException {
		        	String read = new String(ch, start, length);
		        	if(bField) inner_text+=read;
		        }        	
            };
            // The parse runs on this thread: every callback above has finished when it returns,
            // and exceptions thrown by the handler surface here and reach the catch.
            sp.parse(getInputStream(), handler);
		} catch (Exception e) {
			if (MainApp.DEBUG)
				Log.v("Com4Com", "Cannot parse xml from server");
		}
		return contacts;
	}

}

/*
 * Turns an XML list of contacts into SetupContactSelection objects with a SAX handler. Each
 * contact start tag creates a new object, each child end tag copies the text gathered since the
 * last start tag into it, and the contact end tag adds it to the result. A parse error is
 * swallowed, and the contacts finished so far are returned.
 */
package com.obledor.smartphone.XML;

import android.content.res.Resources;
import android.util.Log;

import com.obledor.smartphone.MainApp;
import com.obledor.smartphone.SetupContactSelection;

import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SetupContactSelectionParser extends BaseMessagesParser{
	
	public SetupContactSelectionParser(String inputString) {
		super(inputString);
	}
	public ArrayList<SetupContactSelection> parse(final Resources rs) {
		ArrayList<SetupContactSelection> result = new ArrayList<SetupContactSelection>();
		try{
		SAXParserFactory spf =SAXParserFactory.newInstance();
		SAXParser sp=spf.newSAXParser();
		DefaultHandler dh=new DefaultHandler(){
			SetupContactSelection currentContact=null;
			StringBuilder text=new StringBuilder();
			public void	  characters(char[] ch, int start, int length){
				String s=new String(ch, start, length);
				text.append(s);
			}
			public void 	endElement(String uri, String localName, String qName) throws SAXException {
				// Because text is reset at every start tag, at a leaf's end it holds exactly that
				// leaf's text; repeated Name elements each add one more instance.
				if (qName.equalsIgnoreCase("contact")) {
					result.add(currentContact);
				}
				if (qName.equalsIgnoreCase("FullName")){
					currentContact.setFullName(text.toString());
				}
				else if(qName.equalsIgnoreCase("ContactId")){
					currentContact.setContactId(text.toString());
				}
				else if(qName.equalsIgnoreCase("IsUser")){
					// Any value other than True, in any case, counts as false.
					currentContact.setUser(text.toString().equalsIgnoreCase("True"));
				}
				else if(qName.equalsIgnoreCase("Name")){
					currentContact.addInstances(text.toString());
				}
			}
			public void startElement(String uri, String localName, String qName,
					Attributes attributes) throws SAXException {
				if (qName.equalsIgnoreCase("Contact")) {
					currentContact=new SetupContactSelection();
				}
				
				text=new StringBuilder();
			}
		};
		sp.parse(getInputStream(), dh);
		}catch(Exception e){
			if (MainApp.DEBUG) {
				Log.v("Com4Com","Cannot parse xml from server");
			}	
		}
		return result;
		
	}

}

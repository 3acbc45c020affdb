/*
 * Turns a contact XML document into a Contact for the given uri. A SAX handler gathers the text of
 * each field element. When the field closes, the handler files that text by its NAME attribute
 * into the contact's names, emails, phones, addresses or other items, labelled from Android string
 * resources. Field keys that are not listed are dropped. The contact and C flags are switched on
 * and off but never decide what is stored, and any parsing failure is swallowed, returning the
 * contact with whatever fields were added before it.
 */
package com.obledor.smartphone.XML;

import android.content.res.Resources;
import android.util.Log;

import com.obledor.smartphone.Contact;
import com.obledor.smartphone.ContactItem;
import com.obledor.smartphone.MainApp;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;

import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ContactParser extends BaseMessagesParser {

    public ContactParser(String xml) {
        super(xml);
    }

    /**
     * The Contact is created before the try block, so if parsing fails at, say, the third field,
     * the caller still gets a contact holding the first two items. A null resources throws at the
     * first known field and ends the parse the same way.
     */
    public Contact parse(final String uri, final Resources resources) {
        final Contact result = new Contact(uri);
        try {
            final SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            final DefaultHandler handler = new DefaultHandler() {

                // Set by a contact or C start tag and cleared by its end tag or by the first text
                // chunk seen outside a field; neither flag affects which values are stored.
                boolean bContact = false;
                boolean bC = false;
                boolean bField = false;

                String fieldName = null;
                // Grows across characters() calls, since SAX may split one element's text into
                // several chunks, and is reset when each field starts.
                String fieldValue = "";

                // External entities are never resolved
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }

                @Override
                public void startElement(String namespaceURI, String localName, String qName, Attributes el) throws SAXException {

                    // Element names are compared ignoring case, so <Field>, <FIELD> and <field>
                    // all count as fields.
                    if (qName.equalsIgnoreCase("contact")) {
                        bContact = true;
                    }
                    if (qName.equalsIgnoreCase("C")) {
                        bC = true;
                    }
                    if (qName.equalsIgnoreCase("field")) {
                        bField = true;
                        fieldValue = "";
                        // The field's key comes from the attribute spelled exactly NAME. If it is
                        // missing, fieldName is null and the equals call when the field closes
                        // throws, which ends the parse through the outer catch.
                        fieldName = el.getValue("NAME");
                    }
                }

                @Override
                public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

                    if (qName.equalsIgnoreCase("contact")) {
                        bContact = false;
                    }
                    if (qName.equalsIgnoreCase("C")) {
                        bC = false;
                    }
                    if (qName.equalsIgnoreCase("field")) {
                        bField = false;

                        // Decoding runs once on the joined text, after every chunk of the field
                        // has been appended.
                        fieldValue = Utility.decodeBasicXML(fieldValue);
                        // Keys are matched case-sensitively, and each picks a group and a label.
                        // For example NAME="MobileTelephoneNumber" with text 555 adds a phone item
                        // labelled with R.string.mobile_phone, while an unknown key adds nothing.
                        if (fieldName.equals("FirstName"))
                        {
                             result.addName(new ContactItem(resources.getString(R.string.first_name),fieldValue, fieldName));
                        } else if (fieldName.equals("LastName"))
                        {

                            result.addName(new ContactItem(resources.getString(R.string.last_name),fieldValue, fieldName));
                        } else if (fieldName.equals("Name"))
                        {

                          result.addName(new ContactItem(resources.getString(R.string.name),fieldValue, fieldName));
                        } else if (fieldName.equals("Description"))
                        {

                            result.addName(new ContactItem(resources.getString(R.string.description),fieldValue, fieldName));

                        } else if (fieldName.equals("Email1Address"))
                        {
                            // Only the two email items and the two phone items use the
                            // four-argument ContactItem constructor with true; every other item
                            // uses three arguments.
                            result.addEmail(new ContactItem(resources.getString(R.string.email1),fieldValue, fieldName,true));
                        } else if (fieldName.equals("Email2Address"))
                        {

                            result.addEmail(new ContactItem(resources.getString(R.string.email2),fieldValue, fieldName,true));
                        } else if (fieldName.equals("HomeTelephoneNumber"))
                        {
                            result.addPhone(new ContactItem(resources.getString(R.string.home_phone),fieldValue, fieldName,true));
                        } else if (fieldName.equals("MobileTelephoneNumber"))
                        {
                            result.addPhone(new ContactItem(resources.getString(R.string.mobile_phone),fieldValue, fieldName,true));
                        } else if (fieldName.equals("HomeLabel"))
                        {

                            result.addAddress(new ContactItem(resources.getString(R.string.home_address),fieldValue, fieldName));
                        }
                        else if (fieldName.equals("5009_f"))
                        {
                            result.addAddress(new ContactItem(resources.getString(R.string.home_address1),fieldValue, fieldName));
                        }
                        else if (fieldName.equals("5010_f"))
                        {
                            result.addAddress(new ContactItem(resources.getString(R.string.home_address2),fieldValue, fieldName));
                        }
                        else if (fieldName.equals("5005_f"))
                        {
                            result.addAddress(new ContactItem(resources.getString(R.string.home_city),fieldValue, fieldName));
                        }
                        else if (fieldName.equals("5011_f"))
                        {
                            result.addAddress(new ContactItem(resources.getString(R.string.home_state),fieldValue, fieldName));
                        }
                        else if (fieldName.equals("5012_f"))
                        {
                            result.addAddress(new ContactItem(resources.getString(R.string.home_zip),fieldValue, fieldName));
                        } else if (fieldName.equals("Birthday"))
                        {
                            result.addOther(new ContactItem(resources.getString(R.string.birthdate),fieldValue, fieldName));

                        } else if (fieldName.equals("Body"))
                        {
                            result.addOther(new ContactItem(resources.getString(R.string.comment),fieldValue, fieldName));
                        }

                    }
                }

                @Override
                public void characters(char[] ac, int start, int length) throws SAXException {
                    String value = new String(ac, start, length);
                    // Text inside a field is appended. Outside a field, a chunk only clears bC or
                    // else bContact, so whitespace between tags can switch those flags off before
                    // their end tags.
                    if (bField) {

                        fieldValue += value;

                    } else if (bC) {
                        bC = false;

                    } else if (bContact) {
                        bContact = false;

                    }
                }
            };
            // getInputStream builds a new stream from the stored XML each time, so the same parser
            // object can parse again.
            parser.parse(getInputStream(), handler);
        } catch (Exception e) {
            // Every exception from creating the parser or from parsing lands here. The message is
            // logged only when MainApp.DEBUG is true, and no error reaches the caller.
            if (MainApp.DEBUG)
                Log.v("Com4Com", "Cannot parse xml from server");

        }
        return result;
    }
}

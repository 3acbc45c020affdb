/*
 * Reads an objects XML document into a list of ObjectNode, starting a new node at each Object
 * element and filling it from the text of its child elements. Most child values are taken from
 * only the first characters() chunk after the start tag, after which the flag is cleared. Name and
 * OrgName instead gather every chunk and are stored when the next end tag of any element arrives.
 * Numeric fields go through Integer parsing, so a non-numeric value stops the parse. Any error is
 * swallowed and the nodes built so far are returned.
 */
package com.obledor.smartphone.XML;

import android.util.Log;

import com.obledor.smartphone.MainApp;
import com.obledor.smartphone.ObjectNode;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ObjectsNodesParser extends BaseMessagesParser {


    public ObjectsNodesParser(String xml) {
        super(xml);
    }

    public List<ObjectNode> parse() {
        // The list exists before the try block and nodes are added at their Object start tag, so
        // after an error the caller keeps every node begun, even if partly filled.
        final List<ObjectNode> result = new ArrayList<ObjectNode>();
        try {
            final SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            final DefaultHandler handler = new DefaultHandler() {

                boolean bObjects = false;
                boolean bObject = false;
                boolean bObjectId = false;
                boolean bName = false;
                boolean bObjectType = false;
                boolean bContactType = false;
                boolean bUsername = false;
                boolean bOrgName = false;
                boolean bOrgUsername = false;
                boolean bTotalSelected = false;
                boolean bTotalSelectable = false;
                boolean bPermission = false;

                ObjectNode currentNode = null;
                // Name and OrgName text is gathered here across chunks, and each buffer is emptied
                // when its element starts.
                String orgName = "";
                String name = "";

                // External entities are never resolved
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }

                @Override
                public void startElement(String namespaceURI, String localName, String qName, Attributes el) throws SAXException {
                    // Names are compared whole and ignoring case, so Object does not match
                    // ObjectId or ObjectType, while <object> counts the same as <Object>.
                    if (qName.equalsIgnoreCase("Objects")) {
                        bObjects = true;
                    }
                    if (qName.equalsIgnoreCase("Object")) {
                        bObject = true;
                        currentNode = new ObjectNode();
                        result.add(currentNode);
                    }
                    if (qName.equalsIgnoreCase("ObjectId")) {
                        bObjectId = true;
                    }
                    if (qName.equalsIgnoreCase("Name")) {
                        bName = true;
                        name = "";
                    }
                    if (qName.equalsIgnoreCase("ObjectType")) {
                        bObjectType = true;
                    }

                    if (qName.equalsIgnoreCase("contactType")) {
                        bContactType = true;
                    }
                    if (qName.equalsIgnoreCase("Username")) {
                        bUsername = true;
                    }
                    if (qName.equalsIgnoreCase("OrgName")) {
                        bOrgName = true;
                        orgName = "";
                    }
                    if (qName.equalsIgnoreCase("OrgUsername")) {
                        bOrgUsername = true;
                    }
                    if (qName.equalsIgnoreCase("TotalSelected")) {
                        bTotalSelected = true;
                    }
                    if (qName.equalsIgnoreCase("TotalSelectable")) {
                        bTotalSelectable = true;
                    }
                    if (qName.equalsIgnoreCase("Permission")) {
                        bPermission = true;
                    }
                }

                @Override
                public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
                    // The closing tag's name is not checked: Name and OrgName are stored at the
                    // first end tag after they open. For <Name>Box</Name> that is its own end tag,
                    // storing Box.
                    if (bName) {
                        bName = false;
                        currentNode.setName(name);
                    }
                    if (bOrgName) {
                        bOrgName = false;
                        currentNode.setOrgName(orgName);
                    }
                }

                @Override
                public void characters(char[] ac, int start, int length) throws SAXException {
                    String value = new String(ac, start, length);

                    // One-shot fields clear their flag on the first chunk, so the stored value is
                    // that chunk alone. If the parser split "1234" into "12" and "34", only "12"
                    // would be kept.
                    if (bObjectId) {
                        bObjectId = false;
                        currentNode.setObjectId(value);
                    }
                    if (bName) {

                        name += value;
                    }
                    if (bObjectType) {
                        bObjectType = false;
                        // Numeric text goes straight to Integer parsing, so surrounding whitespace
                        // or a non-number throws NumberFormatException and ends the parse.
                        currentNode.setObjectType(Integer.valueOf(value));
                    }

                    if (bContactType) {
                        bContactType = false;
                        currentNode.setContactType(Integer.valueOf(value));
                    }

                    if (bUsername) {
                        bUsername = false;
                        currentNode.setUsername(value);
                    }

                    if (bOrgName) {

                        orgName += value;
                    }

                    if (bOrgUsername) {
                        bOrgUsername = false;
                        currentNode.setOrgUsername(value);
                    }
                    if (bTotalSelected) {
                        bTotalSelected = false;
                        // TotalSelected is stored through setCount.
                        currentNode.setCount(Integer.parseInt(value));
                    }
                    if (bTotalSelectable) {
                        bTotalSelectable = false;
                        currentNode.setTotalSelectable(Integer.parseInt(value));
                    }
                    if (bPermission) {
                        bPermission = false;
                        currentNode.setPermission(Integer.parseInt(value));
                    }
                    // bObject and bObjects are only cleared here, by the first text chunk after
                    // their start tag, and decide nothing that is stored.
                    if (bObject) {
                        bObject = false;

                    }
                    if (bObjects) {
                        bObjects = false;

                    }
                }
            };
            parser.parse(getInputStream(), handler);
        } catch (Exception e) {
            // Errors are logged only when MainApp.DEBUG is true; the caller just gets the nodes
            // built so far.
            if (MainApp.DEBUG)
                Log.v("Com4Com", "Cannot parse xml from server");

        }
        return result;
    }
}

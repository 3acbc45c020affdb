/*
 * Reads a messages XML document into a list of Sender objects, each holding the Message objects
 * that appear while it is current, and collects ID values found outside the SENDERS element into
 * deletedIds. One SAX handler keeps boolean flags for the element being read, the current sender,
 * message and attachment, and one StringBuilder that each text-bearing element replaces on start.
 * characters() appends to that buffer, and endElement hands its contents to the owning object.
 * Inside BODY, nested tags are rebuilt as text so the body keeps its markup. Parse errors are
 * logged and the senders built so far are returned.
 */
package com.obledor.smartphone.XML;

import android.util.Log;

import com.obledor.smartphone.Message;
import com.obledor.smartphone.Sender;
import com.obledor.smartphone.Utility;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MessagesParser extends BaseMessagesParser implements MessagesParserInterface {
    /**
     * Filled by parse with IDs found outside SENDERS. Being a HashSet, it keeps a repeated ID
     * once, and since parse never clears it, parsing twice adds to the same set.
     */
    final HashSet<String> deletedIds = new HashSet<String>();

    public MessagesParser(String xml) {
        super(xml);
    }

    /**
     * Returns the set itself, so it holds results only after parse and any change by the caller
     * shows here.
     */
    public HashSet<String> getDeletedIds() {
        return deletedIds;
    }

    @Override
    public List<Sender> parse() {
        // Created before the try block, and each Sender is added at its start tag, so after an
        // error the caller still gets every sender begun so far, partly filled.
        final List<Sender> sendersResult = new ArrayList<Sender>();
        try {

            final SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            final DefaultHandler handler = new DefaultHandler() {

                boolean bDeleted = false;
                boolean bSenders = false;
                boolean bSender = false;
                boolean bName = false;
                boolean bOrgName = false;
                boolean bSenderId = false;
                boolean bDeletedId = false;
                boolean bBody = false;
                boolean bSubject = false;
                boolean bAttachment = false;
                boolean isPlainText = false;
                // Child elements write their values into these current objects; each is replaced
                // when a new element of its kind starts.
                Sender currentSender = null;
                Message currentMessage = null;
                Message.Attachment currentAttachment = null;
                StringBuilder charactersBuffer=null;

                // External entities are never resolved
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }

                @Override
                public void startElement(String namespaceURI, String localName, String qName, Attributes el) throws SAXException {

                    Log.d("Com4Com","MessagesParser: characters: qName"+qName);

                    if (qName.equalsIgnoreCase("SENDERS")) {
                        bSenders = true;
                    }
                    if (qName.equalsIgnoreCase("DELETEDMESSAGES")) {
                        bDeleted = true;
                    }
                    // A sender joins the result at its start tag, before its name, IDs or messages
                    // are read.
                    if (qName.equalsIgnoreCase("SENDER")) {
                        bSender = true;
                        currentSender = new Sender();
                        sendersResult.add(currentSender);
                    }
                    if (qName.equalsIgnoreCase("NAME")) {
                        bName = true;
                        charactersBuffer = new StringBuilder();
                    }
                    if (qName.equalsIgnoreCase("ORGNAME")) {
                        bOrgName = true;
                        charactersBuffer = new StringBuilder();
                    }
                    // Only being inside SENDERS decides where an ID goes.
                    // <Senders><Sender><Id>7</Id> sets sender ID "7", while <Id>42</Id> after
                    // </Senders> adds "42" to deletedIds.
                    if (qName.equalsIgnoreCase("ID")) {
                        if (bSenders) {
                            bSenderId = true;
                        } else {
                            bDeletedId = true;
                        }
                        charactersBuffer = new StringBuilder();
                    }
                    if (qName.equalsIgnoreCase("SUBJECT")) {
                        bSubject = true;
                        // One buffer is shared, and starting a NAME, ORGNAME, ID, SUBJECT,
                        // ATTACHMENT or BODY replaces it.
                        charactersBuffer = new StringBuilder();
                    }
                    if (qName.equalsIgnoreCase("ATTACHMENT")) {

                        bAttachment = true;
                        charactersBuffer = new StringBuilder();
                        // Attachment is an inner class of Message, so it is created from the
                        // current message. An ATTACHMENT before any MESSAGE has no message, and
                        // the resulting exception ends the parse.
                        currentAttachment = currentMessage.new Attachment();

                        String attrVal=el.getValue("id");


                        if (attrVal != null && attrVal.length() > 0)
                        {
                            currentAttachment.setId(attrVal);
                        }

                        attrVal=el.getValue("size");

                        if (attrVal != null && attrVal.length() > 0)
                        {

                            // A size that is not a whole int throws NumberFormatException, which
                            // stops the whole parse at the outer catch.
                            currentAttachment.setSize(Integer.parseInt(attrVal));
                        }

                        attrVal=el.getValue("type");

                        if (attrVal != null && attrVal.length() > 0)
                        {
                            currentAttachment.setType(attrVal);
                        }

                        attrVal=el.getValue("url");
                        if (attrVal != null && attrVal.length() > 0)
                        {
                            currentAttachment.setUrl(attrVal);
                        }

                    }
                    // Inside a body, nested markup is kept as text
                    if(bBody)
                    {
                        // This runs before the BODY check sets bBody, so the BODY tag itself is
                        // not copied. For example, <b id="x"> appends the text <b id="x">, with
                        // attribute values escaped again after the parser decoded them.
                        charactersBuffer.append("<");
                        charactersBuffer.append(qName);
                        for(int i=0;i<el.getLength();i++)
                        {
                            charactersBuffer.append(" ").append(el.getQName(i)).append("=").append('"').append(Utility.encodeBasicXML(el.getValue(i))).append('"');
                        }
                        charactersBuffer.append(">");
                    }

                    // A BODY start discards earlier buffer text and begins a new buffer that
                    // collects text and rebuilt tags until </BODY>.
                    if (qName.equalsIgnoreCase("BODY")) {
                        charactersBuffer = new StringBuilder();
                        bBody = true;
                    }

                    // The message is attached to the current sender at its start tag, and its
                    // subject, attachments and body fill that same object later, so a MESSAGE
                    // needs an earlier SENDER.
                    if (qName.equalsIgnoreCase("MESSAGE")) {
                        currentMessage = new Message();
                        // Reset for each message so the plain_text setting of the previous message
                        // does not carry over.
                        isPlainText = false;

                        //attributes
                        String attrVal=el.getValue("sent");

                        if (attrVal != null && attrVal.length() > 0)
                        {
                            // A sent value that is not a whole long throws and ends the parse at
                            // the outer catch.
                            currentMessage.setInternalDate(Long.parseLong(attrVal));
                        }

                        attrVal=el.getValue("id");

                        if (attrVal != null && attrVal.length() > 0)
                        {
                            currentMessage.setId(attrVal);
                        }

                        attrVal=el.getValue("recipient_key");

                        if (attrVal != null && attrVal.length() > 0)
                        {
                            currentMessage.setRecipientKey(attrVal);
                        }

                        attrVal=el.getValue("perform");

                        if (attrVal != null && attrVal.length() > 0)
                        {
                            currentMessage.setPerform(attrVal);
                        }

                        attrVal=el.getValue("plain_text");

                        if (attrVal != null && attrVal.length() > 0)
                        {
                            // Any casing of yes, such as YES, marks the message as plain text; any
                            // other value leaves it off.
                            if (attrVal.equalsIgnoreCase("Yes")) isPlainText = true;

                        }

                        currentSender.addMessage(currentMessage);
                    }

                }

                @Override
                public void endElement(String namespaceURI, String localName, String qName) throws SAXException {

                    Log.d("Com4Com","MessagesParser: characters: qName"+qName);
                    // Every known element returns early, so only unknown elements reach the
                    // copy-back at the end. Closing SENDERS is what sends later IDs to deletedIds.
                    if (qName.equalsIgnoreCase("SENDERS")) {
                        bSenders = false;
                        return;
                    }
                    if (qName.equalsIgnoreCase("DELETEDMESSAGES")) {
                        bDeleted = false;
                        return;
                    }
                    if (qName.equalsIgnoreCase("SENDER")) {
                        bSender = false;
                        return;
                    }
                    if (qName.equalsIgnoreCase("NAME")) {
                        bName = false;
                        currentSender.setName(charactersBuffer.toString());
                        return;
                    }
                    if (qName.equalsIgnoreCase("ORGNAME")) {
                        bOrgName = false;
                        currentSender.setOrgName(charactersBuffer.toString());
                        return;
                    }
                    if (qName.equalsIgnoreCase("ID")) {
                        if (bSenders) {
                            bSenderId = false;
                            currentSender.setSenderIdStr(charactersBuffer.toString());
                        } else {
                            bDeletedId = false;
                            deletedIds.add(charactersBuffer.toString());
                        }
                        return;
                    }
                    // Nothing is done on close, since the message was added to its sender at
                    // start.
                    if (qName.equalsIgnoreCase("MESSAGE")) {
                        return;
                    }
                    if (qName.equalsIgnoreCase("SUBJECT")) {
                        bSubject=false;
                        currentMessage.setSubject(charactersBuffer.toString());
                        return;
                    }
                    // An attachment's text becomes its name, and the attachment joins the message
                    // only here, so one cut off by a parse error is never added.
                    if (qName.equalsIgnoreCase("ATTACHMENT")) {

                          currentAttachment.setName(charactersBuffer.toString());
                          currentMessage.addAttachment(currentAttachment);
                          bAttachment = false;

                        return;
                    }
                    // plain_text decides the target: yes stores the body as the short body,
                    // otherwise it is stored as the full body. Only one of the two is set from
                    // this element.
                    if (qName.equalsIgnoreCase("BODY")) {
                        if(isPlainText)
                        {
                            currentMessage.setShortBody(charactersBuffer.toString());
                        } else
                        {
                        currentMessage.setFullBody(charactersBuffer.toString());
                        }
                        bBody = false;
                        return;
                    }

                    // Closing tags of unknown elements inside a body are written back, so
                    // <b>hi</b> comes out as <b>hi</b>; only the rebuilt start tags carry
                    // attributes.
                    if(bBody)
                    {
                        charactersBuffer.append("</");
                        charactersBuffer.append(qName);
                        charactersBuffer.append(">");
                    }

                }

                @Override
                public void characters(char[] ac, int start, int length) throws SAXException {


                    // Text arrives as the parser decoded it and is appended as is, so &amp; in a
                    // body is stored as &. Attribute values in rebuilt tags, by contrast, are
                    // escaped again.
                    String value = new String(ac, start, length);
                    Log.d("Com4Com","MessagesParser: characters: value"+value);
                    // Text is kept only while a flag expects it, and the chunks of one element are
                    // appended in order. Text anywhere else, such as whitespace between elements,
                    // is dropped.
                    if(bBody)
                    {
                        charactersBuffer.append(value);
                    } else if (bSubject) {

                        charactersBuffer.append(value);

                    } else if (bAttachment || bName || bOrgName || bSenderId || bDeletedId)
                    {

                        charactersBuffer.append(value);
                    }
                }
            };
            parser.parse(getInputStream(), handler);
        } catch (Exception e) {
            // Failures are always logged at error level with the exception, and the senders built
            // so far are returned.
            Log.e("Com4Com", "Cannot parse xml from server", e);
        }
        return sendersResult;
    }
}

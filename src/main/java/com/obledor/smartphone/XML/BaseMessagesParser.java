/*
 * Keeps the XML text given at construction and gives subclasses a new byte stream over it on every
 * getInputStream call, encoded with the platform default charset, so each parse starts at the
 * beginning of the document.
 */
package com.obledor.smartphone.XML;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public abstract class BaseMessagesParser {

    static final String SENDERS = "Senders";
    static final String SENDER = "Sender";
    static final String MESSAGES = "Messages";
    static final String MESSAGE = "Message";
    static final String NAME = "Name";
    static final String ID = "Id";

    private String xml;

    protected BaseMessagesParser(String xml) {
        this.xml = xml;
    }

    protected InputStream getInputStream() {
        return new ByteArrayInputStream(xml.getBytes());
    }

}

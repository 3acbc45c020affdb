/*
 * Declares the single parse call that returns a list of senders, which MessagesParser implements.
 */
package com.obledor.smartphone.XML;

import com.obledor.smartphone.Sender;

import java.util.List;

public interface MessagesParserInterface {
    List<Sender> parse();
}

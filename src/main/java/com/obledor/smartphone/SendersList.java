/*
 * Keeps the Sender objects built from the comma-separated "SenderIds" preference and merges parsed
 * XML into them. loadSendersList, which the constructor runs, creates one Sender per non-empty id
 * and remembers the Preferences that parseXML later saves to. parseXML adds unknown senders,
 * renames known ones, appends unseen messages and removes messages whose ids the parser reports as
 * deleted. The two id builders gather read and deleted messages from every sender's store into one
 * string.
 */
package com.obledor.smartphone;

import android.content.Context;
import android.content.SharedPreferences;

import com.obledor.smartphone.XML.MessagesParser;

import java.util.ArrayList;
import java.util.List;

public class SendersList {

    private List<Sender> senders;
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    private Preferences mPreferences;

    public SendersList(Preferences preferences, Context context) {
        loadSendersList(preferences);
    }

    public synchronized void loadSendersList(Preferences preferences) {
        mPreferences = preferences;
        SharedPreferences prefs = preferences.getPreferences();
        // An empty value splits to one empty string, and a trailing comma as written by save
        // yields no extra element because String.split drops trailing empty strings; the length
        // check skips the remaining empty case.
        String[] senderIds = prefs.getString("SenderIds", "").split(",");

        senders = new ArrayList<Sender>();

        for (String senderId : senderIds) {
            if(senderId.length()>0)
                senders.add(new Sender(preferences, senderId));
        }
    }

    public boolean hasSenders() {
        return senders.size() > 0;
    }

    /**
     * Remove the stored list of sender ids.
     *
     * @param preferences
     *
     */
    protected synchronized void delete(Preferences preferences) {

        // Removes only the id list; each sender's own keys stay until Sender.delete removes them.
        SharedPreferences.Editor prefsEditor;
        SharedPreferences prefs = preferences.getPreferences();

        prefsEditor = prefs.edit();
        prefsEditor.remove("SenderIds");
        prefsEditor.commit();
    }

    public synchronized void save(Preferences preferences) {
        SharedPreferences.Editor prefsEditor;
        SharedPreferences prefs = preferences.getPreferences();

        prefsEditor = prefs.edit();

        // Writes each id followed by a comma, e.g. "3,7,", which loadSendersList reads back as 3
        // and 7.
        StringBuilder ids = new StringBuilder();
        for(Sender sender: senders) {
            ids.append(sender.getSenderIdStr());
            ids.append(",");
        }

        prefsEditor.putString("SenderIds", ids.toString());
        prefsEditor.commit();

    }

    public List<Sender> getSenders() {
        return senders;
    }

    public String[] getSendersStringArray() {
        List<String> senderNames = new ArrayList<String>();
        for(Sender sender: senders) {
            senderNames.add(sender.getName());
        }

        // toArray allocates a String array of the list's size when the empty constant is too
        // small; names keep the list's order.
        return senderNames.toArray(EMPTY_STRING_ARRAY);
    }


    public Sender getSenderById(String senderId) {
        for(Sender sender: senders) {
            if(sender.getSenderIdStr().equals(senderId))
                return sender;
        }

        return null;
    }

    /**
     * Matches on the numeric id rather than the string id used by the other overload.
     */
    public Sender getSenderById(int senderId) {
        for(Sender sender: senders) {
            if(sender.getSenderId()==senderId)
                return sender;
        }

        return null;
    }

    public void hardDeleteMessages(long purgeDate) {
        for(Sender sender: senders) {
            sender.hardDeleteMessage(purgeDate);
        }
    }

    /**
     * Appends "id-recipientKey=readTime," for each read message in the range across all senders,
     * e.g. id 12, key ab and time 1000 give "12-ab=1000,". A sender whose store fails adds
     * nothing, since getReadMessages returns an empty list.
     */
    public String getReadMessagesIds(long after, long upto) {
        StringBuilder ids = new StringBuilder();
        for(Sender sender: senders) {
            List<Message> msgs = sender.getReadMessages(after, upto);
            for(Message msg: msgs) {
                ids.append(String.format("%s-%s=%d,", msg.getId(), msg.getRecipientKey(), msg.getReadTime()));
            }
        }

        return ids.toString();
    }

    /**
     * Same format as getReadMessagesIds, but with each message's delete time.
     */
    public String getDeletedMessagesIds(long after, long upto) {
        StringBuilder ids = new StringBuilder();
        for(Sender sender: senders) {
            List<Message> msgs = sender.getDeletedMessages(after, upto);
            for(Message msg: msgs) {
                ids.append(String.format("%s-%s=%d,", msg.getId(), msg.getRecipientKey(), msg.getDeleteTime()));
            }
        }

        return ids.toString();
    }

    /**
     * Relies on mPreferences having been set by loadSendersList, which the constructor does.
     * Always returns true; save and store failures for single senders are not reported.
     */
    public boolean parseXML(String xmlMessages) {
        MessagesParser messagesParser = new MessagesParser(xmlMessages);
        List<Sender> senders = messagesParser.parse();
        for(Sender msgSender: senders) {
            Sender sender = this.getSenderById(msgSender.getSenderIdStr());
            // An unknown sender is added with its parsed messages as they are, and its settings
            // are saved.
            if(sender==null) {
                this.senders.add(msgSender);
                msgSender.save(mPreferences);
                sender = msgSender;
            } else {
                if(!sender.getName().equals(msgSender.getName()) && msgSender.getName().trim().length()>0) {
                    sender.setName(msgSender.getName());
                    sender.save(mPreferences);
                }

                // Load messages, to check if they are duplicated
                sender.loadMessagesIfEmpty(0);

                // A message is added, and marked new, only when no loaded message has its id.
                for(Message msg: msgSender.getMessages()) {
                    if(sender.getMessageById(msg.getId())==null)
                        sender.addMessage(msg);
                }
            }
            sender.saveNewMessages();
        }

        // Fills any still-empty list from the store so the deleted-id lookup below also sees
        // stored messages.
        for(Sender sender: this.senders) {
            sender.loadMessagesIfEmpty(0);
        }
        Iterable<String> deletedIds = messagesParser.getDeletedIds();
        for(String id: deletedIds) {
            for(Sender sender: this.senders) {
                if(sender.getMessageById(id)!=null) {
                    // Removed from every sender that has this id.
                    sender.hardDeleteMessage(id);
                }
            }
        }

        return true;
    }

}

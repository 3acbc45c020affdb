/*
 * Holds the sent messages in memory and mirrors them to a local store opened with the fixed
 * SENT_ID on the default storage provider. Construction loads everything from that store; parseXML
 * then adds parsed messages whose ids are not yet listed and saves the ones marked new. Loading,
 * lookup and saving follow the same rules as the message handling in Sender, without linking
 * messages to a sender.
 */
package com.obledor.smartphone;

import com.obledor.smartphone.XML.SentParser;

import java.util.ArrayList;
import java.util.List;

public class SentList {

    public static final String SENT_ID = "98989898";

    private List<Message> mMessages;
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    private String mLocalStorageProviderId;
    private Preferences mPreferences;

    public SentList() {
        init();
    }

    /**
     * The provider must be chosen before loading because getLocalStore uses it; a load failure
     * leaves the empty list in place.
     */
    public void init() {
        mLocalStorageProviderId = StorageManager.getInstance(MainApp.app).getDefaultProviderId();
        mMessages = new ArrayList<Message>();

        loadMessages(0);
    }

    public boolean loadMessagesIfEmpty(int limit) {
        if(mMessages.size()==0) {
           return loadMessages(limit);
        }
        return true;
    }

    public LocalStore getLocalStore() throws MessagingException {
        return Store.getLocalInstance(SentList.SENT_ID, mLocalStorageProviderId, MainApp.app);
    }

    /**
     * Replaces the list only when the stored messages differ in size or at any position by
     * Message.equals, returning true; returns false when they are equal or on any exception.
     */
    public boolean loadMessages(int limit) {
        try {
            List<Message> storedMessages = this.getLocalStore().getMessages(limit);

            boolean isEqual = mMessages!=null && mMessages.size()==storedMessages.size();
            if(isEqual) {
                for(int i=0; i<storedMessages.size(); i++) {
                    if(!storedMessages.get(i).equals(mMessages.get(i))) {
                        isEqual = false;
                        break;
                    }
                }
            }

            if(!isEqual) {
                mMessages = storedMessages;
                return true;
            }
        } catch(Exception e) {
        }

        return false;
    }

    public List<Message> getMessages() {
        return mMessages;
    }

    public Message getLastMessage() {
        if(mMessages==null || mMessages.size()==0)
            return null;

        return mMessages.get(0);
    }

    public void setMessages(List<Message> messages) {
        mMessages = messages;
    }

    public void addMessage(Message message) {
        message.setIsNew(true);
        mMessages.add(message);
    }

    public Message getMessageById(String id) {
        for (Message message : mMessages) {
            if (message.getId().equals(id)) {
                return message;
            }
        }

        return null;
    }

    /**
     * Only ids not already in the list are added; parsed copies of known ids are ignored, not
     * merged.
     */
    public boolean parseXML(String xmlMessages) {
        SentParser parser = new SentParser(xmlMessages);
        List<Message> sentList = parser.parse();

        for(Message msg: sentList) {
            Message sentMsg = this.getSentById(msg.getId());
            if(sentMsg==null) {
                this.addMessage(msg);
            }
        }

        // A failed save makes parseXML fail.
        return saveNewMessages();
    }

    public boolean saveNewMessages() {
         List<Message> messages = new ArrayList<Message>();
         for (Message msg : this.mMessages) {
             // isNew is cleared once the store has them, so later calls do not pass them again.
             if (msg.getIsNew() == true)
                 messages.add(msg);
         }

         try {
             // A failure leaves the new flags set, so the next save retries the same messages.
             this.getLocalStore().saveMessages(messages);
             for (Message msg : messages)
                 msg.setIsNew(false);

         } catch (Exception e) {
             return false;
         }

         return true;
     }

    /**
     * Same id search as getMessageById.
     */
    public Message getSentById(String id) {
        for (Message message : mMessages) {
            if (message.getId().equals(id)) {
                return message;
            }
        }

        return null;
    }

    /**
     * Returns true without reading the store; the overload taking a limit does the loading.
     */
    public boolean loadMessages() {
        return true;
    }
}

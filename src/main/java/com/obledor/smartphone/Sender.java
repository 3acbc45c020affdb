/*
 * Represents one message sender: its display and notification settings and an in-memory list of
 * its messages. Settings live in SharedPreferences under keys prefixed with the sender's string
 * id. The ids of all saved senders are kept as one comma-separated "SenderIds" value, which save
 * appends to and delete rewrites. Message operations work on the list and mirror each change to a
 * LocalStore fetched through Store.getLocalInstance on every call. addMessage marks messages new
 * and saveNewMessages later persists them, and most message methods turn store failures into false
 * return values or empty lists.
 */
package com.obledor.smartphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Sender implements Cloneable {
    public static enum MessageFormat {
        TEXT,
        HTML
    }
    /**
     * Values held in deletePolicy; loadSender falls back to 0, DELETE_POLICY_NEVER, when no value
     * is stored, and the class itself only stores and returns the number.
     */
    public static final int DELETE_POLICY_NEVER = 0;
    public static final int DELETE_POLICY_7DAYS = 1;
    public static final int DELETE_POLICY_ON_DELETE = 2;
    public static final int DELETE_POLICY_MARK_AS_READ = 3;

    public static final String TYPE_WIFI = "WIFI";
    public static final String TYPE_MOBILE = "MOBILE";
    public static final String TYPE_OTHER = "OTHER";
    private static final MessageFormat DEFAULT_MESSAGE_FORMAT = MessageFormat.HTML;
    protected boolean dataModified = false;    // dataModified is set to true, if there was a change on the Sender

    /**
     * Numeric form of senderId. The Preferences constructor and setSenderIdStr set both forms
     * together, while setSenderId changes only this one; equals and hashCode use the string form.
     */
    private int numericSenderId;

    /**
     * Prefix of every preference key for this sender, e.g. id "7" gives "7.name" and "7.ringtone",
     * and also the entry listed in the comma-separated "SenderIds" value.
     */
    private String senderId;
    private String name;
    private String orgName;
    private String localStorageProviderId;
    private int automaticCheckIntervalMinutes;
    private int displayCount;
    private long lastAutomaticCheckTime;
    private int deletePolicy;
    private MessageFormat mMessageFormat;
    /**
     * init starts this as an empty ArrayList so addMessage and the loops work before anything is
     * loaded; loadMessages or setMessages may replace the whole list.
     */
    private List<Message> mMessages;
    private NotificationSetting mNotificationSetting;


    public Sender() {
        init();
    }

    public Sender(Context context) {
        init();
    }

    /**
     * Integer.valueOf throws NumberFormatException for a non-numeric id before any setting is
     * read. init runs first, so fields with no stored key keep their defaults; messages are not
     * loaded here.
     */
    public Sender(Preferences preferences, String senderId) {
        init();
        this.senderId = senderId;
        numericSenderId = Integer.valueOf(this.senderId);
        loadSender(preferences);
    }

    /**
     * Sets the defaults: id -1 ("-1"), name "Empty", the storage manager's default provider, check
     * interval -1, HTML format, and a notification setting with vibration off and ring on.
     * loadSender uses the same values as fallbacks for absent keys.
     */
    protected void init() {
        numericSenderId = -1;
        senderId = String.valueOf(numericSenderId);
        name = "Empty";
        orgName = "";
        localStorageProviderId = StorageManager.getInstance(MainApp.app).getDefaultProviderId();
        automaticCheckIntervalMinutes = -1;
        displayCount = MainApp.DEFAULT_VISIBLE_LIMIT;
        mMessageFormat = DEFAULT_MESSAGE_FORMAT;
        mNotificationSetting = new NotificationSetting();
        mNotificationSetting.setVibrate(false);
        mNotificationSetting.setVibratePattern(0);
        mNotificationSetting.setVibrateTimes(5);
        mNotificationSetting.setRing(true);
        mNotificationSetting.setRingtone("content://settings/system/notification_sound");
        mMessages = new ArrayList<Message>();
    }


    /**
     * Reads each setting from its "<id>.<field>" key, falling back to the init defaults.
     * MessageFormat.valueOf throws IllegalArgumentException if the stored text is neither TEXT nor
     * HTML.
     */
    private void loadSender(Preferences preferences) {
        SharedPreferences sharedPreferences = preferences.getPreferences();
        localStorageProviderId = sharedPreferences.getString(senderId
                                 + ".localStorageProvider", StorageManager.getInstance(MainApp.app).getDefaultProviderId());
        name = sharedPreferences.getString(senderId + ".name", "Empty");
        orgName = sharedPreferences.getString(senderId + ".orgName", "");
        automaticCheckIntervalMinutes = sharedPreferences.getInt(senderId + ".automaticCheckIntervalMinutes", -1);
        displayCount = sharedPreferences.getInt(senderId + ".displayCount", MainApp.DEFAULT_VISIBLE_LIMIT);

        // A stored negative count, e.g. -5, is replaced by the default limit.
        if (displayCount < 0) {
            displayCount = MainApp.DEFAULT_VISIBLE_LIMIT;
        }

        lastAutomaticCheckTime = sharedPreferences.getLong(senderId + ".lastAutomaticCheckTime", 0);
        deletePolicy = sharedPreferences.getInt(senderId + ".deletePolicy", 0);

        String format = sharedPreferences.getString(senderId + ".messageFormat", DEFAULT_MESSAGE_FORMAT.name());
        mMessageFormat = MessageFormat.valueOf(format);

        mNotificationSetting.setVibrate(sharedPreferences.getBoolean(senderId + ".vibrate", false));
        mNotificationSetting.setVibratePattern(sharedPreferences.getInt(senderId + ".vibratePattern", 0));
        mNotificationSetting.setVibrateTimes(sharedPreferences.getInt(senderId + ".vibrateTimes", 5));
        mNotificationSetting.setRing(sharedPreferences.getBoolean(senderId + ".ring", true));
        mNotificationSetting.setRingtone( sharedPreferences.getString(senderId + ".ringtone",
                                                                      "content://settings/system/notification_sound"));
        mNotificationSetting.setLed(sharedPreferences.getBoolean(senderId + ".led", true));
    }

    /**
      * Remove this sender's id and settings from the preferences.
      *
      * @param preferences
      *
      */
    protected synchronized void delete(Preferences preferences) {
        // Rebuilds the id list without this id, e.g. "3,7,9" with id "7" gives "3,9", then removes
        // the sender's keys in the same commit. An empty list splits to one empty string that
        // matches no id, so "" stays "".
        SharedPreferences.Editor editor;
        String senderIdList;
        SharedPreferences sharedPreferences = preferences.getPreferences();

        String[] senderIds = sharedPreferences.getString("SenderIds", "").split(",");
        StringBuffer sb = new StringBuffer();

        for (int i = 0, count = senderIds.length; i < count; i++) {
            // Every occurrence of the id is dropped. A comma is written only before a kept id that
            // follows another, so no leading or trailing comma appears.
            if (senderIds[i].equals(senderId)) {
                // do nothing
            } else {
                if (sb.length() > 0) {
                    sb.append(',');
                }

                sb.append(senderIds[i]);
            }
        }

        senderIdList = sb.toString();
        editor = sharedPreferences.edit();
        editor.putString("SenderIds", senderIdList);
        editor.remove(senderId + ".name");
        editor.remove(senderId + ".orgName");
        editor.remove(senderId + ".localStorageProvider");
        editor.remove(senderId + ".displayCount");
        editor.remove(senderId + ".messageFormat");
        editor.remove(senderId + ".automaticCheckIntervalMinutes");
        editor.remove(senderId + ".idleRefreshMinutes");
        editor.remove(senderId + ".lastAutomaticCheckTime");
        editor.remove(senderId + ".latestOldMessageSeenTime");
        editor.remove(senderId + ".deletePolicy");
        editor.remove(senderId + ".vibrate");
        editor.remove(senderId + ".vibratePattern");
        editor.remove(senderId + ".vibrateTimes");
        editor.remove(senderId + ".ring");
        editor.remove(senderId + ".ringtone");
        editor.remove(senderId + ".led");
        editor.remove(senderId + ".ledColor");

        // commit writes synchronously, so the new id list and the key removals are stored
        // together.
        editor.commit();
    }


    /**
      * Save the current Sender settings to the Preference object.
      *
      * @param preferences
      *
      */
    public synchronized void save(Preferences preferences) {
        // Appends the id to "SenderIds" only when it is not already listed, e.g. "3,9" plus "7"
        // gives "3,9,7" and "" gives "7". Then writes every setting under its prefixed key in one
        // commit, so re-saving a known sender only overwrites values.
        boolean isNew;
        SharedPreferences.Editor editor;
        SharedPreferences sharedPreferences = preferences.getPreferences();
        editor = sharedPreferences.edit();

        String[] senderIds = sharedPreferences.getString("SenderIds", "").split(",");
        isNew = true;

        for (String senderId : senderIds) {
            if (senderId.equals(this.senderId)) {
                isNew = false;
                break;
            }
        }

        if (isNew) {
            String ids = preferences.getPreferences().getString("SenderIds", "");
            ids += (ids.length() != 0 ? "," : "") + senderId;
            editor.putString("SenderIds", ids);
        }

        editor.putString(senderId + ".name", name);
        editor.putString(senderId + ".orgName", orgName);

        editor
        .putString(senderId + ".localStorageProvider", localStorageProviderId);

        editor.putInt(senderId + ".automaticCheckIntervalMinutes",
                      automaticCheckIntervalMinutes);

        editor.putInt(senderId + ".displayCount", displayCount);
        editor.putLong(senderId + ".lastAutomaticCheckTime", lastAutomaticCheckTime);
        editor.putInt(senderId + ".deletePolicy", deletePolicy);
        editor.putString(senderId + ".messageFormat", mMessageFormat.name());
        editor.putBoolean(senderId + ".vibrate", mNotificationSetting.shouldVibrate());
        editor.putInt(senderId + ".vibratePattern", mNotificationSetting.getVibratePattern());
        editor.putInt(senderId + ".vibrateTimes", mNotificationSetting.getVibrateTimes());
        editor.putBoolean(senderId + ".ring", mNotificationSetting.shouldRing());
        editor.putString(senderId + ".ringtone", mNotificationSetting.getRingtone());
        editor.putBoolean(senderId + ".led", mNotificationSetting.isLed());
        editor.putInt(senderId + ".ledColor", mNotificationSetting.getLedColor());

        editor.commit();
    }


    /**
     * Pushes the current display count to the local store. A MessagingException from getting the
     * store or from the reset is logged and swallowed, so setDisplayCount never sees it.
     */
    public void resetVisibleLimits() {
        try {
            getLocalStore().resetVisibleLimits(getDisplayCount());
        } catch (MessagingException e) {
            Log.e("Com4Com", "Unable to reset visible limits", e);
        }
    }

    /**
      * @return the senderId
      */
    public int getSenderId() {
        return numericSenderId;
    }

    /**
      * @param senderId
      *                the senderId to set
      */
    public void setSenderId(int senderId) {
        this.numericSenderId = senderId;
    }


    public String getSenderIdStr() {
        return senderId;
    }


    /**
     * Keeps both id forms in step; a non-numeric value throws NumberFormatException from
     * Integer.valueOf.
     */
    public void setSenderIdStr(String senderId) {
        this.senderId = senderId;
        numericSenderId = Integer.valueOf(senderId);
    }


    /**
      * @return the user friendly name assigned to the sender
      */
    public String getName() {
        return name;
    }


    /**
      * Assign a new user friendly name to the sender
      *
      * @param name
      *
      */
    public void setName(String name) {
        this.name = name;
    }


    /**
      * @return the organization name
      */
    public String getOrgName() {
        return orgName;
    }


    /**
      * @param orgName
      *                the the organization name
      */
    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }


    /**
      * @return the localStorageProviderId
      */
    public String getLocalStorageProviderId() {
        return localStorageProviderId;
    }


    /**
      * @param localStorageProviderId
      *                the localStorageProviderId to set
      */
    public void setLocalStorageProviderId(String localStorageProviderId) {
        this.localStorageProviderId = localStorageProviderId;
    }


    public synchronized int getAutomaticCheckIntervalMinutes() {
        return automaticCheckIntervalMinutes;
    }


    /**
      * @param automaticCheckIntervalMinutes
      *                the automaticCheckIntervalMinutes to set
      *
      * @return true if interval has changed
      */
    public synchronized boolean setAutomaticCheckIntervalMinutes(int automaticCheckIntervalMinutes) {
        // Returns whether the value changed, e.g. 15 to 30 gives true and 15 to 15 gives false.
        int oldInterval = this.automaticCheckIntervalMinutes;
        this.automaticCheckIntervalMinutes = automaticCheckIntervalMinutes;
        return (oldInterval != automaticCheckIntervalMinutes);
    }


    public synchronized int getDisplayCount() {
        return displayCount;
    }


    public synchronized void setDisplayCount(int displayCount) {
        // Only -1 maps to the default limit; any other value, including other negatives, is stored
        // as given. The new count is then pushed to the local store through resetVisibleLimits.
        if (displayCount != -1) {
            this.displayCount = displayCount;
        } else {
            this.displayCount = MainApp.DEFAULT_VISIBLE_LIMIT;
        }
        resetVisibleLimits();
    }


    public synchronized long getLastAutomaticCheckTime() {
        return lastAutomaticCheckTime;
    }


    public synchronized void setLastAutomaticCheckTime(long lastAutomaticCheckTime) {
        this.lastAutomaticCheckTime = lastAutomaticCheckTime;
    }


    public synchronized int getDeletePolicy() {
        return deletePolicy;
    }


    public synchronized void setDeletePolicy(int deletePolicy) {
        this.deletePolicy = deletePolicy;
    }

    public LocalStore getLocalStore() throws MessagingException {
        return Store.getLocalInstance(this, MainApp.app);
    }


    @Override
    public synchronized String toString() {
        return name;
    }


    @Override
    public boolean equals(Object o) {
        // Two senders are equal when their string ids match, the same field hashCode uses. A
        // non-Sender argument falls to Object.equals, which compares identity and so gives false.
        if (o instanceof Sender) {
            return ((Sender)o).senderId.equals(senderId);
        }

        return super.equals(o);
    }


    @Override
    public int hashCode() {
        // Hashes the string id, the field equals compares, so equal senders hash alike.
        return senderId.hashCode();
    }


    public MessageFormat getMessageFormat() {
        return mMessageFormat;
    }


    public void setMessageFormat(MessageFormat messageFormat) {
        mMessageFormat = messageFormat;
    }


    public synchronized NotificationSetting getNotificationSetting() {
        return mNotificationSetting;
    }


    public boolean isDataModified() {
        return dataModified;
    }


    public void setDataModified(boolean dataModified) {
        this.dataModified = dataModified;
    }


    /**
      * Checks if this Sender's local store is available
      *
      * @param context
      *            the application context
      *
      * @return true if available; false otherwise.
      */
    public boolean isAvailable(Context context) {
        // A null provider id counts as available; otherwise the result is the storage manager's
        // readiness for that provider.
        String localStorageProviderId = getLocalStorageProviderId();

        if (localStorageProviderId == null) {
            return true;
        } else if (!StorageManager.getInstance(MainApp.app).isReady(localStorageProviderId)) {
            return false;
        }

        return true;
    }


    public List<Message> getMessages() {
        return mMessages;
    }

    /**
     * Returns the element at index 0, or null for a null or empty list; which message that is
     * depends on the order the list was loaded or built in.
     */
    public Message getLastMessage() {
        if(mMessages==null || mMessages.size()==0)
            return null;

        return mMessages.get(0);
    }

    public void setMessages(List<Message> messages) {
        mMessages = messages;
    }

    public void addMessage(Message message) {
        // Marking the message new is what makes saveNewMessages pass it to the local store later;
        // here it is only appended, not persisted.
        message.setIsNew(true);
        mMessages.add(message);
    }

    /**
     * Linear search comparing each message's id with equals; returns the first match or null.
     */
    public Message getMessageById(String id) {
        for (Message message : mMessages) {
            if (message.getId().equals(id)) {
                return message;
            }
        }

        return null;
    }

    /**
     * Same linear search as getMessageById, but on the recipient key.
     */
    public Message getMessageByRecipientKey(String recipientKey) {
        for (Message message : mMessages) {
            if (message.getRecipientKey().equals(recipientKey)) {
                return message;
            }
        }

        return null;
    }

    public void updateLongBody(String id, String fullBody) {
        // Does nothing when the id is not in the loaded list or fullBody is null. Otherwise it
        // flags the sender as modified, sets the body on the list's own instance and persists it.
        // Because updateMessage then finds that same instance, it copies no fields and only writes
        // it to the store.
        Message message = this.getMessageById(id);
        if (message == null)
            return;

        // Save body msg if body is not null
        if (fullBody != null) {
            this.setDataModified(true);
            message.setFullBody(fullBody);
            updateMessage(message);
        }
    }

    /**
     * Counts messages in the loaded list whose wasRead flag is false; messages held only in the
     * store are not counted.
     */
    public int getUnreadMessagesCount() {

        int count = 0;
        for (Message msg : mMessages) {
            if (msg.getWasRead() == false)
                count++;
        }

        return count;
    }

    public int getMessagesCount() {
        return mMessages.size();
    }

    /**
     * Reads the store only when the list is empty. With messages already loaded it returns true
     * without reloading, so limit has no effect then.
     */
    public boolean loadMessagesIfEmpty(int limit) {
        if(mMessages.size()==0) {
           return loadMessages(limit);
        }
        return true;
    }

    /**
     * Fetches up to limit messages and compares them position by position with the loaded list
     * using Message.equals. If the size or any element differs, the stored list replaces the
     * loaded one, each message is linked to this sender, and the method returns true. It returns
     * false when nothing changed or on any exception, leaving the list as it was.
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
                for(Message message: mMessages) {
                    message.setSender(this);
                }
                return true;
            }
        } catch(Exception e) {
        }

        return false;
    }


    /**
     * Collects the messages flagged new, hands them to the store in one call, then clears their
     * flags. On any exception it returns false and the flags stay set, so a later call retries the
     * same messages.
     */
    public boolean saveNewMessages() {
         List<Message> messages = new ArrayList<Message>();
         for (Message msg : this.mMessages) {
             // The isNew flag is cleared once the store has them, so calling this again does not
             // pass the same messages to the store again.
             if (msg.getIsNew() == true)
                 messages.add(msg);
         }

         try {
             this.getLocalStore().saveMessages(messages);
             for (Message msg : messages)
                 msg.setIsNew(false);

         } catch (Exception e) {
             return false;
         }

         return true;
     }

    /**
     * Finds the first loaded message with the same id. If that is a different instance, body,
     * subject, attachments, date and read time are copied into it so the list shows the change.
     * The passed message, not the loaded one, is then written to the store, even when no loaded
     * message matched; any exception gives false.
     */
    public boolean updateMessage(Message message) {

         List<Message> messages = new ArrayList<Message>();

         for (Message loadedMessage: this.mMessages) {
             if (loadedMessage.getId().equals(message.getId())) {
                 if (loadedMessage != message) {
                     loadedMessage.setShortBody(message.getShortBody());
                     loadedMessage.setFullBody(message.getFullBody());
                     loadedMessage.setSubject(message.getSubject());
                     loadedMessage.setAttachments(message.getAttachments());
                     loadedMessage.setInternalDate(message.getInternalDate());
                     loadedMessage.setReadTime(message.getReadTime());
                 }
                 break;
             }
         }
         messages.add(message);

         try {
             this.getLocalStore().updateMessages(messages);

         } catch (Exception e) {
             return false;
         }

         return true;
     }

     public boolean deleteMessage(Message message) {

          // Removes the first loaded message with the same id, then soft-deletes the passed
          // message in the store. The in-memory removal stands even if the store call fails and
          // false is returned.
          List<Message> messages = new ArrayList<Message>();
          messages.add(message);

          for (Message loadedMessage: this.mMessages) {
              if (loadedMessage.getId().equals(message.getId())) {
                  // Breaking right after remove keeps the for-each loop from continuing over the
                  // changed list, which would throw ConcurrentModificationException.
                  mMessages.remove(loadedMessage);
                  break;
              }
          }

          try {
              this.getLocalStore().softDeleteMessages(messages);

          } catch (Exception e) {
              return false;
          }

          return true;
      }

     public boolean deleteAllMessage() {

         // The list is cleared before the store call, so on failure it is empty while the store
         // still holds the messages.
         mMessages.clear();

         try {
             this.getLocalStore().softDeleteAllMessages();

         } catch (Exception e) {
             return false;
         }

         return true;
     }



     /**
      * Passes the purge date to the store's hard delete and leaves the loaded list unchanged; any
      * exception gives false.
      */
     public boolean hardDeleteMessage(long purgeDate) {
         try {

             this.getLocalStore().hardDeleteMessages(purgeDate);

         } catch (Exception e) {
             return false;
         }

         return true;
     }

     /**
      * Also returns true when no loaded message has the id, since nothing is attempted then.
      */
     public boolean hardDeleteMessage(String messageId) {
         try {

             // Only touches the local store when the message is in the loaded list
             for (Message message : mMessages) {
                 if (message.getId().equals(messageId)) {
                     // As in deleteMessage, breaking right after remove avoids a
                     // ConcurrentModificationException from the loop.
                     mMessages.remove(message);
                     this.getLocalStore().hardDeleteMessage(messageId);
                     break;
                 }
             }

         } catch (Exception e) {
             return false;
         }

         return true;
     }

     /**
      * Delegates the range query to the store. On failure it returns an empty list, so callers
      * such as SendersList.getReadMessagesIds can iterate without a null check.
      */
     public List<Message> getReadMessages(long after, long upto) {
         try {

             return this.getLocalStore().getReadMessages(after, upto);

         } catch (Exception e) {
             return new ArrayList<Message>();
         }
     }

     /**
      * Same as getReadMessages, but for deleted messages.
      */
     public List<Message> getDeletedMessages(long after, long upto) {
         try {

             return this.getLocalStore().getDeletedMessages(after, upto);

         } catch (Exception e) {
             return new ArrayList<Message>();
         }
     }

     /**
      * super.clone copies every field as is, so the copy shares the notification setting and other
      * references, but it gets a new list holding a clone of each message. If cloning is refused,
      * the original itself is returned.
      */
     @Override
     public Sender clone() {
        Sender sender;
        try {
            sender = (Sender) super.clone();
            List<Message> msgs = new ArrayList<Message>();

            for(Message msg: mMessages) {
                msgs.add(msg.clone());
            }
            sender.setMessages(msgs);
        } catch(CloneNotSupportedException e) {
            System.out.println("Cloning not allowed.");
            sender = this;
        }

        return sender;
    }
}

/*
 * Process-wide preference store backed by Storage and reached through getPreferences(Context). It
 * keeps the sender list in memory, loaded lazily from a comma-separated id string. It also keeps
 * one pending sender from newSender, which joins the list only after it has an id other than -1.
 * The default sender id is persisted and replaced on read when it no longer matches. Encrypted
 * values go through Encryption keyed by the preference name, and an empty string marks a cleared
 * value.
 */
package com.obledor.smartphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.obledor.smartphone.preferences.Editor;
import com.obledor.smartphone.preferences.Encryption;
import com.obledor.smartphone.preferences.Storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Preferences {
	
	private Context mContext;
	private Storage mStorage;
	
	private Encryption encryption;
	
	private static Preferences preferences;
	
	private static final Sender[] EMPTY_SENDER_ARRAY = new Sender[0];

	private List<Sender> mSenders = null;
	private Sender newSender;

	public static final String PREFERENCE_SERVER_NAME = "name";
	public static final String PREFERENCE_EMAIL_PHONE_NUMBER = "EMAIL";
	public static final String PREFERENCE_INVALID_PHONE_NUMBER = "INVALID";
	public static final String PREFERENCE_LOGIN_BY_PHONE = "LoginByPhone";
	public static final String PREFERENCE_LOGIN_BY_PHONE_YES = "Yes";
	public static final String PREFERENCE_LOGIN_BY_PHONE_NO = "No";
	public static final String PREFERENCE_REGISTRATION_ID = "RegistrationId";
	public static final String PREFERENCE_DEVICE_ID = "DeviceId";
	public static final String PREFERENCE_LANGUAGE_VALUE = "Language";
	public static final String PREFERENCE_LANGUAGE_HEBREW = "he";
	public static final String PREFERENCE_LANGUAGE_ENGLISH = "en_US";
	public static final String PREFERENCE_LANGUAGE_DEFAULT = "Default";
	public static final String PREFERENCE_COUNTRY = "Country";
	public static final String PREFERENCE_COUNTRY_IL = "IL";
	public static final String PREFERENCE_COUNTRY_US = "US";
	public static final String PREFERENCE_OPTION_VIBRATE = "OptionVibrate";
	public static final String PREFERENCE_OPTION_POPUP = "OptionPopup"; 
	public static final String PREFERENCE_OPTION_NOTIFICATION_TONE = "OptionNotificationTone";

	public static final String PREFERENCE_PHONE_NUMBER = "phoneNumber";
	public static final String PREFERENCE_EMAIL_ADDRESS = "emailAddress";
	public static final String PREFERENCE_SERVER_USERID = "serverUserid";
	public static final String PREFERENCE_SERVER_PASSWORD = "serverPassword";
	
	public static final String PREFERENCE_SENDER_IDS = "SenderIds";

	/**
	 * The first caller's Context is kept for the life of the singleton; contexts passed later are
	 * ignored.
	 */
	public static synchronized Preferences getPreferences(Context context) {
		if (preferences == null) {
			preferences = new Preferences(context);
		}
		return preferences;
	}
	
	private Preferences(Context context) {	
		mStorage = Storage.getStorage(context);
		mContext=context;
		encryption = new Encryption();
		
		// Only when storage has no entries does it copy every value from the Android
		// SharedPreferences file named here and commit them.
		if (mStorage.size() == 0) {
			// Preferences storage is empty, copy all available
			// preferences
			Log.i("Com4Com", "Preferences storage is zero-size, importing from Android-style preferences");
			Editor editor = mStorage.edit();
			editor.copy(context.getSharedPreferences("AndroidMail.Main",
					Context.MODE_PRIVATE));
			editor.commit();
		}
	}
	
	/**
	 * Splits the stored id string on commas, e.g. "3,7" gives two senders built with ids "3" and
	 * "7"; a missing or empty string gives an empty list.
	 */
	private synchronized void loadSenders() {
		String senderIdList = getPreferences().getString(PREFERENCE_SENDER_IDS, null);
		if (senderIdList == null || senderIdList.length() == 0) {
			mSenders = new ArrayList<Sender>();
		} else {
			String[] senderIds = senderIdList.split(",");
			mSenders = new ArrayList<Sender>(senderIds.length);
			for (String senderId : senderIds) {
				mSenders.add(new Sender(this, senderId));
			}
		}
	}

	public synchronized Sender[] getSenders() {
		if (mSenders == null) {
			loadSenders();
		}
		// A pending sender is merged only after it has been given a real id, so a sender still
		// being set up stays out of the list; once merged, the pending slot is cleared.
		if ((newSender != null) && (newSender.getSenderId() != -1)) {
			mSenders.add(newSender);
			newSender = null;
		}
		return mSenders.toArray(EMPTY_SENDER_ARRAY);
	}

	public synchronized Collection<Sender> getAvailableSenders() {
		if (mSenders == null) {
			loadSenders();
		}
		if ((newSender != null) && (newSender.getSenderId() != -1)) {
			mSenders.add(newSender);
			newSender = null;
		}
		Collection<Sender> senders = new ArrayList<Sender>(mSenders.size());
		for (Sender sender : mSenders) {
			if (sender.isAvailable(mContext)) {
				senders.add(sender);
			}
		}
		return senders;
	}

	public synchronized Sender getSender(String senderId) {
		if (mSenders == null) {
			loadSenders();
		}
		for (Sender sender : mSenders) {
			if (sender.getSenderIdStr().equals(senderId)) {
				return sender;
			}
		}
		// The pending sender is matched here whatever its id, and it is not moved into the list.
		if ((newSender != null ) && 
				(newSender.getSenderIdStr().equals(senderId))) {
			return newSender;
		}

		return null;
	}

	public synchronized Sender newSender() {
		newSender = new Sender(MainApp.app);
		
		return newSender;
	}

	/**
	 * Removes the sender from the in-memory list, then has it delete its own stored data through
	 * this object, and clears the pending slot if it held that sender.
	 */
	public synchronized void deleteSender(Sender sender) {
		if (mSenders == null) {
			loadSenders();
		}
		mSenders.remove(sender);
		sender.delete(this);
		if (newSender == sender) {
			newSender = null;
		}
	}

	/**
	 * When the stored id is missing or matches no sender, the first available sender is chosen and
	 * saved as the new default; with no available sender it returns null and saves nothing.
	 */
	public Sender getDefaultSender() {
		String defaultSenderId = getPreferences().getString("defaultSenderId",
				null);
		Sender defaultSender = getSender(defaultSenderId);
		if (defaultSender == null) {
			Collection<Sender> senders = getAvailableSenders();
			if (senders.size() > 0) {
				defaultSender = senders.iterator().next();
				setDefaultSender(defaultSender);
			}
		}
		return defaultSender;
	}

	public void setDefaultSender(Sender newDefaultSender) {
		getPreferences().edit().putString("defaultSenderId",
				newDefaultSender.getSenderIdStr()).commit();
	}
	
	public SharedPreferences getPreferences() {
		return mStorage;
	}
	
	public void dump() {
	}	

   public boolean putStringEncrypted(String key, String value)
   {
	   try
	   {
		   // The value is turned into UTF-8 bytes before encryption; any exception, including one
		   // from a null value, makes the method return false without writing.
		   String base64val = encryption.encrypt(key, mContext, value.getBytes("UTF-8"));
		   
		   getPreferences().edit().putString(key, base64val).commit();
		   
		   return true;
	   }
	   catch(Exception ex)
	   {
		   return false;
	   }

   }
   
   public String getStringEncrypted(String key)
   {
	   String base64val = getPreferences().getString(key, null);
	   // A cleared key holds an empty string, so it reads back as null just like an absent key; a
	   // failed decrypt also returns null.
	   if (base64val == null || base64val.length() == 0)
		   return null;
	   
	   try
	   {
		   byte[] val = encryption.decrypt(key, mContext, base64val);
		   
		   return new String(val, "UTF-8");
	   }
	   catch(Exception ex)
	   {
		   return null;
	   }
   }   
   
   public void clearStringEncrypted(String key)
   {
	   getPreferences().edit().putString(key, "").commit();
   }
}

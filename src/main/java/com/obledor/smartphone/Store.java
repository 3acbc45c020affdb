package com.obledor.smartphone;

import android.app.Application;

import java.util.HashMap;

public abstract class Store {
    /**
     * One store per key, shared by both overloads; only LocalStore objects are ever put here,
     * which keeps the casts valid.
     */
    private static HashMap<String, Store> mLocalStores = new HashMap<String, Store>();

    /**
     * Get the local store instance for a given sender, creating it on first use.
     * @param sender The sender whose store is to be retrieved.
     * @return The cached store instance.
     * @throws MessagingException
     */
    public static synchronized LocalStore getLocalInstance(Sender sender,
                            Application application) throws MessagingException {
        // Synchronized so two callers for the same sender cannot each create a store.
        Store store = mLocalStores.get(sender.getSenderIdStr());
        if (store == null) {
            store = new LocalStore(sender, application);
            mLocalStores.put(sender.getSenderIdStr(), store);
        }
        return  (LocalStore) store;
    }
 
    /**
     * Get the local store instance for a given key, creating it on first use.
     * @param accountUuid The key of the store to retrieve.
     * @return The cached store instance.
     * @throws MessagingException
     */
    public static synchronized LocalStore getLocalInstance(String accountUuid,String localStorageProviderId,
    		Application application) throws MessagingException {
        // Either overload returns the same store for an equal key string.
        Store store = mLocalStores.get(accountUuid);
        if (store == null) {
            store = new LocalStore(accountUuid,localStorageProviderId, application);
            mLocalStores.put(accountUuid, store);
        }
        return  (LocalStore) store;
    }

    public abstract void checkSettings() throws MessagingException;

    /**
     * Capabilities default to false; a subclass must override one to report support.
     */
    public boolean isSendCapable() {
        return false;
    }

    public boolean isMoveCapable() {
        return false;
    }

    public boolean isCopyCapable() {
        return false;
    }

    public boolean isPushCapable() {
        return false;
    }

    public boolean isExpungeCapable() {
        return false;
    }

}

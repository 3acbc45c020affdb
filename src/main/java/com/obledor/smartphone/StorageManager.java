package com.obledor.smartphone;

import android.content.Context;

import java.io.File;

/**
 * Tells where the local databases live. There is one storage provider, the application's private
 * database folder in internal memory.
 */
public class StorageManager {
    public static final String INTERNAL_PROVIDER_ID = "InternalStorage";

    private static StorageManager sInstance;
    private Context mContext;

    private StorageManager(Context context) {
        mContext = context;
    }

    public static synchronized StorageManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StorageManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public String getDefaultProviderId() {
        return INTERNAL_PROVIDER_ID;
    }

    /**
     * Internal memory is always there. An id of no known provider is never ready.
     */
    public boolean isReady(String providerId) {
        return INTERNAL_PROVIDER_ID.equals(providerId);
    }

    /**
     * The database file of the store uUid on the given provider, e.g. "databases/98989898.db".
     */
    public File getDatabase(String uUid, String providerId) throws UnavailableStorageException {
        if (!isReady(providerId)) {
            throw new UnavailableStorageException("Storage provider " + providerId + " is not available");
        }
        return mContext.getDatabasePath(uUid + ".db");
    }
}

package com.obledor.smartphone;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * One SQLite database per store id, kept on a storage provider. Every method holds this object's
 * lock, so delete, recreate and switchProvider never run while a callback is using the database.
 */
public class LockableDatabase {

    /**
     * Work done on the open database by execute.
     */
    public interface DbCallback<T> {
        T doDbWork(SQLiteDatabase db) throws WrappedException;
    }

    /**
     * Carries a checked exception out of a callback. getCause returns the wrapped exception.
     */
    public static class WrappedException extends RuntimeException {
        public WrappedException(Exception cause) {
            super(cause);
        }
    }

    /**
     * doDbUpgrade is run on open whenever the stored version differs from getVersion, and must end
     * by setting the database to that version.
     */
    public interface SchemaDefinition {
        int getVersion();
        void doDbUpgrade(SQLiteDatabase db);
    }

    private Application mApplication;
    private String uUid;
    private SchemaDefinition mSchemaDefinition;
    private String mStorageProviderId;
    private SQLiteDatabase mDb;

    public LockableDatabase(Application application, String uUid, SchemaDefinition schemaDefinition) {
        mApplication = application;
        this.uUid = uUid;
        mSchemaDefinition = schemaDefinition;
    }

    public synchronized String getStorageProviderId() {
        return mStorageProviderId;
    }

    /**
     * Only records the id. Call it before open; to move an open database use switchProvider.
     */
    public synchronized void setStorageProviderId(String providerId) {
        mStorageProviderId = providerId;
    }

    /**
     * Opens the database file, creating it if needed, and brings the schema up to date.
     */
    public synchronized void open() throws UnavailableStorageException {
        File file = getDatabaseFile(mStorageProviderId);
        file.getParentFile().mkdirs();
        mDb = SQLiteDatabase.openOrCreateDatabase(file, null);
        if (mDb.getVersion() != mSchemaDefinition.getVersion()) {
            mSchemaDefinition.doDbUpgrade(mDb);
        }
    }

    /**
     * Runs the callback on the database and returns its result. When transactional is true, the
     * work is one transaction, rolled back if the callback throws. A deleted database is created
     * again here.
     */
    public synchronized <T> T execute(boolean transactional, DbCallback<T> callback) throws UnavailableStorageException {
        if (mDb == null) {
            open();
        }
        if (!transactional) {
            return callback.doDbWork(mDb);
        }
        mDb.beginTransaction();
        try {
            T result = callback.doDbWork(mDb);
            mDb.setTransactionSuccessful();
            return result;
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * StorageManager knows one provider, so the database can only stay where it is: any other id
     * throws UnavailableStorageException.
     */
    public synchronized void switchProvider(String newProviderId) throws MessagingException {
        getDatabaseFile(newProviderId);
    }

    /**
     * Closes the database and deletes its files.
     */
    public synchronized void delete() throws UnavailableStorageException {
        close();
        SQLiteDatabase.deleteDatabase(getDatabaseFile(mStorageProviderId));
    }

    /**
     * Deletes the database and creates it again empty, with the current schema.
     */
    public synchronized void recreate() throws UnavailableStorageException {
        delete();
        open();
    }

    private void close() {
        if (mDb != null) {
            mDb.close();
            mDb = null;
        }
    }

    private File getDatabaseFile(String providerId) throws UnavailableStorageException {
        return StorageManager.getInstance(mApplication).getDatabase(uUid, providerId);
    }
}

/*
 * Stores one sender's messages and queued pending commands in a local SQLite database reached
 * through LockableDatabase, with every read and write wrapped in a DbCallback passed to
 * database.execute. Messages are soft-deleted by stamping delete_time with the current
 * milliseconds. Live rows keep delete_time 0 and are the only ones counted or listed, while
 * time-window queries and an age cutoff report or purge the stamped rows. Construction opens the
 * database at once, and StoreSchemaDefinition gives LockableDatabase the target version and the
 * upgrade steps. Pending commands keep their arguments URL-encoded in one comma-joined column and
 * are decoded when read back.
 */
package com.obledor.smartphone;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.obledor.smartphone.LockableDatabase.DbCallback;
import com.obledor.smartphone.LockableDatabase.WrappedException;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class LocalStore extends Store implements Serializable {
	/**
	 * Schema version that doDbUpgrade works toward and then writes back into the database.
	 */
	protected static final int DB_VERSION = 7;
	private Application mApplication;
	/**
	 * Together with the storage provider id, this selects the database file that getSize measures.
	 */
	protected String uUid = null;
	private LockableDatabase database;
	/**
	 * The column order fixes the cursor indexes used in getMessages: 0 is message_id, 1 is time,
	 * and so on up to 10 for sent_to.
	 */
	private
	static String GET_MESSAGES_COLS =
	    "message_id, time, short_body, full_body, read_time, delete_time, subject, recipient_key, perform, attachments, sent_to ";

	/**
	 * One queued command read from or written to the pending_commands table. Its mId is filled in
	 * only by getPendingCommands, so only commands read back from the table can be removed one by
	 * one.
	 */
	public static class PendingCommand {
		/**
		 * Name of the pending command.
		 */
		public String command;
		/*
		 * Arguments of the command, stored URL-encoded and comma-separated.
		 */
		public String[] arguments;
		/**
		 * Row id in the pending_commands table.
		 */
		private long mId;

		/**
		 * For command "x" with arguments {"a","b"}, this yields "x: , a, b", because the separator
		 * is added before each argument.
		 */
		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(command);
			sb.append(": ");
			for (String arg : arguments) {
				sb.append(", ");
				sb.append(arg);
			}
			return sb.toString();
		}
	}


	public LocalStore(Sender sender, Application application) throws MessagingException {
		init(sender.getSenderIdStr(), sender.getLocalStorageProviderId(), application);
	}

	public LocalStore(String uUid, String localStorageProviderId, Application application) throws MessagingException {
		init(uUid, localStorageProviderId, application);
	}

	/**
	 * The storage provider id is set before open(), so the database is opened on that provider.
	 * uUid and mApplication are kept for the later calls to getSize and getPreferences.
	 */
	public void init(String uUid,String localStorageProviderId, Application application) throws MessagingException {
		database = new LockableDatabase(application, uUid, new StoreSchemaDefinition());
		mApplication = application;
		database.setStorageProviderId(localStorageProviderId);
		this.uUid = uUid;
		database.open();
	}
	
	public void switchLocalStorage(String newStorage) throws MessagingException {
		database.switchProvider(newStorage); 
	}

	protected SharedPreferences getPreferences() {
		return Preferences.getPreferences(mApplication).getPreferences();
	}

	/**
	 * Returns the length of the database file that StorageManager resolves from this store's uUid
	 * and current provider id.
	 */
	public long getSize() throws UnavailableStorageException {
		return StorageManager.getInstance(mApplication)
		        .getDatabase(uUid, database.getStorageProviderId()).length();
	}

	/*
	 * Upgrade the database as needed.
	 */
	private class StoreSchemaDefinition implements LockableDatabase.SchemaDefinition {
		/**
		 * LockableDatabase gets the target version from here.
		 */
		public int getVersion() {
			return DB_VERSION;
		}

		/**
		 * The version checks run in sequence and add up. A database at version 3 runs the <5, <6
		 * and <7 steps, while one at version 0 runs all four. Reaching version 5 drops and
		 * recreates messages, so any earlier rows are lost.
		 */
		public void doDbUpgrade(final SQLiteDatabase db) {
			Log.i("Com4Com", String.format("Upgrading database from version %d to version %d",
			                                      db.getVersion(), DB_VERSION));
			try {
				// schema version 0 -> 1
				if (db.getVersion() < 1) {
					db.execSQL("DROP TABLE IF EXISTS messages");
					db.execSQL("CREATE TABLE messages (message_id TEXT PRIMARY KEY, body TEXT, " +
					           "time BIGINT,  read_time BIGINT, delete_time BIGINT) ");

					db.execSQL("DROP TABLE IF EXISTS pending_commands");
					db.execSQL("CREATE TABLE pending_commands " +
					           "(id INTEGER PRIMARY KEY, command TEXT, arguments TEXT)");
				}
				// schema version 1 -> 5
				if (db.getVersion() < 5) {
					db.execSQL("DROP TABLE IF EXISTS messages");
					db.execSQL("CREATE TABLE messages (message_id TEXT PRIMARY KEY, short_body TEXT, " +
					           "full_body TEXT, time BIGINT,  read_time BIGINT, delete_time BIGINT, subject TEXT, recipient_key TEXT, perform TEXT, attachments TEXT) ");
				}
				// schema version 6
				if (db.getVersion() < 6) {
					// This is additive and keeps existing rows. sent_to becomes the eleventh
					// column read by GET_MESSAGES_COLS.
					db.execSQL("ALTER TABLE messages ADD COLUMN sent_to TEXT");
				}
				// schema version 7
				if (db.getVersion() < 7) {
					// The table resetVisibleLimits updates.
					db.execSQL("CREATE TABLE IF NOT EXISTS folders (id INTEGER PRIMARY KEY, visible_limit INTEGER)");
				}
			} catch (SQLiteException e) {
				Log.e("Com4Com", "Exception while upgrading database. Resetting the DB to v0");
				// Resetting to 0 means the next open runs the full upgrade again and recreates
				// the messages and pending_commands tables from scratch.
				db.setVersion(0);
				throw new Error("Database upgrade failed! Resetting your DB version to 0 to force a full schema recreation.");
			}

			// The version is written only after every step succeeds. Reading it back confirms that
			// the write took effect before the upgrade is treated as done.
			db.setVersion(DB_VERSION);
			if (db.getVersion() != DB_VERSION) {
				throw new Error("Database upgrade failed!");
			}
		}
	}

	@Override
	public void checkSettings() throws MessagingException {
	}

	/**
	 * VACUUM rebuilds the database file. The before and after sizes are logged only in debug
	 * builds, and each costs a call to getSize.
	 */
	public void compact() throws MessagingException {
		if (MainApp.DEBUG) {
			Log.i("Com4Com", "Before compaction size = " + getSize());
		}
		database.execute(false, new DbCallback<Void>() {
			public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
				db.execSQL("VACUUM");
				return null;
			}
		});
		if (MainApp.DEBUG) {
			Log.i("Com4Com", "After compaction size = " + getSize());
		}
	}

	/**
	 * Ends by running compact(), so a VACUUM follows on every call. The message counts and sizes
	 * are logged only when MainApp.DEBUG is set.
	 */
	public void clear() throws MessagingException {
		if (MainApp.DEBUG) {
			Log.i("Com4Com", "Before prune size = " + getSize());
		}

		if (MainApp.DEBUG) {
			Log.i("Com4Com", "After prune / before compaction size = " + getSize());

			Log.i("Com4Com", "Before clear message count = " + getMessageCount());
			Log.i("Com4Com", "After prune / before clear size = " + getSize());

		}
		database.execute(false, new DbCallback<Void>() {
			public Void doDbWork(final SQLiteDatabase db) {
				return null;
			}
		});
		compact();

		if (MainApp.DEBUG) {
			Log.i("Com4Com", "After clear message count = " + getMessageCount());
			Log.i("Com4Com", "After clear size = " + getSize());
		}

	}

	/**
	 * Counts only live messages, meaning those with delete_time 0. With an empty table, COUNT(*)
	 * still returns one row holding 0.
	 */
	public int getMessageCount() throws MessagingException {
		return database.execute(false, new DbCallback<Integer>() {
			public Integer doDbWork(final SQLiteDatabase db) {
				Cursor cursor = null;
				try {
					cursor = db.rawQuery(String.format("SELECT COUNT(*) FROM messages WHERE delete_time = 0"), null);
					cursor.moveToFirst();
					return cursor.getInt(0);	// message count
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		});

	}

	/**
	 * Returns live messages newest first by time. Any SQL or cursor failure is wrapped in
	 * WrappedException inside the callback, then caught here and rethrown as MessagingException
	 * carrying the original cause.
	 */
	public List<Message> getMessages(final int limit) throws MessagingException {
		
		final List<Message> messages = new ArrayList<Message>();
		
		try {
			database.execute(false, new DbCallback<List<Message>>() {
				public List<Message> doDbWork(final SQLiteDatabase db) throws WrappedException {
					Cursor cursor = null;
					try {
						// A limit of 0 or less reads every live message (SQLite's LIMIT -1).
						cursor = db.rawQuery(String.format(
							"SELECT %s FROM messages WHERE delete_time = 0 ORDER BY time DESC LIMIT ?",GET_MESSAGES_COLS
							), new String[] { Integer.toString(limit > 0 ? limit : -1) });
						// Each row becomes a Message. Null text columns are turned into "" before
						// the setters and attachmentsFromString see them.
						while (cursor.moveToNext()) {
							Message message = new Message();
							message.setId(cursor.getString(0));
							message.setInternalDate(cursor.getLong(1));
							String body = cursor.getString(2);
							if( body == null) body = "";
							message.setShortBody(body);
							body = cursor.getString(3);
							if( body == null) body = "";
							message.setFullBody(body);
							message.setReadTime(cursor.getLong(4));
							body = cursor.getString(6);
							if( body == null) body = "";
							message.setSubject(body);	
							body = cursor.getString(7);
							if( body == null) body = "";
							message.setRecipientKey(body);							
							body = cursor.getString(8);
							if( body == null) body = "";
							message.setPerform(body);
							body = cursor.getString(9);
							if( body == null) body = "";
							message.attachmentsFromString(body);
							body = cursor.getString(10);
							if( body == null) body = "";
							message.setSentTo(body);
							messages.add(message);
						}
					} catch (Exception e) {
						throw new WrappedException(e);
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
					return messages;
				}
			});
		} catch (WrappedException e) {
			throw new MessagingException("Unable to read messages", e.getCause());
		}
		return messages;
	}

	
	/**
	 * Reports read events inside the half-open window (after, upto]. For after=100 and upto=200,
	 * rows with read_time 101 through 200 are returned. Soft-deleted rows are included, and a
	 * read_time of 0 is excluded whenever after is 0 or more.
	 */
	public List<Message> getReadMessages(final long after, final long upto) throws MessagingException {
		
		final List<Message> messages = new ArrayList<Message>();
		
		try {
			database.execute(false, new DbCallback<List<Message>>() {
				public List<Message> doDbWork(final SQLiteDatabase db) throws WrappedException {
					Cursor cursor = null;
					try {
						// The bounds are longs formatted straight into the SQL with %d, so no
						// selection arguments are needed.
						cursor = db.rawQuery(String.format(
								"SELECT message_id, recipient_key, read_time FROM messages WHERE read_time > %d AND read_time <= %d",
								after,
								upto
						), null);
						while (cursor.moveToNext()) {
							Message message = new Message();
							message.setId(cursor.getString(0));
							message.setRecipientKey(cursor.getString(1));							
							message.setReadTime(cursor.getLong(2));
							messages.add(message);
						}
					} catch (Exception e) {
						throw new WrappedException(e);
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
					return messages;
				}

			});
		} catch (WrappedException e) {
			throw new MessagingException("Unable to read messages", e.getCause());
		}
		return messages;
	}

	/**
	 * Same half-open window as getReadMessages, but applied to delete_time. Live rows (delete_time
	 * 0) never match when after is 0 or more, so only soft-deleted messages come back.
	 */
	public List<Message> getDeletedMessages(final long after, final long upto) throws MessagingException {
		
		final List<Message> messages = new ArrayList<Message>();
		
		try {
			database.execute(false, new DbCallback<List<Message>>() {
				public List<Message> doDbWork(final SQLiteDatabase db) throws WrappedException {
					Cursor cursor = null;
					try {
						cursor = db.rawQuery(String.format(
								"SELECT message_id, recipient_key, delete_time FROM messages WHERE delete_time > %d AND delete_time <= %d",
								after,
								upto
						), null);
						while (cursor.moveToNext()) {
							Message message = new Message();
							message.setId(cursor.getString(0));
							message.setRecipientKey(cursor.getString(1));							
							message.setDeleteTime(cursor.getLong(2));
							messages.add(message);
						}
					} catch (Exception e) {
						throw new WrappedException(e);
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
					return messages;
				}

			});
		} catch (WrappedException e) {
			throw new MessagingException("Unable to read messages", e.getCause());
		}
		return messages;
	}

	
	/**
	 * Every row is inserted with delete_time 0, which marks it live for getMessages and
	 * getMessageCount. message_id is the primary key, so inserting an id that already exists
	 * fails.
	 */
	public void saveMessages(final List<Message> messagesToAdd) throws UnavailableStorageException {
		database.execute(true, new DbCallback<Void>() {
			public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
				for (Message message : messagesToAdd) {
					db.execSQL("INSERT INTO messages (message_id, time, short_body, full_body, read_time, delete_time, subject, recipient_key, perform, attachments, sent_to) "
						+ " VALUES (?, ?, ?, ?, ?, 0, ?, ?, ?, ?, ?)",
						new Object[]{message.getId(),
							message.getInternalDate(),
							message.getShortBody(),
							message.getFullBody(),
							message.getReadTime(),
							message.getSubject(),
							message.getRecipientKey(),
							message.getPerform(),
							message.attachmentsToString(),
							message.getSentTo()
							});
				}
				return null;
			}
		});
	}

	/**
	 * Overwrites the content fields and read_time for each matching message_id. time, delete_time,
	 * recipient_key, perform and sent_to are left unchanged, and an id with no matching row
	 * changes nothing.
	 */
	public void updateMessages(final List<Message> messagesToUpdate) throws UnavailableStorageException {
		database.execute(true, new DbCallback<Void>() {
			public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
				for (Message message : messagesToUpdate) {
					db.execSQL("UPDATE messages SET short_body = ?, full_body = ?, subject = ?, attachments = ?, read_time = ? WHERE message_id = ? ",
						new Object[]{
							message.getShortBody(), 
							message.getFullBody(),
							message.getSubject(),
							message.attachmentsToString(),
							message.getReadTime(),
							message.getId()
							});
				}
				return null;
			}
		});
	}
	
	/**
	 * One timestamp is taken for the whole batch, so every message in the list gets the same
	 * delete_time. A later getDeletedMessages window therefore returns them together.
	 */
	public void softDeleteMessages(final List<Message> messagesToDelete) throws UnavailableStorageException {
		database.execute(true, new DbCallback<Void>() {
			public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
				java.sql.Timestamp currentTime = new java.sql.Timestamp(System.currentTimeMillis());
				for (Message message : messagesToDelete) {
					db.execSQL("UPDATE messages SET delete_time = ? WHERE message_id = ? ",
						new Object[]{
							currentTime.getTime(), 
							message.getId()
							});
				}
				return null;
			}
		});
	}
	

	/**
	 * Removes rows outright by message_id, whether they are live or soft-deleted.
	 */
	public void hardDeleteMessages(final List<Message> messagesToDelete) throws UnavailableStorageException {
		database.execute(true, new DbCallback<Void>() {
			public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
				for (Message message : messagesToDelete) {
					db.execSQL("DELETE FROM messages WHERE message_id = ? ",
						new Object[]{
							message.getId()
							});
				}
				return null;
			}
		});
	}
	
	public void hardDeleteMessage(final String messageId) throws UnavailableStorageException {
		database.execute(true, new DbCallback<Void>() {
			public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
				db.execSQL("DELETE FROM messages WHERE message_id = ? ",
					new Object[]{
						messageId
					});
				return null;
			}
		});
	}	
	/**
	 * Purges only soft-deleted rows stamped at or before olderThan. Live rows are protected by the
	 * delete_time > 0 test. With olderThan=500, a row stamped 500 is removed and one stamped 501
	 * is kept.
	 */
	public void hardDeleteMessages(final long olderThan) throws UnavailableStorageException {
		database.execute(true, new DbCallback<Void>() {
			public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
				db.execSQL("DELETE FROM messages WHERE delete_time > 0 AND delete_time <= ?",
					new Object[]{
						olderThan
					});
				return null;
			}
		});
	}
	
	/**
	 * Stamps every row with the current time, including rows already soft-deleted, which resets
	 * their delete_time to now.
	 */
	public void softDeleteAllMessages() throws UnavailableStorageException {
		database.execute(true, new DbCallback<Void>() {
			public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
				java.sql.Timestamp currentTime = new java.sql.Timestamp(System.currentTimeMillis());
				db.execSQL("UPDATE messages SET delete_time = ? ",
					new Object[]{
						currentTime.getTime()
						});
				return null;
			}
		});
	}


	/**
	 * Empties the messages table and leaves pending_commands unchanged.
	 */
	public void hardDeleteAllMessages() throws UnavailableStorageException {
		database.execute(true, new DbCallback<Void>() {
			public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
				db.execSQL("DELETE FROM messages",new Object[]{});
				return null;
			}
		});
	}

	
	public void delete() throws UnavailableStorageException {
		database.delete();
	}

	public void recreate() throws UnavailableStorageException {
		database.recreate();
	}

	@Override
	public boolean isMoveCapable() {
		return true;
	}

	@Override
	public boolean isCopyCapable() {
		return true;
	}

	/**
	 * The limit is stored as its string form, and the update has no WHERE clause, so every folders
	 * row gets the same visible_limit.
	 */
	public void resetVisibleLimits(int visibleLimit) throws UnavailableStorageException {
		final ContentValues cv = new ContentValues();
		cv.put("visible_limit", Integer.toString(visibleLimit));

		database.execute(false, new DbCallback<Void>() {
			public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
				db.update("folders", cv, null, null);
				return null;
			}
		});
	}

	/**
	 * Rows come back in ascending id order. Each arguments string is split on raw commas and each
	 * piece is URL-decoded, which reverses the encoding done in addPendingCommand.
	 */
	public ArrayList<PendingCommand> getPendingCommands() throws UnavailableStorageException {
		return database.execute(false, new DbCallback<ArrayList<PendingCommand>>() {
			public ArrayList<PendingCommand> doDbWork(final SQLiteDatabase db) throws WrappedException {
				Cursor cursor = null;
				try {
					cursor = db.query("pending_commands",
					                  new String[] { "id", "command", "arguments" },
					                  null,
					                  null,
					                  null,
					                  null,
					                  "id ASC");
					ArrayList<PendingCommand> commands = new ArrayList<PendingCommand>();
					while (cursor.moveToNext()) {
						PendingCommand command = new PendingCommand();
						command.mId = cursor.getLong(0);
						command.command = cursor.getString(1);
						command.arguments = cursor.getString(2).split(",");
						for (int i = 0; i < command.arguments.length; i++) {
							command.arguments[i] = Utility.fastUrlDecode(command.arguments[i]);
						}
						commands.add(command);
					}
					return commands;
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		});
	}

	/**
	 * Encodes each argument in place, so the caller's array holds encoded values afterward.
	 * URLEncoder turns ',' into %2C, so an argument like "a,b" is stored as "a%2Cb" and cannot be
	 * confused with the separator. mId is not set here.
	 */
	public void addPendingCommand(PendingCommand command) throws UnavailableStorageException {
		try {
			for (int i = 0; i < command.arguments.length; i++) {
				command.arguments[i] = URLEncoder.encode(command.arguments[i], "UTF-8");
			}

			final ContentValues cv = new ContentValues();
			cv.put("command", command.command);
			cv.put("arguments", Utility.combine(command.arguments, ','));
			database.execute(false, new DbCallback<Void>() {
				public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
					db.insert("pending_commands", "command", cv);
					return null;
				}
			});
		} catch (UnsupportedEncodingException uee) {
			throw new Error("Aparently UTF-8 has been lost to the annals of history.");
		}
	}

	/**
	 * Deletes by the row id that getPendingCommands stored in mId. A command that was never read
	 * back has mId 0.
	 */
	public void removePendingCommand(final PendingCommand command) throws UnavailableStorageException {
		database.execute(false, new DbCallback<Void>() {
			public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
				db.delete("pending_commands", "id = ?", new String[] { Long.toString(command.mId) });
				return null;
			}
		});
	}

	/**
	 * Deletes every queued command, with no selection.
	 */
	public void removePendingCommands() throws UnavailableStorageException {
		database.execute(false, new DbCallback<Void>() {
			public Void doDbWork(final SQLiteDatabase db) throws WrappedException {
				db.delete("pending_commands", null, null);
				return null;
			}
		});
	}
	
	
}

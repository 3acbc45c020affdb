/*
 * Runs the client's calls to a message server. A singleton starts one worker thread that takes
 * queued commands from a priority queue and runs them one at a time. Most public methods skip that
 * queue: they call ServerStore directly on the caller's thread with credentials read from
 * Preferences, and return the reply string or a fallback when credentials are missing or an
 * exception occurs. Queued inbox and sent refreshes parse "success;until=<time>;xml=<data>", keep
 * the time for the next refresh and notify listeners. A MemorizingListener replays remembered send
 * and processing state to each listener that is added. Organisation nodes and classes load on
 * ad-hoc threads into cached fields that callers poll.
 */
package com.obledor.smartphone;

import android.app.Application;
import android.util.Log;

import com.obledor.smartphone.XML.OrgsSubscriptionsParser;
import com.obledor.smartphone.XML.TeacherClassesParser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * run() is the body of the worker thread the constructor starts, and it never returns. Calling it
 * from anywhere else would add a second consumer taking commands from the same queue.
 */
public class MessagingController implements Runnable {
    /**
     * Refresh the messages since the last asked time.
     */
    public static long REFRESH_SINCE_LAST;

    /**
     * Let the server decide since when the messages are refreshed.
     */
    public static long REFRESH_SINCE_SERVER_DECIDES = -1L;

    /**
     * Created lazily inside the class-locked getInstance, so only one controller and one worker
     * thread exist.
     */
    private static MessagingController inst = null;
    /**
     * Ordered by Command.compareTo. It is unbounded, so put never blocks. Iterating over it, as
     * isInQueue and isRefreshingMessages do, does not visit commands in priority order.
     */
    private BlockingQueue<Command> mCommands = new PriorityBlockingQueue<Command>();
    /**
     * The only thread that takes from mCommands, which is why queued commands never overlap each
     * other.
     */
    private Thread mThread;

    /**
     * Copy-on-write, so listeners can be added or removed while another thread is looping over the
     * set to notify them. Adding the same listener twice keeps one entry.
     */
    private Set<MessagingListener> mListeners = new CopyOnWriteArraySet<MessagingListener>();

    /**
     * Context passed to Preferences and ServerStore. Queued commands read it when they run, not
     * when they are queued.
     */
    private Application mApplication;

    /**
     * Used only by listLocalMessages, so that work runs beside the command queue rather than
     * inside it.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    /**
     * Static counter shared by every Command. It gives each new Command the next number in
     * creation order.
     */
    static AtomicInteger sequencing = new AtomicInteger(0);
    /**
     * One queued unit of work: the runnable to execute, an extra listener told when it completes,
     * and a description used for de-duplication and logging.
     */
    static class Command implements Comparable<Command> {
        public Runnable runnable;

        public MessagingListener listener;

        /**
         * Compared by isInQueue and by prefix in isRefreshingMessages, so two commands with the
         * same description count as duplicates.
         */
        public String description;

        /**
         * The only caller of putCommand is put, which always passes true, so in practice every
         * command is foreground and ordering comes down to sequence.
         */
        boolean isForeground;

        /**
         * Assigned when the Command object is built, not when it is enqueued. A command put back
         * after a failure keeps its old number, so it sorts ahead of newer commands of the same
         * kind.
         */
        int sequence = sequencing.getAndIncrement();

        // Try to prioritize "interactive" commands so they get done first
        public int compareTo(Command other) {
            // Example: this command is background and the other is foreground; returning 1 puts
            // this one later in the queue.
            if (other.isForeground && isForeground == false) {
                return 1;
            }
            else if (isForeground && other.isForeground == false) {
                // Foreground before background: returning -1 puts this command earlier.
                return -1;
            }
            else {
                // if both diff or both same, prioritize by sequence number
                return (sequence - other.sequence);
            }
        }
    }

    /**
     * Also present in mListeners while set, because setCheckMailListener registers it through
     * addListener.
     */
    private MessagingListener checkMailListener = null;
    /**
     * Registered in the constructor like any other listener, so it receives every callback and can
     * replay that state to listeners added later.
     */
    private MemorizingListener memorizingListener = new MemorizingListener();
    /**
     * True while a queued command is running.
     */
    private boolean isInServerCall = false;

    // --------------- CUSTOM
    private List<ObjectNode> orgListsObjects = null;
    /**
     * One head node per distinct organisation username, built from orgListsObjects by
     * loadObjectsNodeList. It is null until a load succeeds.
     */
    private List<ObjectNode> orgHeadObjects = null;
    /**
     * True while an object-node loader thread runs; it keeps loadObjectsNodeList from starting a
     * second one.
     */
    boolean inObjectsNodesListLoading = false;
    /**
     * Shared by both loaders. Either load clears it when it starts, but only the object-node
     * loader stores a failed reply in it.
     */
    String lastLoadErrorMessage = "";
    
    /**
     * Null until loadListOfClasses has parsed a successful reply, and set back to null by
     * sessionExpired and clearUser.
     */
    private List<TeachersClass> listOfClasses = null;
    /**
     * Guards loadListOfClasses in the same way inObjectsNodesListLoading guards the object-node
     * load.
     */
    boolean isListOfClassesLoading = false;
    
    /**
     * Description of the command now running, or null while the worker waits. Used by
     * isRefreshingMessages and by the error log.
     */
    private String currentCommandDescription = null;
    /**
     * Both inbox and sent refresh descriptions start with this prefix, so isRefreshingMessages
     * reports either kind.
     */
    private final String REFRESH_MESSAGES_DESCRIPTION_PREFIX = "doRefreshMessagesRemote:";
/*---------------------------------------------------------------------------------------------*/
/*
 * MessagingController Constructor
 */
/*---------------------------------------------------------------------------------------------*/
    private MessagingController(Application application) {
        mApplication = application;
        // The worker thread starts inside the constructor, so commands can be queued as soon as
        // getInstance returns.
        mThread = new Thread(this);
        mThread.setName("MessagingController");
        mThread.start();

        // The field initializer means this is never null here. Going through addListener also asks
        // the listener to replay its own, still empty, memory, which makes no callbacks.
        if (memorizingListener != null) {
            addListener(memorizingListener);
        }
    }

/*---------------------------------------------------------------------------------------------*/
/*
 * Static MessagingController singletone getInstance
 */
/*---------------------------------------------------------------------------------------------*/
    public synchronized static MessagingController getInstance(Application application) {
        // First call creates the instance. The class-level lock keeps two threads from each
        // creating one.
        if (inst == null) {
            inst = new MessagingController(application);
        } else {
            // Later callers can supply an Application only if none is set. A non-null stored
            // Application is never replaced here, and passing null changes nothing.
            if ((inst.getApplication() == null) && (application != null)) {
                inst.setApplication(application);
            }
        }
        return inst;
    }

/*---------------------------------------------------------------------------------------------*/
/*
 * get and set Application
 */
/*---------------------------------------------------------------------------------------------*/
    public Application getApplication() {
        return mApplication;
    }

    public void setApplication(Application application) {
        // Replaces the context unconditionally. Commands already queued use the new one, because
        // they read mApplication when they run.
        mApplication = application;
    }

/*---------------------------------------------------------------------------------------------*/
/*
 * Main run method of MessagingController
 */
/*---------------------------------------------------------------------------------------------*/
    public void run() {
        // Lowers this worker's scheduling priority so queued server calls compete less with the UI
        // thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // The loop has no exit condition. Exceptions are caught per iteration and the worker keeps
        // serving the queue.
        while (true) {
            try {
                // Cleared before blocking so that, while the queue is empty, isRefreshingMessages
                // cannot match the description of a command that already finished.
                currentCommandDescription = null;
                // Blocks until a command is available. An InterruptedException lands in the outer
                // catch and the loop starts again.
                Command command = mCommands.take();
                if (command != null) {
                    currentCommandDescription = command.description;
                    if (MainApp.DEBUG)
                        Log.i("Com4Com", "Running " + (command.isForeground ? "Foreground" : "Background")
                              + " command '" + command.description + "', seq = " + command.sequence);
                    // Marks the command as in progress for isRefreshingMessages. The refresh
                    // runnables may clear it before they return.
                    isInServerCall = true;
                    try {
                        // Runs the command on this worker thread, so a slow server call delays
                        // every command behind it.
                        command.runnable.run();
                    } catch (Exception e) {
                        //put the command back into the queue and try again (30 seconds later)
                        final Command finalCommand = command;
                        // The delay happens on a separate thread so the worker can keep running
                        // other commands. Each failure schedules another retry, with no limit on
                        // attempts.
                        new Thread() {
                            public void run() {
                                try {
                                    // Waits 30000 ms, the 30 seconds named above, before putting
                                    // the command back.
                                    Thread.sleep(30000);
                                    // Puts back the same Command object, so it keeps its original
                                    // sequence number and its place ahead of newer commands.
                                    mCommands.put(finalCommand);
                                } catch (InterruptedException e) {
                                    Log.e("Com4Com", "interrupted while putting a pending command for " +
                                          "an unavailable sender back into the queue. THIS SHOULD NEVER HAPPEN.");
                                }
                            };
                        }.start();
                    }
                    if (MainApp.DEBUG)
                        Log.i("Com4Com", (command.isForeground ? "Foreground" : "Background") +
                              " Command '" + command.description + "' completed");
                    // Sent after every command, including one that threw and was scheduled for
                    // retry. The argument is true when more commands are still waiting. The
                    // command's own listener is included once even if it is also registered.
                    for (MessagingListener l : getListeners(command.listener)) {
                        l.controllerCommandCompleted(mCommands.size() > 0);
                    }
                    
                }
            }
            catch (Exception e) {
                // Catches failures from take and from listener callbacks, logs them with the
                // current description, and lets the loop continue.
                Log.e("Com4Com", "Error running command '" + currentCommandDescription + "'", e);
            }
            // Reset after every iteration, including one that ended in an exception.
            isInServerCall = false;
        }
    }

/*---------------------------------------------------------------------------------------------*/
/*
 * Methods for putting and extracting commands from the command queue
 */
/*---------------------------------------------------------------------------------------------*/
    private void put(String description, MessagingListener listener, Runnable runnable) {
        // Every command queued through here is marked foreground, so it is ordered only by
        // sequence number.
        putCommand(mCommands, description, listener, runnable, true);
    }

    /**
     * Builds a new Command on each attempt, so a retried enqueue draws a fresh sequence number. Up
     * to 10 interrupted attempts, 200 ms apart, are made before giving up.
     */
    private void putCommand(BlockingQueue<Command> queue, String description, MessagingListener listener, Runnable runnable, boolean isForeground) {
        int retries = 10;
        Exception e = null;
        // The post-decrement test runs the body for retries 10 down to 1: ten attempts.
        while (retries-- > 0) {
            try {
                Command command = new Command();
                command.listener = listener;
                command.runnable = runnable;
                command.description = description;
                command.isForeground = isForeground;
                queue.put(command);
                return;
            } catch (InterruptedException ie) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ne) {
                }
                e = ie;
            }
        }
        // Throws an Error rather than an Exception, so the catch (Exception) blocks in the public
        // methods do not swallow it.
        throw new Error(e);
    }
    
    /**
     * Exact match against the descriptions still waiting. The running command has already been
     * taken from the queue, so an identical command can be queued while it runs.
     */
    private boolean isInQueue(String description) {
        for (Command command : mCommands) {
            if (description.equals(command.description)) {
                return true;
            }
        }
        return false;
    }

/*---------------------------------------------------------------------------------------------*/
/*
 * Add / remove / manage listeners
 */
/*---------------------------------------------------------------------------------------------*/
    public void addListener(MessagingListener listener) {
        // Registers the listener, then replays remembered send and processing state so it learns
        // about work already under way. Adding an already registered listener replays again.
        mListeners.add(listener);
        refreshListener(listener);
    }

    public void refreshListener(MessagingListener listener) {
        // A null listener or a missing memorizing listener makes this a no-op.
        if (memorizingListener != null && listener != null) {
            memorizingListener.refreshOther(listener);
        }
    }
    
    public void removeListener(MessagingListener listener) {
        mListeners.remove(listener);
    }
    
    public Set<MessagingListener> getListeners() {
        // Returns the live registered set, not a copy; changes made through it affect who gets
        // notified.
        return mListeners;
    }
    
    /**
     * Adds one extra listener to a copy, so a per-call listener is notified without being
     * registered. If it is already registered, the HashSet keeps it once.
     */
    public Set<MessagingListener> getListeners(MessagingListener listener) {
        if (listener == null) {
            return mListeners;
        }
        Set<MessagingListener> listeners = new HashSet<MessagingListener>(mListeners);
        listeners.add(listener);
        return listeners;
    }
    
/*---------------------------------------------------------------------------------------------*/
/*
 * Checks if a messages refresh is queued or running
 */
/*---------------------------------------------------------------------------------------------*/
    public boolean isRefreshingMessages() {
        // Any waiting command whose description starts with the prefix counts, sent refreshes
        // included.
        for (Command command : mCommands) {
            if (command.description.startsWith(REFRESH_MESSAGES_DESCRIPTION_PREFIX)) {
                return true;
            }
        }
        // Also counts the running command, but only while isInServerCall is true. The refresh
        // runnables clear that flag once the server has replied.
        if (isInServerCall && (currentCommandDescription != null) &&
            currentCommandDescription.startsWith(REFRESH_MESSAGES_DESCRIPTION_PREFIX)) {
            return true;
        }
        return false;
    }
    
/*---------------------------------------------------------------------------------------------*/
/*
 * Main communication methods
 */
/*---------------------------------------------------------------------------------------------*/
/*---------------------------------------------------------------------------------------------*/
/*
 * Asks server for a messages list
 */
/*---------------------------------------------------------------------------------------------*/
    public void refreshMessagesRemote(final long refreshSince, final MessagingListener listener) {
        try {
            // Example: a refreshSince of 0 gives "doRefreshMessagesRemote:0" and -1 gives
            // "doRefreshMessagesRemote:-1". Only an identical waiting request is skipped as a
            // duplicate.
            final String commandDescription = this.REFRESH_MESSAGES_DESCRIPTION_PREFIX + refreshSince; 
            if (isInQueue(commandDescription)) {
                return;
            }
            
            // The given listener travels with the command and is notified together with the
            // registered listeners.
            put(commandDescription, listener, new Runnable() {
                public void run() {
                    try {
                        ServerStore store = ServerStore.getInstance();
                        Preferences prefs = Preferences.getPreferences(mApplication);
                        // Credentials are read when the command runs, so a login or logout between
                        // queuing and running changes what is sent.
                        String userId = prefs.getStringEncrypted("serverUserid");
                        String password = prefs.getStringEncrypted("serverPassword");
                        
                        SendersList list = new SendersList(Preferences.getPreferences(mApplication), null);
                        
                        // Example: 0 (REFRESH_SINCE_LAST) uses the stored time, which defaults to
                        // 0; -1 sends 0; any other value is sent as is.
                        long refreshSinceTime = refreshSince;
                        if (refreshSince == MessagingController.REFRESH_SINCE_LAST) {
                            // get last refresh from shared settings
                            refreshSinceTime = prefs.getPreferences().getLong("serverLastRefreshMessagesRemote", 0);
                        } else if (refreshSince == MessagingController.REFRESH_SINCE_SERVER_DECIDES) {
                            // let the server decide
                            refreshSinceTime = 0;
                        }
                        // Lower bound of the window whose read and deleted message IDs are
                        // reported with this request. It moves forward only after a successful
                        // reply.
                        long lastNotifyOnRead = prefs.getPreferences().getLong("clientLastNotifyOnRead", 0);
                        Timestamp currStamp = new Timestamp(System.currentTimeMillis());
                        // Taken once and used as the window's upper bound, the next lower bound
                        // and the hard-delete limit, so all three use the same instant.
                        long currentTimeMillis = currStamp.getTime();
                        
                        // Read and deleted IDs ride along with the fetch, so the server learns of
                        // local changes in the same call.
                        String readMessageIds = list.getReadMessagesIds(lastNotifyOnRead, currentTimeMillis);
                        String deletedMessageIds = list.getDeletedMessagesIds(lastNotifyOnRead, currentTimeMillis);

                        // A null reply would throw on startsWith below and be reported as a
                        // failure by the catch.
                        String xml = store.getMessagesXML(mApplication, refreshSinceTime, userId, password, readMessageIds, deletedMessageIds);
                        isInServerCall = false;
                        // Only after a success reply is the notify mark advanced and messages
                        // hard-deleted locally. On any failure the same IDs are sent again next
                        // time.
                        if (xml.startsWith("success;")) {
                            prefs.getPreferences().edit().putLong("clientLastNotifyOnRead", currentTimeMillis).commit();
                            list.hardDeleteMessages(currentTimeMillis);

                            // Example: "success;until=1500;xml=<a/>" stores 1500 as the next
                            // since-time and leaves "<a/>" for parsing.
                            xml = xml.substring("success;".length());

                            if (xml.startsWith("until=")) {
                                xml = xml.substring("until=".length());
                                int sepPos = xml.indexOf(";");
                                // Without a ';' the until value is neither parsed nor stored. The
                                // text then does not start with "xml=", so no listener is notified
                                // at all.
                                if (sepPos >= 0) {
                                    String timestamp = xml.substring(0, sepPos);
                                    // A non-numeric timestamp throws here and ends as a failure
                                    // callback, but the notify mark and hard delete above have
                                    // already been committed.
                                    long until = Long.parseLong(timestamp);
                                    prefs.getPreferences().edit().putLong("serverLastRefreshMessagesRemote", until).commit();
                                    xml = xml.substring(sepPos + 1);
                                }
                            }

                            // A success reply with no "xml=" part produces neither a finished nor
                            // a failed callback.
                            if (xml.startsWith("xml=")) {
                                xml = xml.substring("xml=".length());
                                if (list.parseXML(xml)) {
                                    for (MessagingListener l : getListeners(listener)) {
                                        l.refreshRemoteMessagesFinished();
                                    }
                                } else {
                                    for (MessagingListener l : getListeners(listener)) {
                                        l.refreshRemoteMessagesFailed();
                                    }
                                }
                            }
                        } else {
                            // Any reply not starting with "success;" is a failure, and neither
                            // stored time changes.
                            for (MessagingListener l : getListeners(listener)) {
                                l.refreshRemoteMessagesFailed();
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions from preferences, the store or parsing all reach listeners as
                        // a failed refresh.
                        for (MessagingListener l : getListeners(listener)) {
                            l.refreshRemoteMessagesFailed();
                        }
                    } finally {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

/*---------------------------------------------------------------------------------------------*/
/*
 * Asks server for a sent messages list
 */
/*---------------------------------------------------------------------------------------------*/
    public void refreshSentRemote(final long refreshSince, final MessagingListener listener) {
        try {
            // Apart from a queued messages refresh with the same argument, which is not a duplicate.
            final String commandDescription = this.REFRESH_MESSAGES_DESCRIPTION_PREFIX + "sent:" + refreshSince; 
            if (isInQueue(commandDescription)) {
                return;
            }
            
            put(commandDescription, listener, new Runnable() {
                public void run() {
                    try {
                        ServerStore store = ServerStore.getInstance();
                        Preferences prefs = Preferences.getPreferences(mApplication);
                        String userId = prefs.getStringEncrypted("serverUserid");
                        String password = prefs.getStringEncrypted("serverPassword");
                        
                        // Unlike the inbox refresh, nothing about read or deleted messages is
                        // reported and nothing is hard-deleted.
                        SentList list = new SentList();
                        
                        long refreshSinceTime = refreshSince;
                        if (refreshSince == MessagingController.REFRESH_SINCE_LAST) {
                            // get last refresh from shared settings
                            refreshSinceTime = prefs.getPreferences().getLong("serverLastRefreshSentRemote", 0);
                        } else if (refreshSince == MessagingController.REFRESH_SINCE_SERVER_DECIDES) {
                            // let the server decide
                            refreshSinceTime = 0;
                        }
                        String xml = store.getSentXML(mApplication, refreshSinceTime, userId, password);
                        // Cleared right after the reply so isRefreshingMessages stops reporting
                        // this command before parsing.
                        isInServerCall = false;
                        if (xml.startsWith("success;")) {
                            xml = xml.substring("success;".length());

                            // Same "until=<time>;" handling as the inbox refresh, but the time is
                            // stored under the sent key.
                            if (xml.startsWith("until=")) {
                                xml = xml.substring("until=".length());
                                int sepPos = xml.indexOf(";");
                                if (sepPos >= 0) {
                                    String timestamp = xml.substring(0, sepPos);
                                    long until = Long.parseLong(timestamp);
                                    prefs.getPreferences().edit().putLong("serverLastRefreshSentRemote", until).commit();
                                    xml = xml.substring(sepPos + 1);
                                }
                            }

                            if (xml.startsWith("xml=")) {
                                xml = xml.substring("xml=".length());
                                // Logs the whole payload through logLargeString before parsing.
                                Utility.logLargeString("MessagingControler: xml:" + xml);
                                // The finished and failed callbacks are the same ones the inbox
                                // refresh uses.
                                if (list.parseXML(xml)) {
                                    for (MessagingListener l : getListeners(listener)) {
                                        l.refreshRemoteMessagesFinished();
                                    }
                                } else {
                                    for (MessagingListener l : getListeners(listener)) {
                                        l.refreshRemoteMessagesFailed();
                                    }
                                }
                            }
                        } else {
                            for (MessagingListener l : getListeners(listener)) {
                                l.refreshRemoteMessagesFailed();
                            }
                        }
                    } catch (Exception e) {
                        for (MessagingListener l : getListeners(listener)) {
                            l.refreshRemoteMessagesFailed();
                        }
                    } finally {
                    }
                }
            });
        } catch (Exception e) {
        }
    }
    /**
     * Loads the message body when clicked on the message item.
     */
    public String loadMessageBody(String messageId, String recipientKey) {
        // Runs synchronously on the caller's thread, outside the command queue.
        try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");

            String xml = store.loadMessageBody(mApplication, messageId, recipientKey, userId, password);
            // The full reply is logged at debug level on every call.
            Log.d("Com4Com", "MessagingControler: loadMessageBody: xml:" + xml);
            // Example: "success;Hello" returns "Hello". Any other reply, or an exception, falls
            // through to "".
            if (xml.startsWith("success;")) {
                return xml.substring("success;".length());
            }
        } catch (Exception e) {
        } finally {
        }
        return "";
    }

    public void updateRegistrationId(final String registrationId, final MessagingListener listener) {
        try {
            // Queued without a duplicate check, so each call adds its own command.
            put("doUpdateRegistrationId", listener, new Runnable() {
                public void run() {
                    try {
                        ServerStore store = ServerStore.getInstance();
                        Preferences preferences = Preferences.getPreferences(mApplication);
                        String phoneNumber = preferences.getPreferences().getString("phoneNumber", null);
                        // Checks null before length, so a missing phone number returns before
                        // length() could throw.
                        if (phoneNumber == null) {
                            return;
                        }
                        // A null registration id skips the server call entirely.
                        if (registrationId == null) {
                            return;
                        }
                        if (phoneNumber.length() == 0) {
                            return;
                        }
                        String result = store.updateRegistrationId(mApplication, phoneNumber, registrationId);
                        if (result.startsWith("success")) {
                        }
                    } catch (Exception e) {
                    } finally {
                    }
                }
            });
        } catch (Exception e) {
        }
    }

/*---------------------------------------------------------------------------------------------*/
/*
 * Checks if the server is alive and refreshes the connection state
 */
/*---------------------------------------------------------------------------------------------*/
    public void isAlive(MessagingListener listener) {
        try {
            // Queued without de-duplication, so repeated calls queue repeated checks.
            put("doIsAlive", listener, new Runnable() {
                public void run() {
                    try {
                        ServerStore store = ServerStore.getInstance();
                        Preferences preferences = Preferences.getPreferences(mApplication);
                        String phoneNumber = preferences.getPreferences().getString("phoneNumber", null);
                        // Only a missing phone number is rejected; an empty one is still sent to
                        // the server.
                        if (phoneNumber == null) {
                            return;
                        }
                        String result = store.isAlive(mApplication, phoneNumber);
                        if (result.startsWith("success")) {
                        }
                    } catch (Exception e) {
                    } finally {
                    } 
                }
            });
        } catch (Exception e) {
        }
    }

/*---------------------------------------------------------------------------------------------*/
/*
 * Gets list of senders (classes, groups)
 */
/*---------------------------------------------------------------------------------------------*/
    public HashMap<String, String> getSenders() {
        // Returns null when credentials are missing or an exception occurs. It returns an empty
        // map when the reply does not start with "success".
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return null;
            }
            if (password == null) {
                return null;
            }
            String result = store.getSendersXML(mApplication, userId, password);
            if (result.startsWith("success")) {
                // Skips "success" plus one more character, expected to be ';'. A bare "success"
                // reply makes this substring throw, and the method returns null.
                result = result.substring("success".length()+1);
                int sepPos = result.indexOf(";");
                // Example: "success;1=A;2=B;" yields {1=A, 2=B}. An empty entry such as ";;" makes
                // indexOf return 0 and ends parsing there, and text after the last ';' is ignored.
                while (sepPos > 0) {
                    String entry = result.substring(0, sepPos);
                    result = result.substring(sepPos + 1);
                    sepPos = entry.indexOf("=");
                    // Entries with no '=' or with '=' first are skipped. For "k=v=w" the value
                    // keeps everything after the first '=', here "v=w".
                    if (sepPos > 0) {
                        String key = entry.substring(0, sepPos);
                        String value = entry.substring(sepPos + 1);
                        // A repeated key keeps the value that appears last in the reply.
                        map.put(key, value);
                    }
                    sepPos = result.indexOf(";");
                }
            }                    
        } catch (Exception e) {
            return null;
        } finally {
        }
        return map;
    }

    /**
     * Passes the server reply through unchanged; "" covers missing credentials and exceptions
     * alike.
     */
    public String getNotifications() {
        try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.getNotificationsXML(mApplication, userId, password);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Uses "failure" as its fallback, unlike the "" used by most other wrappers here.
     */
    public String updateNotification(int subjectId, boolean subscribed, String contactIds, int notificationId, int soundId, int vibrateId, int planStatus, String perform) {
        try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "failure";
            }
            if (password == null) {
                return "failure";
            }
            return store.updateNotification(mApplication, userId, password, subjectId, subscribed, contactIds, notificationId, soundId, vibrateId, planStatus, perform);
        } catch (Exception e) {
            return "failure";
        } finally {
        }
    }
    
    /**
     * Gets array of organisations to which logged user have access
     * Together with subscription plans defined for this organisation
     */
    public List<OrgSubscriptions> getSubscriptionsPlans() {
        // Three outcomes: the parsed list on "success;xml=", an empty list on any other reply, and
        // null on missing credentials or an exception.
        List<OrgSubscriptions> orgSubscriptionPlans = new ArrayList<OrgSubscriptions>();
        
        try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) return null;
            if (password == null) return null;
            
            String xml = store.getSubscriptionsPlansXML(mApplication, userId, password);
            
            if (xml.startsWith("success;xml=")) {
                // 12 is the length of "success;xml=", so only the encoded XML remains.
                xml = xml.substring(12);
                // The payload is decoded before parsing; the parser receives the decoded text.
                xml = Utility.decodeXML(xml);
                
                OrgsSubscriptionsParser parser = new OrgsSubscriptionsParser(xml);
                orgSubscriptionPlans = parser.parse();
            }
            
        } catch (Exception e) {
            orgSubscriptionPlans = null;
        } finally {
        }
        
        return orgSubscriptionPlans;
    }
    
    /**
     * Updates the status of a specific subscription.
     */
    public boolean updateCurrentSubscriptionPlanStatus(String reqObjId, int reqGroupId) {
        // True only for a reply starting with "success". Missing credentials and exceptions both
        // give false.
        boolean result = false;
        
        try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) return result;
            if (password == null) return result;
            
            String xml = store.updateCurrentSubscriptionPlanStatusXML(mApplication, userId, password, reqObjId, reqGroupId);
            
            if (xml.startsWith("success")) {
                result = true;
            }
            
        } catch (Exception e) {
        } finally {
        }
        
        return result;
    }
    
    /**
     * Same pattern: false unless the server reply starts with "success".
     */
    public boolean saveAndroidPurchasedSubscription(String reqPurchaseToken, String reqProductId) {
        boolean result = false;
        
        try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) return result;
            if (password == null) return result;
            
            String xml = store.saveAndroidPurchasedSubscriptionXML(mApplication, userId, password, reqPurchaseToken, reqProductId);
            
            if (xml.startsWith("success")) {
                result = true;
            }
            
        } catch (Exception e) {
        } finally {
        }
        
        return result;
    }
    
    /**
     * Get the Organisation/classes list
     */
    public String getListTop() {
        // Returns "" both for missing credentials and for failures, so callers cannot tell these
        // from an empty reply.
        try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.getListTop(mApplication, userId, password);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Sends the numeric contact id to the store along with the stored credentials.
     */
    public String intoGroupList(long contactId) {
        try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.intoGroupList(mApplication, userId, password, contactId);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Forwards the object id and returns the reply unchanged.
     */
    public String intoList(String objectId) {
        try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.intoList(mApplication, userId, password, objectId);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Takes no argument; the server is given only the credentials.
     */
    public String backList() {
        try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.backList(mApplication, userId, password);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Forwards the filter text unchanged; the reply format is left to callers.
     */
    public String searchList(String filter) {
    	try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.searchList(mApplication, userId, password, filter);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Takes no argument, unlike searchList.
     */
    public String cancelSearch() {
    	try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.cancelSearch(mApplication, userId, password);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Returns the raw reply for one object id.
     */
    public String getContact(String objectId) {
        try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.getContact(mApplication, userId, password, objectId);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }

    /**
     * Returns contact list XML to update user repository with the contact data.
     */
    public String getContactsForUpdate() {
        // Returns the server's contact data as a raw string; updateContacts sends edited data
        // back.
        try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) return "";
            if (password == null) return "";
            return store.getContactsForUpdate(mApplication, userId, password);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }

    /**
     * Sends contact list XML to update user repository with the contact data.
     */
    public String updateContacts(String xml) {
        // The xml argument is forwarded without checks.
        try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) return "";
            if (password == null) return "";
            return store.updateContacts(mApplication, userId, password, xml);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }

    /**
     * Returns privacy list XML used to update user repository with
     * the personal privacy settings.
     */
    public String getPrivacyForUpdate() {
        // Pairs with updatePrivacy in the same way getContactsForUpdate pairs with updateContacts.
        try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) return "";
            if (password == null) return "";
            return store.getPrivacyForUpdate(mApplication, userId, password);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }

    /**
     * Sends privacy list XML to update user repository with the privacy settings changes.
     */
    public String updatePrivacy(String xml) {
        // The xml argument is forwarded as given.
        try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) return "";
            if (password == null) return "";
            return store.updatePrivacy(mApplication, userId, password, xml);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Returns the notifier info object containing data for the current logged in user
     */
    public String getPersonalData() {
    	// Returns the reply unparsed.
    	try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.getPersonalData(mApplication, userId, password);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }

    /**
     * Returns the organisations list to which logged in sender has access 
     * either as a parent, teacher or student
     */
    public String getOrgsList() {
    	// loadObjectsNodeList calls this and expects a reply starting with "success;xml=". Its ""
    	// fallback therefore fails that check.
    	try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.getOrgsList(mApplication, userId, password);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Returns the classes list available for the specified in request parameters organisation
     * the classes list includes some statistical data of each class
     * such as number of missing students etc
     */
    public String getClassesList() {
    	// loadListOfClasses calls this and looks for the same "success;xml=" prefix.
    	try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.getClassesList(mApplication, userId, password);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Gets the logged user info (if it exists in the database of the organisation for the phone number)
     */
    public String loginByContactId(String contact_id) {
    	// The contact id is sent along with the stored credentials.
    	try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.loginByContactId(mApplication, userId, password, contact_id);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Gets the username contact id by the username of an organisation sender
     * which requests for direct access to its data
     */
    public String loginByUsername(String name) {
    	// Forwards the name with the stored credentials.
    	try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.loginByUsername(mApplication, userId, password, name);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Gets the subjects defined for a particular organisation
     */
    public String getSubjects(String ownerUsername, boolean isEmail, boolean isSMS) {
    	// Forwards the owner username and both channel flags.
    	try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.getSubjects(mApplication, userId, password, ownerUsername, isEmail, isSMS);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Prepares list of students for marking/checking for missing
     */
    public String prepListForMarking(String objectIds, boolean isEmail, boolean isSMS, String subjectId) {
    	// Forwards the object ids, both channel flags and the subject id.
    	try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.prepListForMarking(mApplication, userId, password, objectIds, isEmail, isSMS, subjectId);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Forwards the object ids as one string.
     */
    public String getCheckedNumber(String objectIds) {
    	try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.getCheckedNumber(mApplication, userId, password, objectIds);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Takes no argument; returns the raw reply.
     */
    public String getCreditStatus() {
    	try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.getCreditStatus(mApplication, userId, password);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * The markIt flag is forwarded with the object id.
     */
    public String markList(String objectId, boolean markIt) {
    	try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.markList(mApplication, userId, password, objectId, markIt);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Forwards the object ids and mark type.
     */
    public String filterList(String objectIds, String markType) {
    	try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.filterList(mApplication, userId, password, objectIds, markType);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Replaces the content of textarea with list of phones separated by comma. This action is necessary before the
     * message button can even be clicked.
     */
    public String getSelectedPhones(String nodeIds) {
    	// Returns the server's reply for the given node ids.
    	try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.getSelectedPhones(mApplication, userId, password, nodeIds);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Replaces the content of textarea with list of emails separated by comma. This action is necessary before the
     * message button can be even clicked.
     */
    public String getSelectedEmails(String nodeIds) {
    	// Same shape as getSelectedPhones, but the store is asked for emails.
    	try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.getSelectedEmails(mApplication, userId, password, nodeIds);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
/*---------------------------------------------------------------------------------------------*/
/*
 *  Sends a message through the server
 */
/*---------------------------------------------------------------------------------------------*/
    public String sendMessage(String nodeIds, String perform, int replyOption, String subject, String body, String attachmentsStr, String imagesStr, long delayByMillis) {
    	// Runs on the caller's thread, not the command queue, and returns "" on missing
    	// credentials or any exception.
    	try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.sendMessage(mApplication, userId, password, nodeIds, perform, replyOption, subject, body, attachmentsStr, imagesStr, delayByMillis);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Sends message typed by a visitor to a helpdesk of the organisation
     */
    public String sendMessageToSupport(String fromName, String fromPhoneNumber, String fromEmail, String fromOrg, String subject, String text) {
    	// Reads no stored credentials, so it works without a login.
    	try {
            ServerStore store = ServerStore.getInstance();
            return store.sendMessageToSupport(mApplication, fromName, fromPhoneNumber, fromEmail, fromOrg, subject, text);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Management notification
     */
    public String notifyManagement(String fromName, String fromPhoneNumber, String fromEmail, String toOrg, String content, String imageStr, String location) {
    	// Credentials are read but not checked, so null values are passed on to the store.
    	try {
    		ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            return store.notifyManagement(mApplication, userId, password, fromName, fromPhoneNumber, fromEmail, toOrg, content, imageStr, location);
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Gets list of organisations which 1) have ne notifications for the user and 2) the user belongs either as teacher or student
     */
    public String getNotifiableOrgs() {
    	// No null check on credentials either; they are forwarded as read.
    	try {
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            return store.getNotifiableOrgs(mApplication, userId, password);
            
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
    
    /**
     * Only the Application is passed to the store.
     */
    public String testSession() {
    	try {
            ServerStore store = ServerStore.getInstance();
            return store.testSession(mApplication);
            
        } catch (Exception e) {
            return "";
        } finally {
        }
    }
        
/*---------------------------------------------------------------------------------------------*/
/*---------------------------------------------------------------------------------------------*/
    
    
    
    public void listLocalMessages(final Sender sender, final String folder, final MessagingListener listener) {
        // Runs on the cached pool rather than the command queue, so it can run at the same time as
        // a queued command.
        threadPool.execute(new Runnable() {
            public void run() {
                listLocalMessagesSynchronous(sender, folder, listener);
            }
        });
    }

/*---------------------------------------------------------------------------------------------*/
/*
 * List local messages synchronous
 */
/*---------------------------------------------------------------------------------------------*/
    public void listLocalMessagesSynchronous(final Sender sender, final String folder, final MessagingListener listener) {
        for (MessagingListener l : getListeners(listener)) {
        }
    }

    public void loadMoreMessages(Sender sender, String folder, MessagingListener listener) {
    }

/*---------------------------------------------------------------------------------------------*/
/*
 * Added new messages - does nothing...
 */
/*---------------------------------------------------------------------------------------------*/
    public void messagesArrived(Sender sender, List<Message> messages, boolean syncCalendar) {
    }

    /**
     * Calls resetVisibleLimits on each sender in turn.
     */
    public void resetVisibleLimits(Collection<Sender> senders) {
        for (final Sender sender : senders) {
            sender.resetVisibleLimits();
        }
    }

    public MessagingListener getCheckMailListener() {
        return checkMailListener;
    }

    /**
     * Swaps the listener. The old one is unregistered; the new one is registered and gets a state
     * replay. Passing null only removes the old one.
     */
    public void setCheckMailListener(MessagingListener listener) {
        if (checkMailListener != null) {
            removeListener(checkMailListener);
        }
        checkMailListener = listener;
        if (checkMailListener != null) {
            addListener(checkMailListener);
        }
    }
    
    
/*---------------------------------------------------------------------------------------------*/
/*
 *  System Status Changed
 */
/*---------------------------------------------------------------------------------------------*/
    public void systemStatusChanged() {
        // Only registered listeners are told; there is no per-call listener here.
        for (MessagingListener l : getListeners()) {
            l.systemStatusChanged();
        }
    }
    
    /**
     * Memorized state for one sender and folder. Sending and processing calls use a null folder,
     * so each sender has one record for those states.
     */
    static class Memory {
        Sender sender;
        MemorizingState syncingState = null;
        MemorizingState sendingState = null;
        MemorizingState pushingState = null;
        MemorizingState processingState = null;

        String failureMessage = null;

        int syncingTotalMessagesInMailbox;
        int syncingNumNewMessages;

        String folderName;
        int folderCompleted = 0;
        int folderTotal = 0;
        String processingCommandTitle = null;


        Memory(Sender sender, String folderName) {
            this.sender = sender;
            this.folderName = folderName;
        }

        /**
         * Builds the same key that MemorizingListener.getMemory looks up.
         */
        String getKey() {
            return getMemoryKey(sender, folderName);
        }
    }

    /**
     * No state set means the matching activity was never reported for that key.
     */
    enum MemorizingState { STARTED, FINISHED, FAILED }

/*---------------------------------------------------------------------------------------------*
 * Memorizing Listener
 *---------------------------------------------------------------------------------------------*/
    static class MemorizingListener extends MessagingListener {
        /**
         * Keyed by getMemoryKey. Entries are created on demand and never removed here. Every
         * callback that changes the map is synchronized on this listener.
         */
        HashMap<String, Memory> memories = new HashMap<String, Memory>(31);

        /**
         * Not synchronized itself. Every caller in this class is a synchronized method, which
         * covers its check-then-put.
         */
        Memory getMemory(Sender sender, String folderName) {
            Memory memory = memories.get(getMemoryKey(sender, folderName));
            if (memory == null) {
                memory = new Memory(sender, folderName);
                memories.put(memory.getKey(), memory);
            }
            return memory;
        }

        /**
         * A new sync resets progress to 0 of 0.
         */
        public synchronized void synchronizeMailboxStarted(Sender sender, String folder) {
            Memory memory = getMemory(sender, folder);
            memory.syncingState = MemorizingState.STARTED;
            memory.folderCompleted = 0;
            memory.folderTotal = 0;
        }

        /**
         * Keeps the counts the finished sync reported.
         */
        public synchronized void synchronizeMailboxFinished(Sender sender,
                String folder, int totalMessagesInMailbox, int numNewMessages) {
            Memory memory = getMemory(sender, folder);
            memory.syncingState = MemorizingState.FINISHED;
            memory.syncingTotalMessagesInMailbox = totalMessagesInMailbox;
            memory.syncingNumNewMessages = numNewMessages;
        }

        public synchronized void synchronizeMailboxFailed(Sender sender,
                String folder, String message) {
            // Keeps the failure text alongside the FAILED state.
            Memory memory = getMemory(sender, folder);
            memory.syncingState = MemorizingState.FAILED;
            memory.failureMessage = message;
        }

        public synchronized void setPushActive(Sender sender,
                String folderName, boolean active) {
            // Active maps to STARTED and inactive to FINISHED. refreshOther does not replay this
            // state.
            Memory m = getMemory(sender, folderName);
            m.pushingState = (active ? MemorizingState.STARTED : MemorizingState.FINISHED);
        }

        public synchronized void sendPendingMessagesStarted(Sender sender) {
            // The null folder key means every send-related callback for a sender updates the same
            // record.
            Memory memory = getMemory(sender, null);
            memory.sendingState = MemorizingState.STARTED;
            // A new send run resets the shared progress counters.
            memory.folderCompleted = 0;
            memory.folderTotal = 0;
        }

        public synchronized void sendPendingMessagesCompleted(Sender sender) {
            Memory memory = getMemory(sender, null);
            memory.sendingState = MemorizingState.FINISHED;
        }

        public synchronized void sendPendingMessagesFailed(Sender sender) {
            Memory memory = getMemory(sender, null);
            memory.sendingState = MemorizingState.FAILED;
        }

        public synchronized void synchronizeMailboxProgress(Sender sender,
                String folderName, int completed, int total) {
            // Progress is stored per folder and overwritten by each report.
            Memory memory = getMemory(sender, folderName);
            memory.folderCompleted = completed;
            memory.folderTotal = total;
        }

        public synchronized void pendingCommandsProcessing(Sender sender) {
            Memory memory = getMemory(sender, null);
            // Processing also resets the shared progress counters.
            memory.processingState = MemorizingState.STARTED;
            memory.folderCompleted = 0;
            memory.folderTotal = 0;
        }

        public synchronized void pendingCommandsFinished(Sender sender) {
            Memory memory = getMemory(sender, null);
            memory.processingState = MemorizingState.FINISHED;
        }

        public synchronized void pendingCommandStarted(Sender sender, String commandTitle) {
            Memory memory = getMemory(sender, null);
            // Stores the running command's title so refreshOther can replay it.
            memory.processingCommandTitle = commandTitle;
        }

        public synchronized void pendingCommandCompleted(Sender sender, String commandTitle) {
            Memory memory = getMemory(sender, null);
            // Clears the title regardless of which title completed.
            memory.processingCommandTitle = null;
        }
        
        
/*---------------------------------------------------------------------------------------------*/
/*
 *  Refresh the listener
 */
/*---------------------------------------------------------------------------------------------*/
        synchronized void refreshOther(MessagingListener other) {
            // Replays to one other listener. Finished or failed send states and finished or failed
            // processing are replayed for each memory as they are met. Started ones are collected
            // and replayed after the loop.
            if (other != null) {
                Memory syncStarted = null;
                Memory sendStarted = null;
                Memory processingStarted = null;

                for (Memory memory : memories.values()) {
                    if (memory.syncingState != null) {
                        switch (memory.syncingState) {
                        case STARTED:
                            // Each later match overwrites the earlier one, so when several records
                            // are started only the last one in HashMap order is kept.
                            syncStarted = memory;
                            break;
                        }
                    }
                    if (memory.sendingState != null) {
                        // FINISHED and FAILED are replayed immediately, once per record.
                        switch (memory.sendingState) {
                        case STARTED:
                            sendStarted = memory;
                            break;
                        case FINISHED:
                            other.sendPendingMessagesCompleted(memory.sender);
                            break;
                        case FAILED:
                            other.sendPendingMessagesFailed(memory.sender);
                            break;
                        }
                    }
                    if (memory.processingState != null) {
                        switch (memory.processingState) {
                        case STARTED:
                            processingStarted = memory;
                            break;
                        case FINISHED:
                        // A failed processing run is replayed as pendingCommandsFinished; there is
                        // no separate failure callback.
                        case FAILED:
                            other.pendingCommandsFinished(memory.sender);
                            break;
                        }
                    }
                }
                Memory somethingStarted = (syncStarted != null ? syncStarted
                        : (sendStarted != null ? sendStarted : processingStarted));
                if (somethingStarted != null) {
                    int count = (somethingStarted.folderTotal - somethingStarted.folderCompleted);
                }
                // At most one sendPendingMessagesStarted is replayed, for the record kept during
                // the loop.
                if (sendStarted != null) {
                    other.sendPendingMessagesStarted(sendStarted.sender);
                }
                // The processing replay states that processing began, then either the running
                // command's title or a completion with a null title.
                if (processingStarted != null) {
                    other.pendingCommandsProcessing(processingStarted.sender);
                    if (processingStarted.processingCommandTitle != null) {
                        other.pendingCommandStarted(processingStarted.sender, processingStarted.processingCommandTitle);
                    }
                    else {
                        other.pendingCommandCompleted(processingStarted.sender, processingStarted.processingCommandTitle);
                    }
                }
            }
        }
    }

/*---------------------------------------------------------------------------------------------*/
/*
 *  USER 
 */
/*---------------------------------------------------------------------------------------------*/
    static String getMemoryKey(Sender sender, String folderName) {
        // Example: sender name "A" and folder "Inbox" give "A:Inbox"; a null folder gives
        // "A:null". Senders with the same name share records.
        return sender.getName() + ":" + folderName;
    }

    /**
     * Drops both caches, then forces a reload. Clearing each loading flag first lets the reload
     * start a new thread even if an earlier load was still marked as running.
     */
    public void sessionExpired() {
        orgHeadObjects = null;
        orgListsObjects = null;
        inObjectsNodesListLoading = false;
        this.loadObjectsNodeList(true);
        
        listOfClasses = null;
        isListOfClassesLoading = false;
        this.loadListOfClasses(true);
    }
    
    /**
     * Unlike sessionExpired, this clears the caches without reloading. It removes stored
     * credentials, so credential-checked wrappers return their fallback until the next login.
     */
    public void clearUser() {

        orgHeadObjects = null;
        orgListsObjects = null;
        listOfClasses = null;
        isListOfClassesLoading = false;
        inObjectsNodesListLoading = false;
        
        Preferences preferences = Preferences.getPreferences(mApplication);
        preferences.getPreferences().edit().putString("name", "").commit();
        preferences.clearStringEncrypted("serverUserid");
        preferences.clearStringEncrypted("serverPassword");
        // Resetting these to 0 makes the next REFRESH_SINCE_LAST refresh, and the next read and
        // delete report, start from time 0.
        preferences.getPreferences().edit().putLong("serverLastRefreshMessagesRemote", 0).commit();
        preferences.getPreferences().edit().putLong("clientLastNotifyOnRead", 0).commit();
        preferences.getPreferences().edit().putLong("serverLastRefreshSentRemote", 0).commit();
    }

    public List<ObjectNode> getOrgListsObjects() {
        return orgListsObjects;
    }

    public List<ObjectNode> getOrgHeadObjects() {
        return orgHeadObjects;
    }
    
    public boolean isInObjectsNodesListLoading() {
        return inObjectsNodesListLoading;
    }

    /**
     * Returns true only when a list is cached and no load is running. Otherwise it returns false
     * and starts a load only if forceLoad is set and none is running. Callers then poll
     * isInObjectsNodesListLoading and the getters.
     */
    public boolean loadObjectsNodeList(boolean forceLoad) {
        // With a cached list even forceLoad does not fetch again, which is why sessionExpired
        // nulls the list first.
        if (this.orgListsObjects != null && inObjectsNodesListLoading == false) {
            // list already loaded
            return true;
        }
        if (forceLoad && inObjectsNodesListLoading == false) {
            inObjectsNodesListLoading = true;
            lastLoadErrorMessage = "";
            // A plain thread, not the command queue, so this fetch can run at the same time as a
            // queued command.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    // getInstance returns this same singleton; the call just goes through the
                    // static accessor.
                    String serverResult = getInstance(getApplication()).getOrgsList();                
                    if (serverResult.startsWith("success;xml=")) {
                        String xml = serverResult.substring("success;xml=".length());
                        xml = Utility.decodeXML(xml);
    
                        ObjectsNodesList objectsNodeList = new ObjectsNodesList();
                        // When parsing fails, the caches stay as they were and no error message is
                        // set, so the caller sees no list and an empty error.
                        if (objectsNodeList.parseXML(xml)) {
                            orgListsObjects = objectsNodeList.getObjects();
                            orgHeadObjects = new ArrayList<ObjectNode>();
                            
                            // Head of list: one node per organisation
                            Stack<String> orgs = new Stack<String>(); 
                            String orgUsername = "";
                            for (ObjectNode node : orgListsObjects) {
                                orgUsername = node.getOrgUsername();
                                if (orgs.contains(orgUsername)) continue;
                                
                                orgs.add(orgUsername);
                                
                                ObjectNode topNode = new ObjectNode();
                                
                                topNode.setName(node.getOrgName());
                                topNode.setOrgName(node.getOrgName());
                                topNode.setOrgUsername(orgUsername);
                                topNode.setUsername(node.getUsername());
                                topNode.setObjectId(node.getObjectId());
                                topNode.setObjectType(node.getObjectType());
                                
                                orgHeadObjects.add(topNode);
                            }
                        }
                    } else {
                        // The raw reply, such as "" from missing credentials, becomes the message
                        // returned by getAndClearLastLoadErrorMessage.
                        lastLoadErrorMessage = serverResult;
                    }
                    // Cleared last, after the caches have been assigned.
                    inObjectsNodesListLoading = false;
                }
            });
            t.start();
        }
        // Returns false straight after starting the load; the list appears later in the cached
        // fields.
        return false;
        
    }
  
    public List<TeachersClass> getListOfClasses() {
        return listOfClasses;
    }

    public boolean isListOfClassesLoading() {
        return isListOfClassesLoading;
    }

    /**
     * Same contract as loadObjectsNodeList: true only when the list is cached and idle, otherwise
     * false, starting a thread only when forceLoad is set.
     */
    public boolean loadListOfClasses(boolean forceLoad) {
        if (this.listOfClasses != null && isListOfClassesLoading == false) {
            return true;
        }
        if (forceLoad && isListOfClassesLoading == false) {
            isListOfClassesLoading = true;
            // Starting a class load also erases any object-node load error not yet read.
            lastLoadErrorMessage = "";
            Thread t = new Thread(new Runnable() {
                public void run() {
                    String serverResult = getInstance(getApplication()).getClassesList();                
                    // A failed reply is not stored in lastLoadErrorMessage here, unlike in the
                    // object-node loader.
                    if (serverResult.startsWith("success;xml=")) {
                        String xml = serverResult.substring("success;xml=".length());
                        xml = Utility.decodeXML(xml);
                        // Parser result is assigned straight to the cache read by
                        // getListOfClasses.
                        listOfClasses = TeacherClassesParser.getListOfClasses(xml);
                    }
                    isListOfClassesLoading = false;
                }
            });
            t.start();
        }
        return false;
        
    }

    /**
     * The message can be read only once; it is cleared as soon as it is returned.
     */
    public String getAndClearLastLoadErrorMessage() {
        String result = lastLoadErrorMessage;
        lastLoadErrorMessage = "";
        return result;
    }

    /**
     * Sends no stored credentials; the teacher id comes from the caller.
     */
    public String startANewLesson(String teacherId, String classListId, String classHours, String className) {
        try{
            ServerStore store = ServerStore.getInstance();
            return store.startANewLesson(mApplication, teacherId, classListId, classHours, className);
        }
        catch (Exception e) {
        return "";
        }
        finally {
            
        }
    }
    
    /**
     * Loads list of missing students for the organisation lesson
     */
    public String getMissingStudents(String lesson_id) {
    	// Passes only the lesson id with the Application; no credentials are sent.
    	try{
            ServerStore store = ServerStore.getInstance();
            return store.getMissingStudents(mApplication, lesson_id);
        }
        catch (Exception e) {
        return "";
        }
        finally {
            
        }
    }
    /**
     * n is passed to the store's getRandomStudentsToCheck.
     */
    public String getStudentsToCheck(String lesson_id, int n) {
    	try{
            ServerStore store = ServerStore.getInstance();
            return store.getRandomStudentsToCheck(mApplication, lesson_id, n);
        }
        catch (Exception e) {
        return "";
        }
        finally {
            
        }
    }
    
    /**
     * Updates the status of a student (checked/missing) with no additional security.
     */
    public String updateStudentAttendanceWithoutPin(String student_id, String lesson_id, String status) {
    	// The store receives lesson_id before student_id, the reverse of this method's own
    	// parameter order.
    	try{
            ServerStore store = ServerStore.getInstance();
            return store.updateStudentAttendanceWithoutPin(mApplication, lesson_id, student_id, status);
        }
        catch (Exception e) {
            return "";
        }
        finally {
            
        }
    }
    /**
     * Returns list of closed lessons of previous sessions.
     */
    public String getPrevLessonsOfTeacher() {
    	// The only wrapper here that prints the stack trace of a caught exception before returning
    	// "".
    	try{
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.getPrevLessonsOfTeacher(mApplication, userId, password);
        }
        catch (Exception e) {
        	e.printStackTrace();
	        return "";
        }
        finally {
        }
    }
    
    /**
     * Forwards only the lesson id; no credentials are read.
     */
    public String getPrevAttendanceOfStudents(String lesson_id) {
    	try{
            ServerStore store = ServerStore.getInstance();
            
            return store.getPrevAttendanceOfStudents(mApplication, lesson_id);
        }
        catch (Exception e) {
        return "";
        }
        finally {
            
        }
    }
    
    /**
     * Returns the raw reply string, not a boolean.
     */
    public String isTeacher() {
    	try{
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.isTeacher(mApplication, userId, password);
        }
        catch (Exception e) {
        return "";
        }
        finally {
            
        }
    }
    
    /**
     * The PIN is forwarded together with the stored credentials.
     */
    public String checkForCorrectPin(String pin_code) {
    	try{
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.checkForCorrectPin(mApplication, userId, password, pin_code);
        }
        catch (Exception e) {
        return "";
        }
        finally {
            
        }
    }
    
    /**
     * Returns the raw reply for the logged-in user, or "" on missing credentials or any exception.
     */
    public String getCoronaLink() {
    	try{
            ServerStore store = ServerStore.getInstance();
            Preferences prefs = Preferences.getPreferences(mApplication);
            String userId = prefs.getStringEncrypted("serverUserid");
            String password = prefs.getStringEncrypted("serverPassword");
            if (userId == null) {
                return "";
            }
            if (password == null) {
                return "";
            }
            return store.getCoronaLink(mApplication, userId, password);
        }
        catch (Exception e) {
        return "";
        }
        finally {
            
        }
    }
    
    /**
     * The boxed Boolean is forwarded as is, null included.
     */
    public String updateLessonStatus(Boolean status, String lesson_id) {
    	try{
            ServerStore store = ServerStore.getInstance();
            return store.updateLessonStatus(mApplication, status, lesson_id);
        }
        catch (Exception e) {
        return "";
        }
        finally {
            
        }
    }
    /**
     * Same shape as updateLessonStatus, but for the is_active flag.
     */
    public String updateLessonIsActive(Boolean is_active, String lesson_id) {
    	try{
            ServerStore store = ServerStore.getInstance();
            return store.updateLessonIsActive(mApplication, is_active, lesson_id);
        }
        catch (Exception e) {
        return "";
        }
        finally {
            
        }
    }
}

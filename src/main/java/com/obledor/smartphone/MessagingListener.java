package com.obledor.smartphone;

/**
 * Callbacks from MessagingController. Every method does nothing here, so a listener overrides only
 * the events it cares about.
 */
public class MessagingListener {

    /**
     * Called after each queued command; true while more commands are waiting.
     */
    public void controllerCommandCompleted(boolean moreCommandsToRun) {
    }

    /**
     * Called when a refresh of received or sent messages was read from the server and stored.
     */
    public void refreshRemoteMessagesFinished() {
    }

    public void refreshRemoteMessagesFailed() {
    }

    public void systemStatusChanged() {
    }

    public void updateRegistrationIdFinished() {
    }

    public void sendPendingMessagesStarted(Sender sender) {
    }

    public void sendPendingMessagesCompleted(Sender sender) {
    }

    public void sendPendingMessagesFailed(Sender sender) {
    }

    public void pendingCommandsProcessing(Sender sender) {
    }

    public void pendingCommandsFinished(Sender sender) {
    }

    public void pendingCommandStarted(Sender sender, String commandTitle) {
    }

    public void pendingCommandCompleted(Sender sender, String commandTitle) {
    }
}

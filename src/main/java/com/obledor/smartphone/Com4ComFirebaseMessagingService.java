/*
 * Receives Firebase Cloud Messaging traffic: new registration tokens are stored and reported
 * through MessagingController, and data messages are dispatched on their "cmd" field. A NewMessage
 * command posts one system notification that opens the sender's messages, may play a bundled sound
 * and show a toast, and then requests a message refresh. Other commands answer a liveness check or
 * open a Visual IVR URL. The notification manager and the current sound player live in fields
 * across calls, and the notification id is shared with clearNotificationBar.
 */
package com.obledor.smartphone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.obledor.smartphone.activity.SendersMessagesActivity;
import com.obledor.smartphone.activity.VisualIVRActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import static android.content.ContentValues.TAG;

public class Com4ComFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Every message notification uses this id, so each new one replaces the last and
     * clearNotificationBar can remove it.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * getRegistrationKey reads this key from the "c2dmPref" preferences, while onNewToken stores
     * tokens elsewhere, under "RegistrationId".
     */
    public static String REGISTRATION_KEY = "registrationKey";
    public static String SENDER_ID = "YOUR_SENDER_ID";
    private static String KEY = "c2dmPref";
    private NotificationManager notifManager;
    /**
     * The last sound player started, kept so it can be released when another sound begins.
     */
    MediaPlayer mp = null;

    /**
     * The token is saved encrypted in local preferences before being sent on, and the listener's
     * finish callback does nothing.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        Preferences preferences = Preferences.getPreferences(MainApp.app);
        preferences.putStringEncrypted("RegistrationId", token);
        MessagingController.getInstance(null).updateRegistrationId(token, new MessagingListener(){
            @Override
            public void updateRegistrationIdFinished() {
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData().size() > 0) {
            Map data = remoteMessage.getData();

            Log.d(TAG, "Message data payload: " + data);

            final Context context = MainApp.app.getApplicationContext();

            // Commands other than the four handled below are ignored.
            String cmd  = (String) data.get("cmd");
            if ( cmd.equals("NewMessage") ) {
                String userName = (String) data.get("sender_name");
                String sSenderId = (String) data.get("sender_id");
                String body = (String) data.get("message");
                String sMessageId = (String) data.get("message_id");
                String sSoundId = (String) data.get("sound_id");
                Preferences preferences = Preferences.getPreferences(context);
                // sender_id and message_id must be decimal integers or parseInt throws. A missing
                // sound_id is passed as -1, for example a payload with only sender_id "12" and
                // message_id "40".
                addDefaultNotification(context, userName, Integer.parseInt(sSenderId), body, Integer.parseInt(sMessageId), sSoundId == null ? -1 : Integer.parseInt(sSoundId), preferences);
                // The toast is shown only when "OptionPopup" is set, which defaults to false.
                // Pushes arrive on a worker thread, so the toast is shown from the main looper.
                if (preferences.getPreferences().getBoolean("OptionPopup", false)) {
                    final String message = userName + ": " + body;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                refreshDB();
            } else if ( cmd.equals("IsAlive") ) {
                    isAlive();
            } else if ( cmd.equals("VisualIVR_This") ) {
                String uri  = (String) data.get("url");
                openThisVisualIVR(context, uri);
            } else if ( cmd.equals("VisualIVR_Other") ) {
                String uri  = (String) data.get("url");
                openOtherVisualIVR(context, uri);
            }
        }

        // A notification payload is only logged here; nothing in this method builds a notification
        // from it.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void isAlive()
    {
        MessagingController.getInstance(null).isAlive(new MessagingListener(){
            public void isAliveFinished() {
            }
        });
    }

    /**
     * A sound plays only when soundIdPosition finds the id (a position of 0 or more).
     */
    private void addDefaultNotification(Context context, String name, int senderId, String msg, int messageId, int soundId, Preferences preferences) {
        // The title is "Message From: " plus the sender's name and the body is the bare name, so
        // the message text itself never reaches the notification.
        String message = "Message From: " + name;

        createNotification(context, message, name, senderId);

        if (NotificationSounds.soundIdPosition(soundId) >= 0) {
            if (mp != null) {
                // Releasing the previous player stops any sound still playing, so two sounds never
                // overlap.
                mp.release();
            }
            // Each player releases itself when it finishes, or above when the next sound starts.
            MediaPlayer player = MediaPlayer.create(this, NotificationSounds.RESOURCES[NotificationSounds.soundIdPosition(soundId)]);
            mp = player;
            player.start();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        }
    }

    private void createNotification(Context context, String title, String body, int senderId)
    {
        String CHANNEL_ID = "com4com_channel_id";

        if (notifManager == null) {
            notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // The pending intent targets SendersMessagesActivity, prepared with the sender id.
        // NEW_TASK is required because the activity is started from a service rather than from an
        // activity.
        Intent intent = SendersMessagesActivity.prepareIntent(new Intent(context.getApplicationContext(), SendersMessagesActivity.class), senderId, true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites its
        // extras, so tapping the notification opens the sender of the latest message.
        PendingIntent contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder;

        // Android O and later need a channel, created here only when missing. The system keeps a
        // channel's importance and vibration once created, so changing these values does not
        // affect devices that already have the channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = notifManager.getNotificationChannel(CHANNEL_ID);
            if (mChannel == null) {
                CharSequence name = "Com4Com";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.enableVibration(true);
                // The pattern alternates wait and vibrate durations in milliseconds, starting with
                // a wait.
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notifManager.createNotificationChannel(mChannel);
            }
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setContentTitle(title).setSmallIcon(R.drawable.ic_stat_notify_c4c).setContentText(body).setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true).setContentIntent(contentIntent).setTicker(title)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        } else {
            // Before O the channel id is ignored, and the high priority set here takes the place
            // of the channel's importance.
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setContentTitle(title).setSmallIcon(R.drawable.ic_stat_notify_c4c).setContentText(body).setDefaults(Notification.DEFAULT_ALL)
                    .setAutoCancel(true).setContentIntent(contentIntent).setTicker(title)
                    .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                    .setPriority(Notification.PRIORITY_HIGH);
        }

        Notification notification = builder.build();
        notifManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Cancels only the message notification posted by createNotification, found through the shared
     * id.
     */
    public static void clearNotificationBar(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

    }

    /**
     * The completion callback is empty, so nothing here waits on or reacts to the refresh result.
     */
    void refreshDB() {
        MessagingController.getInstance(null).refreshMessagesRemote(MessagingController.REFRESH_SINCE_LAST, new MessagingListener(){
            @Override
            public void refreshRemoteMessagesFinished() {
            }
        });
    }

    /**
     * Returns an empty string when nothing is stored under REGISTRATION_KEY; no code in this class
     * writes that value.
     */
    public static String getRegistrationKey(final Context context)
    {
        final SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return prefs.getString(REGISTRATION_KEY, "");
    }

    /**
     * The application context is used when available, with context as the fallback. NEW_TASK
     * allows starting from a service, REORDER_TO_FRONT brings an existing instance forward instead
     * of stacking a new one, and EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
     */
    private void openThisVisualIVR(final Context context, final String data_uri) {
        Context applicationContext = context.getApplicationContext();
        Intent intent = VisualIVRActivity.actionVisualIVR(applicationContext != null ? applicationContext : context, data_uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                        Intent.FLAG_FROM_BACKGROUND);
        startActivity(intent);
    }

    /**
     * If no app handles ACTION_VIEW for the URL, startActivity throws ActivityNotFoundException,
     * which is not caught here.
     */
    private void openOtherVisualIVR(final Context context, final String data_uri) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data_uri)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

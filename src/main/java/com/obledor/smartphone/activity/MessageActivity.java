/*
 * Shows one message of one sender and lets the user step through, delete and open attachments of
 * that sender's messages. The message is chosen by the sender id string and message id carried in
 * the launching intent. onCreate builds a Sender from preferences, loads its messages and looks
 * the message up; if the message is missing, the activity finishes before any layout is set. After
 * that, onDelete, onNext and onPrev each replace mMessage and then call setMessageTitle,
 * setMessageContent and updateTime, so all views follow the current message. A body not yet held
 * locally is fetched on a worker thread and shown through runOnUiThread.
 */
package com.obledor.smartphone.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obledor.smartphone.AttachmentViewer;
import com.obledor.smartphone.Message;
import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.Preferences;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Sender;
import com.obledor.smartphone.SentList;
import com.obledor.smartphone.Utility;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * MessageActivity displays a single message of a sender and lets the user
 * step to the next or previous message, delete it and open its attachments.
 *
 * <pre>
 * IntentActions: {@link MessageActivity#actionMessage(Context, Message)}
 * </pre>
 *
 */
public class MessageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Result code set after a deletion so the caller can tell that its list changed; -99 differs
     * from both RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_CODE_DELETE = -99;
    /**
     * Both extras are written by actionMessage and read back in onCreate with getStringExtra.
     */
    private static final String EXTRA_MESSAGE_ID_STR = "MessageIdStr";
    private static final String EXTRA_SENDER_ID_STR = "SenderIdStr";
    /**
     * Source of the message list; every index in this class is a position in
     * mSender.getMessages().
     */
    private Sender mSender;
    /**
     * Kept so isSentTo can compare it with SentList.SENT_ID to tell whether the sent-items list is
     * being browsed.
     */
    private String senderIdStr;
    private ImageButton mDeleteButton;
    private ImageButton mNextMessage;
    private TextView tvMessageTime;
    private ImageButton mPrevMessage;
    private TextView mSentTo;
    private View mSentToSep;
    private TextView mMessageIndex;
    private ListView mLVAttachments;
    private View mSepAttachments;
    /**
     * The message now on screen; onDelete, onNext and onPrev replace it.
     */
    private Message mMessage;

    NavigationBar nb;

    /**
     * Creates an intent to launch the MessageActivity with a particular message
     * displayed
     *
     * @param context The current context for the activity
     * @param message The message to be displayed in the MessageActivity
     */
    public static Intent actionMessage(Context context, Message message) {
        // The sender id is taken from the message itself, so navigation runs over that sender's
        // messages.
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra(EXTRA_SENDER_ID_STR, message.getSender().getSenderIdStr());
        // onCreate reads this extra with getStringExtra, so the lookup only finds the message when
        // getId returns a String.
        intent.putExtra(EXTRA_MESSAGE_ID_STR, message.getId());
        return intent;
    }

    /**
     * Creates an intent to launch the MessageActivity with a particular message
     * of the given sender displayed
     * @param context
     * @param message
     * @param senderIdStr
     * @return
     */
    public static Intent actionMessage(Context context, Message message, String senderIdStr) {
        // Lets the caller choose which list to navigate, such as SentList.SENT_ID, which isSentTo
        // checks, even when that is not the message's own sender.
        Intent intent = new Intent(context, MessageActivity.class);
        intent.putExtra(EXTRA_SENDER_ID_STR, senderIdStr);
        intent.putExtra(EXTRA_MESSAGE_ID_STR, message.getId());
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences pfs = Preferences.getPreferences(getApplication());

        senderIdStr = getIntent().getStringExtra(EXTRA_SENDER_ID_STR);

        // The messages must be loaded before getMessageById and the index lookups can find
        // anything.
        mSender = new Sender(pfs, senderIdStr);
        mSender.loadMessages(0);

        String messageIdStr = getIntent().getStringExtra(EXTRA_MESSAGE_ID_STR);

        mMessage = mSender.getMessageById(messageIdStr);
        // Finishing here, before setContentView, means no view field is touched for a message that
        // cannot be found.
        if (mMessage == null) {
            finish();
            return;
        }

        // Android requires window features to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message);
        LinearLayout mMessageV = (LinearLayout)findViewById(R.id.message);
        // Initialize internals
        nb = new NavigationBar(this);
        nb.setManualScale(1);
        nb.setLeftBarButton(getResources().getString(R.string.back));
        nb.setRightBarButton(getResources().getString(R.string.home_action));
        // This needs setContentView first, because it looks up the title and icon views.
        setMessageTitle();

        NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int whichButton) {
                if (whichButton == NavigationBar.NAVIGATION_BUTTON_LEFT) {
                    MessageActivity.this.onBackPressed();
                }
                if (whichButton == NavigationBar.NAVIGATION_BUTTON_RIGHT) {
                    onHome();
                }

            }
        };

        nb.setNavigationBarListener(listener);
        mMessageV.addView(nb, 0);

        mDeleteButton = (ImageButton) findViewById(R.id.delete);
        // In the sent-items view there is no delete button; elsewhere clicks go to onClick.
        if (isSentTo())
            mDeleteButton.setVisibility(View.GONE);
        else
            mDeleteButton.setOnClickListener(this);

        mNextMessage = (ImageButton) findViewById(R.id.next_message);
        mNextMessage.setOnClickListener(this);

        mPrevMessage = (ImageButton) findViewById(R.id.prev_message);
        mPrevMessage.setOnClickListener(this);
        mMessageIndex = (TextView) findViewById(R.id.message_index);
        mLVAttachments = (ListView) findViewById(R.id.attachments);
        tvMessageTime = (TextView) findViewById(R.id.time_of_message);
        // The layout may lack this view, so the time is only filled in when it is present.
        if (tvMessageTime != null){
            Timestamp date = new Timestamp(mMessage.getInternalDate());

            updateTime(tvMessageTime, date);
        }
        TextView senderName = (TextView) findViewById(R.id.sender_name);
        // The sent-items view shows no sender name.
        if (isSentTo())
            senderName.setText("");
        else
            senderName.setText(mSender.getName());
        nb.setBarTitle(getResources().getString(R.string.message_title));
        setMessageContent();
    }

    /**
     * Builds text as a 24-hour time followed by the device's date format, for example "14:05 " and
     * then the locale date; the time uses the default time zone.
     */
    private void updateTime(TextView tv, Timestamp date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        String dateString = DateFormat.getDateFormat(this).format(calendar.getTime());
        String text =  String.format("%s %s",
                new SimpleDateFormat("HH:mm").format(date), dateString);
        tvMessageTime.setText(text);
    tv.setText(text);
    }

    /**
     * True when the activity was opened on the sent-items list.
     */
    private boolean isSentTo() {
        return (senderIdStr.equals(SentList.SENT_ID));
    }

    private void setMessageTitle() {

        // SMS messages have no subject, so the title is emptied for them, and the icon shows
        // the kind of the message now shown.
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(mMessage.isSMS() ? "" : mMessage.getSubject());
        findViewById(R.id.sms_icon).setVisibility(mMessage.isSMS() ? View.VISIBLE : View.GONE);
        findViewById(R.id.mail_icon).setVisibility(mMessage.isSMS() ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the attachment list only when there are attachments, shows the body at once or starts
     * a fetch for it, and then updates the "index/total" label and the arrow buttons.
     */
    private void setMessageContent() {
        if (mMessage.getAttachments().size() > 0) {
            mLVAttachments.setVisibility(View.VISIBLE);
            adapter = new AttachmentsAdapter(this, mMessage.getAttachments());
            mLVAttachments.setAdapter(adapter);
            mLVAttachments.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The tapped row is highlighted before the attachment is opened.
                    view.setSelected(true);
                    view.setBackgroundColor(Color.BLUE);
                    selected(position);
                }
            });
        } else {
            mLVAttachments.setVisibility(View.GONE);
        }
        if (isSentTo() && mMessage.getSentTo() != null && mMessage.getSentTo().length() > 0) {
        }
        String body = mMessage.getFullBody();
        // Only the length is logged here, to show whether a fetch is needed.
        Log.d("Com4Com", "MessageActivity: body length:" + body.length());
        if (body.length() > 0) {
            displayMessage();
        } else {
            loadFullBody();
        }

        // indexOf is zero-based, so 1 is added for display. For example, the third of five
        // messages gives indexOf 2 and the label "3/5", with both arrows shown; a single message
        // gives "1/1", with both arrows hidden.
        int index = findMessageIndex() + 1;
        int total = mSender.getMessagesCount();
        String indexText = String.format("%d/%d", index, total);
        mMessageIndex.setText(indexText);

        if (index == 1) {
            // INVISIBLE, not GONE, keeps the button's space, so the label does not move.
            mPrevMessage.setVisibility(View.INVISIBLE);
        } else {
            mPrevMessage.setVisibility(View.VISIBLE);
        }

        if (index == total) {
            mNextMessage.setVisibility(View.INVISIBLE);
        } else {
            mNextMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Relies on Message.equals to find mMessage in the sender's list; returns -1 if it is not
     * there.
     */
    private int findMessageIndex() {
        List<Message> messages = mSender.getMessages();
        return messages.indexOf(mMessage);
    }

    private void selected(int position) {
        // The position indexes the same list that was passed to AttachmentsAdapter, so row and
        // attachment match.
        Message.Attachment attachment = mMessage.getAttachments().get(position);

        AttachmentViewer.showFileUrl(this, attachment.getUrl(), attachment.getName(), attachment.getType());

    }

    /**
     * Shows a modal progress dialog and returns at once, while a new thread fetches the body; the
     * returned value is always true.
     */
    private boolean loadFullBody() {
        final ProgressDialog pd = ProgressDialog.show(
                this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // This call runs on the worker thread, so any blocking does not stall the UI.
                String body = MessagingController.getInstance(getApplication())
                        .loadMessageBody(mMessage.getId(),
                                mMessage.getRecipientKey());
                // Only a non-empty body is stored, both on the message and in the sender's
                // storage; an empty result leaves displayMessage to fall back to the short body.
                if (body.length() > 0) {
                    mMessage.setFullBody(body);
                    mSender.updateLongBody(mMessage.getId(), body);
                }
                // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices skip the
                // check. On newer ones, a destroyed activity gets neither the dismiss nor the
                // display.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) || (!isDestroyed())) {
                    pd.dismiss();
                    // displayMessage touches views, so it is posted back to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayMessage();
                        }
                    });
                }
            }
        });
        thread.start();
        return true;
    }

    /**
     * Renders the full body, or the short body when the full one is empty, into the WebView. Text
     * direction is judged from the body plus the subject, and the message is marked read on its
     * first display.
     */
    private void displayMessage() {
        final String logTag = "MessageActivity";
        String body = mMessage.getFullBody();
        Log.d(logTag, "Full body:" + body);
        if (body.length() == 0)
            body = mMessage.getShortBody();
        boolean isTextRTL = Utility.isTextRTL(body + mMessage.getSubject());
        // message_time is a separate view from time_of_message, and it may be absent from the
        // layout.
        TextView tv = (TextView) findViewById(R.id.message_time);
        if (tv != null)
        {
            Timestamp date = new Timestamp(mMessage.getInternalDate());
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(date.getTime());
            String dateString = DateFormat.getDateFormat(this).format(calendar.getTime());
            tv.setText(String.format("%s %s", new SimpleDateFormat("HH:mm").format(date), dateString));
        }
        WebView messageWebView = (WebView) findViewById(R.id.message_text);
        if (messageWebView != null) {
            Utility.setWebViewText(this, messageWebView, body, isTextRTL, null);
        }

        // The read flag is written and notifications are cleared only the first time the message
        // is displayed.
        if (!mMessage.getWasRead()) {
            mMessage.setWasRead();
            mSender.updateMessage(mMessage);
            Utility.clearNotificationBar(this);
        }
    }

    @Override
    public void onBackPressed() {
        // When this activity is the only one in its task, Back opens the main menu instead of
        // leaving the app.
        if (isTaskRoot()) {
            MainMenuActivity.actionMainMenu(this);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.delete) {
            onDelete();
        } else if (view.getId() == R.id.next_message) {
            onNext();
        } else if (view.getId() == R.id.prev_message) {
            onPrev();
        }
    }

    /**
     * Deletes the current message, then shows the one that moved into its slot, or the new last
     * message. For example, deleting index 4 of 5 leaves 4 messages, and the index is clamped to
     * 3. Deleting the only message closes the activity.
     */
    protected void onDelete() {
        int index = findMessageIndex();
        mSender.deleteMessage(mMessage);
        setResult(RESULT_CODE_DELETE);
        int messagesSize = mSender.getMessagesCount();
        if (messagesSize == 0) {
            finish();
            return;
        }
        if (index >= messagesSize) {
            index = messagesSize - 1;
        }
        mMessage = mSender.getMessages().get(index);
        setMessageTitle();
        setMessageContent();
        updateTime(tvMessageTime, new Timestamp(mMessage.getInternalDate()));
    }
    /**
     * Builds one button row per attachment; tapping a button opens that attachment through
     * selected.
     */
    public class AttachmentsAdapter extends ArrayAdapter<Message.Attachment> {
        public List<Message.Attachment> attachments = new ArrayList<Message.Attachment>();

        MessageActivity ctx;

        public AttachmentsAdapter(Context context, List<Message.Attachment> attachments) {
            super(context, R.layout.message_attachment_row, attachments);
            // The cast requires the adapter to be built with a MessageActivity as its context, as
            // setMessageContent does.
            ctx = (MessageActivity) context;
            this.attachments = attachments;
        }

        /**
         * Captures the row position, so each button opens its own attachment.
         */
        private class OnItemClickListener implements View.OnClickListener {
            private int position;

            OnItemClickListener(int position) {
                this.position = position;

            }

            @Override
            public void onClick(View v) {
                v.setSelected(true);
                ctx.selected(position);
            }
        }

        /**
         * convertView is not reused: each call inflates a new row, in the mirrored layout when the
         * attachment name reads right to left.
         */
        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {
            LayoutInflater inflater =
                    (LayoutInflater) getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            Message.Attachment attachment = attachments.get(position);
            if (attachment != null) {
                View view = convertView;
                String name = attachment.getName();
                if (Utility.isTextRTL(name)) {
                    view = inflater.inflate(R.layout.message_attachment_row_rtl, null);
                } else {
                    view = inflater.inflate(R.layout.message_attachment_row, null);
                }
                Button b = (Button) view.findViewById(R.id.attachment_btn);
                if (b != null) {
                    b.setText(name);
                    b.setOnClickListener(new OnItemClickListener(position));
                }
                return view;
            }
            // For a null attachment, the recycled view is returned unchanged.
            return convertView;
        }
    }
    private AttachmentsAdapter adapter;

    @Override
    protected void onNext() {
        int index = findMessageIndex();
        int messagesSize = mSender.getMessagesCount();
        if (messagesSize == 0) {
            finish();
            return;
        }

        index++;
        if (index < messagesSize) {
            mMessage = mSender.getMessages().get(index);
            setMessageTitle();
            setMessageContent();
            Timestamp date = new Timestamp(mMessage.getInternalDate());
            updateTime(tvMessageTime, date);
        }
    }

    /**
     * Moves one message back; on the first message nothing changes, and an empty list closes the
     * activity.
     */
    protected void onPrev() {
        int index = findMessageIndex();
        int messagesSize = mSender.getMessagesCount();
        if (messagesSize == 0) {
            finish();
            return;
        }

        index--;
        if (index >= 0) {
            mMessage = mSender.getMessages().get(index);
            setMessageTitle();
            setMessageContent();
            Timestamp date = new Timestamp(mMessage.getInternalDate());
            updateTime(tvMessageTime, date);
        }
    }
}

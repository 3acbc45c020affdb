/*
 * Runs the home screen shown after login: it greets the stored name, wires its buttons to other
 * screens, and for text messages and the attendance link first queries MessagingController on a
 * worker thread behind a progress dialog, then acts on the reply string. onCreate may instead take
 * one of three exits. It finishes itself when launched from the launcher over an existing task,
 * forwards a viewed link to WebViewActivity, or sends the user to CountryActivity when no
 * encrypted server user id is stored. The archive and sent buttons are disabled when the stored
 * phone number starts with "INVALID".
 */
package com.obledor.smartphone.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.Preferences;
import com.obledor.smartphone.R;

public class MainMenuActivity extends BaseActivity implements View.OnClickListener {

    NavigationBar navigationBar;
    private Button mContactsButton;
    private Button mNewEmailButton;
    private Button mNewSMSButton;
    private Button mArchiveButton;
    private Button mSentButton;
    private Button mSettingsButton;
    private Button mAttendanceButton;

    private TextView mHelloName;
    private TextView mHelloText;

    private Preferences mPrefs;

    /**
     * Request code shared by both compose screens; onActivityResult ignores results, so the value
     * only tags the launches.
     */
    public static final int REQUEST_CODE_SEND_MESSAGE = 0;

    /**
     * NEW_TASK allows starting from any context. From API 11, CLEAR_TASK also removes the existing
     * back stack, so the login screens are gone below the menu.
     */
    public static void actionMainMenu(Context context) {
        Intent intent = new Intent(context, MainMenuActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(intent);
    }
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the launcher icon is tapped while a task already exists, this extra instance
        // finishes, so the user returns to the running task instead of a second menu.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String intentAction = intent.getAction();
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
                finish();
                return;
            }
        }

        /* Open a viewed link in the web view */
        Intent intent = getIntent();
        // A VIEW intent only forwards its link as the "UrlStr" extra to WebViewActivity and
        // returns before any layout is set.
        if(intent.getAction() == android.content.Intent.ACTION_VIEW) {
            Uri data = intent.getData();
            Intent startAssureitWebviewIntent = new Intent(MainMenuActivity.this, com.obledor.smartphone.activity.WebViewActivity.class);
            startAssureitWebviewIntent.putExtra("UrlStr", data.toString());
            startActivity(startAssureitWebviewIntent);
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main_menu);

        mPrefs = Preferences.getPreferences(this);
        String serverUserId = mPrefs.getStringEncrypted("serverUserid");
        // With no stored user id there is no completed login, so setup starts over at
        // CountryActivity and this screen closes.
        if (serverUserId == null || serverUserId.length() == 0){
            CountryActivity.actionCountry(this);
            finish();
            return;
        }

        MessagingController msgContr = MessagingController.getInstance(getApplication());
        msgContr.loadObjectsNodeList(true);

        mHelloName = (TextView) findViewById(R.id.hello_name);
        mHelloText = (TextView) findViewById(R.id.hello_text);

        String helloName = mPrefs.getPreferences().getString("name", "");
        // An empty stored name keeps the layout's default greeting texts.
        if (helloName.length() > 0) {
            mHelloName.setText(helloName);
            mHelloText.setText(getResources().getString(R.string.new_hello_name));
        }

        mContactsButton = (Button) findViewById(R.id.contacts_button);
        mContactsButton.setOnClickListener(this);

        mNewEmailButton = (Button) findViewById(R.id.send_new_email_message);
        mNewEmailButton.setOnClickListener(this);

        mNewSMSButton = (Button) findViewById(R.id.send_new_text_message);
        mNewSMSButton.setOnClickListener(this);

        // Written by LoginActivity on each successful login.
        String phoneNumber = mPrefs.getPreferences().getString("phoneNumber", null);
        mArchiveButton = (Button) findViewById(R.id.view_messages);
        // Numbers marked "INVALID" leave the archive and sent buttons disabled and without
        // listeners.
        if (phoneNumber.startsWith("INVALID")){
            mArchiveButton.setEnabled(false);
        } else {
            mArchiveButton.setOnClickListener(this);
        }

        mSentButton = (Button) findViewById(R.id.sent_messages);
        if (phoneNumber.startsWith("INVALID")){
            mSentButton.setEnabled(false);
        } else {
            mSentButton.setOnClickListener(this);
        }

        mSettingsButton = (Button) findViewById(R.id.settings);
        mSettingsButton.setOnClickListener(this);

        mAttendanceButton = (Button) findViewById(R.id.attendance);
        mAttendanceButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    protected void onCancel() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing, so the menu stays in
        // place as the task root.
        moveTaskToBack(true);
    }

    /**
     * Most buttons map directly to a screen. Email compose is started for a result with "Perform"
     * set to "eMail", while the SMS and attendance paths query the server first.
     */
    public void onClick(View v) {

        if (v.getId() == R.id.contacts_button) {
            startActivity(new Intent(this, ContactsTopActivity.class));
        }
        else if (v.getId() == R.id.send_new_email_message) {
            Intent sendNewMessage = new Intent(this, ComposeEmailActivity.class);
            sendNewMessage.putExtra("Perform", "eMail");
            startActivityForResult(sendNewMessage, REQUEST_CODE_SEND_MESSAGE);
        }
        else if (v.getId() == R.id.view_messages) {
            SendersListActivity.actionSendersList(this);
        }
        else if (v.getId() == R.id.sent_messages) {
            SentMessagesActivity.actionMessages(this);
        }
        else if (v.getId() == R.id.settings) {
            startActivity(new Intent(this, SettingsMenuActivity.class));
        }
        else if (v.getId() == R.id.send_new_text_message) {
            gotoSmsClicked();
        }
        else if (v.getId() == R.id.attendance){
            final ProgressDialog dialog= ProgressDialog.show(this, getResources().getString(R.string.loading),
                    getResources().getString(R.string.please_wait));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Blocking call made off the UI thread. A reply "success;link=abc" carries the
                    // link after its 13-character prefix, giving "abc".
                    final String xml = MessagingController.getInstance(getApplication()).getCoronaLink();
                    // As in the SMS path, a reply that arrives after the activity is destroyed is
                    // ignored; before API 17 the check is skipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                        return;
                    }
                    dialog.dismiss();

                    if (xml.startsWith("success;link=")){
                        String url = xml.substring(13);
                        Intent i = new Intent(MainMenuActivity.this, com.obledor.smartphone.activity.WebViewActivity.class);
                        i.putExtra("UrlStr", url);
                        startActivity(i);
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Substrings are checked in order, and "session expired" hands off
                                // to sessionExpired instead of showing a toast.
                                if (xml.indexOf("no connection") >= 0)
                                    longToast(R.string.no_connection);
                                else if (xml.indexOf("session expired") >= 0) {
                                    sessionExpired();
                                } else if (xml.indexOf("link not found") >= 0) {
                                    longToast(R.string.corona_link_not_found);
                                } else {
                                    longToast(R.string.general_error);
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Checks SMS credit before composing. A credit of 0 shows a dialog, any other number opens
     * ComposeSMSActivity with it, and other replies show an error or end the session.
     */
    private void gotoSmsClicked(){
        final ProgressDialog dialog= ProgressDialog.show(this,
                getResources().getString(R.string.loading),
                getResources().getString(R.string.please_wait));

        new Thread(new Runnable() {
            @Override
            public void run() {
                final String xml = MessagingController.getInstance(getApplication()).getCreditStatus();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
                    return;
                }
                dialog.dismiss();
                if (xml.startsWith("success;credit=")) {
                    // Checked by prefix, so the zero case is recognized before any number is
                    // parsed.
                    if (xml.startsWith("success;credit=0")){
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showNoCreditMessage();
                            }
                        });
                    }
                    else {
                        // Drops the 15-character "success;credit=" prefix and every ";", so
                        // "success;credit=12;" gives 12. A non-numeric remainder makes parseInt
                        // throw on this worker thread.
                        int credit = Integer.parseInt(xml.substring(15).replaceAll(";",""));
                        invokeSmsActivity(credit);
                    }
                }
                else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (xml.indexOf("no connection") >= 0)
                                longToast(R.string.no_connection);
                            else if (xml.indexOf("session expired") >= 0) {
                                sessionExpired();
                            } else
                                longToast(R.string.general_error);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * The credit travels as the int extra "Credit", alongside "Perform" set to "SMS".
     */
    private void invokeSmsActivity(int credit){
        Intent sendNewMessage = new Intent(this, ComposeSMSActivity.class);
        sendNewMessage.putExtra("Perform", "SMS");
        sendNewMessage.putExtra("Credit", credit);
        startActivityForResult(sendNewMessage, REQUEST_CODE_SEND_MESSAGE);
    }

    /**
     * Informational only: OK just cancels the dialog and the user stays on the menu.
     */
    private void showNoCreditMessage(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.message_title);
        alert.setMessage(getResources().getString(R.string.no_credit_for_sms));
        alert.setPositiveButton(R.string.ok_action, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }
}

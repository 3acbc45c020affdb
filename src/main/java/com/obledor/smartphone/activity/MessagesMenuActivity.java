/*
 * Menu screen with three buttons, which open the email, SMS and report-to-management compose
 * screens for a result. A RESULT_OK from any of them closes this menu too. The navigation bar's
 * left button acts as the system Back.
 */
package com.obledor.smartphone.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.R;

/**
 * MessagesMenuActivity lists the available Messages actions the user can
 * perform.
 *
 * <pre>
 * IntentActions: {@link #actionMessagesMenu(Context)}
 * </pre>
 *
 */
public class MessagesMenuActivity extends BaseActivity implements View.OnClickListener {
  private Button mSendEmailButton;
  private Button mSendSMSButton;
  private Button mReportToManagementButton;
  NavigationBar nb;
  /**
   * One request code is shared by all three compose screens, since they are all handled the same
   * way on return.
   */
  public static final int REQUEST_CODE_SEND_MESSAGE = 0;

  /**
   * Starts the {@link MessagesMenuActivity}
   *
   * @param context
   */
  public static void actionMessagesMenu(Context context) {
    final Intent intent = new Intent(context, MessagesMenuActivity.class);
    context.startActivity(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.messages_menu);
    LinearLayout mMessageMenuV = (LinearLayout) findViewById(R.id.messages_menu);
    nb = new NavigationBar(this);
    nb.setLeftBarButton(getResources().getString(R.string.back));
    nb.setBarTitle(getResources().getString(R.string.messages_menu_title));


    NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
      @Override
      public void OnNavigationButtonClick(int whichButton) {
        if (whichButton == NavigationBar.NAVIGATION_BUTTON_LEFT) {
          MessagesMenuActivity.this.onBackPressed();
        }

      }
    };

    nb.setNavigationBarListener(listener);
    mMessageMenuV.addView(nb, 0);
    mSendEmailButton = (Button) findViewById(R.id.new_email);
    mSendEmailButton.setOnClickListener(this);
    mSendSMSButton = (Button) findViewById(R.id.new_sms);
    mSendSMSButton.setOnClickListener(this);
    mReportToManagementButton = (Button) findViewById(R.id.new_report_to_management);
    mReportToManagementButton.setOnClickListener(this);

  }

  @Override
  public void onClick(View view) {

    if (view.getId() == R.id.new_email) {

      final Intent i = new Intent(this, ComposeEmailActivity.class);
      // Each compose intent carries a "Perform" extra naming the message kind; the report screen
      // gets none.
      i.putExtra("Perform", "eMail");
      startActivityForResult(i, REQUEST_CODE_SEND_MESSAGE);

    } else if (view.getId() == R.id.new_sms) {
      final Intent i = new Intent(this, ComposeSMSActivity.class);
      i.putExtra("Perform", "SMS");
      startActivityForResult(i, REQUEST_CODE_SEND_MESSAGE);
    } else if (view.getId() == R.id.new_report_to_management) {
      final Intent i = new Intent(this, ReportToManagementActivity.class);
      startActivityForResult(i, REQUEST_CODE_SEND_MESSAGE);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any other result, such as a cancelled compose, leaves the menu open.
    switch (requestCode) {
      case REQUEST_CODE_SEND_MESSAGE:
        if (resultCode == RESULT_OK) {
          finish();
        }
        break;
      default:
        break;
    }
  }

}

/*
 * Edits one subject's notification settings: whether the user is subscribed, whether SMS and email
 * notifications are on, and a sound for each channel. onCreate loads the starting values from
 * Intent extras into fields and fills the views. refreshView shows or hides lines to match the
 * toggles. A sound line opens RingtonePickerActivity, and onActivityResult stores the chosen id in
 * smsSoundId or emailSoundId. onSave copies the toggles into the fields and sends the updates on a
 * background thread; on success, returnSuccess hands the saved values back to the caller.
 */
package com.obledor.smartphone.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.NotificationSounds;
import com.obledor.smartphone.OrgNotification;
import com.obledor.smartphone.R;

public class NotificationActivity extends BaseActivity implements View.OnClickListener {
	public static int REQ_NOTIFICATION_ID = 102;
	
	/**
	 * Intent extra keys. onCreate reads them from the starting Intent, and returnSuccess writes
	 * most of them back into the result Intent.
	 */
	public static String EXTRA_USERNAME = "Username";
	public static String EXTRA_ORG_NAME = "OrgName";
	public static String EXTRA_SUBJECT_ID = "SubjectId";
	public static String EXTRA_SUBJECT_NAME = "SubjectName";
	public static String EXTRA_SUBJECT_DESCRIPTION = "SubjectDesc";
	public static String EXTRA_IS_SUBSCRIBED = "IsSubscribed";
	public static String EXTRA_CONTACT_IDS = "ContactIds";
	public static String EXTRA_NOTIFICATION_ID = "NotificationId";
	public static String EXTRA_SMS_PLAN_STATUS = "SMSPlanStatus";
	public static String EXTRA_SMS_SOUND_ID = "SMSSoundId";
	public static String EXTRA_EMAIL_PLAN_STATUS = "EmailPlanStatus";
	public static String EXTRA_EMAIL_SOUND_ID = "EmailSoundId";
	
	NavigationBar nb;
	
	private String username = null;
	private String orgName = null;
	/**
	 * A -1 default means the extra was absent. A negative sound id gives a blank sound label,
	 * because only ids >= 0 are looked up.
	 */
	private int subjectId = -1;
	private String subjectName = null;
	private String contactIds = null;
	private boolean isSubscribed = true;
	private int notificationId = -1;
	/**
	 * Any status other than PLAN_STATUS_SUSPENDED shows its toggle as on. After a save the status
	 * is always reduced to ACTIVE or SUSPENDED.
	 */
	private int smsPlanStatus = OrgNotification.PLAN_STATUS_ACTIVE;
	private int smsSoundId = -1;
	private int emailPlanStatus = OrgNotification.PLAN_STATUS_ACTIVE;
	private int emailSoundId = -1;
	
	/**
	 * Set by any toggle click and by a successful sound pick. It is never cleared, and onSave does
	 * nothing while it is false.
	 */
	private boolean modified = false;
	
	MediaPlayer mp = null;
	
	private ToggleButton mIsSubscribed;
	private ToggleButton mNotifyOnSMS;
	private ToggleButton mNotifyOnEmail;
	private Button mSaveButton;
	
	@Override
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.notification);
		
		LinearLayout layout = (LinearLayout) this.findViewById(R.id.notification_layout);
		
		nb = new NavigationBar(this);
		nb.setLeftBarButton(this.getResources().getString(R.string.back));
		nb.setRightBarButton(this.getResources().getString(R.string.save_action));
		nb.setBarTitle(this.getResources().getString(R.string.notification_title));
		NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
			@Override
			public void OnNavigationButtonClick(int whichButton) {
				// Button 0 is the left (back) bar button, which cancels without saving; button 1
				// is the right one, labelled save.
				if (whichButton == NavigationBar.NAVIGATION_BUTTON_LEFT) {
					NotificationActivity.this.onCancel();
				} else if (whichButton == NavigationBar.NAVIGATION_BUTTON_RIGHT) {
					NotificationActivity.this.onSave();
				}
			}
		};
		nb.setNavigationBarListener(listener);
		// Index 0 puts the bar above the layout's existing children.
		layout.addView(nb, 0);
		
		username = getIntent().getStringExtra(NotificationActivity.EXTRA_USERNAME);
		orgName = getIntent().getStringExtra(NotificationActivity.EXTRA_ORG_NAME);
		subjectId = getIntent().getIntExtra(NotificationActivity.EXTRA_SUBJECT_ID, -1);
		subjectName = getIntent().getStringExtra(NotificationActivity.EXTRA_SUBJECT_NAME);
		contactIds = getIntent().getStringExtra(NotificationActivity.EXTRA_CONTACT_IDS);
		isSubscribed = getIntent().getBooleanExtra(NotificationActivity.EXTRA_IS_SUBSCRIBED, true);
		notificationId = getIntent().getIntExtra(NotificationActivity.EXTRA_NOTIFICATION_ID, -1);
		smsPlanStatus = getIntent().getIntExtra(NotificationActivity.EXTRA_SMS_PLAN_STATUS, OrgNotification.PLAN_STATUS_ACTIVE);
		smsSoundId = getIntent().getIntExtra(NotificationActivity.EXTRA_SMS_SOUND_ID, -1);
		emailPlanStatus = getIntent().getIntExtra(NotificationActivity.EXTRA_EMAIL_PLAN_STATUS, OrgNotification.PLAN_STATUS_ACTIVE);
		emailSoundId = getIntent().getIntExtra(NotificationActivity.EXTRA_EMAIL_SOUND_ID, -1);
		
		TextView orgNameLabel = (TextView)findViewById(R.id.notification_org_name);
		orgNameLabel.setText(orgName);
		
		TextView subjectNameLabel = (TextView)findViewById(R.id.notification_name);
		subjectNameLabel.setText(subjectName);
		
		mIsSubscribed = (ToggleButton)findViewById(R.id.notification_is_subscribed);
		mIsSubscribed.setChecked(isSubscribed);
		mIsSubscribed.setOnClickListener(this);
		mNotifyOnSMS = (ToggleButton)findViewById(R.id.notify_on_sms);
		// Checked unless suspended, so ACTIVE or any other status value turns the toggle on.
		mNotifyOnSMS.setChecked(smsPlanStatus == OrgNotification.PLAN_STATUS_SUSPENDED ? false:true);
		mNotifyOnSMS.setOnClickListener(this);
		// This button and the right bar button lead to the same onSave.
		mSaveButton = (Button)findViewById(R.id.save_button);
		mSaveButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				NotificationActivity.this.onSave();
			}
		});
		
		// For example, smsSoundId of -1 leaves the label as the empty string.
		String soundName = "";
		if ( smsSoundId >= 0 ) {
			soundName = NotificationSounds.soundIdToName(smsSoundId);
		}
		TextView smsSoundLabel = (TextView)findViewById(R.id.notification_sound_sms);
		smsSoundLabel.setText(soundName);
		smsSoundLabel.setTextColor(this.getResources().getColor(R.color.notificationSound));
		
		mNotifyOnEmail = (ToggleButton)findViewById(R.id.notify_on_email);
		mNotifyOnEmail.setChecked(emailPlanStatus == OrgNotification.PLAN_STATUS_SUSPENDED ? false:true);
		mNotifyOnEmail.setOnClickListener(this);
		
		soundName = "";
		if ( emailSoundId >= 0 ) {
			soundName = NotificationSounds.soundIdToName(emailSoundId);
		}
		TextView emailSoundLabel = (TextView)findViewById(R.id.notification_sound_email);
		emailSoundLabel.setText(soundName);
		emailSoundLabel.setTextColor(this.getResources().getColor(R.color.notificationSound));
		
		RelativeLayout sms_sound_line = (RelativeLayout)findViewById(R.id.notification_sms_line2);
		sms_sound_line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The field is read when the line is clicked, so a sound chosen earlier in this
				// screen is passed to the picker as the current one.
				onClickSound("SMS", smsSoundId);
			}
		});
		
		RelativeLayout email_sound_line = (RelativeLayout)findViewById(R.id.notification_email_line2);
		email_sound_line.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onClickSound("eMail", emailSoundId);
			}
		});
		
		// refreshView reads all three toggles, so it can run only after they have been looked up
		// above.
		refreshView();
	}

	/**
	 * The perform tag ("SMS" or "eMail") goes to the picker and must come back in its result,
	 * because onActivityResult uses it to decide which channel to update.
	 */
	private void onClickSound(String perform, int currSoundId) {
		Intent i = new Intent(this, RingtonePickerActivity.class);
		i.putExtra(RingtonePickerActivity.EXTRA_PERFORM, perform);
		i.putExtra(RingtonePickerActivity.EXTRA_SOUND_ID, currSoundId);
		startActivityForResult(i, RingtonePickerActivity.REQ_SOUND_ID);
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// Only picker results are handled. A cancelled pick changes neither the sound ids nor
		// modified.
		if ( requestCode == RingtonePickerActivity.REQ_SOUND_ID ) {
			if (resultCode == Activity.RESULT_OK) {
				modified = true;
				String perform = data.getStringExtra(RingtonePickerActivity.EXTRA_PERFORM);
				int soundId = data.getIntExtra(RingtonePickerActivity.EXTRA_SOUND_ID, -1);
				TextView label = null;
				// Any tag other than "SMS" is treated as the email channel.
				if ( perform.equals("SMS") ) {
					label = (TextView)findViewById(R.id.notification_sound_sms);
					smsSoundId = soundId;
				} else {
					label = (TextView)findViewById(R.id.notification_sound_email);
					emailSoundId = soundId;
				}
				String soundName = "";
				if ( soundId >= 0 ) {
					soundName = NotificationSounds.soundIdToName(soundId);
				}
				label.setText(soundName);
			}
		}
		// The superclass still receives every result, handled here or not.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Refresh visibility of the notification lines on screen
	 */
	private void refreshView() {
		// Reads the toggles rather than the fields, so the screen follows unsaved changes.
		boolean isSubscribed = mIsSubscribed.isChecked();
		boolean notifyOnSMS = mNotifyOnSMS.isChecked();
		boolean notifyOnEmail = mNotifyOnEmail.isChecked();
		
		RelativeLayout sms_plan_line = (RelativeLayout)findViewById(R.id.notification_sms_line1);
		sms_plan_line.setVisibility(isSubscribed?View.VISIBLE:View.GONE);
		
		RelativeLayout sms_sound_line = (RelativeLayout)findViewById(R.id.notification_sms_line2);
		// A sound line needs both the subscription and its channel on. For example, subscribed
		// with SMS off shows the SMS plan line but hides the SMS sound line.
		sms_sound_line.setVisibility(isSubscribed && notifyOnSMS ?View.VISIBLE:View.GONE);
		
		RelativeLayout email_plan_line = (RelativeLayout)findViewById(R.id.notification_email_line1);
		email_plan_line.setVisibility(isSubscribed ?View.VISIBLE:View.GONE);
		
		RelativeLayout email_sound_line = (RelativeLayout)findViewById(R.id.notification_email_line2);
		email_sound_line.setVisibility(isSubscribed && notifyOnEmail ?View.VISIBLE:View.GONE);
		
		View opt_out_txt = findViewById(R.id.topic_opt_out);
		// The opt-out text is the inverse of the subscription toggle. It shows only when every
		// channel line is hidden.
		opt_out_txt.setVisibility(isSubscribed ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void onClick(View view) {
		// All three toggles mark the screen modified and re-layout it; clicks on other views are
		// ignored.
		if ( view.getId() == R.id.notification_is_subscribed ) {
			modified = true;
			refreshView();
		}
		if ( view.getId() == R.id.notify_on_sms ) {
			modified = true;
			refreshView();
		}
		if ( view.getId() == R.id.notify_on_email ) {
			modified = true;
			refreshView();
		}
	}

	/**
	 * On cancel, simply end activity
	 */
	public void onCancel() {
		// Discards any edits, even when modified is true; the caller receives no values back.
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}
	
	/**
	 * On Save, collect the data, send the update and end activity on success
	 */
	protected void onSave() {
		// With nothing changed the press is ignored: no dialog, no request, and the activity stays
		// open.
		if ( modified == false ) return;
		
		// The fields are updated before the thread starts, because the thread reads them rather
		// than the views.
		isSubscribed = mIsSubscribed.isChecked();
		smsPlanStatus = mNotifyOnSMS.isChecked() ? OrgNotification.PLAN_STATUS_ACTIVE : OrgNotification.PLAN_STATUS_SUSPENDED;
		emailPlanStatus = mNotifyOnEmail.isChecked() ? OrgNotification.PLAN_STATUS_ACTIVE : OrgNotification.PLAN_STATUS_SUSPENDED;
		
		// Shown on the UI thread before the work moves to a background thread.
		final ProgressDialog dialog = ProgressDialog.show(NotificationActivity.this,
																										getResources().getString(R.string.loading), 
																										getResources().getString(R.string.please_wait));
		new Thread(
				    new Runnable() {
				        public void run() {
									try {
										MessagingController msgController = MessagingController.getInstance(getApplication());
										// The SMS update goes first, and the email update is sent
										// only if the SMS reply starts with "success". If SMS
										// fails, res keeps the SMS reply and the error shown comes
										// from it. Both calls share the subject, subscription,
										// contact ids and notification id.
										String res = msgController.updateNotification(subjectId, isSubscribed, contactIds, notificationId , smsSoundId, -1, smsPlanStatus, "SMS");
										if (res.startsWith("success") == true) {
											msgController = MessagingController.getInstance(getApplication());
											res = msgController.updateNotification(subjectId, isSubscribed, contactIds, notificationId, emailSoundId, -1, emailPlanStatus, "eMail");
										}
										// On API 17 and later, if the activity was destroyed
										// meanwhile, the thread exits without dismissing the
										// dialog or showing a message. On older versions this
										// check is skipped.
										if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && NotificationActivity.this.isDestroyed() ) return;
										dialog.dismiss();
										if (res.startsWith("success") == true) {
								        	// Setting the result and finishing are posted to the
								        	// UI thread.
								        	runOnUiThread(new Runnable() {
												public void run() {
													returnSuccess();
												}
								        	});
										} else {
											// Replies are matched by substring in this order: "no
											// connection", then "no_permission", then anything
											// else as a general error. In each case the activity
											// stays open.
											if (res.indexOf("no connection") >= 0) {
												longToast(R.string.no_connection);
											} else if (res.indexOf("no_permission") >= 0) {
												longToast(R.string.update_no_permission);
											} else {
												longToast(R.string.general_error);
											}
										}
									} catch (Exception exc) {
										// Any exception from the requests or the reply checks ends
										// in the general error message. The activity stays open,
										// so the user can press save again.
										dialog.dismiss();
										longToast(R.string.general_error);
									}
				        }
				    }).start();
	}

	/**
	 * Return success for save operations
	 */
	private void returnSuccess() {
		// Returns the fields as saved, including both channels' statuses and sound ids. The
		// subject name and contact ids are not put back.
		Intent intent = new Intent();
		intent.putExtra(NotificationActivity.EXTRA_USERNAME, username);
		intent.putExtra(NotificationActivity.EXTRA_ORG_NAME, orgName);
		intent.putExtra(NotificationActivity.EXTRA_SUBJECT_ID, subjectId);
		intent.putExtra(NotificationActivity.EXTRA_NOTIFICATION_ID, notificationId);
		intent.putExtra(NotificationActivity.EXTRA_IS_SUBSCRIBED, isSubscribed);
		intent.putExtra(NotificationActivity.EXTRA_SMS_PLAN_STATUS, smsPlanStatus);
		intent.putExtra(NotificationActivity.EXTRA_SMS_SOUND_ID, smsSoundId);
		intent.putExtra(NotificationActivity.EXTRA_EMAIL_PLAN_STATUS, emailPlanStatus);
		intent.putExtra(NotificationActivity.EXTRA_EMAIL_SOUND_ID, emailSoundId);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}

/*
 * Shows the attendance menu, but first asks the server through MessagingController whether the
 * user is a teacher; anyone else is sent to StudentInsertPinActivity and this screen is finished.
 * isTeacher() starts a worker thread behind a progress dialog. The calling thread then checks the
 * shared volatile flags every 200 ms until the worker marks the call finished or the checks run
 * out. The two menu buttons open the class list or the previous-lessons list.
 */
package com.obledor.smartphone.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.NavigationBar.NavigationBarListener;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;

public class TeacherAttendanceMenuActivity extends BaseActivity implements OnClickListener {

	private Button mStartANewLesson;
	private Button mWatchPreviousLessons;
	NavigationBar nb;
	
	/**
	 * Shared with the worker thread in isTeacher(). finishedCall becomes true once any reply has
	 * been handled; returnedBool is true only after a "success;xml=" reply other than "false".
	 */
	private volatile Boolean finishedCall, returnedBool;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.teacher_attendance_menu);

		LinearLayout linearLayout= (LinearLayout) findViewById(R.id.teacher_attendance_menu);
		nb = new NavigationBar(this);
		nb.setLeftBarButton(getResources().getString(R.string.back));
		nb.setBarTitle(getResources().getString(R.string.attendance_menu));

		// Only a left button is set on this bar, so no other button index is handled.
		NavigationBarListener forwarder=new NavigationBarListener(){
			public void OnNavigationButtonClick(int which){
				// 0 is the left (back) button
				if(which==NavigationBar.NAVIGATION_BUTTON_LEFT)
					onBackPressed(); 
			}
		};
		nb.setNavigationBarListener(forwarder);
		linearLayout.addView(nb,0);
		
		// Returns false on timeout, on a reply without the "success;xml=" prefix, or when the
		// decoded payload is exactly "false".
		if(!isTeacher())
		{
			Intent intent = new Intent(this, StudentInsertPinActivity.class);
			startActivity(intent);
			finish();
		}

		mStartANewLesson = (Button)findViewById(R.id.start_a_new_class);
		mStartANewLesson.setOnClickListener(this);
		
		mWatchPreviousLessons = (Button)findViewById(R.id.watch_previous_lessons);
		mWatchPreviousLessons.setOnClickListener(this);

	}
	
	public boolean isTeacher()
	{
		// Reset first so a result left from an earlier call cannot be returned.
		finishedCall = false;
		returnedBool = false;
		
		final ProgressDialog pd = ProgressDialog.show(
				this,
				getResources().getString(R.string.loading),
				getResources().getString(R.string.please_wait)
				);

		new Thread(new Runnable() {
			public void run() {
				try
				{
					MessagingController mc = MessagingController.getInstance(getApplication()); 
					String reply = mc.isTeacher();
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
					{
						// Returning here skips setting finishedCall, so the caller keeps polling
						// until the loop ends and then dismisses the dialog itself.
						if(isDestroyed())
						{
							return;
						}
					}
					
					if(reply.startsWith("success;xml="))
					{
						// 12 is the length of the "success;xml=" prefix, so only the payload after
						// it is decoded.
						String xml = reply.substring(12);
						xml = Utility.decodeXML(xml);
						// Any decoded payload other than exactly "false", such as "true", counts
						// as a teacher.
						returnedBool = !xml.equals("false");
					}
					// Set after returnedBool so that the polling loop never reads the flag before
					// the answer it guards.
					finishedCall = true;

					pd.dismiss(); 
					
					// Messages are matched by substring in this order and only the first match
					// acts, so a message holding both "session expired" and "failure" only
					// triggers sessionExpired().
					String errorMsg = mc.getAndClearLastLoadErrorMessage();
					if(errorMsg.indexOf("no connection") >= 0) {
						longToast(R.string.no_connection);
					}
					else if(errorMsg.indexOf("PhoneNotFound") >= 0) {
						longToast(R.string.phone_not_found);
					}
					else if(errorMsg.indexOf("NotAllowedToViewList") >= 0) {
						longToast(R.string.not_allowed_to_view);
					}
					else if(errorMsg.indexOf("session expired") >= 0) {
						sessionExpired();
					}
					else if(errorMsg.indexOf("upgrade required") >= 0) {
						upgradeRequired();
					}
					else if(errorMsg.indexOf("failure") >= 0) {
						longToast(R.string.general_error);
					}
				}catch(Exception ex)
				{
					
				}
			}
		}).start();

		// wait up to 16 seconds for the background call to finish
		for (int i=0;i<80;i++) {
			if (finishedCall) {
				return returnedBool;
			}
			try {
				SystemClock.sleep(200);
			} catch (Exception e) {
			}
		}
		
		// Reached only when all 80 checks pass without finishedCall; on the normal path the worker
		// has already dismissed the dialog.
		pd.dismiss();
		return returnedBool;
	}
	
	@Override
	public void onClick(View v) {
		// The ids differ, so at most one of these two checks opens a screen; both use request code
		// 0.
		if(v.getId()==R.id.start_a_new_class)
		{
			Intent intent = new Intent(this, TeacherClassesActivity.class);
			startActivityForResult(intent, 0);
		}
		
		if(v.getId()==R.id.watch_previous_lessons)
		{
			Intent intent = new Intent(this, TeacherWatchPreviousLessonsActivity.class);
			startActivityForResult(intent, 0);
		}
		
	}

}

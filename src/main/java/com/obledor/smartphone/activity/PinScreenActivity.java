package com.obledor.smartphone.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.R;
import com.obledor.smartphone.StudentAttendanceObj;
import com.obledor.smartphone.Utility;
import com.obledor.smartphone.XML.StudentAttendanceParser;

import java.util.ArrayList;
import java.util.List;

public class PinScreenActivity extends BaseActivity implements View.OnClickListener {
	private TextView mTitle;
	public String class_name;
	public String class_list_id;
	public String teacher_id;
	public String hours;
	public boolean isPause;
	NavigationBar nb;
	private StudentAttendanceAdapter adapter;
	private List<StudentAttendanceObj> studentsList;
	private GridView list;
	private Button endAttendance;
	private final int TIMER_STARTING_TIME = 30;
	public int secondsLeft;
	private Boolean ACTIVE_BOOL = true;
	private String id = null;
	private String pin = null;
	/** Set once attendance is ended, by the button or the countdown, so that it is ended only once. */
	private volatile boolean ended;

	public static final String CLASS_LIST_NAME = "ClassListName";
	public static final String CLASS_LIST_ID = "classListId";
	public static final String TEACHER_ID = "TeacherId";
	public static final String HOURS = "Hours";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pin_screen);
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.pin_screen);
		// add navigation bar
		nb = new NavigationBar(this);
		nb.setLeftBarButton(this.getResources().getString(R.string.back));
		// These extras are expected to be present; getExtras() is used without a check.
		this.class_name = this.getIntent().getExtras().getString(CLASS_LIST_NAME);
		this.class_list_id = this.getIntent().getExtras().getString(CLASS_LIST_ID);
		this.teacher_id = this.getIntent().getExtras().getString(TEACHER_ID);
		this.hours = this.getIntent().getExtras().getString(HOURS);
		this.mTitle = (TextView) findViewById(R.id.title);
		mTitle.setText(class_name);
		nb.setBarTitle(this.getString(R.string.attendance));

		NavigationBar.NavigationBarListener navListener = new NavigationBar.NavigationBarListener() {
			public void OnNavigationButtonClick(int which) {
				// 0 = left button
				if (which == NavigationBar.NAVIGATION_BUTTON_LEFT) {
					onBackPressed();
				}
			}
		};

		nb.setNavigationBarListener(navListener);

		mainLayout.addView(nb, 0);

		isPause = false;

		this.list = (GridView) findViewById(R.id.grid_view);

		this.endAttendance = (Button) findViewById(R.id.button);
		endAttendance.setOnClickListener(this);

		final ProgressDialog dialog = ProgressDialog.show(PinScreenActivity.this, this.getResources().getString(R.string.loading),
		this.getResources().getString(R.string.please_wait));
						
		// Creates a new thread
		Thread thread = new Thread(new Runnable() {

			public void run() {

				// An exception in this block, such as a reply with no pin marker, dismisses the dialog
				// and shows an error; the timer does not start.
				try {


					String result = MessagingController.getInstance(getApplication()).startANewLesson(teacher_id, class_list_id, hours,
							class_name);

					
				      // isDestroyed() exists only from API 17. Older devices continue even after
				      // the user has left.
				      if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
			                	if (isDestroyed())
			                		return; // the user left the activity
			                }

					if (result.startsWith("success;xml=")) {
						String xml = Utility.decodeXML(result.substring(12));

						// start to parse id
						PinScreenActivity.this.id = xml.substring(0, xml.indexOf("pin="));
						
						xml = xml.substring(PinScreenActivity.this.id.length());
						PinScreenActivity.this.id = PinScreenActivity.this.id.substring(2);

						PinScreenActivity.this.pin = xml.substring(4, 8);

						xml = xml.substring(8);

						// start to parse list of students
						PinScreenActivity.this.studentsList = new ArrayList<StudentAttendanceObj>();
						List<StudentAttendanceObj> students = StudentAttendanceParser.getListOfStudentsAttendance(xml);
						for (StudentAttendanceObj student : students) {
							PinScreenActivity.this.studentsList.add(student);
						}

					}

					// If the result is not a success, studentsList stays null, and refreshView
					// then shows the no-permission toast. The timer starts either way.
					runOnUiThread(new Runnable() {
						public void run() { // update GUI

							refreshView();
						}

					});

					dialog.dismiss();

					startTimerThread();
				} catch (Exception e) {
					dialog.dismiss();
					longToast(R.string.general_error);
				}

			}

		});
		// start the thread
		thread.start();

	}

	private void startTimerThread() {

		// Creates a new thread
		secondsLeft = this.TIMER_STARTING_TIME;
		Thread thread = new Thread(new Runnable() {

			public void run() {

				// Counts from 30 down to 0, one second per step, so about 31 ticks. The field secondsLeft is
				// shared with the posted UI runnables, so a tick may show a later value.
				while (secondsLeft >= 0) {
					runOnUiThread(new Runnable() {
						public void run() { // update GUI
							updateTimer(PinScreenActivity.this.secondsLeft);
						}

					});

					// Stops the current thread for one second.
					try {
						SystemClock.sleep(1000);
					} catch (Exception e) {

					}
					
					
					secondsLeft--;
				}

				// After the loop secondsLeft is always -1, so the pause flag and whether attendance was already
				// ended by the button decide here. They are read once, when the countdown ends.
				if (secondsLeft < 0 && !isPause && !ended) {
					goToNextIntent();
				}

			}
		});
		// start the thread
		thread.start();

	}

	protected void onPause() {

		super.onPause();

		// Read by the timer thread to skip navigation while the activity is paused.
		isPause = true;

	}

	public void onResume() {

		super.onResume();

		isPause = false;

	}



	private void updateTimer(int i) {
		TextView timeCounter = (TextView) findViewById(R.id.time_counter);
		// For i = 30 this shows the time_left text, then ":", a newline and "30".
		timeCounter.setText(String.format(this.getString(R.string.time_left) + ":\n%s", new String("" + i)));

	}

	public void goToNextIntent() {
		ended = true;

		// Creates a new thread
		Thread thread = new Thread(new Runnable() {

			public void run() {
				try {

					// The server is informed that registering for the lesson was ended.
					MessagingController.getInstance(getApplication()).updateLessonStatus(false, PinScreenActivity.this.id);

					// The server is informed that the lesson took place, so it is one of the
					// teacher's previous lessons; a lesson left with back is never marked.
					MessagingController.getInstance(getApplication()).updateLessonIsActive(ACTIVE_BOOL, PinScreenActivity.this.id);
				} catch (Exception ex) {

					return;
				}
			}
		});

		// start the thread
		thread.start();

		// Goes to the next intent
		Intent myIntent = new Intent(this, EndAttendanceActivity.class);
		myIntent.putExtra(CLASS_LIST_NAME, PinScreenActivity.this.class_name);
		myIntent.putExtra(CLASS_LIST_ID, PinScreenActivity.this.class_list_id);
		myIntent.putExtra("Id", PinScreenActivity.this.id);
		myIntent.putExtra("Pin", PinScreenActivity.this.pin);
		startActivityForResult(myIntent, 0);
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.button:
			goToNextIntent();
		}

	}

	public class StudentAttendanceAdapter extends ArrayAdapter<StudentAttendanceObj> {

		public List<StudentAttendanceObj> studentsList = new ArrayList<StudentAttendanceObj>();
		PinScreenActivity ctx;

		public StudentAttendanceAdapter(PinScreenActivity context, List<StudentAttendanceObj> objects) {
			super(context, R.layout.student_attendance_item, R.id.student_name, objects);

			this.ctx = context;
			this.studentsList = objects;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused, and the name is set again on each bind.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.student_attendance_item, null);
			}
			StudentAttendanceObj student = this.studentsList.get(position);
			if (student != null) {
				String name = student.getStudentName();

				TextView nameView = (TextView) v.findViewById(R.id.student_name);
				if (nameView != null) {
					nameView.setText(name);
				}

			}
			return v;
		}

	}

	private void refreshView() {

		// Without students, the pin is not shown and the grid gets no adapter.
		if (this.studentsList == null || this.studentsList.size() == 0) {
			longToast(R.string.no_permission_for_view);
			return;
		}

		TextView pinView = (TextView) findViewById(R.id.pin);
		pinView.setText(this.pin);

		adapter = new StudentAttendanceAdapter(this, this.studentsList);
		// Assign adapter to GridView
		list.setAdapter(adapter);

	}
}

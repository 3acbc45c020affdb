/*
 * Shows and edits the recorded attendance of one past lesson. onCreate reads the lesson's name,
 * id, PIN, hour count and timestamp from intent extras. It then downloads the lesson's attendance
 * on a worker thread, reorders it late, absent, present, and on the UI thread hands it to the
 * adapter through refreshView. The adapter fills startingAttendanceList and changedAttendanceList,
 * which line up by index with studentsList, and its radio buttons write into
 * changedAttendanceList. The update button sends only entries that differ from the start, then
 * closes the screen. The back and home buttons both ask for confirmation first.
 */
package com.obledor.smartphone.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.PrevAttendanceOfStudentObj;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;
import com.obledor.smartphone.XML.PrevAttendanceOfStudentParser;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class StudentsPrevAttendanceActivity extends BaseActivity implements View.OnClickListener {

	NavigationBar nb;
	private Button updateAttendanceButton;
	private ListView listViewOfStudents;
	private StudentPrevAttendanceAdapter adapter;

	/**
	 * Intent extra keys, each read as a String in onCreate. TIME_STAMP must hold epoch
	 * milliseconds as a decimal string, because refreshView parses it with Long.parseLong.
	 */
	public static final String TIME_STAMP = "TimeStamp";
	public static final String HOURS = "Hours";
	public static final String ID = "Id";
	public static final String PIN = "Pin";
	public static final String CLASS_LIST_NAME = "ClassListName";
	public static final String CLASS_LIST_ID = "ClassListId";

	public String time_stamp;
	public String hours;
	/**
	 * The lesson id, used both to download the list and to send each update.
	 */
	public String id;
	public String pin;
	public String class_name;
	public String class_list_id;
	public boolean isPause;
	/**
	 * Replaced on the worker thread in onCreate and read later by refreshView and onClick.
	 * tempList is scratch space for the reordering.
	 */
	private List<PrevAttendanceOfStudentObj> studentsList;
	private List<PrevAttendanceOfStudentObj> tempList;

	/**
	 * Attendance codes as they appear in the downloaded list. The adapter maps them to the labels
	 * "Absent", "Present" and "Late", and onClick maps those labels back.
	 */
	private final String MISSING_ATTENDANCE_INT = "0";
	private final String PRESENT_ATTENDANCE_INT = "1";
	private final String LATE_ATTENDANCE_INT = "2";

	/**
	 * One slot per row, where null means nothing to send. The adapter constructor appends one null
	 * per row, and the radio listener writes labels into it.
	 */
	public List<String> changedAttendanceList = new ArrayList<String>();
	/**
	 * Each row's label as downloaded. onClick compares against it to drop edits that end where
	 * they started.
	 */
	private List<String> startingAttendanceList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.students_prev_attendance);

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.students_prev_attendance);
		// The intent must carry extras, since getExtras() returns null otherwise and this call
		// would fail.
		class_name = getIntent().getExtras().getString(StudentsPrevAttendanceActivity.CLASS_LIST_NAME);
		class_list_id = getIntent().getExtras().getString(StudentsPrevAttendanceActivity.CLASS_LIST_ID);
		time_stamp = getIntent().getExtras().getString(StudentsPrevAttendanceActivity.TIME_STAMP);
		hours = getIntent().getExtras().getString(StudentsPrevAttendanceActivity.HOURS);
		id = getIntent().getExtras().getString(StudentsPrevAttendanceActivity.ID);
		pin = getIntent().getExtras().getString(StudentsPrevAttendanceActivity.PIN);

		nb = new NavigationBar(this);

		nb.setLeftBarButton(getResources().getString(R.string.back));
		nb.setRightBarButton(getResources().getString(R.string.home_action));

		nb.setBarTitle(getString(R.string.attendance));
		// Both bar buttons go through the confirmation dialog; the flag only chooses between home
		// and back after Yes.
		NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
			@Override
			public void OnNavigationButtonClick(int which) {
				if (which == NavigationBar.NAVIGATION_BUTTON_LEFT) {
					cancelChangePressed(false);
				} else if (which == NavigationBar.NAVIGATION_BUTTON_RIGHT) {
					cancelChangePressed(true);
				}
			}
		};
		nb.setNavigationBarListener(listener);
		linearLayout.addView(nb, 0);

		updateAttendanceButton = (Button) findViewById(R.id.button);
		updateAttendanceButton.setOnClickListener(this);

		listViewOfStudents = (ListView) findViewById(R.id.list_of_students);

		// We download the previous attendance of the students of this
		// lesson.

		final ProgressDialog progressBar;

		progressBar = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));

		new Thread(new Runnable() { // Start the new thread
					public void run() {
						try {

							String studentsListXML = MessagingController.getInstance(getApplication()).
									getPrevAttendanceOfStudents(id);
	         				// isDestroyed exists only from API 17; on a destroyed activity the
	         				// thread ends without dismissing the dialog or touching views.
	         				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) { 
          				    	   return;
	         				}

							// Any reply without the "success;xml=" prefix leaves studentsList as
							// it was, null on first load, so refreshView returns early and the
							// list stays empty. The number 12 is the length of that prefix.
							if (studentsListXML.startsWith("success;xml=")) {

								studentsListXML = studentsListXML.substring(12, studentsListXML.length());
								studentsListXML = Utility.decodeXML(studentsListXML);

								studentsList = PrevAttendanceOfStudentParser.getListOfStudentsAttendance(studentsListXML);

								// Three passes build the order late, absent, present, each keeping
								// the server's order within its group. Rows with any other code
								// are dropped. For example, codes 1,2,0,2 become 2,2,0,1.
								tempList = new ArrayList<PrevAttendanceOfStudentObj>();

								for (PrevAttendanceOfStudentObj student : studentsList) {
									if (student.getStudentAttendance().equals(LATE_ATTENDANCE_INT)) {
										tempList.add(student);
									}
								}

								for (PrevAttendanceOfStudentObj student : studentsList) {
									if (student.getStudentAttendance().equals(MISSING_ATTENDANCE_INT)) {
										tempList.add(student);
									}
								}

								for (PrevAttendanceOfStudentObj student : studentsList) {
									if (student.getStudentAttendance().equals(PRESENT_ATTENDANCE_INT)) {
										tempList.add(student);
									}
								}

								studentsList = new ArrayList<PrevAttendanceOfStudentObj>();

								for (PrevAttendanceOfStudentObj student : tempList) {
									studentsList.add(student);
								}

							}

							// refreshView builds the adapter and sets views, so it runs on the UI
							// thread, including when the download failed.
							runOnUiThread(new Runnable() {
								public void run() {

									refreshView();
								}
							});

							progressBar.dismiss();
						} catch (Exception e) {
							progressBar.dismiss();
							longToast(R.string.general_error);
						}
					}
				}).start();

	}

	/**
	 * Asks every time, whether or not anything was edited. Yes passes the flag on to onOkPressed;
	 * No only closes the dialog.
	 */
	private void cancelChangePressed(boolean isFromHome) {

		final boolean mIsFromHome = isFromHome;

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

		alertDialog.setTitle(R.string.dialog_message_warning);

		alertDialog.setMessage(R.string.dialog_message_cancel_attendance_changes);

		alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				runOnUiThread(new Runnable() {
					public void run() {
						onOkPressed(mIsFromHome);
					}
				});
			}
		});

		alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		alertDialog.show();
	}

	/**
	 * true leads to onHome, and false to the normal back navigation.
	 */
	private void onOkPressed(boolean isFromHome) {
		if (isFromHome) {
			onHome();
		} else {
			onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.button) {

			// Entries equal to their starting label are reset to null, so only real changes get
			// uploaded. For example, a row moved Absent to Late and back to Absent ends as null.
			// If no adapter was built, changedAttendanceList is empty and this loop does not run.
			for (int i = 0; i < changedAttendanceList.size(); i++) {
				if (changedAttendanceList.get(i) != null) {
					if (changedAttendanceList.get(i).equals(startingAttendanceList.get(i))) {
						changedAttendanceList.set(i, null);
					}
				}
			}

			final ProgressDialog progressBar;

			progressBar = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));

			new Thread(new Runnable() { // Start the new thread
						public void run() {
							try {
								MessagingController msgC = MessagingController.getInstance(getApplication());

								// Index i into studentsList is valid because the adapter filled
								// changedAttendanceList in the same order and length as
								// studentsList.
								String changedAttendance = "";
								for (int i = 0; i < changedAttendanceList.size(); i++) {
									if (changedAttendanceList.get(i) != null) {
										switch (changedAttendanceList.get(i)) {
										case "Absent":
											changedAttendance = MISSING_ATTENDANCE_INT;
											break;
										case "Present":
											changedAttendance = PRESENT_ATTENDANCE_INT;
											break;
										case "Late":
											changedAttendance = LATE_ATTENDANCE_INT;
											break;

										}
										
										// A reply not starting with "success" throws and skips the
										// remaining rows. Rows already sent stay sent.
										if (!msgC.updateStudentAttendanceWithoutPin(studentsList.get(i).getStudentId(), id, changedAttendance).startsWith("success"))
											throw new Exception("update refused");
									}
								}

								progressBar.dismiss();
								// The screen closes with result 701 once the uploads are done. A refused
								// one ends them with the general error, and the screen stays for
								// another try.
								runOnUiThread(new Runnable() {
									public void run() {
										setResult(701);
										finish();
									}
								});
							} catch (Exception e) {
								progressBar.dismiss();
								longToast(R.string.general_error);
							}
						}
					}).start();
		}

	}

	/**
	 * Does nothing when the list is null or empty, so in that case the header views are not filled
	 * either.
	 */
	private void refreshView() {

		if (studentsList == null || studentsList.size() == 0) {
			return;
		}

		// Building the adapter also initialises startingAttendanceList and appends one null per
		// row to changedAttendanceList.
		adapter = new StudentPrevAttendanceAdapter(this, studentsList);
		listViewOfStudents.setAdapter(adapter);

		TextView lessonNameTextView = (TextView) findViewById(R.id.lesson_name);
		lessonNameTextView.setText(class_name);

		TextView lessonHoursTextView = (TextView) findViewById(R.id.lesson_hours_text);
		TextView lessonHoursTextView2 = (TextView) findViewById(R.id.lesson_hours);

		lessonHoursTextView.setText(getString(R.string.number_of_class_hours));
		lessonHoursTextView2.setText(hours);

		TextView timeStampTextView = (TextView) findViewById(R.id.lesson_time_stamp);
		TextView timeStampTextView2 = (TextView) findViewById(R.id.lesson_time_stamp2);

		// The pattern puts a newline between the time and the date, so the split below yields
		// "HH:mm" for the first view and "dd/MM/yyyy" for the second. SimpleDateFormat uses the
		// device's default time zone and locale.
		Timestamp stamp = new Timestamp(Long.parseLong(time_stamp));

		String date = new SimpleDateFormat("HH:mm\ndd/MM/yyyy").format(stamp);

		String[] values = date.split("\n");

		timeStampTextView.setText(values[0]);

		if (values.length > 1) {
			timeStampTextView2.setText(values[1]);
		}

		TextView pinTextView = (TextView) findViewById(R.id.lesson_pin);
		// The PIN is shown above its label, on two lines.
		pinTextView.setText(pin + "\n" + getString(R.string.pin_code));

	}

	/**
	 * Keeps each row's current label in boxesStates, which is parallel to the list. Because
	 * onCreate kept only rows with the three known codes, every row gets a label, and boxesStates,
	 * startingAttendanceList and changedAttendanceList all have the list's size.
	 */
	public class StudentPrevAttendanceAdapter extends ArrayAdapter<PrevAttendanceOfStudentObj> {

		/**
		 * Shadows the activity's field of the same name; the constructor points it at the same
		 * list object that refreshView passes in.
		 */
		public List<PrevAttendanceOfStudentObj> studentsList = new ArrayList<PrevAttendanceOfStudentObj>();
		StudentsPrevAttendanceActivity ctx;
		private List<String> boxesStates;

		public StudentPrevAttendanceAdapter(StudentsPrevAttendanceActivity context, List<PrevAttendanceOfStudentObj> list_of_students) {

			super(context, R.layout.missing_student_item, R.id.student_name, list_of_students);

			this.ctx = context;
			this.studentsList = list_of_students;

			boxesStates = new ArrayList<String>();
			startingAttendanceList = new ArrayList<String>();

			for (int i = 0; i < studentsList.size(); i++) {

				String studentAttendance = studentsList.get(i).getStudentAttendance();

				switch (studentAttendance) {
				case MISSING_ATTENDANCE_INT:
					boxesStates.add(i, "Absent");
					break;
				case PRESENT_ATTENDANCE_INT:
					boxesStates.add(i, "Present");
					break;
				case LATE_ATTENDANCE_INT:
					boxesStates.add(i, "Late");
					break;
				}
			}

			// The starting labels and the empty change slots are created together, which keeps
			// both lists the same length for the comparison in onClick.
			for (int i = 0; i < boxesStates.size(); i++) {
				startingAttendanceList.add(i, boxesStates.get(i));
				changedAttendanceList.add(i, null);
			}
		}

		/**
		 * Reuses a recycled row when one is given and otherwise inflates a new one. The row's
		 * state always comes from boxesStates, never from the recycled view.
		 */
		@Override
		public View getView(final int pos, View inView, ViewGroup parent) {
			View v = inView;
			if (v == null) {
				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = li.inflate(R.layout.missing_student_item, null);
			}
			final PrevAttendanceOfStudentObj o;

			o = studentsList.get(pos);

			if (o != null) {
				String student_name = o.getStudentName();

				TextView studentNameView = (TextView) v.findViewById(R.id.student_name);
				if (studentNameView != null) {
					studentNameView.setText(student_name);
				}
			}

			if (o != null) {
				RadioGroup rGroup = (RadioGroup) v.findViewById(R.id.radioGroup);
				// The listener is replaced before check() below, so a recycled row writes to the
				// current pos and not to the row it last showed.
				rGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						int selectedId = group.getCheckedRadioButtonId();
						if (selectedId == R.id.absent_button) {
							boxesStates.set(pos, "Absent");
							changedAttendanceList.set(pos, "Absent");
						} else if (selectedId == R.id.late_button) {
							boxesStates.set(pos, "Late");
							changedAttendanceList.set(pos, "Late");
						} else if (selectedId == R.id.present_button) {
							boxesStates.set(pos, "Present");
							changedAttendanceList.set(pos, "Present");
						}

					}

				});

				// check() notifies the listener when the selection changes, so drawing a row can
				// write its unchanged label into changedAttendanceList. The cleanup in onClick
				// turns such entries back into null.
				if (boxesStates.get(pos).equals("Absent")) {
					rGroup.check(R.id.absent_button);
				} else if (boxesStates.get(pos).equals("Present")) {
					rGroup.check(R.id.present_button);
				} else if (boxesStates.get(pos).equals("Late")) {
					rGroup.check(R.id.late_button);
				}

			}

			return v;
		}

		/**
		 * On click, sets the clicked view's background to the attachment drawable. The stored
		 * object is not used in onClick.
		 */
		private class OnItemClickListener implements View.OnClickListener {
			private PrevAttendanceOfStudentObj mObject;

			OnItemClickListener(PrevAttendanceOfStudentObj mObject) {
				this.mObject = mObject;
			}

			@Override
			public void onClick(View v) {
				Drawable drawable = getResources().getDrawable(R.drawable.attachment40x40);

				v.setBackground(drawable);
			}
		}
	}
}

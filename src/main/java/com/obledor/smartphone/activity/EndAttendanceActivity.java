/*
 * Closes an attendance session. On open, a worker thread fetches the students still marked missing
 * and a small random sample of students to check. Each group is shown in its own list, where every
 * row has Absent, Present and Late radio buttons. The two adapters record each row's choice in
 * changedAttendanceList or changedAttendanceListRandomCheck, which stay index-aligned with
 * studentsList and studentsToCheck. The finish button then sends, again off the UI thread, one
 * update per changed student and returns result 701 to the caller. The Back key is swallowed, so
 * it cannot close the screen.
 */
package com.obledor.smartphone.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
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
import com.obledor.smartphone.R;
import com.obledor.smartphone.StudentAttendanceObj;
import com.obledor.smartphone.Utility;
import com.obledor.smartphone.XML.StudentAttendanceParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EndAttendanceActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Stays null unless the missing-students request answers with the success prefix; refreshView
     * treats null as a refused view.
     */
    private List<StudentAttendanceObj> studentsList;
    /**
     * Stays null unless the random-check request succeeds, in which case the random list is simply
     * not bound.
     */
    private List<StudentAttendanceObj> studentsToCheck;
    /**
     * Label strings store the row choices; the matching codes below are what is sent, with Late as
     * "2", Present as "1" and Absent as "0".
     */
    private String LATE_STRING = "Late";
    private String ABSENT_STRING = "Absent";
    private String PRESENT_STRING = "Present";
    private String LATE_INT = "2";
    private String PRESENT_INT = "1";
    private String ABSENT_INT = "0";
    private MissingStudentsAdapter adapter;
    private RandomCheckedStudentsAdapter rndCheckedAdapter;
    private TextView mTitle;
    public static final String ID = "Id";
    public static final String PIN = "Pin";
    public static final String CLASS_LIST_NAME = "ClassListName";
    public static final String CLASS_LIST_ID = "classListId";
    private String pin;
    private String id;
    private Button finishB;
    private ListView listOfMissedCheckStudents;
    private ListView listOfStudentsToCheckRandomly;
    /**
     * Rebuilt on each finish click with the missing-list students switched to Present; each is
     * sent with code "1".
     */
    private List<StudentAttendanceObj> lateToSubmitStudentsList;
    /**
     * Rebuilt on each finish click with the missing-list students switched to Late; each is sent
     * with code "2".
     */
    private List<StudentAttendanceObj> lateToClassStudentsList;
    /**
     * Sample size requested from the server for the random check.
     */
    private final int NUM_OF_STUDENTS_TO_CHECK = 2;
    /**
     * One label per studentsList row, in the same order; MissingStudentsAdapter seeds it with
     * Absent and its radio listeners overwrite entries.
     */
    public List<String> changedAttendanceList = new ArrayList<String>();
    /**
     * One label per studentsToCheck row, seeded with Present by RandomCheckedStudentsAdapter.
     */
    public List<String> changedAttendanceListRandomCheck = new ArrayList<String>();
    NavigationBar nb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.end_attendance);
        LinearLayout ll = (LinearLayout) findViewById(R.id.end_attendance);
        nb = new NavigationBar(this);

        // The caller must supply the class name, pin and id extras; id selects the session for
        // every server call below.
        String className = getIntent().getExtras().getString(CLASS_LIST_NAME);
        pin = getIntent().getExtras().getString(PIN);
        id = getIntent().getExtras().getString(ID);

        nb.setBarTitle(getResources().getString(R.string.attendance));
        ll.addView(nb, 0);
        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(className);
        listOfMissedCheckStudents = (ListView) findViewById(R.id.list_of_missed_check_students);
        listOfStudentsToCheckRandomly = (ListView) findViewById(R.id.listOfCheck);
        lateToSubmitStudentsList = new ArrayList<StudentAttendanceObj>();
        lateToClassStudentsList = new ArrayList<StudentAttendanceObj>();

        finishB = (Button) findViewById(R.id.finish_check_button);
        finishB.setOnClickListener(this);

        // The worker thread dismisses this dialog both after success and in the catch block.
        final ProgressDialog pd = ProgressDialog.show(this,
                getResources().getString(R.string.loading),
                getResources().getString(R.string.please_wait));
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Network calls run on this worker thread, so the UI thread never blocks on
                    // them.
                    String xml = MessagingController.getInstance(getApplication()).getMissingStudents(id);

                    // isDestroyed exists only from API 17, so older devices skip this check; it
                    // stops work for an activity that has already been closed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (isDestroyed()) {
                            return;
                        }
                    }
                    // The prefix "success;xml=" is 12 characters long, so substring(12) keeps only
                    // the encoded XML payload. Any other reply leaves studentsList null.
                    if (xml.startsWith("success;xml=")) {
                        xml = xml.substring(12);
                        xml = Utility.decodeXML(xml);
                        studentsList = new ArrayList<StudentAttendanceObj>();
                        List<?> listStudentsObjects = StudentAttendanceParser.getListOfStudentsAttendance(xml);
                        Iterator<?> iterObj = listStudentsObjects.iterator();
                        while (iterObj.hasNext()) {
                            StudentAttendanceObj studentAttendanceObj = (StudentAttendanceObj) iterObj.next();
                            studentsList.add(studentAttendanceObj);
                        }
                    }

                    // get random students to check
                    String xml2 = MessagingController.getInstance(getApplication()).getStudentsToCheck(id,
                            NUM_OF_STUDENTS_TO_CHECK);
                    // Parsed the same way as the missing list. A refused reply leaves
                    // studentsToCheck null without affecting the missing list.
                    if (xml2.startsWith("success;xml=")) {
                        xml2 = xml2.substring(12);
                        xml2 = Utility.decodeXML(xml2);
                        studentsToCheck = new ArrayList<StudentAttendanceObj>();
                        List<?> listObj = StudentAttendanceParser.getListOfStudentsAttendance(xml2);
                        Iterator<?> iterObj = listObj.iterator();
                        while (iterObj.hasNext()) {
                            StudentAttendanceObj obj = (StudentAttendanceObj) iterObj.next();
                            studentsToCheck.add(obj);
                        }
                    }
                    // Adapters and views may only be touched on the UI thread, so binding is
                    // posted there.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshView();
                        }
                    });


                    pd.dismiss();
                } catch (Exception e) {
                    pd.dismiss();
                    longToast(R.string.general_error);
                }
            }
        }).start();
    }

    private void refreshView() {
        // When the server refused the missing list nothing is bound, including the random-check
        // list. The user then only sees the toast. When it refused only the random-check list,
        // that list stays empty.
        if (studentsList == null) {
            longToast(R.string.no_permission_for_view);
            return;
        }
        // The pin from the extras is shown next to its label once the missing list is available.
        TextView pinTV = (TextView) findViewById(R.id.pin);
        pinTV.setText(getResources().getString(R.string.pin_code) + " " + pin);
        // Building this adapter seeds changedAttendanceList with one Absent entry per student,
        // which onClick relies on.
        adapter = new MissingStudentsAdapter(this, studentsList);
        listOfMissedCheckStudents.setAdapter(adapter);
        if (studentsToCheck == null)
            return;
        rndCheckedAdapter = new RandomCheckedStudentsAdapter(this, studentsToCheck);
        listOfStudentsToCheckRandomly.setAdapter(rndCheckedAdapter);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super leaves Back unhandled here; together with the
        // empty onBackPressed, Back never closes the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.finish_check_button) {
            final ProgressDialog pd = ProgressDialog.show(this,
                    getResources().getString(R.string.loading),
                    getResources().getString(R.string.please_wait));
            new Thread(new Runnable() {
                public void run() {
                    try {

                        // A retry after a refused upload collects the rows afresh, so each is sent once.
                        lateToSubmitStudentsList.clear();
                        lateToClassStudentsList.clear();

                        // Index i addresses the same student in both lists. Example: with [Absent,
                        // Present, Late], student 1 is sent as present, student 2 as late, and
                        // student 0 is not sent, so it stays missing.
                        for (int i = 0; i < changedAttendanceList.size(); i++) {
                            if (changedAttendanceList.get(i).equals(PRESENT_STRING)) {
                                lateToSubmitStudentsList.add(studentsList.get(i));
                            }
                            if (changedAttendanceList.get(i).equals(LATE_STRING)) {
                                lateToClassStudentsList.add(studentsList.get(i));
                            }
                        }

                        MessagingController controller = MessagingController.getInstance(getApplication());

                        // Present updates go first, then Late, then the random-check changes; the
                        // first refused update stops the rest.
                        for (Iterator<?> iterator = lateToSubmitStudentsList.iterator(); iterator.hasNext(); ) {
                            StudentAttendanceObj stdAttendanceObj = (StudentAttendanceObj) iterator.next();
                            updateAttendance(controller, stdAttendanceObj.getStudentContactId(), PRESENT_INT);
                        }

                        for (Iterator<?> iterator = lateToClassStudentsList.iterator(); iterator.hasNext(); ) {
                            StudentAttendanceObj stdAttendanceObj = (StudentAttendanceObj) iterator.next();
                            updateAttendance(controller, stdAttendanceObj.getStudentContactId(), LATE_INT);
                        }

                        // Random-check rows default to Present, so only rows switched to Absent or
                        // Late produce a request. Example: with [Present, Late], only
                        // studentsToCheck[1] is sent, with code "2".
                        for (int i = 0; i < changedAttendanceListRandomCheck.size(); i++) {
                            if (changedAttendanceListRandomCheck.get(i).equals(ABSENT_STRING)) {
                                updateAttendance(controller, studentsToCheck.get(i).getStudentContactId(), ABSENT_INT);
                            }
                            if (changedAttendanceListRandomCheck.get(i).equals(LATE_STRING)) {
                                updateAttendance(controller, studentsToCheck.get(i).getStudentContactId(), LATE_INT);
                            }
                        }
                        pd.dismiss();
                        // The caller receives 701 once the updates are done. A refused one ends
                        // them with the general error, and the screen stays for another try.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                setResult(701);
                                finish();
                            }
                        });
                    } catch (Exception e) {
                        pd.dismiss();
                        longToast(R.string.general_error);
                    }
                }
            }).start();

       }
    }

    /** Sends one student's attendance; a refused update throws, which ends the uploads with the general error. */
    private void updateAttendance(MessagingController controller, String studentContactId, String attendance) throws Exception {
        if (!controller.updateStudentAttendanceWithoutPin(studentContactId, id, attendance).startsWith("success"))
            throw new Exception("update refused");
    }

    /**
     * Binds the random-check students. Rows start as Present and the chosen labels are kept per
     * position.
     */
    public class RandomCheckedStudentsAdapter extends ArrayAdapter<StudentAttendanceObj> {
        public List<StudentAttendanceObj> randomStudentAttendanceList = new ArrayList<StudentAttendanceObj>();
        EndAttendanceActivity ctx;
        /**
         * Per-row label used to redraw a recycled row's radio state; it mirrors
         * changedAttendanceListRandomCheck.
         */
        private List<String> boxesStates;

        public RandomCheckedStudentsAdapter(EndAttendanceActivity context,
                                            List<StudentAttendanceObj> objects) {
            super(context, R.layout.checked_student_item, R.id.student_name, objects);
            ctx = context;
            this.randomStudentAttendanceList = objects;
            // nCopies gives an immutable list, so it is wrapped in an ArrayList so that set()
            // works in the listener.
            boxesStates = new ArrayList<String>(Collections.nCopies(randomStudentAttendanceList.size(), PRESENT_STRING));
            for (int i = 0; i < boxesStates.size(); i++) {
                changedAttendanceListRandomCheck.add(i, PRESENT_STRING);
            }
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View studentItem = convertView;
            // A recycled row is reused as is; its name, listener and checked button are all reset
            // below for the new position.
            if (studentItem == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                studentItem = inflater.inflate(R.layout.missing_student_item, null);
            }

            StudentAttendanceObj obj = randomStudentAttendanceList.get(pos);

            if (obj != null) {
                String studentName = obj.getStudentName();

                TextView mStudentName = (TextView) studentItem.findViewById(R.id.student_name);
                if (mStudentName != null) {
                    mStudentName.setText(studentName);
                }

                RadioGroup rg = (RadioGroup) studentItem.findViewById(R.id.radioGroup);
                // The new listener is installed before rg.check so that the programmatic check
                // writes to this row's own position; a recycled view's old listener would
                // otherwise copy this row's state onto another student.
                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        int radioButtonId = group.getCheckedRadioButtonId();
                        switch (radioButtonId) {
                            case R.id.absent_button:
                                // Both lists are updated: boxesStates drives redraws, and the
                                // shared change list drives the upload.
                                boxesStates.set(pos, ABSENT_STRING);
                                changedAttendanceListRandomCheck.set(pos, ABSENT_STRING);
                                break;
                            case R.id.present_button:
                                boxesStates.set(pos, PRESENT_STRING);
                                changedAttendanceListRandomCheck.set(pos, PRESENT_STRING);
                                break;
                            case R.id.late_button:
                                boxesStates.set(pos, LATE_STRING);
                                changedAttendanceListRandomCheck.set(pos, LATE_STRING);
                                break;
                        }
                    }
                });

                // Restores the saved choice so that scrolling away and back keeps what was picked.
                if (boxesStates.get(pos).equals(ABSENT_STRING)) {
                    rg.check(R.id.absent_button);
                } else if (boxesStates.get(pos).equals(PRESENT_STRING)) {
                    rg.check(R.id.present_button);
                } else if (boxesStates.get(pos).equals(LATE_STRING)) {
                    rg.check(R.id.late_button);
                }
            }
            return studentItem;
        }
    }

    /**
     * Binds the missing students. Rows start as Absent, and a row changes its upload only if the
     * user picks Present or Late.
     */
    public class MissingStudentsAdapter extends ArrayAdapter<StudentAttendanceObj> {
        public List<StudentAttendanceObj> studentsAttendanceList = new ArrayList<StudentAttendanceObj>();
        EndAttendanceActivity ctx;
        private List<String> boxesStates;

        public MissingStudentsAdapter(EndAttendanceActivity context,
                                      List<StudentAttendanceObj> objects) {
            super(context, R.layout.missing_student_item, objects);
            ctx = context;
            this.studentsAttendanceList = objects;
            // Absent is the default because these students are already missing, and Absent rows
            // are skipped on upload.
            boxesStates = new ArrayList<String>(Collections.nCopies(studentsAttendanceList.size(), ABSENT_STRING));
            for (int i = 0; i < boxesStates.size(); i++) {
                changedAttendanceList.add(i, ABSENT_STRING);
            }
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View studentItem = convertView;
            if (studentItem == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                studentItem = inflater.inflate(R.layout.missing_student_item, null);
            }

            Utility.isRtl(EndAttendanceActivity.this);

            StudentAttendanceObj obj = studentsAttendanceList.get(pos);

            if (obj != null) {
                String studentName = obj.getStudentName();

                TextView mStudentName = (TextView) studentItem.findViewById(R.id.student_name);
                if (mStudentName != null) {
                    mStudentName.setText(studentName);
                }
                RadioGroup rg = (RadioGroup) studentItem.findViewById(R.id.radioGroup);
                // As in the random adapter, the listener must be set before rg.check runs for a
                // recycled view.
                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        int radioButtonId = group.getCheckedRadioButtonId();
                        switch (radioButtonId) {
                            case R.id.absent_button:
                                boxesStates.set(pos, ABSENT_STRING);
                                changedAttendanceList.set(pos, ABSENT_STRING);
                                break;
                            case R.id.present_button:
                                boxesStates.set(pos, PRESENT_STRING);
                                changedAttendanceList.set(pos, PRESENT_STRING);
                                break;
                            case R.id.late_button:
                                boxesStates.set(pos, LATE_STRING);
                                changedAttendanceList.set(pos, LATE_STRING);
                                break;
                        }
                    }
                });

                // Redraws the stored choice for this position on every bind.
                if (boxesStates.get(pos).equals(ABSENT_STRING)) {
                    rg.check(R.id.absent_button);
                } else if (boxesStates.get(pos).equals(PRESENT_STRING)) {
                    rg.check(R.id.present_button);
                } else if (boxesStates.get(pos).equals(LATE_STRING)) {
                    rg.check(R.id.late_button);
                }
            }
            return studentItem;
        }
    }

    /**
     * Left empty so that Back does nothing on this screen.
     */
    @Override
    public void onBackPressed() {
    }

}

/*
 * Runs the attendance flows for teacher and student accounts through the app's attendance launcher
 * entry against the replacement server's AttendanceOps area. A teacher starts a lesson, shows its
 * PIN and countdown, closes registering, corrects the missing and randomly checked students, and
 * corrects a previous lesson; a student checks in by PIN; the last two tests call
 * MessagingController directly to check the server's session and class rules. Tests change server
 * replies with around and write check-ins straight into the lesson's attendance map. Each test
 * that leaves a PIN screen running pauses it so its countdown stops before the test ends.
 */
package com.obledor.smartphone.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.obledor.smartphone.AppHarness;
import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;
import com.obledor.smartphone.XML.PrevAttendanceOfStudentParser;

import replacement.AttendanceOps;
import replacement.ReplacementServer;
import replacement.Xml;

/**
 * Teachers' attendance, from the attendance launcher entry. Seed: Ron teaches Math 7A
 * and Science 7A (students Noa 504 and Tamar 507); lessons 40 and 41 are closed, 42 (PIN 2468)
 * is open.
 */
public class AttendanceTest extends AppHarness {

	private AttendanceOps.Lesson lesson(String id) {
		// Reads the lesson from the server state, so tests see exactly what the app's calls stored
		// there.
		return state().area(AttendanceOps.class).lessons.get(id);
	}

	/** A student's attendance code in a lesson: 0 absent (also when not set), 1 present, 2 late. */
	private int code(String lessonId, String studentId) {
		// A student with no entry counts as 0, absent.
		return lesson(lessonId).attendance.getOrDefault(studentId, 0);
	}

	/** Opens the launcher entry labelled "Attendance menu", as the launcher does. */
	private static Activity launchAttendance() {
		// Finds the launcher entry by its label and opens TeacherAttendanceMenuActivity with that
		// entry's component name; the test fails if no launcher entry has that label.
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo entry : pm.queryIntentActivities(main, 0))
			if (entry.loadLabel(pm).toString().equals(text(R.string.attendance_menu)))
				return open(TeacherAttendanceMenuActivity.class, main.setClassName(entry.activityInfo.packageName, entry.activityInfo.name));
		throw new AssertionError("no attendance launcher entry");
	}

	/** The teacher's screen goes to the background, as when the next screen covers it, so its countdown ends quietly. */
	private static void pause(Activity activity) {
		// Pauses the activity through instrumentation without starting another screen.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
	}

	/** Ron: the attendance entry, a new lesson, Math 7A, one hour; the PIN screen once it shows the PIN. */
	private PinScreenActivity startLesson() {
		PinScreenActivity pin = openPinScreen();
		// The PIN arrives from the server in the background, so the screen only counts as ready
		// once the PIN text is four characters long.
		waitFor("the PIN", () -> text(pin, R.id.pin).length() == 4);
		return pin;
	}

	/** Ron: the attendance entry, a new lesson, Math 7A, one hour; the PIN screen as it opens. */
	private PinScreenActivity openPinScreen() {
		loginAs("ron");
		Activity menu = launchAttendance();
		TeacherClassesActivity classes = clickAndFollow(menu, R.id.start_a_new_class, TeacherClassesActivity.class);
		// Math 7A must be the first class in the list; clicking its name label opens the length
		// screen.
		View math = row(classes.findViewById(R.id.list_of_classes), 0);
		assertEquals("Math 7A", text(math, R.id.object_node_name));
		math.findViewById(R.id.object_node_name).performClick();
		ChooseClassLengthActivity length = follow(classes, ChooseClassLengthActivity.class);
		// The one-hour button makes the lesson's hours "1".
		return clickAndFollow(length, R.id.oneHour, PinScreenActivity.class);
	}

	/** Starts a lesson, the students given check in to it, then the teacher ends registering. */
	private EndAttendanceActivity closeAfterCheckIns(String... students) {
		PinScreenActivity pin = startLesson();
		for (String student : students)
			lesson("43").attendance.put(student, 1);
		EndAttendanceActivity end = clickAndFollow(pin, R.id.button, EndAttendanceActivity.class);
		// Pausing the PIN screen stops its countdown once the end screen is open.
		pause(pin);
		return end;
	}

	@Test
	public void teacherStartsALessonAndShowsItsPin() {
		PinScreenActivity pin = startLesson();
		AttendanceOps.Lesson lesson = lesson("43");
		assertEquals(lesson.pin, text(pin, R.id.pin));
		assertEquals("Math 7A", lesson.className);
		assertEquals("1", lesson.hours);
		// A newly started lesson is open for check-ins.
		assertTrue(lesson.open);
		assertEquals("Noa Levi", text(row(pin.findViewById(R.id.grid_view), 0), R.id.student_name));
		assertEquals("Tamar Mizrahi", text(row(pin.findViewById(R.id.grid_view), 1), R.id.student_name));
		waitFor("the countdown", () -> text(pin, R.id.time_counter).startsWith(text(R.string.time_left)));
		// Aligned on the larger PIN's baseline, the two-line counter would hang below its row.
		assertFalse(((LinearLayout) pin.findViewById(R.id.time_counter).getParent()).isBaselineAligned());
		pause(pin);
	}

	@Test
	public void aClassOrStudentWithNoNameIsListedWithNone() throws Exception {
		// Science 7A and Tamar have no name.
		around("getClassesOfTeacher", handler -> (request, session) -> handler.handle(request, session).replace("Science 7A", ""));
		state().nodes.get("507").fields.get("FirstName").value = "";
		state().nodes.get("507").fields.get("LastName").value = "";
		PinScreenActivity pin = startLesson();
		MessagingController mc = MessagingController.getInstance(RuntimeEnvironment.getApplication());
		// The second class and the second student row must show an empty name.
		assertEquals("", mc.getListOfClasses().get(1).getName());
		assertEquals("", text(row(pin.findViewById(R.id.grid_view), 1), R.id.student_name));
		pause(pin);
		// The reply starts with "success;xml=", so the prefix is cut off and the escaped XML
		// decoded once before it is parsed.
		String previous = Utility.decodeXML(mc.getPrevAttendanceOfStudents("40").substring("success;xml=".length()));
		assertEquals("", PrevAttendanceOfStudentParser.getListOfStudentsAttendance(previous).get(1).getStudentName());
	}

	@Test
	public void aLessonReplyWithoutAPinEndsTheWaitWithAnError() throws Exception {
		// A success reply with no PIN in it must end the wait with the general error toast and
		// close the progress dialog.
		around("startANewLesson", start -> (request, session) -> "success;xml=id43");
		assertEquals(text(R.string.general_error), toastAfter(this::openPinScreen));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void endingByTheButtonEndsTheCountdown() {
		PinScreenActivity pin = startLesson();
		clickAndFollow(pin, R.id.button, EndAttendanceActivity.class);
		// Back on the PIN screen, the countdown runs out.
		pin.secondsLeft = 0;
		waitFor("the countdown to end", () -> !appThreadsBusy());
		assertNull(shadowOf(pin).getNextStartedActivity());
	}

	@Test
	public void teacherClosesAttendanceWithChecksAndCorrections() throws Exception {
		// The semaphore starts with no permits, so each accepted correction waits on the server
		// until the test releases it.
		Semaphore updates = new Semaphore(0);
		boolean[] refuse = {true};
		// Counts only the corrections that got past the refusal.
		AtomicInteger sent = new AtomicInteger();
		around("updateStudentAttendanceWithoutPin", update -> (request, session) -> {
			if (refuse[0])
				return "failure;reason=no connection";
			sent.incrementAndGet();
			updates.acquireUninterruptibly();
			return update.handle(request, session);
		});
		// Noa checks in from her own phone.
		EndAttendanceActivity end = closeAfterCheckIns("504");
		// After the end button, registering is closed while the lesson stays active.
		waitFor("registering closed", () -> !lesson("43").open && lesson("43").active);
		View missing = row(end.findViewById(R.id.list_of_missed_check_students), 0);
		View check = row(end.findViewById(R.id.listOfCheck), 0);
		assertEquals("Tamar Mizrahi", text(missing, R.id.student_name));
		// The student who did not check in is preselected as absent, and the checked-in student in
		// the random check list as present.
		assertTrue(((RadioButton) missing.findViewById(R.id.absent_button)).isChecked());
		assertEquals("Noa Levi", text(check, R.id.student_name));
		assertTrue(((RadioButton) check.findViewById(R.id.present_button)).isChecked());
		assertEquals(text(R.string.pin_code) + " " + lesson("43").pin, text(end, R.id.pin));
		// Corrections: the missing student becomes late and the checked student absent.
		missing.findViewById(R.id.late_button).performClick();
		check.findViewById(R.id.absent_button).performClick();
		// A refused correction is told, and the screen stays for another try.
		assertEquals(text(R.string.general_error), toastAfter(() -> click(end, R.id.finish_check_button)));
		assertFalse(end.isFinishing());
		refuse[0] = false;
		click(end, R.id.finish_check_button);
		// Read while the corrections are still held on the semaphore, so the screen must not be
		// finishing yet.
		boolean closedEarly = end.isFinishing();
		// Released before the assertion, and with more permits than the two corrections need, so a
		// failed assertion does not leave the held calls waiting.
		updates.release(10);
		assertFalse("closed before the corrections are sent", closedEarly);
		waitFor("the screen to close", end::isFinishing);
		// Student 507 is now late (2) and 504 absent (0); each correction was sent once and the
		// screen returned result 701.
		assertEquals(2, code("43", "507"));
		assertEquals(0, code("43", "504"));
		assertEquals("each correction sent once", 2, sent.get());
		assertEquals(701, shadowOf(end).getResultCode());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aRefusedRandomCheckLeavesTheMissingList() throws Exception {
		// With the random check refused, the missing list still shows and the check list gets no
		// adapter.
		around("getRandomStudentsToCheck", check -> (request, session) -> "failure;reason=NotAllowedToViewList");
		EndAttendanceActivity end = closeAfterCheckIns("504");
		assertEquals("Tamar Mizrahi", text(row(end.findViewById(R.id.list_of_missed_check_students), 0), R.id.student_name));
		assertNull(((AdapterView<?>) end.findViewById(R.id.listOfCheck)).getAdapter());
	}

	@Test
	public void closingALessonEveryoneCheckedInToStillOffersTheRandomCheck() {
		EndAttendanceActivity end = closeAfterCheckIns("504", "507");
		AdapterView<?> check = end.findViewById(R.id.listOfCheck);
		// Even with everyone checked in, the random check list fills with both students while the
		// missing list stays empty, and no toast is shown.
		waitFor("both to check", () -> check.getAdapter() != null && check.getAdapter().getCount() == 2);
		assertEquals(0, ((AdapterView<?>) end.findViewById(R.id.list_of_missed_check_students)).getAdapter().getCount());
		assertEquals(text(R.string.pin_code) + " " + lesson("43").pin, text(end, R.id.pin));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void teacherCorrectsAPreviousLesson() throws Exception {
		boolean[] refuse = {true};
		// Refuses corrections until refuse[0] is cleared.
		around("updateStudentAttendanceWithoutPin", update -> (request, session) -> refuse[0] ? "failure;reason=no connection" : update.handle(request, session));
		loginAs("ron");
		Activity menu = launchAttendance();
		TeacherWatchPreviousLessonsActivity lessons = clickAndFollow(menu, R.id.watch_previous_lessons, TeacherWatchPreviousLessonsActivity.class);
		waitFor("the lessons", () -> ((AdapterView<?>) lessons.findViewById(R.id.list_of_lessons)).getAdapter() != null);
		// Newest first; lesson 42 is still open, so it is not a previous lesson.
		assertEquals(2, ((AdapterView<?>) lessons.findViewById(R.id.list_of_lessons)).getAdapter().getCount());
		assertEquals("Science 7A", text(row(lessons.findViewById(R.id.list_of_lessons), 0), R.id.lesson_name));
		View math = row(lessons.findViewById(R.id.list_of_lessons), 1);
		assertEquals("Math 7A", text(math, R.id.lesson_name));
		math.findViewById(R.id.lesson_name).performClick();
		StudentsPrevAttendanceActivity attendance = follow(lessons, StudentsPrevAttendanceActivity.class);
		// Late first, then absent, then present.
		View tamar = row(attendance.findViewById(R.id.list_of_students), 0);
		View noa = row(attendance.findViewById(R.id.list_of_students), 1);
		assertEquals("Tamar Mizrahi", text(tamar, R.id.student_name));
		assertTrue(((RadioButton) tamar.findViewById(R.id.late_button)).isChecked());
		assertEquals("Noa Levi", text(noa, R.id.student_name));
		assertTrue(((RadioButton) noa.findViewById(R.id.present_button)).isChecked());
		// The PIN line is lesson 40's PIN, a line break, then the label.
		assertEquals("4821\n" + text(R.string.pin_code), text(attendance, R.id.lesson_pin));
		noa.findViewById(R.id.absent_button).performClick();
		assertEquals(text(R.string.general_error), toastAfter(() -> click(attendance, R.id.button)));
		assertFalse(attendance.isFinishing());
		refuse[0] = false;
		click(attendance, R.id.button);
		waitFor("the screen to close", attendance::isFinishing);
		// The correction makes 504 absent in lesson 40, while 507 stays late.
		assertEquals(0, code("40", "504"));
		assertEquals(2, code("40", "507"));
		assertEquals(701, shadowOf(attendance).getResultCode());
	}

	@Test
	public void aPreviousLessonWithAStudentMissingAttendanceEndsTheWaitWithAnError() throws Exception {
		// The reply lists a student without an attendance value, which must end the wait with the
		// general error toast and close the dialog.
		around("getPrevAttendanceOfStudents", load -> (request, session) -> "success;xml="
				+ Xml.esc("<Students><Student><StudentId>504</StudentId><StudentName>Noa Levi</StudentName></Student></Students>"));
		loginAs("ron");
		TeacherWatchPreviousLessonsActivity lessons = clickAndFollow(launchAttendance(), R.id.watch_previous_lessons, TeacherWatchPreviousLessonsActivity.class);
		row(lessons.findViewById(R.id.list_of_lessons), 1).findViewById(R.id.lesson_name).performClick();
		assertEquals(text(R.string.general_error), toastAfter(() -> follow(lessons, StudentsPrevAttendanceActivity.class)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void studentChecksInWithTheLessonsPin() throws Exception {
		// A student account is taken from the attendance entry straight to PIN entry.
		loginAs("noa");
		StudentInsertPinActivity pin = follow(launchAttendance(), StudentInsertPinActivity.class);
		type(pin, R.id.pin_input, "1111");
		// A wrong PIN shows the wrong-PIN toast and leaves the checked-in panel hidden.
		assertEquals(text(R.string.wrong_pin), waitForToast());
		assertEquals(View.INVISIBLE, pin.findViewById(R.id.rel_lay2).getVisibility());
		server.stop();
		// With the server stopped, even the right PIN gets the same toast and no check-in.
		assertEquals("no connection, no check-in", text(R.string.wrong_pin), toastAfter(() -> type(pin, R.id.pin_input, "2468")));
		assertEquals(View.INVISIBLE, pin.findViewById(R.id.rel_lay2).getVisibility());
		server = ReplacementServer.start(8765);
		// The account logs in again against the restarted server before the right PIN is entered.
		loginAs("noa");
		type(pin, R.id.pin_input, "2468");
		waitFor("the checked-in panel", () -> pin.findViewById(R.id.rel_lay2).getVisibility() == View.VISIBLE);
		// Checking in marks the student present (1) in open lesson 42.
		assertEquals(1, code("42", "504"));
	}

	@Test
	public void aRefusedTeacherCheckGoesToThePinEntryAtOnce() throws Exception {
		// When the teacher check is refused, the app must go to PIN entry in under 8 seconds.
		around("isTeacher", check -> (request, session) -> "failure;reason=PhoneNotFound");
		loginAs("ron");
		long start = System.nanoTime();
		follow(launchAttendance(), StudentInsertPinActivity.class);
		assertTrue("waited for the whole poll", System.nanoTime() - start < 8_000_000_000L);
	}

	@Test
	public void aPinChecksInOnlyToAnOpenLessonOfTheStudentsClass() {
		MessagingController mc = MessagingController.getInstance(RuntimeEnvironment.getApplication());
		loginAs("noa");
		// 4821 belongs to closed lesson 40, and 2468 is refused to an account outside the class.
		assertEquals("success;xml=wrong pin", mc.checkForCorrectPin("4821"));
		loginAs("dana");
		assertEquals("success;xml=wrong pin", mc.checkForCorrectPin("2468"));
		loginAs("ron");
		assertEquals("success;xml=true", mc.isTeacher());
		// The teacher closes lesson 42, after which its PIN no longer checks anyone in and its
		// attendance stays empty.
		mc.updateLessonStatus(false, "42");
		loginAs("noa");
		assertEquals("success;xml=wrong pin", mc.checkForCorrectPin("2468"));
		assertTrue(lesson("42").attendance.isEmpty());
	}

	@Test
	public void lessonCallsActOnlyForTheLessonsTeacherInTheSession() {
		MessagingController mc = MessagingController.getInstance(RuntimeEnvironment.getApplication());
		loginAs("ron");
		// As the asserted reply shows, the teacher gets "session expired" when asking for lesson
		// 40's missing students.
		assertEquals("failure;reason=session expired", mc.getMissingStudents("40"));
		loginAs("dana");
		// A non-teacher account is not a teacher; its lesson reads and lesson start are refused.
		assertEquals("success;xml=false", mc.isTeacher());
		assertFalse(mc.getPrevAttendanceOfStudents("40").startsWith("success"));
		assertFalse(mc.startANewLesson("503", "12", "1", "Math 7A").startsWith("success"));
		// The update from the non-teacher account leaves student 504 present (1) in lesson 40.
		mc.updateStudentAttendanceWithoutPin("504", "40", "0");
		assertEquals(1, code("40", "504"));
	}
}

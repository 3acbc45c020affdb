// Part of the replacement server standing in for the app's real server, which can't be had.
package replacement;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Element;

import replacement.State.Account;
import replacement.State.DirNode;

/**
 * Teachers' attendance (protocol.md §3.6), seeded from data/attendance.xml: classes and their
 * students, lessons with the PIN their students check in with, and each student's attendance in
 * each lesson, 0 absent (the default), 1 present, 2 late. The lesson calls carry no credentials,
 * only the session cookie: isTeacher, getClassesOfTeacher and getPrevLessonsOfTeacher keep the
 * caller's account in the session, and the lesson calls act for it, on its own lessons only.
 * Tests read the state through state.area(AttendanceOps.class).
 */
public final class AttendanceOps {

	private static final String NOT_FOUND = "failure;reason=PhoneNotFound";
	private static final String EXPIRED = "failure;reason=session expired";
	private static final String NO_PERMISSION = "failure;reason=NoPermission";

	public final Map<String, SchoolClass> classes = new LinkedHashMap<>();
	public final Map<String, Lesson> lessons = new LinkedHashMap<>();

	private final State state;
	private final Random random = new SecureRandom();
	private int lastId;

	private AttendanceOps(State state) {
		this.state = state;
		Element root = state.document("attendance.xml").getDocumentElement();
		for (Element e : State.elements(root, "class")) {
			SchoolClass c = new SchoolClass(e.getAttribute("id"), e.getAttribute("name"), state.nodes.get(e.getAttribute("teacher")));
			for (String id : e.getAttribute("students").split(" "))
				c.students.add(state.nodes.get(id));
			classes.put(c.id, c);
		}
		for (Element e : State.elements(root, "lesson")) {
			SchoolClass c = classes.get(e.getAttribute("class"));
			Lesson l = new Lesson(e.getAttribute("id"), e.getAttribute("pin"), c, c.name, e.getAttribute("hours"), Long.parseLong(e.getAttribute("time")));
			l.open = Boolean.parseBoolean(e.getAttribute("open"));
			l.active = Boolean.parseBoolean(e.getAttribute("active"));
			for (String entry : e.getAttribute("attendance").split(" "))
				if (!entry.isEmpty())
					l.attendance.put(entry.split(":")[0], Integer.parseInt(entry.split(":")[1]));
			lessons.put(l.id, l);
			lastId = Math.max(lastId, Integer.parseInt(l.id));
		}
	}

	static void register(Map<String, Handler> ops, State state) {
		AttendanceOps o = new AttendanceOps(state);
		state.put(AttendanceOps.class, o);
		ops.put("isTeacher", o::isTeacher);
		ops.put("getClassesOfTeacher", o::getClassesOfTeacher);
		ops.put("startANewLesson", o::startANewLesson);
		ops.put("getPrevLessonsOfTeacher", o::getPrevLessonsOfTeacher);
		ops.put("checkForCorrectPin", o::checkForCorrectPin);
		ops.put("getMissingStudents", o.onLesson((req, l) -> "success;xml=" + Xml.esc(students(l, missing(l), false))));
		ops.put("getRandomStudentsToCheck", o.onLesson(o::getRandomStudentsToCheck));
		ops.put("getPrevAttendanceOfStudents", o.onLesson((req, l) -> "success;xml=" + Xml.esc(students(l, l.schoolClass.students, true))));
		ops.put("updateStudentAttendanceWithoutPin", o.onLesson(AttendanceOps::updateStudentAttendanceWithoutPin));
		ops.put("updateLessonStatus", o.onLesson((req, l) -> {
			l.open = Boolean.parseBoolean(req.get("isRegisteringOpen"));
			return "success";
		}));
		ops.put("updateLessonIsActive", o.onLesson((req, l) -> {
			l.active = Boolean.parseBoolean(req.get("isActive"));
			return "success";
		}));
	}

	private String isTeacher(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		s.put(Caller.class, new Caller(a));
		return "success;xml=" + !classesOf(a).isEmpty();
	}

	private String getClassesOfTeacher(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		s.put(Caller.class, new Caller(a));
		StringBuilder b = new StringBuilder("<Classes>");
		for (SchoolClass c : classesOf(a))
			b.append("<Class><TeacherId>").append(c.teacher.id).append("</TeacherId><ClassListName>").append(Xml.esc(c.name))
					.append("</ClassListName><ClassListId>").append(c.id).append("</ClassListId></Class>");
		return "success;xml=" + Xml.esc(b.append("</Classes>").toString());
	}

	/** Opens registering for a new lesson of the caller's class, with a PIN no open lesson has. */
	private String startANewLesson(Request req, Session s) {
		Caller caller = s.area(Caller.class);
		if (caller == null)
			return EXPIRED;
		SchoolClass c = classes.get(req.get("classListId"));
		if (c == null || c.teacher.owner != caller.account || !c.teacher.id.equals(req.get("teacherId")))
			return NO_PERMISSION;
		String pin;
		do
			pin = String.format("%04d", random.nextInt(10000));
		while (openLesson(pin) != null);
		Lesson l = new Lesson(String.valueOf(++lastId), pin, c, req.get("className"), req.get("classHours"), System.currentTimeMillis());
		l.open = true;
		lessons.put(l.id, l);
		// PinScreenActivity reads the id between "id" and "pin=", then the 4-character PIN.
		return "success;xml=" + Xml.esc("id" + l.id + "pin=" + l.pin + students(l, c.students, false));
	}

	/** The caller's active lessons, oldest first (the client shows them newest first). */
	private String getPrevLessonsOfTeacher(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		s.put(Caller.class, new Caller(a));
		List<Lesson> list = new ArrayList<>();
		for (Lesson l : lessons.values())
			if (l.active && l.schoolClass.teacher.owner == a)
				list.add(l);
		list.sort(Comparator.comparingLong(l -> l.time));
		StringBuilder b = new StringBuilder("<Lessons>");
		for (Lesson l : list)
			b.append("<Lesson><Id>").append(l.id).append("</Id><Pin>").append(l.pin).append("</Pin><ClassListName>").append(Xml.esc(l.className))
					.append("</ClassListName><ClassListId>").append(l.schoolClass.id).append("</ClassListId><ClassHours>").append(Xml.esc(l.hours))
					.append("</ClassHours><TimeStamp>").append(l.time).append("</TimeStamp></Lesson>");
		return "success;xml=" + Xml.esc(b.append("</Lessons>").toString());
	}

	/** Marks the caller present in the lesson open for registering with this PIN, if it is one of its students. */
	private String checkForCorrectPin(Request req, Session s) {
		Account a = state.auth(req);
		if (a == null)
			return NOT_FOUND;
		Lesson l = openLesson(req.get("pin"));
		if (l != null)
			for (DirNode n : a.contacts)
				if (l.schoolClass.students.contains(n)) {
					l.attendance.put(n.id, 1);
					return "success";
				}
		return "success;xml=wrong pin";
	}

	/** A sample of the students who checked in (or were marked present or late). */
	private String getRandomStudentsToCheck(Request req, Lesson l) {
		List<DirNode> registered = new ArrayList<>();
		for (DirNode n : l.schoolClass.students)
			if (l.code(n) != 0)
				registered.add(n);
		Collections.shuffle(registered, random);
		int n = Math.min(Integer.parseInt(req.get("randomOfCheckedStudents")), registered.size());
		return "success;xml=" + Xml.esc(students(l, registered.subList(0, n), false));
	}

	private static String updateStudentAttendanceWithoutPin(Request req, Lesson l) {
		String student = req.get("studentId");
		String code = req.get("attendanceInt");
		if (l.schoolClass.students.stream().noneMatch(n -> n.id.equals(student)))
			return "failure;reason=unknown student";
		if (!code.matches("[012]"))
			return "failure;reason=unknown attendance";
		l.attendance.put(student, Integer.parseInt(code));
		return "success";
	}

	/** Runs op on the lesson the request's id names, if it is one of the session's caller's. */
	private Handler onLesson(LessonOp op) {
		return (req, s) -> {
			Caller caller = s.area(Caller.class);
			if (caller == null)
				return EXPIRED;
			Lesson l = lessons.get(req.get("id"));
			if (l == null || l.schoolClass.teacher.owner != caller.account)
				return NO_PERMISSION;
			return op.handle(req, l);
		};
	}

	private Lesson openLesson(String pin) {
		for (Lesson l : lessons.values())
			if (l.open && l.pin.equals(pin))
				return l;
		return null;
	}

	private List<SchoolClass> classesOf(Account a) {
		List<SchoolClass> result = new ArrayList<>();
		for (SchoolClass c : classes.values())
			if (c.teacher.owner == a)
				result.add(c);
		return result;
	}

	/** The lesson's students who are absent: those who did not check in and were not marked otherwise. */
	private static List<DirNode> missing(Lesson l) {
		List<DirNode> list = new ArrayList<>();
		for (DirNode n : l.schoolClass.students)
			if (l.code(n) == 0)
				list.add(n);
		return list;
	}

	/** The Students list StudentAttendanceParser reads, with StudentAttendance for PrevAttendanceOfStudentParser. */
	private static String students(Lesson l, List<DirNode> list, boolean withAttendance) {
		StringBuilder b = new StringBuilder("<Students>");
		for (DirNode n : list) {
			b.append("<Student><StudentId>").append(n.id).append("</StudentId><StudentName>").append(Xml.esc(n.name())).append("</StudentName>");
			if (withAttendance)
				b.append("<StudentAttendance>").append(l.code(n)).append("</StudentAttendance>");
			b.append("</Student>");
		}
		return b.append("</Students>").toString();
	}

	private interface LessonOp {
		String handle(Request req, Lesson l);
	}

	/** The account that last called isTeacher, getClassesOfTeacher or getPrevLessonsOfTeacher in the session. */
	private record Caller(Account account) {
	}

	public static class SchoolClass {
		public final String id;
		public final String name;
		/** The teacher's contact; its id is the TeacherId. */
		public final DirNode teacher;
		public final List<DirNode> students = new ArrayList<>();

		SchoolClass(String id, String name, DirNode teacher) {
			this.id = id;
			this.name = name;
			this.teacher = teacher;
		}
	}

	public static class Lesson {
		public final String id;
		public final String pin;
		public final SchoolClass schoolClass;
		public final String className;
		public final String hours;
		/** Epoch ms. */
		public final long time;
		/** Students may check in with the PIN. */
		public volatile boolean open;
		/** Set when the teacher closes registering; previous lessons are the active ones. */
		public volatile boolean active;
		/** Codes by student contact id; a student not here is absent (0). */
		public final Map<String, Integer> attendance = new ConcurrentHashMap<>();

		Lesson(String id, String pin, SchoolClass schoolClass, String className, String hours, long time) {
			this.id = id;
			this.pin = pin;
			this.schoolClass = schoolClass;
			this.className = className;
			this.hours = hours;
			this.time = time;
		}

		public int code(DirNode student) {
			return attendance.getOrDefault(student.id, 0);
		}
	}
}

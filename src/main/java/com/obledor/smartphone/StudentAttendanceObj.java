package com.obledor.smartphone;

/**
 * One student of a lesson's attendance list. The student id is the student's contact id.
 */
public class StudentAttendanceObj {
	
	private String studentContactId;
	private String studentName;
	
	public String getStudentContactId() {
		return studentContactId;
	}
	
	public void setStudentContactId(String id) {
		this.studentContactId = id;
	}
	
	public String getStudentName() {
		return studentName;
	}
	
	public void setStudentName(String name) {
		this.studentName = name;
	}
}

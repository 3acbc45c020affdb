package com.obledor.smartphone;

/**
 * One student's attendance in a previous lesson. The attendance is kept as the server's code:
 * "0" absent, "1" present, "2" late.
 */
public class PrevAttendanceOfStudentObj {
	
	private String studentId;
	private String studentName;
	private String studentAttendance;
	
	public String getStudentId() {
		return studentId;
	}
	
	public void setStudentId(String id) {
		this.studentId = id;
	}
	
	public String getStudentName() {
		return studentName;
	}
	
	public void setStudentName(String name) {
		this.studentName = name;
	}
	
	public String getStudentAttendance() {
		return studentAttendance;
	}
	
	public void setStudentAttendance(String code) {
		this.studentAttendance = code;
	}
}

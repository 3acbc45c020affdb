package com.obledor.smartphone;

/**
 * One class a teacher teaches, as listed by the server. All fields are strings kept exactly as
 * set.
 */
public class TeachersClass {
	
	private String teacherId;
	private String name;
	private String classId;
	
	public String getTeacherId() {
		return teacherId;
	}
	
	public void setTeacherId(String teacherId) {
		this.teacherId = teacherId;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getClassId() {
		return classId;
	}
	
	public void setClassId(String classId) {
		this.classId = classId;
	}
}

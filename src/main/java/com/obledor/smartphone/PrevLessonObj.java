package com.obledor.smartphone;

/**
 * Holder for a previous lesson record. All fields are strings kept exactly as set, with no parsing
 * of the timestamp or hours.
 */
public class PrevLessonObj {
	
	private String id;
    private String classListId;
    private String timeStamp;
    private String classListName;
    private String classHours;
    private String pin;
    
    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getClassListId() {
		return classListId;
	}
	
	public void setClassListId(String id) {
		this.classListId = id;
	}
	
	public String getTimeStamp() {
		return timeStamp;
	}
	
	public void setTimeStamp(String stmp) {
		this.timeStamp = stmp;
	}
	
	public String getClassListName() {
		return classListName;
	}
	
	public void setClassListName(String cname) {
		this.classListName = cname;
	}
	
	public String getClassHours() {
		return classHours;
	}
	
	public void setClassHours(String hrs) {
		this.classHours = hrs;
	}
	
	public String getPin() {
		return pin;
	}
		
	public void setPin(String p) {
		this.pin = p;
	}
}

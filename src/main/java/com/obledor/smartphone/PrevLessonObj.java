/*
 * Plain holder for one earlier lesson record: its id, class list id and name, class hours, pin and
 * a timestamp. All are kept as strings with no parsing or checks, so each value has whatever
 * format the caller stored.
 */
package com.obledor.smartphone;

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
	
	public void setClassListId(String classListId) {
		this.classListId = classListId;
	}
	
	public String getTimeStamp() {
		return timeStamp;
	}
	
	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}
	
	public String getClassListName() {
		return classListName;
	}
	
	public void setClassListName(String classListName) {
		this.classListName = classListName;
	}
	
	public String getClassHours() {
		return classHours;
	}
	
	public void setClassHours(String classHours) {
		this.classHours = classHours;
	}
	
	public String getPin() {
		return pin;
	}
		
	public void setPin(String pin) {
		this.pin = pin;
	}
}

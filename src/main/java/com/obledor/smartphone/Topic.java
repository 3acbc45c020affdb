package com.obledor.smartphone;

/**
 * One message subject the user can send under, as listed by the server.
 */
public class Topic {
	
	private long subjectId;
	private String name;
	
	public long getSubjectId() {
		return subjectId;
	}
	
	public void setSubjectId(long subjectId) {
		this.subjectId = subjectId;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
}

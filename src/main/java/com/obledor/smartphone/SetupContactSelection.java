/*
 * Holds one contact choice (full name, contact id, isUser flag and a growing list of instance
 * strings), read and changed through plain accessors.
 */
package com.obledor.smartphone;

import java.util.ArrayList;

public class SetupContactSelection {
	String fullName;
	String contactId;
	boolean isUser;
	ArrayList<String> instances;
	public SetupContactSelection(){
		// Starts with an empty list so addInstances can append without any setup.
		instances = new ArrayList<String>();
	}
	public SetupContactSelection(String fullName,
			String contactId, boolean isUser, ArrayList<String> instances) {
		super();
		this.fullName = fullName;
		this.contactId = contactId;
		this.isUser = isUser;
		// Keeps the caller's list itself, so getInstances and addInstances work on that same list.
		this.instances = instances;
	}
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getContactId() {
		return contactId;
	}
	public void setContactId(String contactId) {
		this.contactId = contactId;
	}
	public boolean isUser() {
		return isUser;
	}
	public void setUser(boolean isUser) {
		this.isUser = isUser;
	}
	public ArrayList<String> getInstances() {
		return instances;
	}
	public void addInstances(String  instance) {
		this.instances.add(instance);
	}

}

/*
 * Keeps contacts in three groups (self, household and family), each filled by its add method; the
 * getters return the live lists, so a caller's changes show here too.
 */
package com.obledor.smartphone;

import java.util.ArrayList;

public class ContactsForUpdate {
	
	ArrayList<Contact> mySelf = new ArrayList<Contact>();
	ArrayList<Contact> myHouseholds = new ArrayList<Contact>();
	ArrayList<Contact> myFamily = new ArrayList<Contact>();
	
	public ArrayList<Contact> getMySelf() {
		return mySelf;
	}
	public void addMySelf(Contact contact){
		mySelf.add(contact);
	}
	public ArrayList<Contact> getMyHouseholds() {
		return myHouseholds;
	}
	public void addMyHousehold(Contact contact){
		myHouseholds.add(contact);
	}
	public ArrayList<Contact> getMyFamily() {
		return myFamily;
	}
	public void addMyFamily(Contact contact){
		myFamily.add(contact);
	}
	
	
}

/*
 * Collects PrivacyContact objects into three independent lists, filled one at a time through the
 * add methods or replaced whole through the setters.
 */
package com.obledor.smartphone;

import java.util.ArrayList;

public class PrivacyContactsForUpdate {
	
	ArrayList<PrivacyContact> mySelf = new ArrayList<PrivacyContact>();
	ArrayList<PrivacyContact> myHouseholds = new ArrayList<PrivacyContact>();
	ArrayList<PrivacyContact> myFamily = new ArrayList<PrivacyContact>();
	
	public ArrayList<PrivacyContact> getMySelf() {
		return mySelf;
	}
	/**
	 * Getters hand out the live list and setters keep the caller's list itself, so edits on either
	 * side show up here; a null set makes the matching add throw NullPointerException.
	 */
	public void setMySelf(ArrayList<PrivacyContact> mySelf) {
		this.mySelf = mySelf;
	}
	public void addMySelf(PrivacyContact contact){
		mySelf.add(contact);
	}
	public ArrayList<PrivacyContact> getMyHouseholds() {
		return myHouseholds;
	}
	public void setMyHouseholds(ArrayList<PrivacyContact> myHouseholds) {
		this.myHouseholds = myHouseholds;
	}
	public void addMyHousehold(PrivacyContact contact){
		myHouseholds.add(contact);
	}
	public ArrayList<PrivacyContact> getMyFamily() {
		return myFamily;
	}
	public void setMyFamily(ArrayList<PrivacyContact> myFamily) {
		this.myFamily = myFamily;
	}
	public void addMyFamily(PrivacyContact contact){
		myFamily.add(contact);
	}
	
	
}

package com.obledor.smartphone;

import java.util.ArrayList;

/**
 * One field of a contact: a display label (name), its text (value) and the server field key
 * (type), such as "FirstName" or "Email1Address".
 */
public class ContactItem {

	private String name;
	private String value;
	private String type;
	/**
	 * "<flag>:<key>=<text>;<key>=<text>..." where flags 10 and 12 mean a choice list. Empty when
	 * the server sent none.
	 */
	private String displayType = "";
	private ArrayList<String> contactIds = new ArrayList<String>();
	private ArrayList<String> orgNames = new ArrayList<String>();
	/**
	 * Privacy permission: 1 visible, 1001 hidden.
	 */
	private int permission;
	private boolean modified;

	/**
	 * One choice of a choice list: the key is what gets stored, the value is what is shown.
	 */
	public class KeyValue {
		private String key;
		private String value;

		public KeyValue(String key, String value) {
			this.key = key;
			this.value = value;
		}

		public String getKey() {
			return key;
		}

		public String getValue() {
			return value;
		}
	}

	public ContactItem(String name, String value, String type) {
		this.name = name;
		this.value = value;
		this.type = type;
	}

	public ContactItem(String name, String value, String type, boolean actionable) {
		this(name, value, type);
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public String getDisplayType() {
		return displayType;
	}

	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}

	/**
	 * Returns the live list.
	 */
	public ArrayList<String> getContactIds() {
		return contactIds;
	}

	public void addContactId(String contactId) {
		contactIds.add(contactId);
	}

	/**
	 * Returns the live list, empty but never null.
	 */
	public ArrayList<String> getOrgNames() {
		return orgNames;
	}

	public void addOrgName(String orgName) {
		orgNames.add(orgName);
	}

	public int getPermission() {
		return permission;
	}

	public void setPermission(int permission) {
		this.permission = permission;
	}

	public boolean isModified() {
		return modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}
}

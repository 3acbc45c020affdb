/*
 * Holds one contact's details split into name, phone, email, address and other ContactItem lists,
 * plus the ids it stands for, its organization and a visibility flag, and serializes them to a
 * Contact XML element. toXML has two modes. The full form includes the org and each field's
 * display text. Projection mode writes only modified fields, each with just its type and
 * permission. Address items are keyed by type codes, which getBasicAddress and sortAddress use to
 * pick and order entries.
 */
package com.obledor.smartphone;

import java.util.ArrayList;
import java.util.List;

public class PrivacyContact {
	private String fullName;
	private String orgName;
	List<ContactItem> names;
	List<ContactItem> phones;
	List<ContactItem> emails;
	List<ContactItem> address;
	List<ContactItem> others;
	
	private ArrayList<String> contactIds;
	private boolean isVisible;
	
	public PrivacyContact()
	{
		names = new ArrayList<ContactItem>();
		phones = new ArrayList<ContactItem>();
		emails = new ArrayList<ContactItem>();
		address = new ArrayList<ContactItem>();
		others = new ArrayList<ContactItem>();
		
		contactIds = new ArrayList<String>();
	}
	
	public List<ContactItem> getNames() {
		return names;
	}
	public void addName(ContactItem name) {
		this.names.add(name);
	}
	public void setNames(List<ContactItem> names) {
		this.names = names;
	}
	public List<ContactItem> getPhones() {
		return phones;
	}
	public void addPhone(ContactItem phone) {
		this.phones.add(phone);
	}
	public void setPhones(List<ContactItem> phones) {
		this.phones = phones;
	}
	public List<ContactItem> getEmails() {
		return emails;
	}
	public void addEmail(ContactItem email) {
		this.emails.add(email);
	}
	public void setEmails(List<ContactItem> emails) {
		this.emails = emails;
	}
	public List<ContactItem> getAddress() {
		return address;
	}
	public void addAddress(ContactItem address) {
		this.address.add(address);
	}
	public void setAddress(List<ContactItem> address) {
		this.address = address;
	}
	
	/**
	 * Picks the first address value found in this order: HomeLabel, then 5009_f, then 5010_f; with
	 * none of these present it returns an empty string, never null.
	 */
	public String getBasicAddress() {
		ContactItem item = findAddressItem("HomeLabel");
		if (item != null)
			return item.getValue();
		
		item = findAddressItem("5009_f");
		if (item != null)
			return item.getValue();
		
		item = findAddressItem("5010_f");
		if (item != null)
			return item.getValue();
		
		return "";
	}
	
	/**
	 * Rebuilds the address list in a fixed type order and keeps only the first item of each of
	 * these six types, so items of any other type or repeated types are dropped. For example,
	 * items typed HomeLabel and 5009_f come out as 5009_f then HomeLabel.
	 */
	public void sortAddress() {
		List<ContactItem> list = new ArrayList<ContactItem>();
		
		ContactItem item = findAddressItem("5009_f");
		if (item != null)
			list.add(item);
		
		item = findAddressItem("5010_f");
		if (item != null)
			list.add(item);
		
		item = findAddressItem("5005_f");
		if (item != null)
			list.add(item);
		
		item = findAddressItem("5011_f");
		if (item != null)
			list.add(item);
		
		item = findAddressItem("5012_f");
		if (item != null)
			list.add(item);
		
		item = findAddressItem("HomeLabel");
		if (item != null)
			list.add(item);
		
		address = list;
	}
	
	/**
	 * Returns the first item whose type equals the given code, or null when none matches.
	 */
	private ContactItem findAddressItem(String type) {
		for (ContactItem item : address) {
			if (item.getType().equals(type)) {
				return item;
			}
		}
		
		return null;
	}
	
	public List<ContactItem> getOthers() {
		return others;
	}
	public void addOther(ContactItem other) {
		this.others.add(other);
	}
	public void setOthers(List<ContactItem> others) {
		this.others = others;
	}
	public ArrayList<String> getContactIds() {
		return contactIds;
	}
	public void setContactIds(ArrayList<String> contactIds) {
		this.contactIds = contactIds;
	}
	public void addContactId(String contactId) {
		this.contactIds.add(contactId);
	}
	public boolean isVisible() {
		return isVisible;
	}
	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	public String getOrgName() {
		return orgName;
	}
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getFullName() {
		return fullName;
	}
	
	public String toXML(boolean forProjection)
	{
		StringBuilder builder = new StringBuilder();

		// The name, visibility and ids are written in both modes; only the org element depends on
		// forProjection.
		builder.append("<Contact>");
		
		builder.append("<contactname>");
		builder.append(Utility.encodeBasicXML(getFullName()));
		builder.append("</contactname>");
		
		builder.append("<visible>");
		// Visibility is written as Yes or No rather than true or false.
		builder.append((this.isVisible)?"Yes":"No");
		builder.append("</visible>");
		
		builder.append("<contactids>");
		// Ids are joined with semicolons and are not XML-escaped.
		builder.append(arrayToSepList(getContactIds()));
		builder.append("</contactids>");
				
		if (forProjection == false)
		{
			builder.append("<org>");
			builder.append(Utility.encodeBasicXML(getOrgName()));
			builder.append("</org>");
		}

		// Lists are written in a fixed order (names, phones, emails, address, others), each in its
		// current list order, so calling sortAddress first changes the order of the address
		// output.
		for (ContactItem item : names)
		{
			addContactItemToXml(item, builder, forProjection);
		}
		
		for (ContactItem item : phones)
		{
			addContactItemToXml(item, builder, forProjection);
		}
		
		for (ContactItem item : emails)
		{
			addContactItemToXml(item, builder, forProjection);
		}
		
		for (ContactItem item : address)
		{
			addContactItemToXml(item, builder, forProjection);
		}
		
		for (ContactItem item : others)
		{
			addContactItemToXml(item, builder, forProjection);
		}
		
		builder.append("</Contact>");
		
		return (new String(builder));
	}
	
	/**
	 * Items keep their modified mark, so a second toXML call in projection mode, after a failed
	 * save, writes the same fields again.
	 */
	private void addContactItemToXml(ContactItem item, StringBuilder builder, boolean forProjection)
	{
		// Additional update properties
		if (forProjection == true)
		{
			if (item.isModified() == false)
				return;
		}

		builder.append("<field>");
		
		builder.append("<name>");
		// The type code goes in unescaped, while the display name below is escaped.
		builder.append(item.getType());
		builder.append("</name>");

		if (!forProjection)
		{	builder.append("<display>");
			builder.append(Utility.encodeBasicXML(item.getName()));
			builder.append("</display>");
		}
		
		builder.append("<permission>");
		builder.append(item.getPermission());
		builder.append("</permission>");
		
		builder.append("</field>");
	}
	
	/**
	 * Joins the strings with a semicolon between each pair, e.g. ["12","34"] becomes "12;34"; an
	 * empty list gives an empty string.
	 */
	private String arrayToSepList(ArrayList<String> data)
	{
		StringBuilder ids = new StringBuilder();
		for (String item : data)
		{
			if (ids.length() > 0)
				ids.append(";");
			ids.append(item);
		}
		return ids.toString();
	}
}

/*
 * Holds one selectable entry (a group, contact list, contact or family, per the OBJECT_TYPE
 * constants) along with saved owner details and runtime selection figures, and writes them as a
 * flat run of XML child elements. Callers fill the fields through the setters or one of the two
 * constructors. They then call toXML with a builder that already holds the opening tag of the
 * enclosing element. The count field is written as TotalSelected next to TotalSelectable, so the
 * pair reads as selected out of selectable.
 */
package com.obledor.smartphone;

public class ObjectNode 
{
	// Table values
	protected String objectId;
	protected String name;
	protected int objectType;
	protected int totalSelectable;
	public static final int OBJECT_TYPE_GROUP = 1;
	public static final int OBJECT_TYPE_CONTACT_LIST = 2;
	public static final int OBJECT_TYPE_CONTACT = 3;
	public static final int OBJECT_TYPE_FAMILY = 4;
	
	protected int contactType;
	public static final int CONTACT_TYPE_HOUSEHOLD = 241;
	
	public static final String PERFORM_SMS = "SMS";
	public static final String PERFORM_EMAIL = "eMail";
			
	// Saved values
	protected String username;
	protected String orgName;
	protected String orgUsername;
	
	// runtime values
	protected int count;
	protected int permission;
	
	// Constructors
	public ObjectNode()
	{
		username = null;
		orgName = null;
		orgUsername = null;
		count = 0;
		totalSelectable = 0;
		permission = 0;
	}
	
	/**
	 * count, totalSelectable and permission are not assigned here and keep Java's default of 0,
	 * the same values the no-arg constructor sets explicitly.
	 */
	public ObjectNode(String objectId, String name, 
			   		  int objectType, int contactType)
	{
		this.objectId = objectId;
		this.name = name;
		this.objectType = objectType;
		this.contactType = contactType;
		
		username = null;
		orgName = null;
		orgUsername = null;	
	}
	
	public String getObjectId() {
		return objectId;
	}
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getObjectType() {
		return objectType;
	}
	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public int getContactType() {
		return contactType;
	}

	public void setContactType(int contactType) {
		this.contactType = contactType;
	}
	public String getOrgName() {
		return orgName;
	}
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getOrgUsername() {
		return orgUsername;
	}
	public void setOrgUsername(String orgUsername) {
		this.orgUsername = orgUsername;
	}	
	
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}

	public int getTotalSelectable() {
		return totalSelectable;
	}
	public void setTotalSelectable(int totalSelectable) {
		this.totalSelectable = totalSelectable;
	}
	public int getPermission() {
		return permission;
	}
	public void setPermission(int permission) {
		this.permission = permission;
	}
	
	/**
	 * Appends child elements only, so the caller must supply the enclosing element. The text
	 * fields are XML-escaped. A null objectId is written as the text "null" and a null name as
	 * empty, while the three optional string fields are left out when null.
	 */
	public void toXML(StringBuilder builder)
	{
		builder.append("<ObjectId>");
		// objectId is appended as it is, not passed through encodeBasicXML like the other strings.
		builder.append(objectId);
		builder.append("</ObjectId>");
		
		builder.append("<Name>");
		builder.append(Utility.encodeBasicXML(name));
		builder.append("</Name>");
		
		builder.append("<ObjectType>");
		builder.append(objectType);
		builder.append("</ObjectType>");
		
		builder.append("<ContactType>");
		builder.append(contactType);
		builder.append("</ContactType>");
		
		// Each optional element is emitted only when its field is non-null, so an empty string
		// still produces an empty element.
		if (username != null)
		{
			builder.append("<Username>");
			builder.append(Utility.encodeBasicXML(username));
			builder.append("</Username>");
		}
		if (orgName != null)
		{
			builder.append("<OrgName>");
			builder.append(Utility.encodeBasicXML(orgName));
			builder.append("</OrgName>");		
		}
		if (orgUsername != null)
		{
			builder.append("<OrgUsername>");
			builder.append(Utility.encodeBasicXML(orgUsername));
			builder.append("</OrgUsername>");
		}
		builder.append("<TotalSelected>");
		builder.append(count);
		builder.append("</TotalSelected>");
		
		builder.append("<TotalSelectable>");
		builder.append(totalSelectable);
		builder.append("</TotalSelectable>");
		
		builder.append("<Permission>");
		builder.append(permission);
		builder.append("</Permission>");
	}
}

/*
 * Groups one organization's notifications for a user in a map keyed by the decimal string of each
 * notification id. addNotification puts by that key, so a second notification with the same id
 * replaces the first, and it does not call setOrg on the entry.
 */
package com.obledor.smartphone;

import java.util.HashMap;

public class OrgNotifications 
{
	protected String username;
	protected String orgName;
	HashMap<String, OrgNotification> notifications;

	public OrgNotifications()
	{
		notifications = new HashMap<String, OrgNotification>();
	}
	
	public OrgNotifications(String username, String orgName)
	{
		this.username = username;
		this.orgName = orgName;
		
		notifications = new HashMap<String, OrgNotification>();
	}
	
	/**
	 * Stores the given map itself, not a copy, so later changes through either reference are
	 * shared.
	 */
	public OrgNotifications(String username, String orgName, HashMap<String, OrgNotification> notifications)
	{
		this.username = username;
		this.orgName = orgName;
		this.notifications = notifications;
	}
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getOrgName() {
		return orgName;
	}
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
	public HashMap<String, OrgNotification> getNotifications() {
		return notifications;
	}
	public void setNotifications(HashMap<String, OrgNotification> notifications) {
		this.notifications = notifications;
	}

	public void addNotification(OrgNotification notification) 
	{
		this.notifications.put(String.valueOf(notification.getNotificationId()), notification);
	}
}

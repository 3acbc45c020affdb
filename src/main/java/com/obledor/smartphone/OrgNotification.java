/*
 * Describes one notification subject an organization offers, with the user's subscription flag and
 * a plan status, sound and vibrate setting per channel. The org field links back to the
 * OrgNotifications container, but only when setOrg is called. The accessors named Subject read and
 * write the notification fields: getSubjectName returns notificationName and getSubjectDesc
 * returns notificationDesc.
 */
package com.obledor.smartphone;

public class OrgNotification 
{	
	/**
	 * Plan status codes held in smsPlanStatus and emailPlanStatus; 0 means no plan.
	 */
	public static int PLAN_STATUS_ACTIVE = 1;
	public static int PLAN_STATUS_INACTIVE = 2;
	public static int PLAN_STATUS_SUSPENDED = 3;
	public static int PLAN_STATUS_NONE = 0;
	
	protected OrgNotifications org;
	protected int subjectId;
	protected String notificationName;
	protected String notificationDesc;
	/**
	 * Kept as a single string; nothing here splits or validates it.
	 */
	protected String contactIds;

	protected boolean isSubscribed;
	/**
	 * This id, as a decimal string, is the key OrgNotifications.addNotification stores the entry
	 * under.
	 */
	protected int notificationId;
	
	protected int smsPlanStatus;
	protected int smsSoundId;
	protected int emailPlanStatus;
	protected int emailSoundId;
	protected int vibrateId;
	
	/**
	 * Defaults both channels to an active plan with sound id -1; vibrateId, subjectId and
	 * notificationId stay at 0 and the strings stay null.
	 */
	public OrgNotification()
	{
		smsPlanStatus = PLAN_STATUS_ACTIVE;
		smsSoundId = -1;
		
		emailPlanStatus = PLAN_STATUS_ACTIVE;
		emailSoundId = -1;		
	}
	
	/**
	 * Copies every argument as given; org stays null until setOrg is called.
	 */
	public OrgNotification(int subjectId, String notificationName, String notificationDesc, String contactIds, 
						   boolean isSubscribed, int notificationId,
						   int smsPlanStatus, int smsSoundId, 
						   int emailPlanStatus, int emailSoundId,
						   int vibrateId)
	{
		this.subjectId = subjectId;
		this.notificationName = notificationName;
		this.notificationDesc = notificationDesc;
		this.contactIds = contactIds;
		this.isSubscribed = isSubscribed;
		this.notificationId = notificationId;
		
		this.smsPlanStatus = smsPlanStatus;
		this.smsSoundId = smsSoundId;
		this.emailPlanStatus = emailPlanStatus;
		this.emailSoundId = emailSoundId;
		this.vibrateId = vibrateId;
	}
	
	public OrgNotifications getOrg() {
		return org;
	}

	public void setOrg(OrgNotifications org) {
		this.org = org;
	}
	
	public int getSubjectId() {
		return subjectId;
	}
	public void setSubjectId(int subjectId) {
		this.subjectId = subjectId;
	}
	public String getSubjectDesc() {
		return notificationDesc;
	}
	public void setSubjectDesc(String subjectDesc) {
		this.notificationDesc = subjectDesc;
	}
	public String getContactIds() {
		return contactIds;
	}
	public void setContactIds(String contactIds) {
		this.contactIds = contactIds;
	}
	public boolean isSubscribed() {
		return isSubscribed;
	}
	public void setSubscribed(boolean isSubscribed) {
		this.isSubscribed = isSubscribed;
	}
	public int getNotificationId() {
		return notificationId;
	}
	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public String getSubjectName() {
		return notificationName;
	}

	public void setSubjectName(String subjectName) {
		this.notificationName = subjectName;
	}

	public int getSmsPlanStatus() {
		return smsPlanStatus;
	}

	public void setSmsPlanStatus(int smsPlanStatus) {
		this.smsPlanStatus = smsPlanStatus;
	}

	public int getSmsSoundId() {
		return smsSoundId;
	}

	public void setSmsSoundId(int smsSoundId) {
		this.smsSoundId = smsSoundId;
	}
	
	public int getEmailPlanStatus() {
		return emailPlanStatus;
	}

	public void setEmailPlanStatus(int emailPlanStatus) {
		this.emailPlanStatus = emailPlanStatus;
	}

	public int getEmailSoundId() {
		return emailSoundId;
	}

	public void setEmailSoundId(int emailSoundId) {
		this.emailSoundId = emailSoundId;
	}

	public int getVibrateId() {
		return vibrateId;
	}

	public void setVibrateId(int vibrateId) {
		this.vibrateId = vibrateId;
	}	
}

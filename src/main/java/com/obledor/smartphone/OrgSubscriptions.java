/*
 * Holds one organization's subscription state for a user: whether the service is paid, the details
 * of the current plan, a renewal hint and the list of plans on offer. It is a plain container
 * filled through setters. Nothing here derives one field from another or checks that the current
 * plan id appears in the plan list.
 */
package com.obledor.smartphone;

import java.util.ArrayList;
import java.util.List;

public class OrgSubscriptions 
{
	protected String username;
	protected String orgName;
	protected boolean isPaidService;
	
	protected int currentPlanStatus;
	/**
	 * Start and end are kept as raw long values; no conversion or ordering check happens here.
	 */
	protected long currentPlanStartDate;
	protected long currentPlanEndDate;
	protected int currentPlanId;
	protected String currentPlanName;
	protected String currentReferenceName;
	protected boolean suggestRenew;

	/**
	 * Starts as an empty list so addPlan works on a freshly built object.
	 */
	protected List<SubscriptionPlan> plans = new ArrayList<SubscriptionPlan>();
	
	public OrgSubscriptions()
	{
		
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
	
	public boolean isPaidService() {
		return isPaidService;
	}

	public void setPaidService(boolean isPaidService) {
		this.isPaidService = isPaidService;
	}
	
	public int getCurrentPlanStatus() {
		return currentPlanStatus;
	}
	public void setCurrentPlanStatus(int currentPlanStatus) {
		this.currentPlanStatus = currentPlanStatus;
	}
	public long getCurrentPlanStartDate() {
		return currentPlanStartDate;
	}
	public void setCurrentPlanStartDate(long currentPlanStartDate) {
		this.currentPlanStartDate = currentPlanStartDate;
	}
	public long getCurrentPlanEndDate() {
		return currentPlanEndDate;
	}
	public void setCurrentPlanEndDate(long currentPlanEndDate) {
		this.currentPlanEndDate = currentPlanEndDate;
	}
	public int getCurrentPlanId() {
		return currentPlanId;
	}
	public void setCurrentPlanId(int currentPlanId) {
		this.currentPlanId = currentPlanId;
	}
	public String getCurrentPlanName() {
		return currentPlanName;
	}
	public void setCurrentPlanName(String currentPlanName) {
		this.currentPlanName = currentPlanName;
	}
	
	public String getCurrentReferenceName() {
		return currentReferenceName;
	}
	public void setCurrentReferenceName(String currentReferenceName) {
		this.currentReferenceName = currentReferenceName;
	}
	
	public boolean isSuggestRenew() {
		return suggestRenew;
	}

	public void setSuggestRenew(boolean suggestRenew) {
		this.suggestRenew = suggestRenew;
	}

	public List<SubscriptionPlan> getPlan() {
		return plans;
	}
	/**
	 * Replaces the list reference itself, so later addPlan calls append to the caller's list;
	 * passing null makes addPlan throw a NullPointerException.
	 */
	public void setPlan(List<SubscriptionPlan> plan) {
		this.plans = plan;
	}
	public void addPlan(SubscriptionPlan plan)
	{
		plans.add(plan);
	}	
}

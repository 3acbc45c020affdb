package com.obledor.smartphone;

/**
 * One subscription plan an organisation offers. The reference name is the plan's product id in
 * the store.
 */
public class SubscriptionPlan {
	
	protected int planId;
	protected String planName;
	protected String referenceName;
	
	public void setPlanId(int planId) {
		this.planId = planId;
	}
	
	public void setPlanName(String planName) {
		this.planName = planName;
	}
	
	public void setReferenceName(String referenceName) {
		this.referenceName = referenceName;
	}
}

/*
 * Turns an XML reply that lists organizations, each with its current subscription plan and the
 * plans it offers, into a list of OrgSubscriptions in document order. The SAX handler raises a
 * flag when a known start tag opens. The next characters callback writes that text into the
 * current OrgSubscriptions or SubscriptionPlan and lowers the flag. Closing PLAN adds the current
 * plan to the current organization, and closing ORGANIZATION appends the organization to the list,
 * so ORGANIZATION must open before its plans.
 */
package com.obledor.smartphone.XML;

import android.util.Log;

import com.obledor.smartphone.MainApp;
import com.obledor.smartphone.OrgSubscriptions;
import com.obledor.smartphone.SubscriptionPlan;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OrgsSubscriptionsParser extends BaseMessagesParser {

	public OrgsSubscriptionsParser(String content) {
		super(content);
	}
	
	/**
	 * Returns a new list on each call. A number that fails to parse, for example a PLANID of "x",
	 * makes Integer.valueOf throw. That exception stops parsing and is logged only under
	 * MainApp.DEBUG, and the list comes back holding only the organizations already closed.
	 */
	public List<OrgSubscriptions> parse(){
		final List<OrgSubscriptions> orgsSubscriptionPlans = new ArrayList<OrgSubscriptions>();
		try {
			/** Handling XML */
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
				
			DefaultHandler handler = new DefaultHandler() {
					
				boolean bOrganizations = false;
				boolean bOrganization = false;
				boolean bUsername = false;
				boolean bOrgName = false;
				boolean bIsPaidService = false;
				boolean bCurrentPlanStatus = false;
				boolean bCurrentPlanStartDate = false;
				boolean bCurrentPlanEndDate = false;
				boolean bCurrentPlanId = false;
				boolean bCurrentPlanName = false;
				boolean bCurrentPlanReferenceName = false;
				boolean bSuggestRenew = false;
				boolean bSubscriptionPlans = false;
				boolean bSubscriptionPlan = false;
				boolean bSubscriptionPlanId = false;
				boolean bSubscriptionPlanName = false;
				boolean bSubscriptionPlanReferenceName = false;
					
				// The objects being filled; each is replaced on its ORGANIZATION or PLAN start tag
				// and is null until the first one.
				OrgSubscriptions currentOrgSubscriptionPlans = null;
				SubscriptionPlan currentSubscriptionPlan = null;
				
				// Matches tag names ignoring case and only raises flags and creates objects;
				// attributes are never read.
				@Override
				public void startElement(String uri, String localName,
						String qName, Attributes attributes)
						throws SAXException {
					if (qName.equalsIgnoreCase("ORGANIZATIONS")) {
						bOrganizations = true;
					}
					
					if (qName.equalsIgnoreCase("ORGANIZATION")) {
						bOrganization = true;
						currentOrgSubscriptionPlans = new OrgSubscriptions();
					}
					
					if (qName.equalsIgnoreCase("USERNAME")) {
						bUsername = true;
					}
					
					if (qName.equalsIgnoreCase("ORGNAME")) {
						bOrgName = true;
					}
					
					if (qName.equalsIgnoreCase("ISPAIDSERVICE")) {
						bIsPaidService = true;
					}
					
					if (qName.equalsIgnoreCase("CURRENTPLANSTATUS")) {
						bCurrentPlanStatus = true;
					}
					
					if (qName.equalsIgnoreCase("CURRENTPLANSTARTDATE")) {
						bCurrentPlanStartDate = true;
					}
					
					if (qName.equalsIgnoreCase("CURRENTPLANENDDATE")) {
						bCurrentPlanEndDate = true;
					}
					
					if (qName.equalsIgnoreCase("SUGGESTRENEW")) {
						bSuggestRenew = true;
					}
					
					if (qName.equalsIgnoreCase("CURRENTPLANID")) {
						bCurrentPlanId = true;
					}
					
					if (qName.equalsIgnoreCase("CURRENTPLANNAME")) {
						bCurrentPlanName = true;
					}
					
					if (qName.equalsIgnoreCase("CURRENTPLANREFERENCENAME")) {
						bCurrentPlanReferenceName = true;
					}
					
					if (qName.equalsIgnoreCase("PLANS")) {
						bSubscriptionPlans = true;
					}
						
					if (qName.equalsIgnoreCase("PLAN")) {
						bSubscriptionPlan = true;
						currentSubscriptionPlan = new SubscriptionPlan();
					}
					
					if (qName.equalsIgnoreCase("PLANID")) {
						bSubscriptionPlanId = true;
					}
					
					if (qName.equalsIgnoreCase("PLANNAME")) {
						bSubscriptionPlanName = true;
					}
					
					if (qName.equalsIgnoreCase("PLANREFERENCENAME")) {
						bSubscriptionPlanReferenceName = true;
					}
				}
	
				// Only the closing of ORGANIZATION and PLAN matters here, because field values
				// were already stored by characters. An organization is added once for each
				// ORGANIZATION element, duplicates included.
				@Override
				public void endElement(String uri, String localName, String qName)
						throws SAXException {
					
					if (qName.equalsIgnoreCase("ORGANIZATION")) {
						bOrganization = false;
						orgsSubscriptionPlans.add(currentOrgSubscriptionPlans);
					}
					
					if (qName.equalsIgnoreCase("PLAN")) {
						bSubscriptionPlans = false;
						currentOrgSubscriptionPlans.addPlan(currentSubscriptionPlan);
					}
					
				}
	
				// Each raised flag takes the first text chunk delivered after its start tag and is
				// then lowered, so a value split across several calls keeps only its first part.
				// For example <PLANID>7</PLANID> delivers "7" while bSubscriptionPlanId is set,
				// which gives setPlanId(7). A flag whose element has no text stays raised until
				// the next characters call, whichever element that text belongs to.
				@Override
				public void characters(char[] ch, int start, int length)
						throws SAXException {
					String strValue = new String(ch, start, length);
					
					if(bSubscriptionPlanReferenceName){
						bSubscriptionPlanReferenceName = false;
						currentSubscriptionPlan.setReferenceName(strValue);
					}
					
					if(bSubscriptionPlanName){
						bSubscriptionPlanName = false;
						currentSubscriptionPlan.setPlanName(strValue);
					}
					
					if(bSubscriptionPlanId){
						bSubscriptionPlanId = false;
						currentSubscriptionPlan.setPlanId(Integer.valueOf(strValue));
					}
					
					if (bCurrentPlanReferenceName){
						bCurrentPlanReferenceName = false;
						currentOrgSubscriptionPlans.setCurrentReferenceName(strValue);
					}
					
					if(bCurrentPlanName){
						bCurrentPlanName = false;
						currentOrgSubscriptionPlans.setCurrentPlanName(strValue);
					}
					
					if(bCurrentPlanId){
						bCurrentPlanId = false;
						currentOrgSubscriptionPlans.setCurrentPlanId(Integer.valueOf(strValue));
					}
					
					if(bSuggestRenew){
						bSuggestRenew = false;
						// Only the exact text "Yes" sets suggest-renew or paid-service to true;
						// any other text, including "yes", sets false.
						currentOrgSubscriptionPlans.setSuggestRenew("Yes".equals(strValue));
					}
					
					if(bCurrentPlanEndDate){
						bCurrentPlanEndDate = false;
						// Start and end dates are parsed as long and the other numeric fields as
						// int. Text with whitespace or a decimal point throws, which ends the
						// parse.
						currentOrgSubscriptionPlans.setCurrentPlanEndDate(Long.valueOf(strValue));
					}
					
					if(bCurrentPlanStartDate){
						bCurrentPlanStartDate = false;
						currentOrgSubscriptionPlans.setCurrentPlanStartDate(Long.valueOf(strValue));
					}
					
					if(bCurrentPlanStatus){
						bCurrentPlanStatus = false;
						currentOrgSubscriptionPlans.setCurrentPlanStatus(Integer.valueOf(strValue));
					}
					
					if(bIsPaidService){
						bIsPaidService = false;
						currentOrgSubscriptionPlans.setPaidService("Yes".equals(strValue));
					}
					
					if(bUsername){
						bUsername = false;
						currentOrgSubscriptionPlans.setUsername(strValue);
					}
					
					if(bOrgName){
						bOrgName = false;
						currentOrgSubscriptionPlans.setOrgName(strValue);
					}
					
					if(bSubscriptionPlan){
						bSubscriptionPlan = false;
					}
					
					if(bSubscriptionPlans){
						bSubscriptionPlans = false;
					}
					
					if(bOrganization){
						bOrganization = false;
					}
					
					if(bOrganizations){
						bOrganizations = false;
					}
				}
			};
			// Parses synchronously from getInputStream, and the handler appends to
			// orgsSubscriptionPlans as it goes.
			sp.parse(getInputStream(), handler);
			
		} catch (Exception e) {
			if(MainApp.DEBUG) Log.v("Com4Com","Cannot parse xml from server");
		}
		
		return orgsSubscriptionPlans;
	}
}

/*
 * Maps organization keys to their OrgNotifications, filled by OrgsNotificationsParser; parseXML
 * swaps in the parsed map whole, or returns false and keeps the prior map if parsing throws.
 */
package com.obledor.smartphone;

import com.obledor.smartphone.XML.OrgsNotificationsParser;

import java.util.HashMap;

public class OrgsNotifications 
{
	HashMap<String, OrgNotifications> orgsNotifications;
	
	public OrgsNotifications()
	{
		orgsNotifications = new HashMap<String, OrgNotifications>();
	}

	public HashMap<String, OrgNotifications> getOrgsNotifications() {
		return orgsNotifications;
	}
	
	public boolean parseXML(String xmlOut)
	{	
		boolean result = false;
		try
		{
			OrgsNotificationsParser parser = new OrgsNotificationsParser(xmlOut);
			orgsNotifications = parser.parse();
			
			result = true;
	    }
		catch(Exception ex)
		{	
		}
		
		return result;		
	}	
}

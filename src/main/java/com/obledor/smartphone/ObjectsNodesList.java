/*
 * Parses an XML reply through ObjectsNodesParser into a list of ObjectNode; on any exception
 * parseXML returns false and the previous list, possibly null, stays in place.
 */
package com.obledor.smartphone;

import com.obledor.smartphone.XML.ObjectsNodesParser;

import java.util.List;

public class ObjectsNodesList 
{
	List<ObjectNode> objects;

	public List<ObjectNode> getObjects() 
	{
		return objects;
	}
	
	public boolean parseXML(String xmlOut)
	{	
		boolean result = false;
		try
		{
			ObjectsNodesParser parser = new ObjectsNodesParser(xmlOut);
			objects = parser.parse();
			
			result = true;
	    }
		catch(Exception ex)
		{	
		}
		
		return result;		
	}
}

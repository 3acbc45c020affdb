// Stand-in replacement for the ksoap2 library, written for this project.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** A request: the method's namespace and name, and its parameters in the order added. */
public class SoapObject {
	final String namespace;
	final String name;
	final List<String> propertyNames = new ArrayList<String>();
	final List<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}
}

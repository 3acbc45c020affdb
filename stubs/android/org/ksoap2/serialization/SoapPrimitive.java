// Stand-in replacement for the ksoap2 library, written for this project.
package org.ksoap2.serialization;

/** The text of a reply element. */
public class SoapPrimitive {
	private final String value;

	SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}

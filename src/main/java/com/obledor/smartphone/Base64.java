package com.obledor.smartphone;

/**
 * Base64 text for attachments and images sent to the server, in one line with no wrapping.
 */
public class Base64 {

	public byte[] encode(byte[] data) {
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}
}

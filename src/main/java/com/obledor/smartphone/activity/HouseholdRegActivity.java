/*
 * Shows a household registration screen, where the first object node is the household itself and
 * the remaining nodes are its members. getDisplayedObjects fetches that first contact, puts its
 * address into the address view, and returns only the members for display. Server error replies
 * are turned into a toast or a session-expired handling.
 */
package com.obledor.smartphone.activity;

import android.widget.TextView;

import com.obledor.smartphone.Contact;
import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.ObjectNode;
import com.obledor.smartphone.ObjectsNodesList;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;
import com.obledor.smartphone.XML.ContactParser;

import java.util.List;

public class HouseholdRegActivity extends ContactsRegActivity {
	@Override
	public List<ObjectNode> getDisplayedObjects(ObjectsNodesList objectsNodesList) {
		List<ObjectNode> objects = objectsNodesList.getObjects();
		// With no nodes there is no household to load, so the empty list is returned unchanged.
		if (objects.size() == 0)
			return objects;
		//need to get the household data
		loadHouseholdContact(objects.get(0).getObjectId());
		// The household node is removed after its id is used, so it is not listed among the
		// members.
		objects.remove(0);
		return objects;
	}
	
	private void loadHouseholdContact(String contactId) {
		MessagingController controller = MessagingController.getInstance(getApplication());
		String resp = controller.getContact(contactId);
		// Skips the 12-character "success;xml=" prefix before decoding and parsing.
		if (resp.startsWith("success;xml=")) {
			String xmlScript = resp.substring(12);
			xmlScript = Utility.decodeXML(xmlScript);
			final ContactParser parser = new ContactParser(xmlScript);
			final Contact contact = parser.parse(contactId, getResources());
			// The address is set through runOnUiThread, so the view is updated on the UI thread
			// whichever thread loads the data.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateHousehold(contact);
				}	
			});
		}
		else {
			// A "no connection" reply is checked before "session expired"; any other failure shows
			// the general error.
			int index = resp.indexOf("no connection");
			if (index >= 0) {
				longToast(R.string.no_connection);
			}
			else {
				index = resp.indexOf("session expired");
				if (index >= 0)
					sessionExpired();
				else
					longToast(R.string.general_error);
			}
		}
	}
	
	private void updateHousehold(Contact contact) {
		((TextView) findViewById(R.id.address)).setText(contact.getBasicAddress());
	}

	@Override
	public int layoutNumber() {
		return R.layout.contacts_household;
	}


}

/*
 * Shows one contact's card. onCreate builds the navigation bar, then loadContact fetches the
 * contact on a worker thread behind a progress dialog. A reply starting "success;xml=" is
 * entity-decoded, parsed into a Contact and handed to showContact on the UI thread, which adds one
 * titled section per group of fields to mItems. Any other reply shows a toast or ends the session.
 */
package com.obledor.smartphone.activity;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obledor.smartphone.Contact;
import com.obledor.smartphone.ContactItem;
import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;
import com.obledor.smartphone.XML.ContactParser;

import java.util.List;

/**
 * Card of one contact, fetched from the server by the "contactId" extra and shown by sections.
 */
public class ContactActivity extends BaseActivity {

	private LinearLayout mItems;

	NavigationBar nb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which would otherwise make Android throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contact_view);

		LinearLayout main = (LinearLayout) findViewById(R.id.contact_view);

		nb = new NavigationBar(this);
		nb.setLeftBarButton(getResources().getString(R.string.back));
		nb.setRightBarButton(getResources().getString(R.string.home_action));
		nb.setBarTitle(getResources().getString(R.string.contact));
		nb.setNavigationBarListener(new NavigationBar.NavigationBarListener() {
			@Override
			public void OnNavigationButtonClick(int which) {
				if (which == NavigationBar.NAVIGATION_BUTTON_LEFT) {
					onBackPressed();
				} else if (which == NavigationBar.NAVIGATION_BUTTON_RIGHT) {
					onHome();
				}
			}
		});
		// Index 0 puts the bar above the layout's other children.
		main.addView(nb, 0);

		mItems = (LinearLayout) findViewById(R.id.contact_items);

		// Without any extras getExtras returns null and this throws, so the caller must pass
		// "contactId".
		loadContact(getIntent().getExtras().getString("contactId"));
	}

	private void loadContact(final String contactId) {
		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.loading),
				getResources().getString(R.string.please_wait));
		new Thread(new Runnable() {
			@Override
			public void run() {
				String resp = MessagingController.getInstance(getApplication()).getContact(contactId);
				// From API 17 on, a screen closed while the request ran stops here, so neither the
				// dialog nor the views of a destroyed activity are touched; older versions cannot
				// check this and carry on.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;
				dialog.dismiss();

				if (resp.startsWith("success;xml=")) {
					// 12 is the length of "success;xml=", so only the XML after the prefix is
					// decoded.
					String xmlScript = Utility.decodeXML(resp.substring(12));
					final Contact contact = new ContactParser(xmlScript).parse(contactId, getResources());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showContact(contact);
						}
					});
				} else if (resp.indexOf("no connection") >= 0) {
					longToast(R.string.no_connection);
				} else if (resp.indexOf("session expired") >= 0) {
					// sessionExpired toasts and then finishes the screen with RESULT_OK.
					sessionExpired();
				} else {
					longToast(R.string.general_error);
				}
			}
		}).start();
	}

	private void showContact(Contact contact) {
		((TextView) findViewById(R.id.contact_name)).setText(contact.getFullName());

		addSection(R.string.phones, contact.getPhones(), R.drawable.new_contacts_3_phone_number_icon);
		addSection(R.string.emails, contact.getEmails(), R.drawable.new_contacts_3_email_icon);
		// Called before getAddress so the address rows come out in the order sortAddress leaves
		// them.
		contact.sortAddress();
		addSection(R.string.addresses, contact.getAddress(), R.drawable.new_contacts_3_address_icon);
		addSection(R.string.others, contact.getOthers(), R.drawable.new_comment_icon);
	}

	/**
	 * Items with an empty value get no row, and a section with no rows is not shown.
	 */
	private void addSection(int titleId, List<ContactItem> items, int iconId) {
		// Stays null until the first item with text, so the title is added once and only above a
		// real row.
		TextView header = null;
		for (ContactItem item : items) {
			// The value must not be null, since length is called on it.
			if (item.getValue().length() == 0)
				continue;
			if (header == null) {
				header = new TextView(this);
				header.setText(titleId);
				// Padding is in pixels: 8 on the sides, 16 on top.
				header.setPadding(8, 16, 8, 0);
				mItems.addView(header);
			}
			// Passing mItems with attachToRoot false gives the row the parent's layout params
			// without adding it; addView below adds it.
			View row = getLayoutInflater().inflate(R.layout.contact_item, mItems, false);
			((ImageView) row.findViewById(R.id.icon)).setImageResource(iconId);
			((TextView) row.findViewById(R.id.title)).setText(item.getName());
			((TextView) row.findViewById(R.id.value)).setText(item.getValue());
			mItems.addView(row);
		}
	}
}

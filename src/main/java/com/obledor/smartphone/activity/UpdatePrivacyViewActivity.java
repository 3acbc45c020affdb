/*
 * Lets the user choose which fields of the current privacy contact, taken from MainApp, are
 * shared, and sends the choice to the server. refreshView builds a sectioned list:
 * SeparatedListAdapter places one header row before each non-empty category, and an ItemsAdapter
 * supplies that category's rows. Row checkboxes change each ContactItem's permission in place and
 * call setModified. The show-contact toggle changes the contact's visibility and rebuilds the
 * view. Saving serializes the contact on the UI thread and posts it from a worker thread; on
 * success the activity finishes with RESULT_CODE_NEED_REFRESH, and otherwise it shows a message
 * chosen from the reply text.
 */
package com.obledor.smartphone.activity;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.obledor.smartphone.ContactItem;
import com.obledor.smartphone.MainApp;
import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.PrivacyContact;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdatePrivacyViewActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Taken by reference from MainApp.getCurrentPrivacyContact. The toggle and the checkboxes
	 * change this object in place, and performSave serializes this same object.
	 */
	PrivacyContact contact;
	SeparatedListAdapter adapter;

	TextView mFullName;
	TextView mOrgName;
	ToggleButton mShowContactButton;
	ListView mItemsListView;
	TextView mHideContactExplanation;
	Button mSaveButton;
	/**
	 * Set by the toggle, by any checkbox change through setModified, and again after a failed
	 * save. onSave sends nothing while it is false.
	 */
	boolean modified = false;

	/**
	 * Values the checkboxes write into ContactItem permissions. isFieldVisible reads any positive
	 * value except PERMISSION_FIELD_HIDDEN as visible, so 1 means visible while 1001, 0 and
	 * negative values mean hidden.
	 */
	public final static int PERMISSION_FIELD_VISIBLE = 1;
	public final static int PERMISSION_FIELD_HIDDEN = 1001;
	/**
	 * Passed to setResult only after a successful save, before the activity finishes.
	 */
	public static final int RESULT_CODE_NEED_REFRESH = 101;

	NavigationBar nb;

	static public Intent actionUpdate(Context context) {
		return new Intent(context, UpdatePrivacyViewActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Utility.isRtl(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.update_privacy_view_main);

		LinearLayout layout = (LinearLayout) findViewById(R.id.update_privacy_view_main);

		nb = new NavigationBar(this);
		nb.setBarTitle(getResources().getString(R.string.contact));
		nb.setRightBarButton(getResources().getString(R.string.home_action));
		NavigationBar.NavigationBarListener l = new NavigationBar.NavigationBarListener() {
			@Override
			public void OnNavigationButtonClick(int which) {
				switch (which) {
				case NavigationBar.NAVIGATION_BUTTON_RIGHT:
					onHome();
					break;
				}
			}
		};

		nb.setNavigationBarListener(l);

		// Inserted at index 0 so the bar sits above every view inflated from the layout.
		layout.addView(nb, 0);

		mOrgName = (TextView) findViewById(R.id.privacy_orgname);
		mShowContactButton = (ToggleButton) findViewById(R.id.privacy_show_contact);
		mShowContactButton.setOnClickListener(this);

		mSaveButton = (Button) findViewById(R.id.button);

		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSave();
			}
		});

		mHideContactExplanation = (TextView) findViewById(R.id.privacy_nocontact_exaplain1);

		// Restore the PrivacyContact
		MainApp app = (MainApp) getApplication();
		// Must be assigned before refreshView, which dereferences contact straight away.
		contact = app.getCurrentPrivacyContact();

		mItemsListView = (ListView) findViewById(R.id.update_privacy_items_list);
		refreshView();
	}

	/**
	 * Called from onCreate and after each toggle tap. It builds a new SeparatedListAdapter on
	 * every visible pass, so sections added by earlier calls are not repeated.
	 */
	private void refreshView() {
		boolean isRtl = Utility.isRtl(this);

		nb.setBarTitle(getResources().getString(R.string.contact));
		mOrgName.setText(contact.getOrgName());
		mShowContactButton.setChecked(contact.isVisible());

		if (contact.isVisible()) {
			mItemsListView.setVisibility(View.VISIBLE);
			mHideContactExplanation.setVisibility(View.GONE);
			adapter = new SeparatedListAdapter(this, isRtl);

			String fullName = contact.getFullName();

			// turn whitespace into new-line characters
			fullName = fullName.replace(' ', '\n');

			TextView fullNameView = (TextView) findViewById(R.id.full_name);
			fullNameView.setText(fullName);

			// Only non-empty categories get a section, so a header never appears without rows
			// beneath it.
			if (contact.getPhones().size() > 0) {
				adapter.addSection(getResources().getString(R.string.phones),
						new ItemsAdapter(this, contact.getPhones(), isRtl));
			}

			if (contact.getEmails().size() > 0) {
				adapter.addSection(getResources().getString(R.string.emails),
						new ItemsAdapter(this, contact.getEmails(), isRtl));
			}

			if (contact.getAddress().size() > 0) {
				// The addresses are sorted before the list is given to the adapter, so their rows
				// appear in sorted order.
				contact.sortAddress();
				adapter.addSection(getResources()
						.getString(R.string.addresses), new ItemsAdapter(this,
						contact.getAddress(), isRtl));
			}

			if (contact.getOthers().size() > 0) {
				adapter.addSection(getResources().getString(R.string.others),
						new ItemsAdapter(this, contact.getOthers(), isRtl));
			}

			mItemsListView.setAdapter(adapter);

		} else {
			// When the contact is hidden, the list is hidden and the explanation is shown. The
			// previous adapter is kept but cannot be seen.
			mItemsListView.setVisibility(View.GONE);
			mHideContactExplanation.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.privacy_show_contact:
			modified = true;
			// The toggle's new state is copied into the contact before the rebuild, so refreshView
			// takes the branch that matches it.
			contact.setVisible(mShowContactButton.isChecked());
			refreshView();
		}
	}

	protected void onCancel() {
		finish();
	}

	public void setModified() {
		modified = true;
	}

	private void onSave() {
		if (modified)
			performSave();
	}

	private void performSave() {

		// The dialog is shown on the UI thread, and the worker thread dismisses it when the reply
		// arrives.
		final ProgressDialog dialog = ProgressDialog.show(this, getResources()
				.getString(R.string.loading), getResources().getString(
				R.string.please_wait));

		// The XML is built on the UI thread before the worker starts. The flag is cleared now, so
		// another tap sends again only after a further change or a failed save.
		final String xmlContacts = contact.toXML(true);
		modified = false;

		new Thread(new Runnable() {
			public void run() {

				Application app = getApplication();
				MessagingController controller = MessagingController.getInstance(app);
				final String result = controller.updatePrivacy(xmlContacts);

				// isDestroyed exists only from API 17. On older versions the dialog is always
				// dismissed.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
						&& isDestroyed()) {
					// if the activity already destroyed, do nothing, just keep
					// dialog
				} else {
					dialog.dismiss();
				}

				// The changed fields stay marked, so after a failed save the next tap sends them
				// again.
				if (!result.startsWith("success"))
					modified = true;

				// The reply is matched by text. A "success" prefix finishes the activity. Other
				// replies are checked in this order: "no connection", "no_permission", "session
				// expired", and then the general error.
				if (result.startsWith("success")) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The result is set before finish so that the caller receives
							// RESULT_CODE_NEED_REFRESH.
							setResult(RESULT_CODE_NEED_REFRESH);
							finish();
						}
					});
				} else if (result.indexOf("no connection") >= 0) {
					longToast(R.string.no_connection);
				} else if (result.indexOf("no_permission") >= 0) {
					longToast(R.string.update_no_permission);
				}

				else if (result.indexOf("session expired") >= 0) {
					sessionExpired();
				} else {
					// anything else
					longToast(R.string.general_error);
				}
			}
		}).start();

	}

	/*
	 * This Adapter will mantain 2 lists one for items and one for Headers. This
	 * lets me use getView, and always have access to the information about the
	 * views.
	 */
	public class SeparatedListAdapter extends BaseAdapter {

		/**
		 * Keyed by header title. LinkedHashMap keeps insertion order, and that order is the row
		 * order. headers holds the same titles in the same order so that getView can find a title
		 * by section index. The two stay aligned only while titles are distinct.
		 */
		public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
		public final ArrayList<String> headers = new ArrayList<String>();

		public final static int TYPE_SECTION_HEADER = 0;
		private boolean isRtl = false;

		public SeparatedListAdapter(Context context, boolean isRtl) {
			this.isRtl = isRtl;
		}

		public void addSection(String section, Adapter adapter) {
			headers.add(section);
			sections.put(section, adapter);

		}

		/**
		 * Each section takes its item count plus one header row. Example with 2 phones and 1
		 * email: positions 0 to 2 are the phones section (size 3), and position 4 becomes 1 in the
		 * emails section, which gives email item 0. A position past the end returns null.
		 */
		public Object getItem(int position) {
			for (Object section : sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				// check if position inside this section
				if (position == 0)
					return section;
				if (position < size)
					return adapter.getItem(position - 1);

				// otherwise jump into next section
				position -= size;
			}
			return null;
		}

		/**
		 * With 2 phones and 1 email this returns 3 + 2 = 5.
		 */
		public int getCount() {
			// total together all sections, plus one for each section header
			int total = 0;
			for (Adapter adapter : sections.values())
				total += adapter.getCount() + 1;
			return total;
		}

		@Override
		public int getViewTypeCount() {
			// assume that headers count for one, then total all sections
			int total = 1;
			for (Adapter adapter : sections.values())
				total += adapter.getViewTypeCount();
			return total;
		}

		@Override
		public int getItemViewType(int position) {
			// Section types are offset by the ranges of earlier sections. With two single-type
			// ItemsAdapters, phone rows get type 1 and email rows get type 2, which stays below
			// getViewTypeCount of 3.
			int type = 1;
			for (Object section : sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;

				// check if position inside this section
				if (position == 0)
					return TYPE_SECTION_HEADER;
				if (position < size)
					return type + adapter.getItemViewType(position - 1);

				// otherwise jump into next section
				position -= size;
				type += adapter.getViewTypeCount();
			}
			// Returned only for a position beyond getCount.
			return -1;
		}

		public boolean areAllItemsSelectable() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			// Headers are not enabled, so only field rows respond to clicks.
			return (getItemViewType(position) != TYPE_SECTION_HEADER);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Counts sections as the loop passes them, so that headers.get(sectionnum) returns the
			// title of the section the position falls in.
			int sectionnum = 0;
			for (Object section : sections.keySet()) {
				Adapter adapter = sections.get(section);
				int size = adapter.getCount() + 1;
				if (position == 0) {
					// A new header view is inflated on every call, and convertView is not reused
					// for headers.
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
					View headerView = inflater
							.inflate(
									R.layout.update_privacy_view_item_header,
									null);
					String headerText = headers.get(sectionnum);

					if (headerText != null) {
						TextView headerTitleView = (TextView) headerView
								.findViewById(R.id.update_privacy_view_item_title);
						if (headerTitleView != null)
							headerTitleView.setText(headerText);

						ImageView headerIconView = (ImageView) headerView
								.findViewById(R.id.header_icon);
						headerIconView.setVisibility(View.VISIBLE);

						// The icon is picked by comparing the title with the same resource strings
						// refreshView used as section titles. A title that matches none of them
						// keeps the image from the layout.
						if (headerText.equals(getResources().getString(
								R.string.phones)))
							headerIconView
									.setImageDrawable(getResources()
											.getDrawable(
													R.drawable.new_contacts_3_phone_number_icon));

						if (headerText.equals(getResources().getString(
								R.string.emails)))
							headerIconView
									.setImageDrawable(getResources()
											.getDrawable(
													R.drawable.new_contacts_3_email_icon));

						if (headerText.equals(getResources().getString(
								R.string.addresses)))
							headerIconView.setImageDrawable(getResources()
									.getDrawable(
											R.drawable.new_contacts_3_address_icon));

						if (headerText.equals(getResources().getString(
								R.string.others)))
							headerIconView
									.setImageDrawable(getResources()
											.getDrawable(
													R.drawable.new_comment_icon));
					}

					return headerView;

				}
				// Item rows are handed to the section's adapter with the position made relative to
				// that section.
				if (position < size)
					return adapter.getView(position - 1, convertView, parent);

				// otherwise jump into next section
				position -= size;
				sectionnum++;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The id is simply the overall list position, header rows included.
			return position;
		}
	}

	/*
	 * Logic for the main contact list layout
	 */
	public class ItemsAdapter extends ArrayAdapter<ContactItem> {
		/**
		 * The same list is passed to the superclass. getView reads rows from this reference.
		 */
		public List<ContactItem> items;
		private UpdatePrivacyViewActivity ctx;
		private boolean isRtl = false;

		public ItemsAdapter(UpdatePrivacyViewActivity context,
				List<ContactItem> objects, boolean isRtl) {
			super(context, R.layout.update_privacy_view_item_details, objects);
			this.items = objects;
			this.isRtl = isRtl;
			this.ctx = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactItem item = items.get(position);
			// A new row view is inflated on every call, so each visible row gets a fresh checkbox
			// and listener.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View itemView = inflater.inflate(
					R.layout.update_privacy_view_item_details, null);

			if (item != null) {
				String itemName = item.getName();
		 
				TextView itemNameView = (TextView) itemView
						.findViewById(R.id.field_name);
				if (itemNameView != null)
					itemNameView.setText(itemName);
				
				CheckBox checkBox = (CheckBox) itemView
						.findViewById(R.id.field_is_visible);
				
				// Aqui vamos a configurar el valor del checkbox
				checkBox.setChecked(isFieldVisible(item.getPermission()));
				// seteamos el listener
				checkBox.setOnCheckedChangeListener(new OnItemCheckedChangeListener(item, ctx));
				
			}
			
			return itemView;

		}

		/**
		 * permission 1 gives true, while 1001, 0 and -1 give false.
		 */
		private boolean isFieldVisible(int permission) {
			if (permission > 0 && permission != PERMISSION_FIELD_HIDDEN)
				return true;
			return false;
		}
		
		private class OnItemCheckedChangeListener implements
				CompoundButton.OnCheckedChangeListener {
			private ContactItem item;
			private UpdatePrivacyViewActivity ctx;

			OnItemCheckedChangeListener(ContactItem item,
					UpdatePrivacyViewActivity ctx) {
				this.item = item;
				this.ctx = ctx;
			}

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Si es verdadero asignamos el 1 que la haria visible
				if (isChecked) {
					// Checked writes 1 and unchecked writes 1001, which are the two values
					// isFieldVisible tells apart.
					item.setPermission(PERMISSION_FIELD_VISIBLE);
				} else {
					item.setPermission(PERMISSION_FIELD_HIDDEN);
				}
				
				// Cambiamos marcamos como modificado el item
				item.setModified(true);
				// Marcamos la actividad como modificada
				ctx.setModified();
			}
		}
	}
}

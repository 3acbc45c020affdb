/*
 * Shows one contact, received as XML in the launching intent, and lets the user edit and save it.
 * onCreate parses the XML into a Contact, and refreshView lists its items in titled sections
 * (phones, emails, addresses, others) through a SeparatedListAdapter that wraps one ItemsAdapter
 * per section. The Edit/Save button flips inEdit and rebuilds the list, so rows switch between
 * plain text and editors. In edit mode, EditText and Spinner listeners write straight into the
 * shared ContactItem objects and set modified. Saving serializes the contact, sends it on a
 * background thread, and on a success reply returns the decoded XML with RESULT_CODE_NEED_REFRESH.
 */
package com.obledor.smartphone.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obledor.smartphone.Contact;
import com.obledor.smartphone.ContactItem;
import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.Preferences;
import com.obledor.smartphone.R;
import com.obledor.smartphone.ServerStore;
import com.obledor.smartphone.Utility;
import com.obledor.smartphone.XML.UpdateContactParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * View for Contact details 
 */
public class UpdateContactViewActivity extends BaseActivity {
	/**
	 * Result code passed to setResult only after the server reports success, together with the
	 * RESULT_XML extra.
	 */
	public static final int RESULT_CODE_NEED_REFRESH = 101;
    /**
     * Extra key holding the server's reply XML after entity decoding in performSave.
     */
    public static final String RESULT_XML = "resultXml";

	NavigationBar nb;
	/**
	 * inEdit is read by ItemsAdapter.getView on every rebuild to pick widgets; modified is set by
	 * the row listeners and is the only gate on performSave.
	 */
	boolean inEdit = false;
	boolean modified = false;

	Button mEditSaveButton;
	ListView mItemsListView;
	/**
	 * Parsed once in onCreate; the same instance is mutated by the row listeners and later
	 * serialized with toXML(true) for saving.
	 */
	Contact contact;
	SeparatedListAdapter adapter;

	public static final String ITEM_CONTACT_XML = "contactXml";

    /**
     * The contact travels as XML text produced by toXML(false); onCreate turns it back into a
     * Contact with UpdateContactParser.
     */
    public static Intent actionUpdate(Context context, Contact contact) {
		Intent i = new Intent(context, UpdateContactViewActivity.class);
		i.putExtra(ITEM_CONTACT_XML, contact.toXML(false));
		return i;
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, so this call
		// must stay above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.update_contact_view_main);
	
		LinearLayout mainLinearLayout = (LinearLayout) findViewById(R.id.update_contact_view_main);
		
		// add Navigation bar
		nb = new NavigationBar(this);
		
		nb.setLeftBarButton(this.getResources().getString(R.string.back));
		nb.setRightBarButton(this.getResources().getString(R.string.home_action));
		
		nb.setBarTitle(this.getResources().getString(R.string.contact));

		NavigationBar.NavigationBarListener nb_l = new NavigationBar.NavigationBarListener() {

			
			public void OnNavigationButtonClick(int which) {

				// 0 = left button, 1 = right button
				if (which == NavigationBar.NAVIGATION_BUTTON_LEFT) {
					onBackPressed();
				} else if (which == NavigationBar.NAVIGATION_BUTTON_RIGHT) {
					onHome();
				}  
			}
		};

		nb.setNavigationBarListener(nb_l);
		
		// Index 0 places the bar above every child already in the inflated layout.
		mainLinearLayout.addView(nb,0);
		
		
        Bundle extras = getIntent().getExtras();
        // Assumes the intent carries the ITEM_CONTACT_XML extra, as built by actionUpdate.
        String contactXml = extras.getString(ITEM_CONTACT_XML);
        
        UpdateContactParser cp = new UpdateContactParser(contactXml);
        this.contact = cp.parse();
		
	    mItemsListView = (ListView) findViewById(R.id.update_contact_items_list);
	    
	    mEditSaveButton = (Button) findViewById(R.id.edit_button);
	    mEditSaveButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onEditOrSave();
			}
		});

	    
	    // Draws the list for the first time in view mode, since inEdit starts false.
	    refreshView();
	}

    /**
     * Builds a brand-new adapter tree on each call, which is how a change of inEdit reaches the
     * rows; it is called from onCreate, onEditOrSave and onBackPressed.
     */
    private void refreshView() {
    	boolean isRtl = (ServerStore.getLang(Preferences.getPreferences(this)).equals("HE"));
    	
	    String fullName = contact.getFullName();
	    nb.setBarTitle(fullName);

		adapter = new SeparatedListAdapter(this, isRtl);

	    // Names are not a list section; they fill the fixed first and last name views instead.
	    if(contact.getNames().size() > 0){
	    	addNameText(contact.getNames());
	    }	    
	    
		if(contact.getPhones().size() > 0){
			adapter.addSection(this.getResources().getString(R.string.phones), new ItemsAdapter(this, contact.getPhones(), isRtl));
		}
		
		if(contact.getEmails().size() > 0){
			adapter.addSection(this.getResources().getString(R.string.emails), new ItemsAdapter(this, contact.getEmails(), isRtl));
		}
		
		if(contact.getAddress().size() > 0){
			// Sorts the address items in place before the adapter captures the list.
			contact.sortAddress();
			adapter.addSection(this.getResources().getString(R.string.addresses), new ItemsAdapter(this, contact.getAddress(), isRtl));
		}
		
		if(contact.getOthers().size() > 0){
			adapter.addSection(this.getResources().getString(R.string.others), new ItemsAdapter(this, contact.getOthers(), isRtl));
		}
		
		mItemsListView.setAdapter(adapter); 	
	}

	
	 /**
	  * Writes the first entry into firstName and, if present, the second into LastName; the caller
	  * must pass a non-empty list, because get(0) throws on an empty one.
	  */
	 public void addNameText(List<ContactItem> names){
			String firstName = names.get(0).getValue();
			TextView firstView = (TextView) findViewById(R.id.firstName);
			if (firstView != null) {
				firstView.setText(firstName);
			}
			
			//set last name
			if(names.size() > 1){
				String lastName = names.get(1).getValue();
				TextView lastView = (TextView) findViewById(R.id.LastName);
				if (lastView != null) {
					lastView.setText(lastName);
				}
			}			
		}	
	
	
	/**
	 * Renders one section's ContactItems, choosing read-only text, an EditText or a Spinner from
	 * inEdit and the item's display type.
	 */
	public class ItemsAdapter extends ArrayAdapter<ContactItem> {
		public List<ContactItem> items;
		private boolean isRtl = false;
		private UpdateContactViewActivity ctx;

		public ItemsAdapter(UpdateContactViewActivity ctx, List<ContactItem> items, boolean isRtl) {
			super(ctx, R.layout.update_contact_view_item_details, items);
			this.items = items;
			this.isRtl = isRtl;
			this.ctx = ctx;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ContactItem item = items.get(position);
	        // In view mode, an item with no org names and an empty value is hidden behind a GONE
	        // placeholder, because an adapter must still return a view for that position. In edit
	        // mode the row stays visible so it can be filled in.
	        if(!inEdit && (item.getOrgNames().size() == 0) && (item.getValue().length() == 0)){
	        	// item without org and without value, not in edit mode: hide it.
	        	View v = new View(ctx);
	        	v.setVisibility(View.GONE);
	        	return v;
	        }
			// A fresh row is inflated on every call and convertView is ignored, so each watcher or
			// spinner listener lands on a new widget rather than piling up on a recycled one.
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = vi.inflate(R.layout.update_contact_view_item_details, null);

			// set data
			if (item != null) {
				String title = item.getName();
				TextView titleView = (TextView) view.findViewById(R.id.title);
				if (titleView != null) {
					titleView.setText(title);
				}
				
				ImageView iv_icon = (ImageView) view.findViewById(R.id.icon);
				// The icon stays hidden unless the value is non-empty and the type matches one of
				// the lists below.
				iv_icon.setVisibility(View.INVISIBLE);				
				
				if(item.getValue().length() >0){
					
					// set icon for email
					if (  item.getType().equals("Email1Address") ||
						  item.getType().equals("Email2Address") || 
						  item.getType().equals("EmailAddressBusiness") ||
						  item.getType().equals("EmailAddressHome") ||
						  item.getType().equals("EmailAddressOther")
						){
						iv_icon.setVisibility(View.VISIBLE);
						iv_icon.setImageResource(R.drawable.new_contacts_3_email_icon);
					}
					
					// set icon for phone
					if (   item.getType().equals("HomeTelephoneNumber") ||
						   item.getType().equals("MobileTelephoneNumber") ||
						   item.getType().equals("AssistantTelephoneNumber") ||
						   item.getType().equals("BusinessTelephoneNumber") ||
						   item.getType().equals("CompanyMainTelephoneNumber") ||
						   item.getType().equals("Mobile2BusinessTelephoneNumber")
						){
						iv_icon.setVisibility(View.VISIBLE);
						iv_icon.setImageResource(R.drawable.new_contacts_3_phone_number_icon);
					}
					
					// set icon for address
					if (   item.getType().equals("HomeLabel") ||
						   item.getType().equals("BusinessAddressCity") ||
						   item.getType().equals("5011_f") ||
						   item.getType().equals("HomeAddressRoom") ||
						   item.getType().equals("5009_f") ||
						   item.getType().equals("5010_f") ||
						   item.getType().equals("5005_f") ||
						   item.getType().equals("OfficeLocation") ||
						   item.getType().equals("BusinessAddressCountry") ||
						   item.getType().equals("BusinessAddressExtended") ||
							item.getType().equals("BusinessAddressStreet")
							
						){
						iv_icon.setVisibility(View.VISIBLE);
						iv_icon.setImageResource(R.drawable.new_contacts_3_address_icon);
					}							
					
					// set icon for other
					if (   item.getType().equals("Description") ||
						   item.getType().equals("Subject") ||
						   item.getType().equals("Language") ||
						   item.getType().equals("Hobby") ||
						   item.getType().equals("Title") ||
						   item.getType().equals("OtherLabel") ||
						   item.getType().equals("Body")
						   
						){
						iv_icon.setVisibility(View.VISIBLE);
						iv_icon.setImageResource(R.drawable.new_comment_icon);
					}					
				}
				
				
				
				// show orgNames
				TextView orgsText = (TextView) view.findViewById(R.id.orgs);
				if (orgsText != null) {
					orgsText.setVisibility(View.VISIBLE);
					ArrayList<String> orgNames =  item.getOrgNames();
					// Org names are joined one per line, for example ["A","B"] becomes "A\nB".
					// They are skipped for FirstName and LastName types, and the view is hidden
					// when none apply.
					if (orgNames.size() > 0 && !(item.getType().equals("FirstName") || item.getType().equals("LastName")) ) {
						StringBuilder sb = new StringBuilder();
						for (String s : orgNames) {
							if (sb.length() > 0) {
								sb.append("\n");
							}
							sb.append(s);
						}
						orgsText.setText(sb.toString());
					}
					else{
						orgsText.setVisibility(View.GONE);
					}
				}

				//field value				
				String value = item.getValue();				
				
				// Check for display type
				//--- Build the spinner values  			
				String displayTypeData = item.getDisplayType();
	            // The display type may start with "flag:"; the text before the colon must parse as
	            // an integer. With no colon, the flag stays 0 and the value is shown as plain
	            // text.
	            int recordFlagStart = displayTypeData.indexOf(":");
	            int recordFlag = 0;   
	            List<ContactItem.KeyValue> kvList = null;
	            int selectIndex = -1;
	            
	            if (recordFlagStart >= 0) {
	               recordFlag = Integer.parseInt(displayTypeData.substring(0, recordFlagStart));
	               
	               /* if display type equals to 10 or 12 then spinner should be shown with values */
	               
	               if( (recordFlag == 10) || (recordFlag == 12)){
	            	 // Values for the spinner come from the display type, separated by a semicolon.
		               kvList = new ArrayList<ContactItem.KeyValue>();
		              	// Remove the record flag from the display type.
		              	++recordFlagStart;
		              	displayTypeData = displayTypeData.substring(recordFlagStart);
		               String[] comboArray = displayTypeData.split(";");
		               int i = 0;
	                 for(String paramPair : comboArray) {
	                     int equalIndex = paramPair.indexOf("=");
	                     ContactItem.KeyValue kv = null;
	                     if(equalIndex <0){
	                         // A pair without "=" uses the same text as both key and displayed
	                         // value.
	                         kv = item.new KeyValue(paramPair,paramPair);
	                     }
	                     else{
	                         kv = item.new KeyValue(paramPair.substring(0, equalIndex),paramPair.substring(equalIndex+1));
	                     }
	                     kvList.add(kv);
	                      
	                     // show the proper value
	                     if(kv.getKey().equals(value)){
	                         value = kv.getValue(); // show value rather then key
	                         selectIndex = i;
	                     }
	                     i++;
	                 }
	               }
	            }
	            
	            TextView valueView = (TextView) view.findViewById(R.id.value);
				EditText valueEditView = (EditText) view.findViewById(R.id.edit_value);
				Spinner valueSpinnerView = (Spinner) view.findViewById(R.id.spinner_value);
				
	            
	            // All three widgets are hidden first, and then exactly one is shown for edit mode.
	            if(inEdit){
					valueView.setVisibility(View.GONE);
					valueEditView.setVisibility(View.GONE);	
					valueSpinnerView.setVisibility(View.GONE);
					if( (recordFlag == 10) || (recordFlag == 12)){
						valueSpinnerView.setVisibility(View.VISIBLE);
						ArrayList<String> choices = new ArrayList<String>();
						// A blank choice at position 0 stands for "no value", shifting every real
						// choice up by one. selectIndex -1 (no match) selects the blank, and
						// selectIndex 1 selects position 2.
						choices.add(" ");
						for (ContactItem.KeyValue keyValue : kvList) {
							choices.add(keyValue.getValue());
						}
					 
						ArrayAdapter<String> dataAdapter =  new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, choices); 
						dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						valueSpinnerView.setAdapter(dataAdapter);
						valueSpinnerView.setSelection(selectIndex+1);
						// The listener maps positions back to keys; its equality check keeps a
						// selection matching the stored key from counting as a change.
						valueSpinnerView.setOnItemSelectedListener(new CustomOnItemSelectedListener(item,ctx,kvList));
					}
					else{
						valueEditView.setVisibility(View.VISIBLE);	
						// The text is set before the watcher is attached, so the initial fill does
						// not mark the contact modified.
						valueEditView.setText(value);
						valueEditView.addTextChangedListener(new EditTextWatcher(item,ctx));
					}
				}
				else{
					valueView.setVisibility(View.VISIBLE);
					// In view mode, choice-list items show the display text chosen in the loop
					// above, not the stored key.
					valueView.setText(value);	
					valueEditView.setVisibility(View.GONE);
					valueSpinnerView.setVisibility(View.GONE);
				}				
			}
			return view;
		}
	}
	
	/**
	 * Stores the key, not the label, for a Spinner choice: position 0 (the blank entry) stores "",
	 * and position n stores kvList[n-1].getKey().
	 */
	public class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		ContactItem item;
		UpdateContactViewActivity ctx;
		List<ContactItem.KeyValue> kvList;
		
		public CustomOnItemSelectedListener(ContactItem item, UpdateContactViewActivity ctx, List<ContactItem.KeyValue> kvList){
			this.item = item;
			this.ctx = ctx;
			this.kvList = kvList;
		}
		
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			String val = "";
			if(pos > 0){
				val = kvList.get(pos-1).getKey();
			}
			
			// Only a real change of value marks the activity modified.
			if(!val.equals(item.getValue())){
				item.setValue(val);
				ctx.setModified();
			}		
			
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}

	}	
	
	public class EditTextWatcher implements TextWatcher {

		ContactItem item;
		UpdateContactViewActivity ctx;
		
		public EditTextWatcher(ContactItem item, UpdateContactViewActivity ctx){
			this.item = item;
			this.ctx = ctx;
		}
		
		/**
		 * Copies the whole edited text into the item after each edit; unchanged text leaves
		 * modified untouched.
		 */
		public void afterTextChanged(Editable s) {
			if(!s.toString().equals(item.getValue())){
				item.setValue(s.toString());
				ctx.setModified();
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}		
	}	
	

	
	/**
	 * Flattens the sections into one list, each header followed by its adapter's rows. The
	 * LinkedHashMap keeps insertion order, so map iteration lines up with the indices of headers.
	 */
	public class SeparatedListAdapter extends BaseAdapter {

	    public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
	    public final ArrayList<String> headers = new ArrayList<String>();
	    public final static int TYPE_SECTION_HEADER = 0;

	    private boolean isRtl = false;
				
	    public SeparatedListAdapter(Context context, boolean isRtl) {
	        super();
	        this.isRtl = isRtl;
	    }   
	    
		/**
		 * Titles act as keys: adding the same title twice replaces the earlier adapter in
		 * sections, while headers gains a second entry.
		 */
		public void addSection(String section, Adapter adapter) {
	        headers.add(section);
	        sections.put(section, adapter);
	    }

	    /**
	     * Walks the sections, subtracting each header-plus-rows size. With phones (2 rows) and
	     * emails (1 row), position 4 becomes 1 after the first section, which gives the email
	     * adapter's item 0. Position 0 of a section returns its title, and past the end it returns
	     * null.
	     */
	    public Object getItem(int position) {
	        for(Object section : this.sections.keySet()) {
	            Adapter adapter = sections.get(section);
	            int size = adapter.getCount() + 1;

	            // check if position inside this section
	            if(position == 0) return section;
	            if(position < size) return adapter.getItem(position - 1);

	            // otherwise jump into next section
	            position -= size;
	        }
	        return null;
	    }

	    /**
	     * With the sections above, the count is (2+1)+(1+1)=5.
	     */
	    public int getCount() {
	        // total together all sections, plus one for each section header
	        int total = 0;
	        for(Adapter adapter : this.sections.values())
	            total += adapter.getCount() + 1;
	        return total;
	    }

	    /**
	     * One type is reserved for headers, and each section adds its own adapter's type count.
	     */
	    public int getViewTypeCount() {
	        // assume that headers count as one, then total all sections
	        int total = 1;
	        for(Adapter adapter : this.sections.values())
	            total += adapter.getViewTypeCount();
	        return total;
	    }

	    /**
	     * Header rows return 0. A section's rows return an offset plus that adapter's own type,
	     * and the offset grows by each earlier section's type count, keeping the values distinct.
	     * Past the end, it returns -1.
	     */
	    public int getItemViewType(int position) {
	        int type = 1;
	        for(Object section : this.sections.keySet()) {
	            Adapter adapter = sections.get(section);
	            int size = adapter.getCount() + 1;

	            if(position == 0) return TYPE_SECTION_HEADER;
	            if(position < size) return type + adapter.getItemViewType(position - 1);

	            position -= size;
	            type += adapter.getViewTypeCount();
	        }
	        return -1;
	    }

	    public boolean areAllItemsSelectable() {
	        return false;
	    }

	    /**
	     * Header rows report as disabled, so they cannot be clicked.
	     */
	    public boolean isEnabled(int position) {
	        return (getItemViewType(position) != TYPE_SECTION_HEADER);
	    }

	    /**
	     * Mirrors getItem's walk but also counts sections, so the header title comes from headers
	     * at the same index; rows are delegated with the position made relative to their section.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        int sectionnum = 0;
	        for(Object section : this.sections.keySet()) {
	            Adapter adapter = sections.get(section);
	            int size = adapter.getCount() + 1;

	            if(position == 0) {
		            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            View layout = vi.inflate(R.layout.update_contact_view_item_header, null);
		            String strTitle = headers.get(sectionnum);
		            ((TextView) layout.findViewById(R.id.update_contact_view_item_title)).setText(strTitle);
					return layout;
		        }
	            
	            if(position < size) return adapter.getView(position - 1, convertView, parent);

	            // otherwise jump into next section
	            position -= size;
	            sectionnum++;
	        }
	        return null;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	}	
	
	/**
	 * While editing, Back only leaves edit mode and restores the Edit label and icon. Values
	 * already typed stay in the contact and modified stays true, so a later Save still sends them.
	 */
	@Override
	public void onBackPressed() {
		
		if (inEdit) {
			mEditSaveButton.setText(getResources().getString(
					R.string.edit_action));
			mEditSaveButton.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.new_edit_icon, 0, 0, 0);
			inEdit = false;
			refreshView();
		} else {
			super.onBackPressed();
		}

	}
	

	protected void onCancel() {
		finish();

	}
	
	public void setModified(){		
		modified = true;
	}
	
	/**
	 * Outside edit mode, the button enters edit mode and shows Save. In edit mode, Save with no
	 * changes does nothing and the screen stays in edit mode.
	 */
	private void onEditOrSave() {
		if (inEdit) {
			if (modified) {
				performSave();
			}
		} else {
			mEditSaveButton.setText(getResources().getString(
					R.string.save_action));
			mEditSaveButton.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.new_save_button_icon, 0, 0, 0);
			inEdit = true;
			refreshView();
		}
	}

	/**
	 * The contact is serialized on the UI thread before the worker starts, so the request carries
	 * the values as they were at that moment.
	 */
	private void performSave() {

		final ProgressDialog dialog = ProgressDialog.show(this,
				getResources().getString(R.string.loading), getResources()
						.getString(R.string.please_wait));
		
		final String xmlContacts =  contact.toXML(true);
		
		new Thread(new Runnable() {
			public void run() {				

				// This blocking call runs on the worker thread. The reply is either "success;xml="
				// followed by escaped XML, or text containing one of the error markers checked
				// below.
				String res_xml = MessagingController.getInstance(
						getApplication()).updateContacts(xmlContacts);

				// check that activity did not destroyed
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
						&& UpdateContactViewActivity.this.isDestroyed())
					return;

				// dismiss progress
				dialog.dismiss();

				// check the success
				if (res_xml.startsWith("success;xml=")) {
					// success.

					String sub_str = res_xml.substring("success;xml=".length());
					// complete a trailing "&gt" entity that lacks its ";"
					if (sub_str.endsWith("&gt")) {
						sub_str = sub_str + ";";
					}
					// For "success;xml=&lt;a&gt" this decodes "&lt;a&gt;".
					String fixedResponse = Utility.decodeBasicXML(sub_str);
					
					 // Build the intent
                    final Intent resultIntent = new Intent();
                    // Put the message as an extra in the intent
                    resultIntent.putExtra(RESULT_XML, fixedResponse);

                    // setResult and finish are posted back to the UI thread, which returns
                    // RESULT_CODE_NEED_REFRESH and the decoded XML to the caller.
                    UpdateContactViewActivity.this.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                        	setResult(RESULT_CODE_NEED_REFRESH, resultIntent);
                        	finish();
                        }
                    });
                    

				} else {
					// The markers are tested in order, and the first found picks the message; any
					// other reply gives the general error. On failure, the activity stays in edit
					// mode with modified still set.
					if (res_xml.indexOf("no connection") >= 0) {
						longToast(R.string.no_connection);
					} else if (res_xml.indexOf("no_permission") >= 0) {
						longToast(R.string.update_no_permission);
					} else if (res_xml.indexOf("session expired") >= 0) {
						sessionExpired();
					} else {
						longToast(R.string.general_error);
					}
				}
			}
		}).start();
	}
}

/*
 * Loads the user's organization notifications on a background thread, parses the XML reply into a
 * map of organizations, and shows them in one list with a header row per organization. refreshView
 * turns that map into a fresh SeparatedListAdapter, so it needs orgsNotifications to be filled
 * first. Tapping a row opens NotificationActivity with that notification's fields. When that
 * activity returns RESULT_OK, the matching notification is updated in place and the whole adapter
 * is rebuilt. Views are changed only inside runOnUiThread or in UI callbacks.
 */
package com.obledor.smartphone.activity;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.NotificationSounds;
import com.obledor.smartphone.OrgNotification;
import com.obledor.smartphone.OrgNotifications;
import com.obledor.smartphone.OrgsNotifications;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrgsNotificationsActivity extends BaseActivity {

	public static final String ITEM_CAPTION = "caption";
	public static final String ITEM_TITLE = "title";

	/**
	 * Replaced by a new instance on every refreshView call; the ListView is then pointed at the
	 * new one rather than notified of changes.
	 */
	SeparatedListAdapter adapter;
	NavigationBar nb;
	
	/**
	 * Stays null until a reply parses. onActivityResult looks it up by the username sent to the
	 * child activity, so the map's keys must match getOrg().getUsername().
	 */
	HashMap<String,OrgNotifications> orgsNotifications;
	
	// Map for the list items
    public Map<String, ?> createItem(String title, String caption) {
   	  Map<String, String> item = new HashMap<String, String>();
   	  item.put(ITEM_TITLE, title);
   	  item.put(ITEM_CAPTION, caption);
   	  return item;
    }

	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notifications_main);
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.notifications_main);

        // add navigation bar
        nb = new NavigationBar(this);
        nb.setLeftBarButton(this.getResources().getString(R.string.back));
        nb.setRightBarButton(this.getString(R.string.home_action));
        nb.setBarTitle(this.getResources().getString(R.string.org_notifications_title));
        
        NavigationBar.NavigationBarListener navListener = new NavigationBar.NavigationBarListener() {
			public void OnNavigationButtonClick(int which) {
				// 0 = left button, 1 = right button
				if (which == NavigationBar.NAVIGATION_BUTTON_LEFT) {
					onBackPressed();
				} else if (which == NavigationBar.NAVIGATION_BUTTON_RIGHT) {
					onHome();
				}
			}
        };
        nb.setNavigationBarListener(navListener);
        mainLayout.addView(nb, 0);
        final ListView orgsListView = (ListView) findViewById(R.id.notifications_orgs_list);
        
        // The dialog is shown on the UI thread but dismissed from the worker thread below.
        final ProgressDialog dialog = ProgressDialog.show(OrgsNotificationsActivity.this, this.getResources().getString(R.string.loading), 
        	    this.getResources().getString(R.string.please_wait));
        
        // start a new thread
        Thread thread = new Thread(new Runnable() {
        	public void run() {
        		// This call runs on the worker thread, not the UI thread, and its result string is
        		// the only input to everything that follows.
        		String result = MessagingController.getInstance(getApplication()).getNotifications();

                // isDestroyed exists only from API 17, so on older devices this check is skipped
                // and the reply is always handled.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
                	if (isDestroyed())
                		return; // the user left the activity
                }
        		
        		dialog.dismiss();
        		
        		// The prefix "success;xml=" is 12 characters long, so substring(12) keeps only the
        		// encoded XML that follows it.
        		if (result.startsWith("success;xml=")) {
        			String xml = Utility.decodeBasicXML(result.substring(12));
        			OrgsNotifications notifications = new OrgsNotifications();
        			// A reply that does not parse is told as an error, and the list is not shown.
        			if (notifications.parseXML(xml)) {
        				// Written on the worker thread and read by refreshView inside the
        				// runOnUiThread block below, which runs only after this assignment.
        				orgsNotifications = notifications.getOrgsNotifications();
        			} else {
        				longToast(R.string.general_error);
        				return;
        			}
        			runOnUiThread(new Runnable() {
        				public void run() {
        					refreshView();
        					orgsListView.setAdapter(adapter);
                            // list item click listener
                            orgsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                                  // Header rows return their section name from getItem, not an
                                  // OrgNotification. They are disabled through isEnabled, so a
                                  // click, and this cast, only happens on notification rows.
                                  OrgNotification item = (OrgNotification) adapter.getItem(position);
                                  onSelect(item);
                                }
	                          });
                		 }
        			});
        		}
    			else
    			{
    				// The markers are checked in this order and the first match picks the message;
    				// any other failure text gets the general error.
    				if (result.indexOf("no connection")>=0) {
    					longToast(R.string.no_connection);
    				}
    				else if (result.indexOf("PhoneNotFound")>=0) {
    					longToast(R.string.phone_not_found);
    				}
    				else {
    					longToast(R.string.general_error);
    				}
    			}
        	}
        });
        // start the thread
        thread.start();
    }

	/**
	 * Adds one section per organization, in the order orgsNotifications.values() yields them.
	 * Within a section, rows follow the order of that organization's notification map. Each
	 * section's list is a new ArrayList, so the adapters do not share the model's collections.
	 */
	private void refreshView() {
        adapter = new SeparatedListAdapter(this);
        
        // iterate all organizations
        for (OrgNotifications orgInfo : orgsNotifications.values())	{
        	List<OrgNotification> list = new ArrayList<OrgNotification>();
        	for (OrgNotification notification : orgInfo.getNotifications().values()) {
        		list.add(notification);
        	}
        	OrgNotificationsAdapter notificationsAdapter = new OrgNotificationsAdapter(OrgsNotificationsActivity.this, R.layout.notifications_org_item, list);
            adapter.addSection(orgInfo.getOrgName(), notificationsAdapter);
        }        
	}
	
	// Called when the user selects one of the notifications
    protected void onSelect(OrgNotification orgNotification) {
		// Passes every field the detail screen shows. The request code lets onActivityResult tell
		// this result apart from others.
		Intent myIntent = new Intent(this, NotificationActivity.class);
		myIntent.putExtra(NotificationActivity.EXTRA_USERNAME, orgNotification.getOrg().getUsername());
		myIntent.putExtra(NotificationActivity.EXTRA_ORG_NAME, orgNotification.getOrg().getOrgName());
		myIntent.putExtra(NotificationActivity.EXTRA_SUBJECT_ID, orgNotification.getSubjectId());
		myIntent.putExtra(NotificationActivity.EXTRA_SUBJECT_NAME, orgNotification.getSubjectName());
		myIntent.putExtra(NotificationActivity.EXTRA_SUBJECT_DESCRIPTION, orgNotification.getSubjectDesc());
		myIntent.putExtra(NotificationActivity.EXTRA_CONTACT_IDS, orgNotification.getContactIds());
		myIntent.putExtra(NotificationActivity.EXTRA_IS_SUBSCRIBED, orgNotification.isSubscribed());
		myIntent.putExtra(NotificationActivity.EXTRA_NOTIFICATION_ID, orgNotification.getNotificationId());
		myIntent.putExtra(NotificationActivity.EXTRA_SMS_PLAN_STATUS, orgNotification.getSmsPlanStatus());
		myIntent.putExtra(NotificationActivity.EXTRA_SMS_SOUND_ID, orgNotification.getSmsSoundId());
		myIntent.putExtra(NotificationActivity.EXTRA_EMAIL_PLAN_STATUS, orgNotification.getEmailPlanStatus());
		myIntent.putExtra(NotificationActivity.EXTRA_EMAIL_SOUND_ID, orgNotification.getEmailSoundId());
		startActivityForResult(myIntent, NotificationActivity.REQ_NOTIFICATION_ID);
	}

	// Called when child activity is finished
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results for this request that end with RESULT_OK are applied. A missing extra reads
		// as -1, or false for the subscription flag.
		if (requestCode == NotificationActivity.REQ_NOTIFICATION_ID) {
			if (resultCode == RESULT_OK) {
				int smsPlanStatus = data.getIntExtra(NotificationActivity.EXTRA_SMS_PLAN_STATUS, -1);
				int smsSoundId = data.getIntExtra(NotificationActivity.EXTRA_SMS_SOUND_ID, -1);
				int emailPlanStatus = data.getIntExtra(NotificationActivity.EXTRA_EMAIL_PLAN_STATUS, -1);
				int emailSoundId = data.getIntExtra(NotificationActivity.EXTRA_EMAIL_SOUND_ID, -1);
				boolean isSubscribed = data.getBooleanExtra(NotificationActivity.EXTRA_IS_SUBSCRIBED, false);
				String username = data.getStringExtra(NotificationActivity.EXTRA_USERNAME);
				int notificationId = data.getIntExtra(NotificationActivity.EXTRA_NOTIFICATION_ID, -1);
				// find notification and update with new values
				for (OrgNotification orgNotification : this.orgsNotifications.get(username).getNotifications().values()) {
					if (orgNotification.getNotificationId()==notificationId) {
						// update notification
						orgNotification.setSmsPlanStatus(smsPlanStatus);
						orgNotification.setSmsSoundId(smsSoundId);
						orgNotification.setEmailPlanStatus(emailPlanStatus);
						orgNotification.setEmailSoundId(emailSoundId);
						orgNotification.setSubscribed(isSubscribed);
						break;
					}
				}
				// The OrgNotification objects were changed in place, so building a new adapter
				// from the same map picks up the new values.
				refreshView();
				ListView listView = (ListView) findViewById(R.id.notifications_orgs_list);
				listView.setAdapter(adapter);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    /**
     * Builds one row per notification of a single organization, used as one section of
     * SeparatedListAdapter.
     */
    public class OrgNotificationsAdapter extends ArrayAdapter<OrgNotification> {
    	 
        public List<OrgNotification> notifications;

        public OrgNotificationsAdapter(Context context, int textViewResourceId, List<OrgNotification> list) {
        	super(context, textViewResourceId, list);
        	this.notifications = list;
        }
    	 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	View v = convertView;
        	// A recycled row is reused as is. SeparatedListAdapter's view types make sure it came
        	// from a row of this same section.
        	if (v == null) {
        		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		v = vi.inflate(R.layout.notifications_org_item, null);
        	}
        	OrgNotification nt = notifications.get(position);
        	if (nt != null) {
        		String name = nt.getSubjectName();

        		TextView nameView = (TextView)v.findViewById(R.id.notification_name);
        		if (nameView != null) {
        			nameView.setText(name);
        		}

    		    RelativeLayout sms = (RelativeLayout)v.findViewById(R.id.notification_sms);
        		// The SMS and email rows appear only for subscribed notifications. The opt-out
        		// text appears only for unsubscribed ones, so exactly one of the two groups is
        		// visible.
        		sms.setVisibility(nt.isSubscribed() ? View.VISIBLE : View.GONE);

        		RelativeLayout email = (RelativeLayout)v.findViewById(R.id.notification_email);
        		email.setVisibility(nt.isSubscribed() ? View.VISIBLE : View.GONE);

        		TextView optOutText = (TextView)v.findViewById(R.id.topic_opt_out);
        		optOutText.setVisibility(nt.isSubscribed() ? View.GONE : View.VISIBLE);
        		
        		// For an unsubscribed notification the sound texts are left as they were, since
        		// their rows are hidden.
        		if (nt.isSubscribed()) {
        		
	        		//indicate if notify over sms is suspended
	        		TextView smsSound = (TextView)v.findViewById(R.id.notify_sound_on_sms);
	        		// A suspended plan shows the opt-out text in the "none" color. Any other
	        		// status shows the sound name for the stored sound id in the sound color. The
	        		// email block below follows the same rule.
	        		if (nt.getSmsPlanStatus() != OrgNotification.PLAN_STATUS_SUSPENDED) {
	        			smsSound.setText(NotificationSounds.soundIdToName(nt.getSmsSoundId()));
	        			smsSound.setTextColor(this.getContext().getResources().getColor(R.color.notificationSound));
	        		}
	        		else {
	        			smsSound.setText(this.getContext().getResources().getText(R.string.opt_out));
	        			smsSound.setTextColor(this.getContext().getResources().getColor(R.color.notificationNone));
	        		}
	        		
	        		//indicate if notify over email is suspended
	        		TextView emailSound = (TextView)v.findViewById(R.id.notify_sound_on_email);
	        		if (nt.getEmailPlanStatus() != OrgNotification.PLAN_STATUS_SUSPENDED) {
	        			emailSound.setText(NotificationSounds.soundIdToName(nt.getEmailSoundId()));
	        			emailSound.setTextColor(this.getContext().getResources().getColor(R.color.notificationSound));
	        		}
	        		else {
	        			emailSound.setText(this.getContext().getResources().getText(R.string.opt_out));
	        			emailSound.setTextColor(this.getContext().getResources().getColor(R.color.notificationNone));
	        		}
        		}
        	}
        	return v;
        }

    }

    /**
     * Flattens its sections into one list in which each section takes one header position followed
     * by its items. For example, with section A of 2 items and section B of 3, position 0 is A's
     * header, 1–2 are A's items, 3 is B's header, 4–6 are B's items, and getCount is 7.
     */
    public class SeparatedListAdapter extends BaseAdapter {
    	 
        /**
         * A LinkedHashMap keeps sections in insertion order, which matches the order of headers.
         * getView relies on that match to index headers.
         */
        public final Map<String,Adapter> sections = new LinkedHashMap<String,Adapter>();
        public final ArrayAdapter<String> headers;
        public final static int TYPE_SECTION_HEADER = 0;
    	 
        public SeparatedListAdapter(Context context) {
            headers = new ArrayAdapter<String>(context, R.layout.notifications_org_header);
        }
    	 
        public void addSection(String section, Adapter adapter) {
            headers.add(section);
            sections.put(section, adapter);
        }
    	 
        /**
         * Walks the sections, subtracting each section's size plus one for its header. Position 4
         * in the example skips A (size 3) and becomes 1, which is inside B (size 4), so
         * B.getItem(0) is returned. A header position returns the section name, and a position
         * past the end returns null.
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
    	 
        public int getCount() {
            // total together all sections, plus one for each section header
            int total = 0;
            for(Adapter adapter : this.sections.values())
                total += adapter.getCount() + 1;
            return total;
        }

        @Override
        public int getViewTypeCount() {
            // assume that headers count as one, then total all sections
            int total = 1;
            for (Adapter adapter : this.sections.values()) {
            	total += adapter.getViewTypeCount();
            }
            return total;
        }

        @Override
        public int getItemViewType(int position)
        {
            // Type numbers start at 1 and grow by each earlier section's type count. With one type
            // per section, A's rows are type 1, B's rows are type 2, and getViewTypeCount is 3.
            // Positions past the end get -1.
            int type = 1;
            for(Object section : this.sections.keySet()) {
                Adapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
    	 
                // check if position inside this section
                if(position == 0) return TYPE_SECTION_HEADER;
                if(position < size) return type + adapter.getItemViewType(position - 1);
    	 
                // otherwise jump into next section
                position -= size;
                type += adapter.getViewTypeCount();
            }
            return -1;
        }
    	 
        public boolean areAllItemsSelectable() { return false; }

        @Override
        public boolean isEnabled(int position) {
        	// Header rows count as disabled, so the ListView does not deliver clicks on them to
        	// the item click listener.
        	return (getItemViewType(position) != TYPE_SECTION_HEADER);
        }
    	 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Counts the sections passed so far. Because headers were added in the same order as
            // the sections, this count is the header's index in headers.
            int sectionnum = 0;
            for(Object section : this.sections.keySet()) {
                Adapter adapter = sections.get(section);
                int size = adapter.getCount() + 1;
    	 
                // check if position inside this section
                if(position == 0) return headers.getView(sectionnum, convertView, parent);
                if(position < size) return adapter.getView(position - 1, convertView, parent);
    	 
                // otherwise jump into next section
                position -= size;
                sectionnum++;
            }
            return null;
        }
    	 
        @Override
        public long getItemId(int position) {
            // The id is simply the flat position, so it changes whenever the adapter is rebuilt.
            return position;
        }
    	 
    }

}

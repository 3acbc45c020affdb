/*
 * Lets the user pick an organization head node, then opens ComposeTopicsActivity with that
 * organization's nodes as XML and passes its result back to the caller. If the incoming intent
 * already carries a non-empty OrgUsername, the picker is skipped and the intent's extras are
 * forwarded directly. Otherwise the node lists come from MessagingController, with a background
 * thread polling behind a progress dialog while they load. Choosing a head logs in on a worker
 * thread, gathers its nodes, and posts intoTopics back to the UI thread. Request code 601 links
 * each launch to onActivityResult.
 */
package com.obledor.smartphone.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.ObjectNode;
import com.obledor.smartphone.ObjectsNodesList;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;

import java.util.ArrayList;
import java.util.List;

public class ComposeOrgsActivity extends BaseActivity {
	/**
	 * Every list node. selected() filters these by organization username. This field is written
	 * from the polling thread before refreshView is posted.
	 */
	private List<ObjectNode> orgListsObjects=null;
	/**
	 * Head nodes shown in the list. refreshView reads only its size and positions.
	 */
	private List<ObjectNode> orgHeadObjects=null;
	private ListView mListView;	
    private ObjectsNodeAdapter adapter;
    private TextView mTextView;
    
    NavigationBar nb;		
    
	protected void onCancel()
	{
		finish();
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.compose_orgs);
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.compose_orgs);
		
		nb = new NavigationBar(this); 
		nb.setRightBarButton(getResources().getString(R.string.home_action));
		nb.setBarTitle(getResources().getString(R.string.compose_orgs_title));
		// The right button goes home and the left button acts as back.
		NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
			@Override
			public void OnNavigationButtonClick(int which) {
				if (which == NavigationBar.NAVIGATION_BUTTON_RIGHT) {
					onHome();
				} else if (which == NavigationBar.NAVIGATION_BUTTON_LEFT) {
					onBackPressed();
				}
			}
		};			
		nb.setNavigationBarListener(listener);		
		
		// Index 0 places the bar above the layout's other children.
		ll.addView(nb, 0);			
		
		mListView = (ListView) findViewById(R.id.orgs_list);
		mTextView = (TextView) findViewById(R.id.title);
		mTextView.setText(R.string.compose_org_desc);
        // Requires the launching intent to have extras. A non-empty OrgUsername means the caller
        // has already chosen an organization, so the picker is bypassed.
        if (getIntent().getExtras().getString("OrgUsername")!=null && getIntent().getExtras().getString("OrgUsername").length()>0) {
        	intoTopics();
        } else {        
        
			final MessagingController mc = MessagingController.getInstance(getApplication());
			// With false, a true result means the lists are already available, so they are read
			// and shown at once.
			if (mc.loadObjectsNodeList(false)) {
				orgListsObjects = mc.getOrgListsObjects();
				orgHeadObjects = mc.getOrgHeadObjects();
				refreshView();
			} else {
				
				// Passing true starts the load. Its return value is ignored, and completion is
				// detected by calling again with false.
				mc.loadObjectsNodeList(true);
				
				final ProgressDialog dialog = ProgressDialog.show(ComposeOrgsActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));
			    Thread thread = new Thread(new Runnable() {
			    	@Override
					public void run() {
						// Poll once a second, for up to a minute, until the list has loaded
						for (int i=0; i<60; i++) {
							// The sleep comes before the check, so the first poll happens after at
							// least one second.
							try { SystemClock.sleep(1000); } catch (Exception e) {}
			    			if (mc.loadObjectsNodeList(false)) {
								orgListsObjects = mc.getOrgListsObjects();
								orgHeadObjects = mc.getOrgHeadObjects();
			    		        // isDestroyed exists only from API 17, so older devices skip the
			    		        // check. Returning here leaves a destroyed activity's dialog and
			    		        // views untouched.
			    		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;	
					            dialog.dismiss();
					            
								// refreshView touches views, so it is posted to the UI thread.
								runOnUiThread(new Runnable() { @Override
									public void run() {
										refreshView();								
									}});								
								return;
			    			} else {
			    				// A false load result while loading is no longer in progress means
			    				// the load ended in failure.
			    				if (!mc.isInObjectsNodesListLoading()) {
					    	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;	
						            dialog.dismiss();
					    			
					    			// The message is matched by substring, in this order, so it
					    			// must be non-null. For example, a message containing "session
					    			// expired" calls sessionExpired(). A message matching none of
					    			// the checks ends the wait with no feedback.
					    			String errMsg = mc.getAndClearLastLoadErrorMessage();
					    			if (errMsg.indexOf("no connection")>=0) {
					    				longToast(R.string.no_connection);
					    			} else if (errMsg.indexOf("session expired")>=0) {
					    				sessionExpired();
					    			} else if (errMsg.indexOf("upgrade required")>=0) {
					    				upgradeRequired();
					    			} else if (errMsg.indexOf("PhoneNotFound")>=0) {
					    				longToast(R.string.phone_not_found);
					    			} else if (errMsg.indexOf("NotAllowedToViewList")>=0) {
					    				longToast(R.string.not_allowed_to_view);
					    			} else if (errMsg.indexOf("failure")>=0) {
					    				longToast(R.string.general_error);
					    			}
							    	return;
			    				}
			    			}
			    		}
				        // Reached only after 60 polls with neither success nor failure; the dialog
				        // is closed without a message.
				        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;	
			            dialog.dismiss();
						return;
					};});			    		
			    thread.start();
			}
        }
 	}

    /**
     * With zero heads the user gets a permission toast. With exactly one head it is chosen
     * automatically and no list is shown. Two or more heads fill the list.
     */
    private void refreshView() {
		if (orgHeadObjects.size() == 0) {
			longToast(R.string.no_permission_for_sending);
			return;
		}
		if (orgHeadObjects.size() == 1) {
			selected(0);
			return;
		}		    	

		adapter = new ObjectsNodeAdapter(ComposeOrgsActivity.this, orgHeadObjects);
		mListView.setAdapter(adapter); 			    			
    }
    
	private void selected(int position) {
		selected(orgHeadObjects.get(position));
	}    
    
    /**
     * Heads without a username are logged into by contact id and their nodes are fetched from the
     * server. Heads with a username are logged into by name and their nodes are taken from
     * orgListsObjects.
     */
    private void selected(final ObjectNode node) {
		final ObjectsNodesList obl = new ObjectsNodesList();
		
		final ProgressDialog dialog = ProgressDialog.show(ComposeOrgsActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));
	    Thread thread = new Thread(new Runnable() { 
			@Override
			public void run() {

				String loginResult;
				List<ObjectNode> nodes = new ArrayList<ObjectNode>();
				// Covers both null and empty usernames.
				if (node.getUsername() == null || node.getUsername().length() ==0) {
					
		        	loginResult = MessagingController.getInstance(getApplication()).loginByContactId(node.getObjectId());

					if (loginResult.startsWith("success;username=")) {
						// The node's id string is parsed to a long. Long.valueOf throws on a
						// non-numeric id.
						String topicsXMLStr = MessagingController.getInstance(getApplication()).intoGroupList(Long.valueOf(node.getObjectId()));

					    // The dialog is dismissed only after both network calls, so it covers
					    // login and fetch.
					    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;	
			            dialog.dismiss();				    
						
						// A non-success reply ends silently, as does a parse failure below.
						if (!topicsXMLStr.startsWith("success")) return;
		                // Drops the reply's first 12 characters before decoding the XML.
		                topicsXMLStr = Utility.decodeXML(topicsXMLStr.substring(12));
	 	
						if (obl.parseXML(topicsXMLStr)) {
							nodes = obl.getObjects();
						} else return;
			        	
			        } else {
		    			// Each failure branch dismisses the dialog before giving feedback. Any
		    			// result not matched here gets the general error toast.
		    			if (loginResult.indexOf("no connection")>=0) {
		    			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;	
		    	            dialog.dismiss();	    				
		    				longToast(R.string.no_connection);
		    				return;
		    			} else if (loginResult.indexOf("session expired")>=0) {
		    			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;	
		    	            dialog.dismiss();	    				
		    				sessionExpired();
		    				return;
		    			} else if (loginResult.indexOf("upgrade required")>=0) {
		    			    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;	
		    	            dialog.dismiss();	    				
		    				upgradeRequired();
		    				return;
		    			}
					    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;	
			            dialog.dismiss();				    
		    			longToast(R.string.general_error);
		    			return;		        	
			        }	

		        } else {
		        
		        	String username = node.getUsername();
		        	loginResult = MessagingController.getInstance(getApplication()).loginByUsername(username);
		        	
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;	
		            // On this path the dialog closes right after login, since the nodes are
		            // already held locally.
		            dialog.dismiss();
		        	
		        	if (loginResult.startsWith("success")) {
		        		// Collects every list node whose organization username equals the head's.
		        		// For example, a head with organization username X collects all entries
		        		// carrying X. The head's organization username must be non-null.
		        		for (ObjectNode objn : orgListsObjects) {
		        			if (node.getOrgUsername().equals(objn.getOrgUsername())) {
		        				nodes.add(objn);
		        			}
		        		}
		        	} else {
		    			if (loginResult.indexOf("no connection")>=0) {
		    				longToast(R.string.no_connection);
		    				return;
		    			} else if (loginResult.indexOf("session expired")>=0) {
		    				sessionExpired();
		    				return;
		    			} else if (loginResult.indexOf("upgrade required")>=0) {
		    				upgradeRequired();
		    				return;
		    			}
		    			longToast(R.string.general_error);
		    			return;
		        	}
		        }

				// nodes is reassigned above, so a final copy is needed for the anonymous Runnable
				// to capture it.
				final List<ObjectNode> finalNodes = nodes;
			    runOnUiThread(new Runnable() { @Override public void run() {		         
		        	intoTopics(node, finalNodes);			    
			    }});					
		}});
	    
		thread.start();		
	}
	
	/**
	 * Clicks are handled on each row's name TextView rather than through the ListView's item click
	 * listener.
	 */
	public class ObjectsNodeAdapter extends ArrayAdapter<ObjectNode> {
		ComposeOrgsActivity ctx;
		public List<ObjectNode> objects = new ArrayList<ObjectNode>();
		
		public ObjectsNodeAdapter(Context context, List<ObjectNode> obj) {
			// The same list is given to the superclass and kept in objects, which getView reads by
			// position.
			super(context, R.layout.object_node_item, R.id.object_node_name, obj);
			ctx = (ComposeOrgsActivity) context;
			objects = obj;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)  
		  {      
		    // Recycled rows are reused, and a row is inflated only when none is supplied.
		    if (convertView == null)
		    {
		      LayoutInflater vi = (LayoutInflater) ComposeOrgsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		      convertView = vi.inflate(R.layout.object_node_item, null);
		    }
		    ObjectNode object = objects.get(position);
		    if (object != null) 
		    {
		    	String objectName = object.getName();
		    	
		      	TextView objectName_tv = (TextView) convertView.findViewById(R.id.object_node_name);
		      	if(objectName_tv != null)
		      	{
		      		objectName_tv.setText(objectName);
		      		// A new listener is set on every bind, so a recycled row always acts on the
		      		// node it currently shows.
		      		objectName_tv.setOnClickListener(new OnItemClickListener(object));
		      	};		      	      	
		    }
		    return convertView;
		}
		private class OnItemClickListener implements View.OnClickListener {
		    private ObjectNode node;

		    OnItemClickListener(ObjectNode node) {
		        this.node = node;
		    }

		    public void onClick(View v) {
		        v.setSelected(true);
				// Starts the login and fetch for the tapped head.
				ctx.selected(node);			
		    }
		}
	}	
	
    /**
     * Wraps each node's toXML output in an Object element inside one Objects root. An empty list
     * gives "<Objects></Objects>".
     */
    void intoTopics(ObjectNode node, final List<ObjectNode> nodes) {
    	Log.d("intoTopis", "From Selected");

    	StringBuilder truncatedObjectsXML = new StringBuilder(); 
		truncatedObjectsXML.append("<Objects>");
		for (ObjectNode objectNode : nodes) {
			truncatedObjectsXML.append("<Object>"); 
			objectNode.toXML(truncatedObjectsXML);
			truncatedObjectsXML.append("</Object>"); 
		}     	    	
		truncatedObjectsXML.append("</Objects>"); 

		intoTopics(node, truncatedObjectsXML.toString());
    }    
	
    /**
     * Identity extras come from the chosen node. ContactsSelected and Perform pass through from
     * this activity's own intent, and SubjectId is not set.
     */
    void intoTopics(ObjectNode node, String objectsXML) {
		Intent i = new Intent(this, ComposeTopicsActivity.class);
        i.putExtra("ObjectsXML", objectsXML);		
        i.putExtra("Username", node.getUsername());
        i.putExtra("OrgName", node.getOrgName());
        i.putExtra("OrgUsername", node.getOrgUsername());
        i.putExtra("ContactsSelected", getIntent().getExtras().getBoolean("ContactsSelected"));
        i.putExtra("Perform", getIntent().getExtras().getString("Perform"));
        startActivityForResult(i, 601);    	    	    	
    }    	

    /**
     * Forwards this activity's extras unchanged, including SubjectId.
     */
    void intoTopics() {
		Intent i = new Intent(this, ComposeTopicsActivity.class);
        i.putExtra("ObjectsXML", getIntent().getExtras().getString("ObjectsXML"));		
        i.putExtra("Username", getIntent().getExtras().getString("Username"));
        i.putExtra("OrgName", getIntent().getExtras().getString("OrgName"));
        i.putExtra("OrgUsername", getIntent().getExtras().getString("OrgUsername"));
        i.putExtra("SubjectId", getIntent().getExtras().getString("SubjectId"));
        i.putExtra("ContactsSelected", getIntent().getExtras().getBoolean("ContactsSelected"));
        i.putExtra("Perform", getIntent().getExtras().getString("Perform"));
        startActivityForResult(i, 601);    	    	    	
    } 	
	
	/**
	 * On RESULT_OK, copies six extras into this activity's result and finishes; Perform is not
	 * copied, and data must be non-null. On RESULT_CANCELED, the cancel is passed up. Any other
	 * result code leaves this activity open.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode == 601) {
	        if (resultCode == RESULT_OK) {

	    		Intent i = new Intent();
		        i.putExtra("ObjectsXML", data.getExtras().getString("ObjectsXML"));		
		        i.putExtra("Username", data.getExtras().getString("Username"));
		        i.putExtra("OrgName", data.getExtras().getString("OrgName"));
		        i.putExtra("OrgUsername", data.getExtras().getString("OrgUsername"));
		        i.putExtra("SubjectId", data.getExtras().getString("SubjectId"));
		        i.putExtra("ContactsSelected", data.getExtras().getBoolean("ContactsSelected"));
	    		
	    		setResult(RESULT_OK, i);
	    		finish();
	        } else if (resultCode == RESULT_CANCELED) {
	    		setResult(RESULT_CANCELED);
	    		finish();
	        }
	    }
	    // The superclass is called for every request code, including 601.
	    super.onActivityResult(requestCode, resultCode, data);
	}	
}

/*
 * Lets the user pick one of the organisation heads they may open, loading them from the shared
 * MessagingController when needed. onCreate adds a navigation bar, then either reads the node
 * lists at once or starts a load and polls it on a background thread behind a progress dialog.
 * refreshView then shows a message when there are no heads, opens a single head straight away, or
 * lists several. Opening a head logs in on a worker thread, gathers its child nodes and passes
 * them as XML to ContactsRegActivity, whose result decides whether this screen stays open or
 * finishes.
 */
package com.obledor.smartphone.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.ObjectNode;
import com.obledor.smartphone.ObjectsNodesList;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;

import java.util.ArrayList;
import java.util.List;

public class ContactsTopActivity extends BaseListActivity{
	NavigationBar nb;
    /**
     * Both lists stay null until the controller reports them loaded; orgHeadObjects drives the
     * top-level choice, and orgListsObjects is filtered by org username when a personal list is
     * opened.
     */
    private List<ObjectNode> orgListsObjects = null;
    private List<ObjectNode> orgHeadObjects = null;
    private ObjectsNodeAdapter adapter;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contacts_top);
        LinearLayout ll = (LinearLayout)findViewById(R.id.contacts_top);
        
        nb = new NavigationBar(this);
		nb.setLeftBarButton(getResources().getString(R.string.back));
		nb.setRightBarButton(getResources().getString(R.string.home_action));
		nb.setBarTitle(getResources().getString(R.string.contacts));
		NavigationBar.NavigationBarListener nbl = new NavigationBar.NavigationBarListener(){

			@Override
			public void OnNavigationButtonClick(int index) {
				if (index == NavigationBar.NAVIGATION_BUTTON_LEFT) {
					onBackPressed();
				} else if (index == NavigationBar.NAVIGATION_BUTTON_RIGHT) {
					finish();
				}
			}
			
		};
		nb.setNavigationBarListener(nbl);
		ll.addView(nb, 0);
        
        final MessagingController controller = MessagingController.getInstance(getApplication());
        // The false call reports whether the lists are ready; if not, the true call is made and
        // the thread below keeps polling with false.
        if (controller.loadObjectsNodeList(false)) {
            orgListsObjects = controller.getOrgListsObjects();
            orgHeadObjects = controller.getOrgHeadObjects();
            refreshView();
        } else {
	        controller.loadObjectsNodeList(true);
	        final ProgressDialog dialog = ProgressDialog.show(ContactsTopActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));
	        new Thread(new Runnable() {
				public void run() {
					// Polls once a second for 60 rounds, so the dialog waits about a minute at
					// most; if neither success nor failure is seen by then, the dialog is just
					// dismissed.
					for (int i=0; i<60; i++) {
						try {
							SystemClock.sleep(1000);
						} catch (Exception e) {
							
						}
						if (controller.loadObjectsNodeList(false)) {
							// isDestroyed exists only from API 17, so on older versions this check
							// is skipped and the thread goes on even if the activity has been
							// closed.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed() ) {
								return;
							}
					        // The fields are set on this worker thread, but refreshView touches
					        // views, so it is posted to the UI thread.
					        orgListsObjects = controller.getOrgListsObjects();
					        orgHeadObjects = controller.getOrgHeadObjects();
				        	dialog.dismiss();

					        runOnUiThread(new Runnable() {
				                public void run()
				                {
				                	refreshView();
				                }
				            });
							return;
						}
						// check if thread failed; a load that has just ended well is taken on the next
						// round
						if (!controller.isInObjectsNodesListLoading() && !controller.loadObjectsNodeList(false)) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed() ) {
								return;
							}
				        	dialog.dismiss();
							// Markers are tested in this order, so a message holding several takes
							// the first matching branch; a message matching none only dismisses
							// the dialog.
							String errorMessage = controller.getAndClearLastLoadErrorMessage();
							if (errorMessage.indexOf("no connection") >= 0) {
								longToast(R.string.no_connection);
							} else if (errorMessage.indexOf("PhoneNotFound") >= 0) {
								longToast(R.string.phone_not_found);
				        	} else if (errorMessage.indexOf("NotAllowedToViewList") >= 0) {
				        		longToast(R.string.not_allowed_to_view);
							} else if (errorMessage.indexOf("session expired") >= 0) {
								sessionExpired();
							} else if (errorMessage.indexOf("upgrade required") >= 0) {
								upgradeRequired();
							} else if (errorMessage.indexOf("failure") >= 0) {
								longToast(R.string.general_error);
				        	}
							return;
						}
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed() ) {
						return;
					}
					dialog.dismiss();
				}
			}).start();
		}
	}

	/**
	 * Needs orgHeadObjects to be non-null, which holds on both load paths because they set it
	 * before calling here.
	 */
	private void refreshView() {
		
		// nothing to show
		if (orgHeadObjects.size() == 0) {
			longToast(R.string.no_permission_for_view);
		
		// only a single object - choose it automatically
		} else if (orgHeadObjects.size() == 1) {			
			selected(0);
		
		// multiple choices - show list of objects
		} else {
	        // The adapter is given the same list as orgHeadObjects, so a clicked row position
	        // indexes that list directly in selected(int).
	        adapter = new ObjectsNodeAdapter(this, orgHeadObjects);
	        setListAdapter(adapter);

	        ListView lv = getListView();
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	        	public void onItemClick(AdapterView<?> a, View v, int position, long id) {
	        	    v.setSelected(true);
	        		selected(position);
	            }
	        });
		}
	}
	    
	private void selected(int position) {
		selected(orgHeadObjects.get(position));
	}
	
	/**
	 * A node with a non-empty username is a personal list, whose children are the entries of
	 * orgListsObjects sharing its org username; any other node is a public list, fetched and
	 * parsed after a login by contact id. On success either way, intoLists runs on the UI thread.
	 */
	private void selected(final ObjectNode node) {
		final ObjectsNodesList nodes = new ObjectsNodesList();
	    final ProgressDialog dialog = ProgressDialog.show(ContactsTopActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));
	    new Thread(new Runnable() {
			public void run() {
				List<ObjectNode> objects = new ArrayList<ObjectNode>();
				if ((node.getUsername() != null) && (node.getUsername().length() != 0)) {
					// personal list
					final String userName = node.getUsername();
					final String logInVal = MessagingController.getInstance(getApplication())
							.loginByUsername(userName);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed() ) {
						return;
					}
					dialog.dismiss();

					// The dialog is dismissed before the reply is checked, so every failure branch
					// below leaves no dialog behind.
					if (!logInVal.startsWith("success")) {
						if (logInVal.indexOf("no connection") >= 0) {
							longToast(R.string.no_connection);
						} else if (logInVal.indexOf("PhoneNotFound") >= 0) {
							longToast(R.string.phone_not_found);
						} else if (logInVal.indexOf("session expired") >= 0) {
							sessionExpired();
						} else if (logInVal.indexOf("upgrade required") >= 0) {
							upgradeRequired();
						} else {
							longToast(R.string.general_error);
						}
						return;
					}
					
					for (ObjectNode tmp: orgListsObjects) {
						if (node.getOrgUsername().equals(tmp.getOrgUsername())) {
							objects.add(tmp);
						}
					}
				} else {
					// public list
					final String logInVal = MessagingController.getInstance(getApplication())
							.loginByContactId(node.getObjectId());
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed() ) {
						return;
					}
				
					// get the username for this contact
					if (logInVal.startsWith("success;username=")) {
						// 17 is the length of "success;username=", so for "success;username=ann"
						// this yields "ann".
						final String userName = logInVal.substring(17);
						
						final String intoListVal = MessagingController.getInstance(getApplication())
								.intoGroupList(Long.valueOf(node.getObjectId()));
						// If the group-list reply or its XML is not accepted, the thread returns
						// after dismissing the dialog and nothing is opened.
						dialog.dismiss();
	
						if (!intoListVal.startsWith("success")) {
							return;
						}
	
						// The first 12 characters of the reply are dropped before the rest is
						// XML-decoded and parsed.
						String xmlText = Utility.decodeXML(intoListVal.substring(12));

						if (!nodes.parseXML(xmlText)) {
							return;
						}
						
						objects = nodes.getObjects();
					} else {
						if (logInVal.indexOf("no connection") >= 0) {
							dialog.dismiss();
							longToast(R.string.no_connection);
						} else if (logInVal.indexOf("PhoneNotFound") >= 0) {
							dialog.dismiss();
							longToast(R.string.phone_not_found);
						} else if (logInVal.indexOf("session expired") >= 0) {
							dialog.dismiss();
							sessionExpired();
						} else if (logInVal.indexOf("upgrade required") >= 0) {
							dialog.dismiss();
							upgradeRequired();
						} else {
							dialog.dismiss();
							longToast(R.string.general_error);
						}
						return;
					}
				}

				// objects is reassigned above, so it cannot be captured by the inner Runnable;
				// this final copy can.
				final List<ObjectNode> mobjects = objects;
		        runOnUiThread(new Runnable() {
	                public void run()
	                {
	                    intoLists(node, mobjects);
	                }
	            });
	        }
	    }).start();
	}
	
	/**
	 * Wraps each node's own XML in Object tags inside one Objects element, so two nodes give
	 * "<Objects><Object>…</Object><Object>…</Object></Objects>". The head's name and permission
	 * travel as extras, and request code 0 brings the child's result back to onActivityResult.
	 */
	void intoLists(ObjectNode head, List<ObjectNode> objects)
	{
	    StringBuilder xml = new StringBuilder();
	    xml.append("<Objects>");
	    for(ObjectNode node : objects)
	    {
	        xml.append("<Object>");
	        node.toXML(xml);
	        xml.append("</Object>");
	    }
	    xml.append("</Objects>");

	    Intent ci = new Intent(this, ContactsRegActivity.class);
	    ci.putExtra("Objects", xml.toString());
	    ci.putExtra("Name", head.getOrgName());
	    ci.putExtra("Permission", head.getPermission());
	    ci.putExtra("Mode", ContactsRegActivity.MODE_CONTACTS_TOP);
	    startActivityForResult(ci,0);
	}
	
	protected void onCancel() {
		finish();
	}

	
	/**
	 * Holds its own reference to the list so getView reads from the same list the superclass
	 * displays.
	 */
	public class ObjectsNodeAdapter extends ArrayAdapter<ObjectNode> {
	    public List<ObjectNode> objects = new ArrayList<ObjectNode>();
		ContactsTopActivity ctx;
		
		public ObjectsNodeAdapter(ContactsTopActivity context, List<ObjectNode> objects) {
			super(context, R.layout.object_node_item, R.id.object_node_name, objects);
			this.ctx = context;
			this.objects = objects;
		}
		
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as is; only a fresh row is inflated, and its text and click
            // listener are set on every bind.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.object_node_item, null);
            }
            ObjectNode node = objects.get(position);
            if (node != null) {
                String name = node.getName();
                TextView nameView = (TextView)v.findViewById(R.id.object_node_name);
                if (nameView != null) {
                	nameView.setText(name);
                	nameView.setOnClickListener(new OnItemClickListener(node));
                }
            }
            return v;
        }
		
		private class OnItemClickListener implements View.OnClickListener {
			private ObjectNode node;
			
			OnItemClickListener(ObjectNode node) {
		    	this.node = node;
		    }
		    
		    /**
		     * Contact nodes open their detail screen; any other type drills down through
		     * selected(node), just like choosing a head from the list.
		     */
		    public void onClick(View v) {
		    	
		    	if (node.getObjectType() == ObjectNode.OBJECT_TYPE_CONTACT)
		    	{
		    		Intent intent = new Intent(ctx, ContactActivity.class);
		    		intent.putExtra("contactId", node.getObjectId());

		    		startActivityForResult(intent, 0);
		    	} else {
		    		v.setSelected(true);
		    		ctx.selected(node);
		    	}
		    }
		}
	}

	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A 701 result is passed up and closes this screen even when several heads are listed.
		switch(resultCode) {
		case 701:
			setResult(701);
			finish();
			break;
		}
		
		// With several heads the list stays open for another choice; with one or none the screen
		// only passed straight through, so the child's result is handed up and it closes.
		if ((orgHeadObjects != null) && (orgHeadObjects.size() > 1)) {
			return;
		}
		setResult(resultCode);
		finish();
	}

	@Override
	public void sessionExpired() {
		longToast(R.string.session_expired);
		MessagingController.getInstance(getApplication())
				.sessionExpired();
		runOnUiThread(new Runnable() {
            public void run()
            {
            	Toast t = Toast.makeText(getApplicationContext(), R.string.session_expired, Toast.LENGTH_LONG);
            	t.show();

    			setOKResult();
            }
        });
	}
	
	public void setOKResult() {
		setResult(Activity.RESULT_OK);
		finish();
	}

}

/*
 * Shows a list of registry objects (contacts, groups, lists, families) in one of four modes taken
 * from the launching intent's extras. In contacts-top mode the list comes from XML passed in the
 * intent. The search-top and both deep modes fetch it through MessagingController on a background
 * thread. Each fetch shows a progress dialog, and processList parses a "success;xml=" reply into
 * regObjects and rebuilds the adapter on the UI thread. Tapping a row calls selected, which opens
 * ContactActivity for a contact, or else a new deep-mode instance of this screen (or
 * HouseholdRegActivity). Back navigation asks the server to step back or cancel before finishing.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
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

/**
 * Every launch must supply extras containing ITEM_OBJECT_MODE, because onCreate, refreshView,
 * onBackPressed, selected and onActivityResult all read it from getIntent().getExtras().
 */
public class ContactsRegActivity extends BaseActivity {
    /**
	 * intent item to specify object 
	 */
	public static final String ITEM_OBJECT_ID = "ObjectId";
	public static final String ITEM_OBJECT_NAME = "Name";
	public static final String ITEM_OBJECT_TYPE = "ObjectType";
	public static final String ITEM_OBJECT_PERMISSION = "Permission";
	public static final String ITEM_OBJECTS_XML = "Objects";

	/**
	 * intent item to specify mode
	 */
	public static final String ITEM_OBJECT_MODE = "Mode";
	/**
	 * values for item [ITEM_OBJECT_MODE] 
	 */
	public static final int MODE_CONTACTS_TOP = 1;
	/**
	 * The deep modes are only ever set by selected() when a non-contact row is opened; they load
	 * their rows through processInto and leave through backList.
	 */
	public static final int MODE_CONTACTS_DEEP = 2;
	public static final int MODE_SEARCH_TOP = 3;
	public static final int MODE_SEARCH_DEEP = 4;

	/**
	 * intent item to specify text to search
	 */
	public static final String ITEM_TEXT_TO_SEARCH = "TextToSearch";

	private EditText mSearchText;
	private TextView mTextView;
	private ListView mListView;
	
	private ObjectsNodeAdapter adapter;

	/**
	 * Rows currently shown, indexed by the positions that click listeners pass to selected(). It
	 * is replaced as a whole by processList on a worker thread, then handed to a new adapter on
	 * the UI thread.
	 */
	private List<ObjectNode> regObjects = null;
	
	NavigationBar nb;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		int mode = getIntent().getExtras().getInt(ITEM_OBJECT_MODE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The layout returned by layoutNumber() must contain the contacts_reg, contacts_reg_list,
		// name and search views looked up below.
		setContentView(layoutNumber());
		LinearLayout layout = (LinearLayout)findViewById(R.id.contacts_reg);
		
		nb = new NavigationBar(this);
		nb.setLeftBarButton(getResources().getString(R.string.back));
		nb.setRightBarButton(getResources().getString(R.string.home_action));
		nb.setBarTitle(getResources().getString(R.string.contacts));
		NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
		    @Override public void OnNavigationButtonClick(int which) {
		        if (which == NavigationBar.NAVIGATION_BUTTON_LEFT) {
		        	onBackPressed();
		        } else if (which == NavigationBar.NAVIGATION_BUTTON_RIGHT) {
		        	onHome();
		        }
		    }
		};
		nb.setNavigationBarListener(listener);
		// Index 0 places the navigation bar above everything already in the layout.
		layout.addView(nb, 0);
		
		mListView = (ListView)findViewById(R.id.contacts_reg_list);
		String name = getIntent().getExtras().getString(ITEM_OBJECT_NAME);
		
		mTextView = (TextView)findViewById(R.id.name);
		if (mode == MODE_CONTACTS_TOP) {
			mTextView.setText(name);
			// Top mode needs no network call; the objects arrive as XML in the intent.
			String xml = getIntent().getExtras().getString(ITEM_OBJECTS_XML);
			
			ObjectsNodesList nodes = new ObjectsNodesList();
			if (!nodes.parseXML(xml)) {
				return;
			}

			regObjects = getDisplayedObjects(nodes);
			// With a single entry the list is skipped and that entry opens at once;
			// onActivityResult then finishes this screen when the child returns.
			if (regObjects.size() == 1) {
				selected(0);
				return;
			}
			refreshView();
		} else if (mode == MODE_SEARCH_TOP){
			mTextView.setText(R.string.search_results);
			String textToSearch = getIntent().getExtras().getString(ITEM_TEXT_TO_SEARCH);
			// Runs asynchronously, so the list stays empty until the worker thread posts
			// refreshView.
			intoSearch(textToSearch);
		} else {
			mTextView.setText(name);
			String objectId = getIntent().getExtras().getString(ITEM_OBJECT_ID);
			int objectType = 	getIntent().getExtras().getInt(ITEM_OBJECT_TYPE);
			long organizationId = 	0;
			// processInto does not read organizationId.
			processInto(objectId, objectType, organizationId);
		}

		mSearchText = (EditText)findViewById(R.id.search);
		// The search box is shown only in the contacts modes and acts as a launcher. Moving focus
		// to the list first lets a later focus on the box fire the listener again.
		if (mode == MODE_CONTACTS_TOP || mode == MODE_CONTACTS_DEEP) {
			mSearchText.setVisibility(View.VISIBLE);
			mSearchText.setText("");
			mSearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
		    			mListView.requestFocus();
						gotoSearch();
					}
				}
			});
			
		} else {
			mSearchText.setVisibility(View.GONE);
			// In the search modes the box is hidden, so the list is anchored directly below the
			// name title instead.
			RelativeLayout.LayoutParams listParams = (RelativeLayout.LayoutParams) mListView.getLayoutParams();
			listParams.addRule(RelativeLayout.BELOW, R.id.name);
		}
		
	
	}

	/**
	 * Returns the parsed objects unchanged; both the top-mode path and processList take their rows
	 * from here.
	 */
	public List<ObjectNode> getDisplayedObjects(ObjectsNodesList nodes) {
		return nodes.getObjects();
	}

	/**
	 * Returns true at once, before the load finishes. The isDestroyed check only runs on API 17
	 * and above, and there it drops the reply if the activity was destroyed while the call was
	 * pending.
	 */
	private boolean intoList(final String objectId) {
		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));
		final Thread t = new Thread() {
            public void run() {

            	String r = MessagingController.getInstance(getApplication()).intoList(objectId);
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            		if (isDestroyed()) {
            			return;
            		}
				}
            	
                if (!processList(r)) {
                	dialog.dismiss();
                	return;
                }
                
                dialog.dismiss();
            }
		};		
		t.start();       
    
		return true;
	}

	/**
	 * Same background pattern as intoList, keyed by a numeric group id.
	 */
	private boolean intoGroupList(final long contactId) {
		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));
		final Thread t = new Thread() {
            public void run() {

            	String r = MessagingController.getInstance(getApplication()).intoGroupList(contactId);
            	
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            		if (isDestroyed()) {
            			return;
            		}
				}

                if (!processList(r)) {
                	dialog.dismiss();
                	return;
                }
                
                dialog.dismiss();
            }
		};		
		t.start();       
    
		return true;
	}

	private boolean intoSearch(final String textToSearch){
		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));
		final Thread t = new Thread() {
            public void run() {

            	String r = MessagingController.getInstance(getApplication()).searchList(textToSearch);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            		if (isDestroyed()) {
            			return;
            		}
				}

            	// A search with no matches comes back as this exact failure string. It gets its
            	// own toast instead of processList's general error, and the list stays empty.
            	if (r.equals("failure;reason=NoContactsFound")) {
            		dialog.dismiss();
            		longToast(R.string.no_contacts_found);
            	} else if (!processList(r)) {
                	dialog.dismiss();
                	return;
                } else {
                    dialog.dismiss();
                }
            }
        };
		t.start();
    
		return true;
	}
	
	private boolean backList() {
		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));
		final Thread t = new Thread() {
            public void run() {

            	String r = MessagingController.getInstance(getApplication()).backList();

            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            		if (isDestroyed()) {
            			return;
            		}
				}

            	// Only a successful step back finishes the screen; on failure processList has
            	// already toasted and the user stays here.
            	if (!processList(r)) {
                	dialog.dismiss();
                	return;
                } else {
                	dialog.dismiss();
                	runOnUiThread(new Runnable() {
						public void run() {
							afterBackList();
						}
					});
                }
            }
		};		
		
		t.start();       
    
		return true;
	}

	private boolean cancelSearch(){
		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));
		final Thread t = new Thread() {
            public void run() {

            	// The controller's reply is not examined, so the screen finishes whenever the
            	// activity still exists.
            	MessagingController.getInstance(getApplication()).cancelSearch();

            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            		if (isDestroyed()) {
            			return;
            		}
				}

            	dialog.dismiss();
            	runOnUiThread(new Runnable() {
					public void run() {
						afterCancelSearch();
					}
				});
            }
		};
		t.start();
		
		return true;
	}
	
	
	/**
	 * Runs on a worker thread, so the UI update is posted with runOnUiThread. substring(12)
	 * removes exactly the 12-character "success;xml=" prefix: "success;xml=ABC" passes "ABC" to
	 * decodeXML. Returns false on a parse failure, on no connection and on any unknown reply. An
	 * expired session calls sessionExpired and still returns true.
	 */
	private boolean processList(String result) {
        if (result.startsWith("success;xml=")) {
        	String xml = Utility.decodeXML(result.substring(12));
			ObjectsNodesList nodes = new ObjectsNodesList();
			if (!nodes.parseXML(xml)) {
				return false;
			}
			regObjects = getDisplayedObjects(nodes);
			runOnUiThread(new Runnable() {
				public void run() {
					refreshView();
				}
			});
        } else {
        	// Checked in this order, so a reply containing both phrases is treated as no
        	// connection.
        	if (result.indexOf("no connection") >= 0) {
        		longToast(R.string.no_connection);
        		return false;
        	} else if (result.indexOf("session expired") >= 0) {
        		sessionExpired();
        	} else {
        		longToast(R.string.general_error);
        		return false;
        	}
        }
		return true;
	}
	
	private void refreshView() {
		// Only search-top results use the search row layout; deep search levels use the normal row
		// layout.
		boolean search = getIntent().getExtras().getInt(ITEM_OBJECT_MODE)== MODE_SEARCH_TOP;
		adapter = new ObjectsNodeAdapter(this, regObjects, search);
		mListView.setAdapter(adapter);		
	}

	/**
	 * Group ids must be numeric for Long.parseLong. Contact lists and families both load through
	 * intoList, while a contact or any other type starts no load.
	 */
	private void processInto(String objectId, int objectType, long organizationId) {
		if (objectType == ObjectNode.OBJECT_TYPE_GROUP) {
			intoGroupList(Long.parseLong(objectId));
		} else if (objectType == ObjectNode.OBJECT_TYPE_CONTACT_LIST) {
			intoList(objectId);
		} else if (objectType == ObjectNode.OBJECT_TYPE_CONTACT) {
			// selected contact
		} else if (objectType == ObjectNode.OBJECT_TYPE_FAMILY) {
			intoList(objectId);
		}
	}

	private void gotoSearch() {
		Intent intent = new Intent(this, ContactsSearchActivity.class);
		// All child activities use request code 0; onActivityResult tells them apart only by
		// result code.
		startActivityForResult(intent, 0);	
	}

	private void afterCancelSearch() {
		finish();
	}

	private void afterBackList() {
		finish();
	}
	
	/**
	 * Keeps the same list instance it is given, so a position in getView indexes both this adapter
	 * and the activity's regObjects.
	 */
	public class ObjectsNodeAdapter extends ArrayAdapter<ObjectNode> {

		ContactsRegActivity ctx;
		boolean isSearch;

		public List<ObjectNode> objects = new ArrayList<ObjectNode>();

		public ObjectsNodeAdapter(ContactsRegActivity context, List<ObjectNode> _objects, boolean search) {
			// The layout and text view id given to ArrayAdapter match the ones getView inflates
			// for the same isSearch value.
			super(context, search ? R.layout.object_search_item : R.layout.object_node_item, R.id.object_node_name, _objects);
			ctx = context;
			objects = _objects;
			isSearch = search;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses convertView when given. Every row of one adapter shares one layout, because
			// isSearch is fixed per adapter.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
				v = isSearch ? vi.inflate(R.layout.object_search_item, null) : vi.inflate(R.layout.object_node_item, null);
			}

			ObjectNode o = objects.get(position);
			if (o != null) {
				String s = o.getName(); 
				TextView tv =(TextView) v.findViewById(R.id.object_node_name);
				if (tv != null) {
					tv.setText(s);
					// Click listeners go on the text views, not the row, and a new one is bound on
					// each call so a recycled view reports its current position.
					tv.setOnClickListener(new OnItemClickListener(ctx, position));		
				}
				if (isSearch) {
					if (o.getOrgName() != null 
					&& o.getOrgName().length() > 0) {
						TextView tvOrg =(TextView) v.findViewById(R.id.object_node_orgname);
						if (tvOrg != null) {
							tvOrg.setText(o.getOrgName());
							tvOrg.setOnClickListener(new OnItemClickListener(ctx, position));		
						}
					} else {
						// A recycled row may still show another entry's organisation.
						TextView tvOrg =(TextView) v.findViewById(R.id.object_node_orgname);
						if (tvOrg != null) {
							// Clearing the listener also keeps a recycled row from opening its
							// previous entry through the organisation field.
							tvOrg.setText("");
							tvOrg.setOnClickListener(null);
						}
					}
				}
			}
			return v;
		}

		/**
		 * Forwards a tap to the activity's selected() with the position captured when the row was
		 * bound.
		 */
		private class OnItemClickListener implements View.OnClickListener {

	        private ContactsRegActivity ctx;
	        private int position;

	        OnItemClickListener(ContactsRegActivity c, int _position) {
	        	ctx = c;
	        	position = _position;
	        }

	        public void onClick(View view) {
	        	ctx.selected(position);
	        }   

		}

	}

	@Override
	public void onBackPressed() {
		int mode = getIntent().getExtras().getInt(ITEM_OBJECT_MODE);
		if (mode == MODE_SEARCH_TOP) {
			cancelSearch();
		} else if (mode == MODE_CONTACTS_TOP) {
			finish();
		} else {
			backList();
		}
	}
	
	/**
	 * The mode passes down to the child: a contacts mode opens MODE_CONTACTS_DEEP and a search
	 * mode opens MODE_SEARCH_DEEP. For example, tapping a group in MODE_SEARCH_TOP starts a new
	 * instance in MODE_SEARCH_DEEP carrying the group's type, id and name, and its onCreate loads
	 * the group through processInto.
	 */
	private void selected(int position) {
		ObjectNode o = regObjects.get(position);
		// object type 3 is a single contact
		if (o.getObjectType() == ObjectNode.OBJECT_TYPE_CONTACT) {
			Intent intent = new Intent(this, ContactActivity.class);
			intent.putExtra("contactId", o.getObjectId());
			startActivityForResult(intent, 0);	
			
		} else {
			Intent intent = new Intent(this, ContactsRegActivity.class);
			// contact type 241 is a household
			if (o.getContactType() == ObjectNode.CONTACT_TYPE_HOUSEHOLD) {
				// Household entries get the same extras, but open HouseholdRegActivity instead.
				intent = new Intent(this, HouseholdRegActivity.class);
			}
			int mode = getIntent().getExtras().getInt(ITEM_OBJECT_MODE);
			if (mode == MODE_CONTACTS_TOP || mode == MODE_CONTACTS_DEEP) {
				intent.putExtra(ITEM_OBJECT_MODE, MODE_CONTACTS_DEEP);
			} else {
				intent.putExtra(ITEM_OBJECT_MODE, MODE_SEARCH_DEEP);
			}
			intent.putExtra(ITEM_OBJECT_TYPE, o.getObjectType());
			intent.putExtra(ITEM_OBJECT_ID, o.getObjectId());
			intent.putExtra(ITEM_OBJECT_NAME, o.getName());
			
			startActivityForResult(intent, 0);	
		}
	}
	
	public int layoutNumber() {
		// The default layout for this screen.
		return R.layout.contacts_reg;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		int mode = getIntent().getExtras().getInt(ITEM_OBJECT_MODE);
		// result code 701 requests a return to the home screen
		if (resultCode == 701) {
			setResult(701);
			if (mode == MODE_SEARCH_TOP) {
				cancelSearch();
			} else {
				this.finish();
			}
			return;
		}
		if (mode == MODE_CONTACTS_TOP 
		&& regObjects.size() == 1) {
			finish();
		}
	}
	
	@Override
	public void longToast(final int resourceId) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast
				.makeText(getApplicationContext(), resourceId, Toast.LENGTH_LONG)
				.show();                
			}
		});
	}
}

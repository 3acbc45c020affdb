/*
 * Lets the user browse nested contact lists through MessagingController and mark which of them to
 * include, then returns the launching extras with a selected flag. The top level comes from the
 * ObjectsXML extra. onCreate first prepares that list for marking unless ContactsSelected is set,
 * and displayTopList then loads each node's checked and selectable counts. intoList and backList
 * replace regObjects with the parsed reply, while depth and levelContactTypes track how far down
 * the user is. Every controller call runs on a worker thread behind a progress dialog, and view
 * updates are posted back with runOnUiThread.
 */
package com.obledor.smartphone.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.ObjectNode;
import com.obledor.smartphone.ObjectsNodesList;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ComposeContactsActivity extends BaseActivity {

	private ListView mListView;
	private Button mBackToEmailButton;
	private Button mActionButton;
	private ObjectsNodeAdapter adapter;

	/**
	 * Popup item ids, matched in onMenuItemClick to choose the key string that filterList sends to
	 * the controller.
	 */
	private static final int MENU_ITEM_ALL = 1;
	private static final int MENU_ITEM_PARENTS = 2;
	private static final int MENU_ITEM_STUDENTS = 3;
	private static final int MENU_ITEM_TEACHERS = 4;
	private static final int MENU_ITEM_LEADING_PARENTS = 5;
	private static final int MENU_ITEM_REMOVE_ALL = 6;

	/**
	 * Nodes of the level currently shown. displayTopList and processList replace the whole list,
	 * while filterList and getChecked update counts on its nodes in place.
	 */
	private List<ObjectNode> regObjects = null;
	private TextView mTextView;

	/**
	 * Number of levels opened below the top list, 0 on the top list. A successful intoList raises
	 * it, and backList or onBackPressed lowers it. Every change is paired with a matching add,
	 * remove or clear on levelContactTypes, so the two stay the same size.
	 */
	private int depth = 0;

	/**
	 * The contact type each level below the top list was opened with, one per depth, so that a
	 * level shown again by backList drops the same first node as when it was opened.
	 */
	private List<Integer> levelContactTypes = new ArrayList<Integer>();

	NavigationBar nb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		depth = 0;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.compose_contacts);

		LinearLayout main = (LinearLayout) findViewById(R.id.compose_contacts);

		// Navigation bar
		nb = new NavigationBar(this);
		nb.setRightBarButton(getResources().getString(R.string.home_action));
		nb.setBarTitle(getResources().getString(R.string.compose_contacts_title));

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
		// Index 0 places the bar above the rest of the layout.
		main.addView(nb, 0);

		mListView = (ListView) findViewById(R.id.contacts_reg_list);

		mBackToEmailButton = (Button) findViewById(R.id.back_to_the_email);
		// This button ends the selection with RESULT_OK and the original extras.
		mBackToEmailButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				selectionCompleted();
			}
		});

		mActionButton = (Button) findViewById(R.id.action);

		mActionButton.setVisibility(View.VISIBLE);

		mActionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Popup menu with the filter choices

				PopupMenu popup = new PopupMenu(ComposeContactsActivity.this,
						v);

				// The item ids double as the switch keys in the listener below; the third argument
				// sets the display order.
				popup.getMenu().add(Menu.FIRST, MENU_ITEM_ALL, 1, R.string.all);
				popup.getMenu().add(Menu.FIRST, MENU_ITEM_PARENTS, 2, R.string.parents);
				popup.getMenu().add(Menu.FIRST, MENU_ITEM_STUDENTS, 3, R.string.students);
				popup.getMenu().add(Menu.FIRST, MENU_ITEM_TEACHERS, 4, R.string.teachers);

				popup.getMenu().add(Menu.FIRST, MENU_ITEM_REMOVE_ALL, 5,
						R.string.remove_all);

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Each filter choice maps to a key string ("All", "Parents", "Kids",
						// "Teachers", "RemoveAll") that is sent unchanged to the controller.
						switch (item.getItemId()) {
						case MENU_ITEM_ALL:
							ComposeContactsActivity.this.filterList("All");
							break;
						case MENU_ITEM_LEADING_PARENTS:
							break;
						case MENU_ITEM_PARENTS:
							ComposeContactsActivity.this.filterList("Parents");
							break;
						case MENU_ITEM_STUDENTS:
							ComposeContactsActivity.this.filterList("Kids");
							break;
						case MENU_ITEM_TEACHERS:
							ComposeContactsActivity.this
									.filterList("Teachers");
							break;
						case MENU_ITEM_REMOVE_ALL:
							ComposeContactsActivity.this
									.filterList("RemoveAll");
							break;
						}

						return true;
					}
				});

				popup.show();
			}
		});

		// Perform chooses the marking mode: "eMail" sets the first flag passed to
		// prepListForMarking and clears the second, and any other value does the reverse.
		String perform = this.getIntent().getExtras().getString("Perform");
		String objectsXML = this.getIntent().getExtras().getString("ObjectsXML");
		ObjectsNodesList objectsNodesList = new ObjectsNodesList();
		// If the XML cannot be parsed, nothing is loaded and the list stays without an adapter.
		if (objectsNodesList.parseXML(objectsXML))
		{
			this.regObjects = objectsNodesList.getObjects();
			// selectionCompleted sets ContactsSelected on the extras it returns. When the flag is
			// present here, the list is shown straight away and the prepare step is skipped.
			if (this.getIntent().getExtras().getBoolean("ContactsSelected")) {
				runOnUiThread(new Runnable() {			
					@Override
					public void run() {
						displayTopList();
					}
				});
			} else {
				// Each id is followed by a ';', so nodes 7 and 9 give "7;9;".
				String ids = "";
				for (Iterator<ObjectNode> iter = this.regObjects.iterator(); iter.hasNext();) {
					ObjectNode objectNode = iter.next();
					ids += objectNode.getObjectId() + ";";
				}
				final String nodeIds = ids;
				final String subjectId = this.getIntent().getExtras().getString("SubjectId");
				final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.loading),
						getResources().getString(R.string.please_wait));
				new Thread(new Runnable() {			
					@Override
					public void run() {
						MessagingController messagingController = MessagingController.getInstance(getApplication());
						boolean emailFlag = perform.equals("eMail");
						String listURL = messagingController.prepListForMarking(nodeIds, emailFlag, !emailFlag, subjectId);
						// isDestroyed exists only from API 17. When the activity is already
						// destroyed, the thread stops before touching the dialog or views; older
						// versions skip this check.
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
							if (ComposeContactsActivity.this.isDestroyed()) {
								return;
							}
						}
						dialog.dismiss();
		
		
						// Replies are matched by content in this order: a "success" prefix, then
						// "no connection", then "session expired", and anything else counts as a
						// general error.
						if (listURL.startsWith("success")) {
							runOnUiThread(new Runnable() {			
								@Override
								public void run() {
									displayTopList();
								}
							});
						} else {
							int pos = listURL.indexOf("no connection");
							if (pos >= 0) {
								longToast(R.string.no_connection);
			
								return;
							} else {
								pos = listURL.indexOf("session expired");
								if (pos >= 0) {
									sessionExpired();
								} else
									longToast(R.string.general_error);
							}
						}
					}
				}
				).start();
			}
		}
	}

	/**
	 * The launching extras are passed back unchanged. ContactsSelected true is the flag onCreate
	 * checks to skip prepListForMarking.
	 */
	private void selectionCompleted() {
		Intent intent = new Intent();

		intent.putExtra("ObjectsXML",
				this.getIntent().getExtras().getString("ObjectsXML"));
		intent.putExtra("Username",
				this.getIntent().getExtras().getString("Username"));
		intent.putExtra("OrgName",
				this.getIntent().getExtras().getString("OrgName"));
		intent.putExtra("OrgUsername",
				this.getIntent().getExtras().getString("OrgUsername"));
		intent.putExtra("SubjectId", this.getIntent().getExtras()
				.getString("SubjectId"));
		
		intent.putExtra("ContactsSelected", true);
		setResult(RESULT_OK, intent);

		finish();
	}

	/**
	 * Asks for confirmation before abandoning the selection. Only Yes reaches cancelSelectionOK;
	 * No just closes the dialog.
	 */
	private void cancelSelection() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.dialog_message_warning);
		alertDialog.setMessage(R.string.dialog_message_cancel_send_message);

		alertDialog.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						runOnUiThread(new Runnable() {
			
							@Override
							public void run() {
								cancelSelectionOK();
							}
			
						});
					}
				});

		alertDialog.setNegativeButton(R.string.no,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		alertDialog.show();

	}

	private void cancelSelectionOK() {
		setResult(RESULT_CANCELED);
		finish();
	}

	/**
	 * Rebuilds the top level from the ObjectsXML extra rather than from the last controller reply.
	 * getChecked then loads its counts and refreshes the list, and the action button label is
	 * reset to the filter text.
	 */
	private void displayTopList() {
		this.mActionButton
				.setText(getResources().getString(R.string.filter));

		String objectsXML = this.getIntent().getExtras().getString("ObjectsXML");
		ObjectsNodesList objectsNodesList = new ObjectsNodesList();
		if (objectsNodesList.parseXML(objectsXML))
		{
			this.regObjects = objectsNodesList.getObjects();
			getChecked(this.regObjects);
		}
	}

	/**
	 * Opens the level below objectId. The reply is handled on the worker thread, so the returned
	 * true only means the request was started, not that it succeeded.
	 */
	private boolean intoList(final String objectId, final int contactType) {
		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.loading),
				getResources().getString(R.string.please_wait));
		new Thread(new Runnable() {			
			public void run() {
				MessagingController messagingController = MessagingController.getInstance(getApplication());
				String listURL = messagingController.intoList(objectId);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (ComposeContactsActivity.this.isDestroyed()) {
						return;
					}
				}
				dialog.dismiss();
		
				// On failure, depth and levelContactTypes stay as they were, so back navigation
				// still refers to the current level.
				if (!processList(listURL, contactType))
					return;
	
				// For example, opening a household from the top list leaves depth at 1 and
				// levelContactTypes as [household].
				levelContactTypes.add(contactType);
				depth++;
			}
		}).start();

		return true;
	}

	/**
	 * Goes up one level through the controller. onBackPressed calls this only when depth is at
	 * least 2, so depth - 2 is a valid index.
	 */
	private boolean backList() {
		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.loading),
				getResources().getString(R.string.please_wait));
		new Thread(new Runnable() {			
			public void run() {
				MessagingController messagingController = MessagingController.getInstance(getApplication());
				String listURL = messagingController.backList();
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (ComposeContactsActivity.this.isDestroyed()) {
						return;
					}
				}
				dialog.dismiss();
		
				// Index depth - 2 holds the type the parent level was opened with. At depth 3 with
				// types [a, b, c], the level shown again uses b.
				if (!processList(listURL, levelContactTypes.get(depth - 2)))
					return;
		
				// Drops the entry of the level being left. Continuing the example, [a, b, c]
				// becomes [a, b] and depth becomes 2.
				levelContactTypes.remove(depth - 1);
				depth--;
			}
		}).start();

		return true;
	}

	/**
	 * Turns a controller reply into the shown list. It returns false when the reply gives no
	 * usable list, so callers leave depth unchanged. A session-expired reply calls sessionExpired
	 * and still returns true.
	 */
	private boolean processList(String listURL, int contactType) {
		// The prefix "success;xml=" is 12 characters long, so substring(12) starts at the encoded
		// XML.
		if (listURL.startsWith("success;xml=")) {
			String xml = Utility.decodeXML(listURL.substring(12));
			ObjectsNodesList objectsNodesList = new ObjectsNodesList();
			if (!objectsNodesList.parseXML(xml))
				return false;
			this.regObjects = objectsNodesList.getObjects();
			// The size check keeps remove(0) from running on an empty household list.
			if (contactType == ObjectNode.CONTACT_TYPE_HOUSEHOLD && regObjects.size() > 0) {
				regObjects.remove(0);
			}
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					refreshView();
				}
			});
		} else {
			int pos = listURL.indexOf("no connection");
			if (pos >= 0) {
				longToast(R.string.no_connection);
				return false;
			} else {
				pos = listURL.indexOf("session expired");
				if (pos >= 0) {
					sessionExpired();
				} else {
					longToast(R.string.general_error);
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * A new adapter is built around the current regObjects, so replacing that list is picked up
	 * here.
	 */
	private void refreshView() {
		adapter = new ObjectsNodeAdapter(ComposeContactsActivity.this,
				this.regObjects);
		mListView.setAdapter(adapter);
	}

	/**
	 * Handles a click on a row that is not a single contact, drilling into that node through
	 * processInto.
	 */
	private class OnTextClickListener implements View.OnClickListener {
		private ObjectNode node;

		OnTextClickListener(ObjectNode node) {
			this.node = node;
		}

		@Override
		public void onClick(View v) {
			processInto(node.getObjectId(), node.getObjectType(),
					node.getContactType(), 0);
		}
	}

	/**
	 * Only contact lists and families open a deeper level; groups, single contacts and any other
	 * type do nothing.
	 */
	private void processInto(String objectId, int objectType, int contactType,
			long id) {
		switch (objectType) {
		case ObjectNode.OBJECT_TYPE_GROUP:
			break;
		case ObjectNode.OBJECT_TYPE_CONTACT_LIST:
			intoList(objectId, contactType);
			break;
		case ObjectNode.OBJECT_TYPE_CONTACT:
			break;
		case ObjectNode.OBJECT_TYPE_FAMILY:
			intoList(objectId, contactType);
			break;
		default:
			break;
		}
	}

	/**
	 * Toggles the mark of one node. A node with no selected members (count 0) is marked; a partial
	 * or full selection is cleared.
	 */
	private boolean markList(final ObjectNode node) {

		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.loading),
				getResources().getString(R.string.please_wait));
		new Thread(new Runnable() {			
			public void run() {
				boolean check = (node.getCount() == 0);
				MessagingController messagingController = MessagingController.getInstance(getApplication());
				String checkedXml = messagingController.markList(node.getObjectId(), check);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (ComposeContactsActivity.this.isDestroyed()) {
						return;
					}
				}
				dialog.dismiss();

				if (checkedXml.startsWith("success;checked=")) {
					// After the 16-character "success;checked=" prefix, the reply reads
					// "count/total". For example, "3/5" sets count 3 and totalSelectable 5 on the
					// node.
					String[] data = checkedXml.substring(16).split("/");
					node.setCount(Integer.parseInt(data[0]));
					node.setTotalSelectable(Integer.parseInt(data[1]));
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Only counts on an existing node changed, so notifying the current
							// adapter redraws the row without rebuilding the list.
							adapter.notifyDataSetChanged();
						}
					});
				} else {
					int pos = checkedXml.indexOf("no connection");
					if (pos >= 0) {
						longToast(R.string.no_connection);
	
						return;
					} else {
						pos = checkedXml.indexOf("session expired");
						if (pos >= 0) {
							sessionExpired();
						} else
							longToast(R.string.general_error);
	
						return;
					}
				}
			}
		}).start();

		return true;
	}

	/**
	 * Applies a filter key to every node of the current level in one call. The reply carries one
	 * count pair per node, in the same order as the ids sent.
	 */
	private boolean filterList(final String markType) {
		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.loading),
				getResources().getString(R.string.please_wait));
		new Thread(new Runnable() {			
			public void run() {
				String ids = "";
				for (Iterator<ObjectNode> iter = regObjects.iterator(); iter.hasNext();) {
					ObjectNode objectNode = iter.next();
					ids += objectNode.getObjectId() + ";";
				}
				MessagingController messagingController = MessagingController.getInstance(getApplication());
				String checkedXml = messagingController.filterList(ids, markType);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (ComposeContactsActivity.this.isDestroyed()) {
						return;
					}
				}
				dialog.dismiss();

				if (checkedXml.startsWith("success;checked=")) {
					// Rows are comma separated and applied by position. For example, "2/4,0/3,"
					// sets node 0 to 2 of 4 and node 1 to 0 of 3. The empty row after the trailing
					// comma is skipped and does not advance the position.
					String[] rows = checkedXml.substring(16).split(",");
					
					int nodePosition = 0;
					
					for (String row : rows) {
						if (row.length() > 0) {
							String[] data = row.split("/");
							regObjects.get(nodePosition)
									.setCount(Integer.parseInt(data[0]));
							regObjects.get(nodePosition).setTotalSelectable(
									Integer.parseInt(data[1]));
							++nodePosition;
						}
					}
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							refreshView();
						}
					});
				} else {
					int pos = checkedXml.indexOf("no connection");
					if (pos >= 0) {
						longToast(R.string.no_connection);
	
						return;
					} else {
						pos = checkedXml.indexOf("session expired");
						if (pos >= 0) {
							sessionExpired();
						} else
							longToast(R.string.general_error);
					}
				}
			}
		}).start();

		return true;
	}

	/**
	 * Reads counts through getCheckedNumber for the given nodes, using the same reply format as
	 * filterList. It writes them into those node objects, which displayTopList has just made
	 * regObjects, before refreshing the view.
	 */
	private boolean getChecked(final List<ObjectNode> nodes) {
		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.loading),
				getResources().getString(R.string.please_wait));
		new Thread(new Runnable() {			
			public void run() {
				String ids = "";
				for (Iterator<ObjectNode> iter = nodes.iterator(); iter.hasNext();) {
					ObjectNode objectNode = iter.next();
					ids += objectNode.getObjectId() + ";";
				}
				MessagingController messagingController = MessagingController.getInstance(getApplication());
				String checkedXml = messagingController.getCheckedNumber(ids);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
					if (ComposeContactsActivity.this.isDestroyed()) {
						return;
					}
				}
				dialog.dismiss();
		
				if (checkedXml.startsWith("success;checked=")) {
					String[] rows = checkedXml.substring(16).split(",");
		
					int nodePosition = 0;
		
					for (String row : rows) {
						if (row.length() > 0) {
							String[] data = row.split("/");
							nodes.get(nodePosition).setCount(
									Integer.parseInt(data[0]));
							nodes.get(nodePosition).setTotalSelectable(
									Integer.parseInt(data[1]));
							++nodePosition;
						}
					}
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							refreshView();
						}
					});
				} else {
					int pos = checkedXml.indexOf("no connection");
					if (pos >= 0) {
						longToast(R.string.no_connection);
	
						return;
					} else {
						pos = checkedXml.indexOf("session expired");
						if (pos >= 0) {
							sessionExpired();
						} else
							longToast(R.string.general_error);
	
						return;
					}
				}
			}
		}).start();

		return true;
	}

	/**
	 * Renders each node row and routes its clicks. Rows that are not single contacts drill in, and
	 * contacts with selectable members toggle their mark.
	 */
	public class ObjectsNodeAdapter extends ArrayAdapter<ObjectNode> {

		public List<ObjectNode> objects = new ArrayList<ObjectNode>();

		ComposeContactsActivity ctx;

		/**
		 * The context must be a ComposeContactsActivity, because selection clicks call markList on
		 * it through ctx.
		 */
		public ObjectsNodeAdapter(Context context, List<ObjectNode> objects) {
			super(context, R.layout.object_node_item, R.id.object_node_name,
					objects);

			ctx = (ComposeContactsActivity)context;

			this.objects = objects;
		}

		@Override
		public View getView(int position, View viewParam, ViewGroup parent) {
			View result = viewParam;

			// Rows are recycled, so every listener below is set or cleared explicitly. This keeps
			// a reused row from keeping the handler of the node it showed before.
			if (result == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				result = inflater.inflate(R.layout.compose_node_item, null);
			}
			ObjectNode node = this.objects.get(position);
			if (node != null) {
				
				LinearLayout objectData = (LinearLayout) result.findViewById(R.id.compose_node_data);
				if (objectData != null) {
					// A contact with nothing selectable gets no listener, so tapping it does
					// nothing.
					if (node.getObjectType() != ObjectNode.OBJECT_TYPE_CONTACT) {
						objectData.setOnClickListener(new OnTextClickListener(node));
					} else if (node.getTotalSelectable() > 0) {
						objectData.setOnClickListener(new OnSelectionImageClickListener(node));
					} else {
						objectData.setOnClickListener(null);
					}
				}
				
				String sText = node.getName();
				TextView textView = (TextView) result.findViewById(R.id.object_node_name);
				if (textView != null) {
					textView.setText(sText);
					if (node.getObjectType() != ObjectNode.OBJECT_TYPE_CONTACT) {
						textView.setOnClickListener(new OnTextClickListener(node));
					} else if (node.getTotalSelectable() > 0) {
						textView.setOnClickListener(new OnSelectionImageClickListener(node));
					} else {
						textView.setOnClickListener(null);
					}
				}

				textView = (TextView) result
						.findViewById(R.id.object_node_count);
				if (textView != null) {
					textView.setText(Integer.toString(node.getCount()));
				}

				textView = (TextView) result
						.findViewById(R.id.object_node_count_total);
				if (textView != null) {
					textView.setText(Integer.toString(node.getTotalSelectable()));
				}

				// The toggle shows only when something is selectable. Any count above zero shows
				// the pressed image and zero shows the unpressed one. INVISIBLE keeps the toggle's
				// space in the row.
				ImageButton selectImage = (ImageButton) result.findViewById(R.id.selection_three_states);
				if (node.getTotalSelectable() > 0) {
					if (node.getCount() > 0) {
						if (node.getCount() == node.getTotalSelectable()) {
							selectImage.setImageResource(R.drawable.new_multiple_choice_button_pressed);
						} else {
							selectImage.setImageResource(R.drawable.new_multiple_choice_button_pressed);
							
						}
					} else {
						selectImage.setImageResource(R.drawable.new_multiple_choice_button_not_pressed);
					}

					selectImage.setOnClickListener(new OnSelectionImageClickListener(node));
					selectImage.setVisibility(View.VISIBLE);
				} else {
					selectImage.setVisibility(View.INVISIBLE);
				}
				
				// The area around the toggle behaves like the toggle itself when something is
				// selectable.
				LinearLayout selectView = (LinearLayout) result.findViewById(R.id.selection_three_states_view);

				if (node.getTotalSelectable() > 0) {
					selectView.setOnClickListener(new OnSelectionImageClickListener(node));
				} else {
					selectView.setOnClickListener(null);
				}
			}

			return result;
		}

		private class OnSelectionImageClickListener implements View.OnClickListener {
			private ObjectNode node;

			OnSelectionImageClickListener(ObjectNode node) {
				this.node = node;
			}

			@Override
			public void onClick(View v) {
				ctx.markList(node);
			}
		}

	}
	
	/**
	 * Back walks up the levels. At the top it cancels and finishes. At depth 1 it resets to the
	 * top list locally without a controller call. Deeper, it asks the controller for the parent
	 * level.
	 */
	@Override
	public void onBackPressed() {
		if (depth <= 0) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (depth == 1) {
			--depth;
			// Clearing leaves levelContactTypes empty, matching depth 0.
			levelContactTypes.clear();
			
			this.displayTopList();
		} else {
			backList();
		}
	}
}

/*
 * Shows one row per sender, using each sender's most recent message, with the newest rows first,
 * and opens that sender's message list when a row is tapped. loadLayout builds the screen from a
 * navigation bar, a loading label and an empty label. loadMessages builds mSendersList and fills
 * mMessages, and the adapter from messagesAdapter(items) renders those rows. refreshMessages and
 * hasNewMessages read mSendersList, which only loadMessages assigns, so loadMessages must run
 * before them. A row's position is also the request code of the child activity, so
 * onActivityResult can scroll back to that row after a reload.
 */
package com.obledor.smartphone.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obledor.smartphone.Message;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.Preferences;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Sender;
import com.obledor.smartphone.SendersList;
import com.obledor.smartphone.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SendersListActivity extends MessagesBaseActivity {

	NavigationBar nb;

	/**
	 * Assigned only in loadMessages; hasNewMessages compares its sender count with a freshly
	 * loaded list to detect added or removed senders.
	 */
	private SendersList mSendersList;

	private TextView mNoMessages;
	private TextView mTVLoading;
	
	@Override
	public boolean loadLayout() {
		// Android requires window features to be requested before setContentView adds content, so
		// this call has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.senders_list);
		LinearLayout viewInclude = (LinearLayout) findViewById(R.id.senders_list);
		nb = new NavigationBar(this);
		nb.setRightBarButton(getString(R.string.home_action));
		nb.setBarTitle(getResources().getString(R.string.messages_title));

		NavigationBar.NavigationBarListener navigationBarListener = new NavigationBar.NavigationBarListener(){
			@Override
			public void OnNavigationButtonClick(int which) {

				if (which == NavigationBar.NAVIGATION_BUTTON_LEFT)
					onBackPressed();
				if (which == NavigationBar.NAVIGATION_BUTTON_RIGHT)
					onHome();
			}
		};
		nb.setNavigationBarListener(navigationBarListener);
		viewInclude.addView(nb, 0); // NavigationBarView in First place


		mNoMessages = (TextView) findViewById(R.id.no_messages);

		mTVLoading = (TextView) findViewById(R.id.loading);

        // Shows or hides the loading label according to isLoadingMessages as soon as mTVLoading is
        // found.
        displayLoading();
        
		return true;
	}

	
	@Override
	public void loadMessages() {
		Preferences preferences = Preferences.getPreferences(this.getApplication());
		mSendersList =new SendersList(preferences, this);
		mSendersList.loadSendersList(Preferences.getPreferences(this.getApplication()));
		List<Sender> senders = mSendersList.getSenders();
		mMessages = new ArrayList<Message>(); 
		// Loads page 0 of each sender and keeps only its last message, so a sender without
		// messages gives no row; such a sender still counts in mSendersList, which refreshMessages
		// uses for the empty label.
		for (Sender s : senders) {
			s.loadMessages(0);
			Message m = s.getLastMessage();
			if (m!=null)
			   mMessages.add(m);
		}
		
		// Orders rows by internal date, newest first: an earlier m1 returns 1 and a later m1
		// returns a negative value, so dates 100 and 200 end up as 200 at row 0; equal dates
		// return 0 and keep their order because Collections.sort is stable.
		Collections.sort(mMessages, new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				Message m1 = (Message)o1;
				Message m2 = (Message)o2;
				if(m1.getInternalDate()==m2.getInternalDate()) {
					return 0;
				} else {
					if(m1.getInternalDate()<m2.getInternalDate()) {
						return 1;
					} else {
						return -11;
					}
				}
			}
		});
		
	}

	
	/**
	 * Reports a change when the number of stored senders differs from a freshly loaded list, or
	 * when reloading page 0 of any current sender returns true; it stops at the first change it
	 * finds.
	 */
	private boolean hasNewMessages(){
		Preferences preferences = Preferences.getPreferences(this.getApplication());
		SendersList sl =new SendersList(preferences, this);
		sl.loadSendersList(Preferences.getPreferences(this.getApplication()));
		List<Sender> senders = mSendersList.getSenders();
		if (senders.size() != sl.getSenders().size())
			return true;
		for (Sender s : senders) {
			if (s.loadMessages(0))
				return true;
		}
		return false;
	}
	
	
	/**
	 * The row position is the request code, so onActivityResult gets it back. directLaunch false
	 * makes the child skip its refreshDB on create, as its refreshDBOnCreate shows.
	 */
	void selected(int pos) {
		Message m = mMessages.get(pos);
		startActivityForResult(SendersMessagesActivity.actionMessages(this, m.getSender().clone(), false), pos);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 701 is what SendersMessagesActivity.onHome returns and is passed to the base handler.
		// -99 means a child changed or emptied a sender. Otherwise the child may have read
		// messages, so the rows are reloaded; requestCode is a row position and is bounds-checked,
		// since the list may have shrunk.
		if (resultCode == 701) {
			super.onActivityResult(requestCode, resultCode, data);
		} else
		if (resultCode == MessageActivity.RESULT_CODE_DELETE) {
			refreshUI();
		} else {
			forceRefreshUI();
			if (requestCode >= 0 && requestCode < mMessages.size()) {
				getListView().smoothScrollToPosition(requestCode);
			}
		}
	}

	/**
	 * Without force, rows are rebuilt only if hasNewMessages finds a change; the return value says
	 * whether mMessages was rebuilt. In both cases the loading label is updated. Once loading
	 * ends, the empty label shows only when there are zero senders.
	 */
	@Override
	public boolean refreshMessages(boolean force) { 
		boolean newMessages = false;
		if (!force && !hasNewMessages()) {
			displayLoading();
			newMessages = false;
		}
		else {
			loadMessages();
			displayLoading();
			newMessages = true;
		}

		if (!isLoadingMessages()) { 
	  		   if (mSendersList.getSenders().size() == 0) {
	  		      mNoMessages.setVisibility(View.VISIBLE);
			   } else {
				  mNoMessages.setVisibility(View.GONE);
			   }
	  		   
		}
		return newMessages;
	}

	@Override
	void refreshUI() {
		// Refresh the loading indicator now
        runOnUiThread(new Runnable() {
            public void run() {
            	displayLoading();
             }
        });
        super.refreshUI();
	}
	
	
	@Override
	public void onResume() {
		// Sets the loading label before the base class resumes, so the label matches the current
		// state as the screen comes back.
		displayLoading();
		super.onResume();
	}
	
     /**
      * Touches a view directly, so callers that are not on the UI thread have to go through
      * refreshUI.
      */
     void displayLoading() {
    	 if (isLoadingMessages()) {
		  mTVLoading.setVisibility(View.VISIBLE);
    	 } else {
		  mTVLoading.setVisibility(View.GONE);
    	 }
     }
	
	
	public Class<?> messagesAdapter() {
		return SendersListAdapter.class;
	}

	private class SendersListAdapter extends MessagesAdapter {

		SendersListActivity ctx;
		public SendersListAdapter(Context context, int textViewResourceId,
				ArrayList<Message> items) {
			super(context, textViewResourceId, items);
			ctx = (SendersListActivity) context; 
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is not reused; a null message
			// gives a blank row with no click listener.
			View v = convertView;
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			Message m = items.get(position);
			if (m == null) {
				v = vi.inflate(R.layout.senders_row, null);				
			} else {
				String body;
				// For SMS the full body is used, with the short body when the full one is empty;
				// for email the subject is used.
				if (m.isSMS()) {
					body = m.getFullBody();
					if (body.length() == 0) {
						body = m.getShortBody();
					}
				}else	
					body = m.getSubject();
				

				Utility.isTextRTL(body);
				
				v = vi.inflate(R.layout.senders_row, null);
				Sender sender = m.getSender();
				TextView tv=(TextView)v.findViewById(R.id.sender_name); 
				// The unread counter is filled only when the row layout has a sender name view;
				// the count goes into the new_messages_count format string.
				if (tv!=null) {
					tv.setText(sender.getName()); 
					int messagesUnread = sender.getUnreadMessagesCount();
					tv=(TextView)v.findViewById(R.id.new_message_counter); 
					tv.setText(String.format(getResources().getString(R.string.new_messages_count), messagesUnread));
				}
				
				// Each row sends its own position to selected, so a tap opens the sender at that
				// row.
				v.setOnClickListener(new OnItemClickListener(ctx, position));
			}
			return v;
		}

		private class OnWebViewTouchListener extends
				OnWebViewTouchListenerBase {

			SendersListActivity ctx;
			int position;

			OnWebViewTouchListener(SendersListActivity ctx, int pos) {
				this.ctx = ctx;
				this.position = pos;
			}

			public void onClick(View v) {
				ctx.selected(position);
			}

		};

		private class OnItemClickListener implements View.OnClickListener {

			SendersListActivity ctx;
			int position;

			OnItemClickListener(SendersListActivity ctx, int pos) {
				this.ctx = ctx;
				this.position = pos;
			}

			public void onClick(View v) {
				ctx.selected(position);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public ArrayAdapter<?> messagesAdapter(ArrayList<Message> items) {
		// Every row uses the senders_row layout, the same one getView inflates.
		return new SendersListAdapter(this, R.layout.senders_row, items);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.senders_list_option, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item); 
	}

	public static Intent prepareIntent(Intent intent) {
		// Returns the intent unchanged; this list needs no extras.
		return intent;
	}

	/**
	 * Starts the list with a plain intent that carries no extras and asks for no result.
	 */
	public static void actionSendersList(Context context) {
		Intent i = new Intent(context, SendersListActivity.class);
		context.startActivity(i);
	}
}

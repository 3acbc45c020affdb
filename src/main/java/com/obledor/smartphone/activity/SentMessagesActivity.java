/*
 * Lists sent messages from SentList and opens one in the message view when its row is tapped. On
 * every create, refreshDB(true) asks MessagingController to refresh sent messages with
 * REFRESH_SINCE_SERVER_DECIDES, and its listener calls refreshUI when that finishes. loadMessages
 * creates a new SentList and puts page 0 into mMessages. refreshMessages reuses that same
 * SentList, so loadMessages must run first. A row's position is the request code of the message
 * view and is used to scroll back when the view returns.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obledor.smartphone.Message;
import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.MessagingListener;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.Preferences;
import com.obledor.smartphone.R;
import com.obledor.smartphone.SentList;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SentMessagesActivity extends MessagesBaseActivity {

	NavigationBar nb;

  	SentList mSentList;
	
	private int resultCode = -1;
	
	/**
	 * Starts the activity itself and also returns the intent it started, so callers should not
	 * start it again.
	 */
	public static Intent actionMessages(Context context) {
		Intent i = new Intent(context, SentMessagesActivity.class);
		context.startActivity(i);
		return i;
	}

	@Override
	public boolean loadLayout() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.sent_messages_view);

		LinearLayout viewInclude = (LinearLayout) findViewById(R.id.sent_messages);
		nb = new NavigationBar(this);
		nb.setManualScale(1.0f);
		nb.setRightBarButton(getString(R.string.home_action));
		nb.setBarTitle(getResources().getString(R.string.sent_messages));

		NavigationBar.NavigationBarListener navigationBarListener = new NavigationBar.NavigationBarListener() {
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

		return true;
	}

	@Override
	public void refreshDBOnCreate() {
		// Always asks the server, whatever the launch intent holds.
		refreshDB(true);
	}
	
	@Override
	public void loadMessages() {
		Preferences.getPreferences(this.getApplication());
  	    // A new SentList is created on each load, and refreshMessages then reloads this same
  	    // instance.
  	    mSentList =new SentList();
	    mSentList.loadMessages(0); 
		mMessages= (ArrayList<Message>)mSentList.getMessages();
	}

	@Override
	void refreshDB(boolean byServer) {
		MessagingController mController = MessagingController.getInstance(getApplication());
	    mController.refreshSentRemote(
	    		byServer? MessagingController.REFRESH_SINCE_SERVER_DECIDES:MessagingController.REFRESH_SINCE_LAST,
	    		new MessagingListener() {
	    		   @Override
                   public void refreshRemoteMessagesFinished() {
				      try {
	    				 SentMessagesActivity.this.refreshUI();
				      } catch(Exception e) {
				      }
	    		   }
	        });
	}
	
	
	@Override
	public boolean refreshMessages(boolean force) { 
		boolean newMessages = mSentList.loadMessages(0);
		newMessages = force ? true : newMessages;
		if (newMessages) {
			mMessages= (ArrayList<Message>)mSentList.getMessages();
			return newMessages;
		}
		return false;
	}

	
	public Class<?> messagesAdapter() {
		return SentMessageAdapter.class;
	}

	void selected(int pos) {
		Message m = mMessages.get(pos);
		// SentList.SENT_ID is passed along with the message to the message view.
		Intent i = MessageActivity.actionMessage(this, m, SentList.SENT_ID);
		startActivityForResult(i, pos);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 701) {
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			if (requestCode >= 0 && requestCode < mMessages.size()) {
				// A new adapter is set only when refreshMessages replaced mMessages.
				if (refreshMessages(false)) {
					setOurListAdapter();
				}
				getListView().smoothScrollToPosition(requestCode);
			} else
				refreshUI();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sent_messages_option, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public ArrayAdapter<?> messagesAdapter(ArrayList<Message> items) {
		return new SentMessageAdapter(this, R.layout.sent_messages_row, items);
	}

	private class SentMessageAdapter extends MessagesAdapter {
		final SentMessagesActivity ctx;

		public SentMessageAdapter(Context context, int resourceId, ArrayList<Message> items) {
			super(context, resourceId, items);
			ctx = (SentMessagesActivity) context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			final Message m = items.get(position);
			View v;
			if (m != null) {
				String body;
				
				// Uses the short body and falls back to the full body when the short one is empty.
				if (m.getShortBody().length() == 0)
					body = m.getFullBody();
				else
					body = m.getShortBody();
				
				v = vi.inflate(R.layout.sent_messages_row, null);
				TextView tv;
				tv = (TextView) v.findViewById(R.id.message_time);
				if (tv != null) {
					Timestamp d = new Timestamp(m.getInternalDate());
					java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(ctx);
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(d.getTime());
					String dateString = dateFormat.format(cal.getTime());
					DateFormat formatter = new SimpleDateFormat("HH:mm");
					// Formats the time as HH:mm followed by the date in the device's date format.
					tv.setText(String.format("%s %s", formatter.format(d), dateString));
				}

				ImageView img;

				if (m.isSMS()) {
					img = (ImageView) v.findViewById(R.id.message_perform_sms);
				} else {
					img = (ImageView) v.findViewById(R.id.message_perform_email);
				}

				img.setVisibility(View.VISIBLE);

				// SMS rows hide the subject view; email rows show the subject.
				if (m.isSMS()) {
					tv = (TextView) v.findViewById(R.id.message_subject);
					tv.setVisibility(View.GONE);
				} else {
					tv = (TextView) v.findViewById(R.id.message_subject);
					tv.setText(m.getSubject());
				}

				tv = (TextView) v.findViewById(R.id.message_text);
				if (tv != null) {
					tv.setText(body);
				}

				v.setOnClickListener(new OnItemClickListener(ctx, position));
			} else {
				// A null message gets a blank row with no click listener.
				v = vi.inflate(R.layout.sent_messages_row, null);
			}
			return v;
		}

		
		private class OnItemClickListener implements View.OnClickListener {

			private SentMessagesActivity ctx;

			private int position;

			OnItemClickListener(SentMessagesActivity ctx, int pos) {
				this.ctx = ctx;
				this.position = pos;
			}

			public void onClick(View v) {
				ctx.selected(position);
			}
		}
	}	
		
	/**
	 * Returns the intent unchanged.
	 */
	public static Intent prepareIntent(Intent intent) {
		return intent;
	}
	
}

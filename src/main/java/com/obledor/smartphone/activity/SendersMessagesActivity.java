/*
 * Shows every message of one sender, identified by an id string in the launch intent, and opens a
 * message when its row is tapped. actionMessages or prepareIntent put the sender id and a
 * direct-launch flag into the intent. refreshDBOnCreate reads the flag, and loadMessages rebuilds
 * mSender from the id and fills mMessages. A delete result from the message view reloads the
 * sender, and the screen finishes with that result once the sender has no messages left.
 * resultCode remembers a delete so onBackPressed can pass it back, and onHome finishes with 701,
 * which the parent forwards to its base handler.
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
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.Preferences;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Sender;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SendersMessagesActivity extends MessagesBaseActivity {
	private static final String EXTRA_SENDER_ID_STR = "SenderIdStr";
	private static final String EXTRA_DIRECT_LAUNCH_STR = "DirectLaunch";
	NavigationBar nb;
	/**
	 * Holds the last delete result from a child, or -1 when there has been none; onBackPressed
	 * returns it to the parent.
	 */
	private int resultCode = -1;
	
	/**
	 * Rebuilt from the intent's id string in loadMessages and again after each delete result.
	 */
	private Sender mSender;

	/**
	 * Only builds the intent; the caller starts it, for a result in the case of the senders list.
	 */
	public static Intent actionMessages(Context context, Sender sender, boolean directLaunch) {
		Intent i = new Intent(context, SendersMessagesActivity.class);
		i.putExtra(EXTRA_SENDER_ID_STR, sender.getSenderIdStr());
		i.putExtra(EXTRA_DIRECT_LAUNCH_STR, directLaunch);
		return i;
	}

	/**
	 * Turns the numeric id into a string, so 42 becomes "42", giving both entry points the same
	 * extra type that loadMessages reads.
	 */
	public static Intent prepareIntent(Intent i, int senderId, boolean directLaunch) {
		i.putExtra(EXTRA_SENDER_ID_STR, String.valueOf(senderId));
		i.putExtra(EXTRA_DIRECT_LAUNCH_STR, directLaunch);
		return i;
	}

	@Override
	public boolean loadLayout() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.sender_messages_view);

		LinearLayout viewInclude = (LinearLayout) findViewById(R.id.sender_messages);
		nb = new NavigationBar(this);
		nb.setManualScale(1.0f);
		nb.setRightBarButton(getString(R.string.home_action));
		nb.setBarTitle(getResources().getString(R.string.messages_archive));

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
		// Defaults to true when the extra is missing, so an intent without the flag refreshes the
		// database; the senders list passes false and skips this.
		boolean directLaunch = getIntent().getBooleanExtra(EXTRA_DIRECT_LAUNCH_STR, true);
		if (directLaunch)
			  refreshDB(false);
	}
	
	@Override
	public void loadMessages() {
		Preferences preferences = Preferences.getPreferences(this.getApplication());

		String senderId = getIntent().getStringExtra(EXTRA_SENDER_ID_STR);
		mSender = new Sender(preferences, senderId);
		String senderName = mSender.getName();
		TextView tv = (TextView) findViewById(R.id.sender_name);
		// The header name is set before messages load, so it shows even when the sender has no
		// messages.
		tv.setText(senderName);
		mSender.loadMessages(0);
		mMessages = (ArrayList<Message>) mSender.getMessages();
		for (Message m : mMessages)
			checkRead(mSender, m);
	}

	/**
	 * Returns true when force is set, when reloading page 0 reports a change, or when the sender
	 * is marked as modified. The flag is cleared here, so the same change is reported only once.
	 * When the result is false, mMessages and the header stay as they were.
	 */
	@Override
	public boolean refreshMessages(boolean force) {
		boolean newMessages = mSender.loadMessages(0);
		newMessages = force ? true : newMessages;
		if(mSender.isDataModified()) {
			mSender.setDataModified(false);
			newMessages = true;
		}
		if (newMessages) {
			// A sender that a refresh has just brought in has its stored name only now.
			mSender.setName(new Sender(Preferences.getPreferences(getApplication()), mSender.getSenderIdStr()).getName());
			((TextView) findViewById(R.id.sender_name)).setText(mSender.getName());
			mMessages = (ArrayList<Message>) mSender.getMessages();
			return newMessages;
		}
		return false;
	}

	@Override
	public void onBackPressed() { 
	   // As the task root there is no screen to go back to, so it opens the main menu and
	   // finishes. Otherwise it returns any delete result it kept before the normal back, so the
	   // senders list refreshes its rows.
	   if(this.isTaskRoot()) {
		  MainMenuActivity.actionMainMenu(this);
		  finish(); 
	   } else {
		   if (resultCode == MessageActivity.RESULT_CODE_DELETE) {
		     setResult(resultCode);
	       }
		 super.onBackPressed();
	   }
	}
	
	public Class<?> messagesAdapter() {
		return SendersMessageAdapter.class;
	}

	void selected(int pos) {
		Message m = mMessages.get(pos);
		Intent i = MessageActivity.actionMessage(this, m);
		// The row position is the request code, which onActivityResult uses to scroll back to this
		// row.
		startActivityForResult(i, pos);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 701) {
			super.onActivityResult(requestCode, resultCode, data);
		} else
		if (resultCode == MessageActivity.RESULT_CODE_DELETE) {
		    // Kept so that a later back press still reports the delete to the parent.
		    this.resultCode = resultCode;	
		    Preferences preferences = Preferences.getPreferences(this.getApplication());
	        String senderId = getIntent().getStringExtra(EXTRA_SENDER_ID_STR);
	        mSender = new Sender(preferences, senderId);
	        mSender.loadMessages(0);
	        mMessages = (ArrayList<Message>) mSender.getMessages();
		    // With zero messages left, the screen closes and returns the delete code, so the
		    // parent list drops this sender; otherwise it redraws with the reloaded list.
		    if (mMessages.size()==0) {
		    	setResult(resultCode);
		    	finish();
		    } else {
		     forceRefreshUI();
		    }
		} else {
			// Scrolls only when the returned position is still in range; otherwise it just
			// redraws.
			if (requestCode >= 0 && requestCode < mMessages.size()) {
				if (refreshMessages(false)) {
					// refreshMessages assigns a new mMessages list, which the current adapter
					// would not see, so a new adapter is set only when it returns true.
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
		inflater.inflate(R.menu.senders_messages_option, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public ArrayAdapter<?> messagesAdapter(ArrayList<Message> items) {
		return new SendersMessageAdapter(this, R.layout.sender_messages_row, items);
	}

	@Override
	public void onHome() {
		// 701 is passed up through each parent's onActivityResult to its base handler.
		setResult(701);
	    finish();
	}
	
	private class SendersMessageAdapter extends MessagesAdapter {
		final SendersMessagesActivity ctx;

		public SendersMessageAdapter(Context context, int resourceId, ArrayList<Message> items) {
			super(context, resourceId, items);
			ctx = (SendersMessagesActivity) context;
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
				v = vi.inflate(R.layout.sender_messages_row, null);
				TextView tv;
				tv = (TextView) v.findViewById(R.id.message_time);
				if (tv != null) {
					Timestamp d = new Timestamp(m.getInternalDate());
					java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(ctx);
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(d.getTime());
					String dateString = dateFormat.format(cal.getTime());
					DateFormat formatter = new SimpleDateFormat("HH:mm");
					// Shows a 24-hour time such as 09:30, followed by the date in the device's
					// date format.
					tv.setText(String.format("%s %s", formatter.format(d), dateString));
				}

				ImageView img;

				// Shows the icon for the message's kind, SMS or email.
				if (m.isSMS()) {
					img = (ImageView) v.findViewById(R.id.message_perform_sms);
				} else {
					img = (ImageView) v.findViewById(R.id.message_perform_email);
				}

				img.setVisibility(View.VISIBLE);

				tv = (TextView) v.findViewById(R.id.message_subject);
				// SMS has no subject, so that view is hidden; email shows its subject.
				if (m.isSMS()) {
					tv.setVisibility(View.GONE);
				} else {
					tv.setText(m.getSubject());
				}

				tv = (TextView) v.findViewById(R.id.message_text);
				if (tv != null) {
					tv.setText(body);

				}

				v.setOnClickListener(new OnItemClickListener(ctx, position));
			} else {
				// A null message gets a blank row with no click listener.
				v = vi.inflate(R.layout.sender_messages_row, null);
			}
			return v;
		}

		private class OnItemClickListener implements View.OnClickListener {

			private SendersMessagesActivity ctx;

			private int position;

			OnItemClickListener(SendersMessagesActivity ctx, int pos) {
				this.ctx = ctx;
				this.position = pos;
			}

			public void onClick(View v) {
				ctx.selected(position);
			}
		}
	}

}

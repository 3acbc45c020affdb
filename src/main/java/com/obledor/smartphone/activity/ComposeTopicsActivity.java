/*
 * Fetches the topic list on a background thread through MessagingController.getSubjects, parses
 * the reply with TopicsParser and shows it, or jumps straight to the contacts screen when the
 * intent already carries a SubjectId. The chosen subject id goes to ComposeContactsActivity under
 * request 601, along with all of this screen's extras. An OK reply from there is passed back up
 * with its data, and result 701 is handled by BaseActivity.
 */
package com.obledor.smartphone.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Topic;
import com.obledor.smartphone.Utility;
import com.obledor.smartphone.XML.TopicsParser;

import java.util.List;

/**
 * Lists the organisation's topics (subjects) and opens the contacts selection for the chosen one.
 * The selection extras from ComposeContactsActivity are handed back up unchanged.
 */
public class ComposeTopicsActivity extends BaseActivity {
	/**
	 * Stays null until a server reply has been shown; onActivityResult uses null to tell that the
	 * list was skipped.
	 */
	private List<Topic> topics = null;
	private ListView mListView;

	NavigationBar nb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires this before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.compose_topics);

		LinearLayout ll = (LinearLayout) findViewById(R.id.compose_topics);

		nb = new NavigationBar(this);
		nb.setRightBarButton(getResources().getString(R.string.home_action));
		nb.setBarTitle(getResources().getString(R.string.compose_topics_title));
		nb.setNavigationBarListener(new NavigationBar.NavigationBarListener() {
			@Override
			public void OnNavigationButtonClick(int which) {
				if (which == NavigationBar.NAVIGATION_BUTTON_RIGHT) {
					onHome();
				}
			}
		});
		// Index 0 places the bar above the layout's existing children.
		ll.addView(nb, 0);

		mListView = (ListView) findViewById(R.id.topics_list);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same list that backs the adapter, so a click can only
				// happen after refreshView has set it.
				intoContacts(String.valueOf(topics.get(position).getSubjectId()));
			}
		});
		((TextView) findViewById(R.id.title)).setText(R.string.compose_topic_desc);

		// A SubjectId in the extras means the topic was chosen before, so the list is skipped.
		String subjectId = getIntent().getExtras().getString("SubjectId");
		if (subjectId != null && subjectId.length() > 0) {
			intoContacts(subjectId);
		} else {
			loadTopics();
		}
	}

	private void loadTopics() {
		final String orgUsername = getIntent().getExtras().getString("OrgUsername");
		final String perform = getIntent().getExtras().getString("Perform");
		final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.loading),
				getResources().getString(R.string.please_wait));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Exactly one of the email and SMS flags is true, as in ComposeContactsActivity.
				boolean emailFlag = perform.equals("eMail");
				String resp = MessagingController.getInstance(getApplication()).getSubjects(orgUsername, emailFlag, !emailFlag);
				// If the screen was destroyed during the request, nothing else is done. Before API
				// 17 this check is skipped.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) return;
				dialog.dismiss();

				// "success;xml=" is 12 characters, so the substring is the XML alone, decoded one
				// level before parsing.
				if (resp.startsWith("success;xml=")) {
					final List<Topic> t = new TopicsParser(Utility.decodeXML(resp.substring(12))).parse();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshView(t);
						}
					});
				} else if (resp.indexOf("no connection") >= 0) {
					// Error replies are matched by substring in this order, and the first match
					// wins.
					longToast(R.string.no_connection);
				} else if (resp.indexOf("session expired") >= 0) {
					sessionExpired();
				} else if (resp.indexOf("upgrade required") >= 0) {
					upgradeRequired();
				} else {
					longToast(R.string.general_error);
				}
			}
		}).start();
	}

	private void refreshView(List<Topic> t) {
		topics = t;
		// The item text is replaced with the topic's name rather than the text ArrayAdapter would
		// put there.
		mListView.setAdapter(new ArrayAdapter<Topic>(this, R.layout.compose_topic_item, R.id.topic_name, topics) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setText(getItem(position).getName());
				return view;
			}
		});
	}

	void intoContacts(String subjectId) {
		Intent i = new Intent(this, ComposeContactsActivity.class);
		// Every incoming extra is copied first, so the put below adds SubjectId or replaces it.
		i.putExtras(getIntent().getExtras());
		i.putExtra("SubjectId", subjectId);
		startActivityForResult(i, 601);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 601) {
			if (resultCode == RESULT_OK) {
				// The contacts screen's data goes back unchanged.
				setResult(RESULT_OK, data);
				finish();
			} else if (resultCode == RESULT_CANCELED && topics == null) {
				// The list was skipped for a known SubjectId, so there is no list to go back to.
				setResult(RESULT_CANCELED);
				finish();
			}
		}
		// The base class passes result 701 further up, after the 601 cases above.
		super.onActivityResult(requestCode, resultCode, data);
	}
}

/*
 * Shows the notification sounds as a single-choice list, plays a preview of each tapped sound and
 * returns the chosen id to the caller. The caller passes the current id in EXTRA_SOUND_ID, whose
 * row starts checked, and a string in EXTRA_PERFORM that comes back unchanged with the result.
 * NAMES fills the list, while IDS and RESOURCES are read at the same position as the tapped row.
 */
package com.obledor.smartphone.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.NavigationBar.NavigationBarListener;
import com.obledor.smartphone.NotificationSounds;
import com.obledor.smartphone.R;

public class RingtonePickerActivity extends BaseListActivity {
	public static String EXTRA_SOUND_ID = "SoundId";
	public static String EXTRA_PERFORM = "Perform";
	public static int REQ_SOUND_ID = 101;

	private Button mSaveButton;

	/**
	 * Stays -1 when the intent carries no id; soundIdPosition then decides whether any row starts
	 * checked.
	 */
	private int soundId = -1;
	private String perform = "";
	/**
	 * Becomes true on the first tap. Without a tap, onSelect returns RESULT_CANCELED even though
	 * soundId holds the incoming id.
	 */
	private boolean modified = false;
	MediaPlayer mp = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ringtone_picker_view);

		LinearLayout localLayout = (LinearLayout) findViewById(R.id.ringtone_picker);
		nb = new NavigationBar(this);
		nb.setLeftBarButton(getResources().getString(R.string.back));
		nb.setRightBarButton(getResources().getString(R.string.select));
		nb.setBarTitle(getResources().getString(R.string.ringtone_title));

		// The right button, labelled "select", returns the choice as the save button does.
		NavigationBarListener listener = new NavigationBarListener() {
			@Override
			public void OnNavigationButtonClick(int index) {
				if (index == NavigationBar.NAVIGATION_BUTTON_LEFT) {
					onCancel();
				} else if (index == NavigationBar.NAVIGATION_BUTTON_RIGHT) {
					onSelect();
				}
			}
		};
		nb.setNavigationBarListener(listener);
		localLayout.addView(nb, 0);

		soundId = getIntent().getIntExtra(EXTRA_SOUND_ID, -1);
		perform = getIntent().getStringExtra(EXTRA_PERFORM);
		mSaveButton = (Button) findViewById(R.id.save_button);
		mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSelect();
			}
		});
		setListAdapter(new ArrayAdapter<String>(this, R.layout.ringtone_picker_item, NotificationSounds.NAMES));
		final ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		int index = NotificationSounds.soundIdPosition(soundId);
		// A negative position means the id is not in the list, so no row starts checked.
		if (index >= 0) {
			listView.setSelection(index);
			listView.setItemChecked(index, true);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onTone(position);
			}
		});
	}

	/**
	 * Records the tapped sound's id by its position and starts that sound's preview.
	 */
	private void onTone(int position) {
		modified = true;
		soundId = NotificationSounds.IDS[position];
		// A new preview stops and releases the one playing. A finished preview has already
		// released itself and cleared mp.
		if (mp != null) {
			mp.stop();
			mp.release();
		}
		mp = MediaPlayer.create(this, NotificationSounds.RESOURCES[position]);
		mp.start();
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer player) {
				player.release();
				if (mp == player)
					mp = null;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// A preview still playing ends with the screen.
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
		super.onDestroy();
	}

	public void onCancel() {
		setResult(Activity.RESULT_CANCELED, new Intent());
		finish();
	}

	/**
	 * Only a tapped choice comes back as RESULT_OK, with the id and the echoed perform string.
	 * Otherwise the caller gets RESULT_CANCELED, as with onCancel.
	 */
	protected void onSelect() {
		Intent resultIntent = new Intent();
		if (!modified) {
			setResult(Activity.RESULT_CANCELED, resultIntent);
		} else {
			resultIntent.putExtra(EXTRA_PERFORM, perform);
			resultIntent.putExtra(EXTRA_SOUND_ID, soundId);
			setResult(Activity.RESULT_OK, resultIntent);
		}
		finish();
	}

	NavigationBar nb;
}

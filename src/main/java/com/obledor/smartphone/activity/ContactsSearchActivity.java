/*
 * Collects a search term and starts ContactsRegActivity in MODE_SEARCH_TOP with that text in
 * ITEM_TEXT_TO_SEARCH. The search button is enabled only while Utility.requiredFieldValid accepts
 * the text field, and this is rechecked after every edit. The navigation bar here gets only a
 * right-hand home button and a title.
 */
package com.obledor.smartphone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;

public class ContactsSearchActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    /**
	 * intent item to specify entered search data
	 */
	public static final String ITEM_PERFORM = "Perform";
	
	private EditText mTextToSearch;
	private ImageButton mSearchButton;
	
	NavigationBar nb;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts_search);
		LinearLayout layout = (LinearLayout)findViewById(R.id.contacts_search);
		
		nb = new NavigationBar(this);
		nb.setRightBarButton(getResources().getString(R.string.home_action));
		nb.setBarTitle(getResources().getString(R.string.contacts_search_title));
		NavigationBar.NavigationBarListener listener = new NavigationBar.NavigationBarListener() {
		    @Override public void OnNavigationButtonClick(int which) {
		        // Only the right button is given a label above, but a left tap would finish this
		        // screen.
		        if (which == NavigationBar.NAVIGATION_BUTTON_LEFT) {
		        	finish();
		        } else if (which == NavigationBar.NAVIGATION_BUTTON_RIGHT) {
		        	onHome();
		        }
		    }
		};
		nb.setNavigationBarListener(listener);
		layout.addView(nb, 0);
		
		mTextToSearch = (EditText)findViewById(R.id.search_text);
		mTextToSearch.addTextChangedListener(this);
		
		mSearchButton = (ImageButton)findViewById(R.id.search_button);
		mSearchButton.setOnClickListener(this);
		
		// Sets the button state for the field's starting content before any edit.
		validateFields();
	}
	
	private void performSearch(){
		String text = mTextToSearch.getText().toString();
		// Empty text is ignored even if the button is enabled.
		if (text.length() <= 0) {
			return;
		}
		Intent intent = new Intent(this, ContactsRegActivity.class);
		intent.putExtra(ContactsRegActivity.ITEM_TEXT_TO_SEARCH, text);
		intent.putExtra(ContactsRegActivity.ITEM_OBJECT_MODE, ContactsRegActivity.MODE_SEARCH_TOP);
		startActivityForResult(intent, 0);	
	}
	
	/**
	 * The only text callback in use; the button state follows the finished edit.
	 */
	public void afterTextChanged(Editable s) {
		validateFields();
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	private void validateFields() {
		boolean isValid = Utility.requiredFieldValid(mTextToSearch);
		mSearchButton.setEnabled(isValid);
	}

	public void onClick(View v) {
		// The search button is the only view registered with this listener.
		if (v.getId() == R.id.search_button) {
			performSearch();
			return;
		}
	}

}

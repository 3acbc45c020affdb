/*
 * Lets the user choose a class length of one to five hours, then forwards that choice to
 * PinScreenActivity together with the class list name, class list id and teacher id it was
 * launched with. onCreate reads the three values from the incoming intent and adds a navigation
 * bar whose buttons go back or home. It also registers this activity as the click listener for the
 * five hour buttons. onClick maps the tapped button to an hour string and starts the next screen
 * with all four extras.
 */
package com.obledor.smartphone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.R;

public class ChooseClassLengthActivity extends BaseActivity implements View.OnClickListener {

	NavigationBar nb;
	
	private Button oneHour;
	private Button twoHours;
	private Button threeHours;
	private Button fourHours;
	private Button fiveHours;
	
	private String teacher_id;
	private String class_list_id;
	private String class_name;
	
	//Hours values
	private String ONE_HOUR="1";
	private String TWO_HOURS="2";
	private String THREE_HOURS="3";
	private String FOUR_HOURS="4";
	private String FIVE_HOURS="5";

	/**
	 * These keys are used twice: to read the three values from the incoming intent, and to write
	 * them into the outgoing one.
	 */
	public static final String CLASS_LIST_NAME = "ClassListName";
	public static final String CLASS_LIST_ID = "classListId";
	public static final String TEACHER_ID = "TeacherId";

	@Override

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose_class_length);

		LinearLayout main = (LinearLayout) findViewById(R.id.choose_class_length);
		
		// The three values are read once here and kept in fields for onClick, so the launching
		// intent must carry these extras.
		class_name = getIntent().getExtras().getString(CLASS_LIST_NAME);
		class_list_id = getIntent().getExtras().getString(CLASS_LIST_ID);
		teacher_id = getIntent().getExtras().getString(TEACHER_ID);
		
		// Navigation bar
		nb = new NavigationBar(this);
		nb.setLeftBarButton(getResources().getString(R.string.back));
		nb.setRightBarButton(getResources().getString(R.string.home_action));

		nb.setBarTitle(getResources().getString(R.string.attendance));

		// The left button returns to the previous screen and the right one goes home.
		nb.setNavigationBarListener(new NavigationBar.NavigationBarListener() {

			@Override
			public void OnNavigationButtonClick(int which) {
				if (which == NavigationBar.NAVIGATION_BUTTON_LEFT) {
					onBackPressed();
				}
				if (which == NavigationBar.NAVIGATION_BUTTON_RIGHT) {
					onHome();
				}
			}
		});
		// Index 0 places the bar above the layout's own content.
		main.addView(nb, 0);
	
		oneHour = (Button)findViewById(R.id.oneHour);
		oneHour.setOnClickListener(this);
		
		twoHours = (Button)findViewById(R.id.twoHours);
		twoHours.setOnClickListener(this);
		
		threeHours = (Button)findViewById(R.id.threeHours);
		threeHours.setOnClickListener(this);
		
		fourHours = (Button)findViewById(R.id.fourHours);
		fourHours.setOnClickListener(this);
		
		fiveHours = (Button)findViewById(R.id.fiveHours);
		fiveHours.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		String hours = null;
		
		// Each check compares against one button id, so at most one of them matches. A view with
		// any other id leaves hours null, and nothing is started.
		if(v.getId() == R.id.oneHour) hours = ONE_HOUR;
		if(v.getId() == R.id.twoHours) hours= TWO_HOURS;
		if(v.getId() == R.id.threeHours) hours = THREE_HOURS;
		if(v.getId() == R.id.fourHours) hours= FOUR_HOURS;
		if(v.getId() == R.id.fiveHours) hours = FIVE_HOURS;
		
		if(hours != null){
			Intent intent = new Intent(this, PinScreenActivity.class);
			intent.putExtra(CLASS_LIST_NAME, class_name);
			intent.putExtra(CLASS_LIST_ID, class_list_id);
			intent.putExtra(TEACHER_ID, teacher_id);
			// The hour count travels as a string under the literal key "Hours"; for example,
			// tapping threeHours sends "3".
			intent.putExtra("Hours", hours);
			// The next screen is started for a result with request code 0.
			startActivityForResult(intent, 0);
		}
	}

}

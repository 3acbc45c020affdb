/*
 * Title bar view that inflates the custom_bar layout into itself and wires up a left and a right
 * button plus a title area. A title is shown on one line, or split across two lines when it is
 * long and has a suitable space. Clicks on either button reach the registered listener as the
 * button's tag, NAVIGATION_BUTTON_LEFT or NAVIGATION_BUTTON_RIGHT. Every constructor runs the same
 * init.
 */
package com.obledor.smartphone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class NavigationBar extends RelativeLayout implements View.OnClickListener
{
	/**
	 * These values are stored as the buttons' tags, passed to the listener on click and accepted
	 * by getButton.
	 */
	public static final int NAVIGATION_BUTTON_LEFT = 0;
	public static final int NAVIGATION_BUTTON_RIGHT = 1;
	
	private RelativeLayout mLayout;
	private Button mLeftButton;
	private Button mRightButton;
	private CustomTextView mTitle;
	private LinearLayout mDoubleTitle;
	private CustomTextView mTitle1;
	private CustomTextView mTitle2;

	private NavigationBarListener mListener;
	private Context mContext;
	private View mView;
	
	private boolean navBarWithBackOnly = false;
	

	public NavigationBar(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	public NavigationBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public NavigationBar(Context context)
	{
		super(context);
		init(context);
	}
	
	/**
	 * Inflates with attachToRoot true, so the layout's views become children of this bar. Both
	 * buttons start invisible until a setter shows them.
	 */
	private void init(Context context) {
		mContext = context;
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = layoutInflater.inflate(R.layout.custom_bar, this, true);
		
		mLayout = (RelativeLayout) mView.findViewById(R.id.custom_bar);
		mLeftButton = (Button) mView.findViewById(R.id.left_button);
		mRightButton = (Button) mView.findViewById(R.id.right_button);
		mDoubleTitle = (LinearLayout) mView.findViewById(R.id.bar_double_title);
		mTitle = (CustomTextView) mView.findViewById(R.id.bar_title);
		mTitle1 = (CustomTextView) mView.findViewById(R.id.bar_title1);
		mTitle2 = (CustomTextView) mView.findViewById(R.id.bar_title2);
		
		mLeftButton.setOnClickListener(this);
		mLeftButton.setTag(NAVIGATION_BUTTON_LEFT);
		mLeftButton.setVisibility(View.INVISIBLE);
		
		mRightButton.setOnClickListener(this);
		mRightButton.setTag(NAVIGATION_BUTTON_RIGHT);
		mRightButton.setVisibility(View.INVISIBLE);
		//To support hebrew, set layout direction to right to left
		String lang = Preferences.getPreferences(context).getPreferences().getString(
	            "Language", "Default");
			// Only the exact stored value "he" switches the bar to right-to-left; the default
			// "Default" keeps the normal direction.
			if(lang.equals("he")){
				mLayout.setLayoutDirection(LAYOUT_DIRECTION_RTL);
			}
	}
	
	/**
	 * Passing true shows only the left button; passing false leaves both buttons as they were.
	 */
	public void setNavBarWithBackOnly(boolean navBarWithBackOnly) {
		this.navBarWithBackOnly = navBarWithBackOnly;
		if(this.navBarWithBackOnly){
			mRightButton.setVisibility(View.INVISIBLE);
			mLeftButton.setVisibility(View.VISIBLE);
		}
		
	}
	
	public void setManualScale(float scale)
	{
		mTitle.setManualScale(scale);
		mTitle1.setManualScale(scale);
		mTitle2.setManualScale(scale);
	}
		
	/**
	 * Only makes the left button visible; the text argument does not reach the button here.
	 */
	public void setLeftBarButton(String text)
	{
		mLeftButton.setVisibility(View.VISIBLE);
	}
	
	public void setRightBarButton(String text)
	{
		mRightButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * A title longer than 18 characters splits at the first space at or after index 18, or else
	 * the first space at or after index 10. For "Select notification sound" (25 chars) the space
	 * at index 19 gives "Select notification" and " sound". Titles of 18 characters or fewer, or
	 * with no such space, stay on one line.
	 */
	public void setBarTitle(String title)
	{
		int splitAt = (title.length() > 18) ? title.indexOf(" ", 18) : -1;
		if ((splitAt < 0) && (title.length() > 18)) splitAt = title.indexOf(" ", 10);
		if (splitAt >= 1)
		{
			mTitle.setVisibility(View.GONE);
			mDoubleTitle.setVisibility(View.VISIBLE);
			mTitle1.setTextColor(getResources().getColor(R.color.textColor));
			mTitle2.setTextColor(getResources().getColor(R.color.textColor));
			mTitle1.setText(title.substring(0, splitAt));
			// The second line keeps the leading space, because substring starts at the split index
			// itself.
			mTitle2.setText(title.substring(splitAt));
		}
		else
		{
			mTitle.setVisibility(View.VISIBLE);
			mDoubleTitle.setVisibility(View.GONE);
			mTitle.setText(title);
			mTitle.setTextColor(getResources().getColor(R.color.textColor));
		}
	}
	
	public void setNavigationBarListener(NavigationBarListener navigationBarListener)
	{
		mListener = navigationBarListener;
	}
	
	@Override
	public void onClick(View v) {
		// The tag is the Integer set in init, so it unboxes to 0 or 1 for the listener.
		Integer tag = (Integer) v.getTag();
		
		if(mListener != null){
			mListener.OnNavigationButtonClick(tag);
		}
		
	}
	
	/**
	 * findViewWithTag compares tags with equals, so the boxed int matches the Integer tag: 0 finds
	 * the left button and 1 the right one.
	 */
	public Button getButton(int button) {
		return (Button) findViewWithTag(button);
	}
	
	public interface NavigationBarListener{
		public void OnNavigationButtonClick(int which);
	}

}

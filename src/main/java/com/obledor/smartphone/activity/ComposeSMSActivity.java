/*
 * Lets the user write an SMS body, pick recipients and hand both to a send screen, checking the
 * result against the credit passed in by the launching intent. Picking recipients opens
 * ComposeOrgsActivity (request 601), whose result is copied into this activity's own intent and
 * XML field; loadValues then asks MessagingController, on a worker thread, how many numbers the
 * chosen nodes hold. That total, numberOfRecipients, is shared between the worker and the UI
 * thread, so every view update goes through runOnUiThread. validateFields enables sending only for
 * a valid body and a count above zero, and gotoSendSMS checks segments and credit before starting
 * ComposeSendActivity (request 602).
 */
package com.obledor.smartphone.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.ObjectNode;
import com.obledor.smartphone.ObjectsNodesList;
import com.obledor.smartphone.Preferences;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;

import java.util.Iterator;
import java.util.List;

public class ComposeSMSActivity extends BaseActivity implements View.OnClickListener , TextWatcher
{	
	/**
	 * Extras key for the user's credit; getInt returns 0 when the key is absent, which would block
	 * any send with recipients.
	 */
	protected static final String ITEM_CREDIT = "Credit";
	private NavigationBar	nb			= null;
	/**
	 * Recipient selection returned by the recipient screen; null until one comes back, and then
	 * forwarded to both the recipient and send screens.
	 */
	private String objectsXML = null;
	private EditText		mBody;
	Dialog dialog;
	/**
	 * Sum of the numbers found for the current selection; send stays disabled while it is 0.
	 */
	private int numberOfRecipients = 0;
	private Preferences mPrefs;
	private Button mSendSMSButton;
	
	private ImageButton mSelectRecipientsButton;
	
	private TextView mSelectRecipientsTitle;
	private TextView mSmsCount;
	private TextView mSmsComment1;

	List<ObjectNode> regObjects = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.compose_sms);
        
        LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.compose_sms);
		nb = new NavigationBar(this);
		nb.setRightBarButton(getResources().getString(R.string.home_action));
		nb.setBarTitle(getResources().getString(R.string.compose_sms_title));
	
		NavigationBar.NavigationBarListener myListener = new NavigationBar.NavigationBarListener()
		{
			public void OnNavigationButtonClick(int which)
			{
				if (which == NavigationBar.NAVIGATION_BUTTON_LEFT)
					finish();
				else if (which == NavigationBar.NAVIGATION_BUTTON_RIGHT)
					onHome();	
			}
		};
		nb.setNavigationBarListener(myListener);
	
		mLinearLayout.addView(nb,0);

		mPrefs = Preferences.getPreferences(this);
		
		mBody = (EditText) findViewById(R.id.body);
		mBody.addTextChangedListener(this);
		
		mSelectRecipientsTitle = (TextView) findViewById(R.id.select_recipients_title);

		mSmsCount = (TextView) findViewById(R.id.compose_sms_count);
		
		mSmsComment1 = (TextView) findViewById(R.id.compose_sms_comment1);
		// The same credit extra is read again in gotoSendSMS for the affordability check.
		mSmsComment1.setText(String.format(getResources().getString(R.string.compose_sms_comment1), getIntent().getExtras().getInt(ITEM_CREDIT)));
		
		mSelectRecipientsButton = (ImageButton) findViewById(R.id.select_recipients);
		mSelectRecipientsButton.setOnClickListener(
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						selectRecipients();
					}
				}
			);

		mSendSMSButton = (Button) findViewById(R.id.send_sms);
		mSendSMSButton.setOnClickListener(
			new View.OnClickListener()
			{
				public void onClick(View v)
				{
					gotoSendSMS();
				}
			}
		);
		
		// Seeds the flag so moveToSelectRecipients has a defined value on the first visit; a 601
		// result later replaces it.
		getIntent().putExtra("ContactsSelected", false);
		
		// With no recipients yet, this leaves send disabled and shows the segment count for the
		// empty body.
		validateFields();  
    }
    
	/**
	 * Asks for confirmation; only the Yes button leaves, finishing with RESULT_OK through
	 * cancelSendOK.
	 */
	private void cancelSend()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.dialog_message_warning);
		alert.setMessage(R.string.dialog_message_cancel_send_message);

		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				runOnUiThread(new Runnable()
				{					
					public void run()
					{
						cancelSendOK();
					} 
				});
			}
		});

		alert.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
			  // Canceled.
			  dialog.cancel();
			}
		});

		alert.show();
	}

	private void cancelSendOK()
	{
		setResult(RESULT_OK);
		this.finish();
	}
	
	/**
	 * Turns objectsXML into a recipient count. Null or empty input resets the count at once; if
	 * parseXML fails, the previous count and button state stay as they were.
	 */
	private void loadValues()
	{
        if (objectsXML == null || objectsXML.length() == 0)
        {
        	numberOfRecipients = 0;
        	updateTotalRecipients();
        	validateFields();
    	}
        else
        {
	        ObjectsNodesList orgObjects = new ObjectsNodesList();
	        
	        if ( orgObjects.parseXML(objectsXML) )
	        {
		        regObjects = orgObjects.getObjects();
	
		        String nodeIds = "";
				 
		        for (Iterator<ObjectNode> iter_i = regObjects.iterator(); iter_i.hasNext(); )
		        {
	        		ObjectNode on = iter_i.next();
	        		// Builds a semicolon-terminated id list, e.g. ids 12 and 7 give "12;7;".
	        		nodeIds += on.getObjectId() + ";";
		        }
		        
				// The progress dialog covers the network lookup and is dismissed by the worker
				// thread.
				final ProgressDialog dialog = ProgressDialog.show(
						this
						, getResources().getString(R.string.loading)
						, getResources().getString(R.string.please_wait)
				);

				final String checkedIds = nodeIds;
	          
				new Thread(
					new Runnable()
					{
						public void run()
						{
					        // Blocking lookup, which is why it runs outside the UI thread.
					        String c4cMessage = MessagingController.getInstance(getApplication()).getCheckedNumber(checkedIds);
							
							// On API 17 and later a destroyed activity is left alone, without
							// dismissing the dialog or touching views.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed())
							{
		                        return;
							}
							
							dialog.dismiss();
				
							// The 16-character prefix is stripped and each comma-separated entry
							// adds the number before its slash, e.g. "success;checked=3/5,2/4,"
							// gives 3 + 2 = 5; String.split drops the trailing empty entry and
							// empty entries are skipped.
							if (c4cMessage.startsWith("success;checked="))
							{
								c4cMessage = c4cMessage.substring(16);
								
								String parts[] = c4cMessage.split(",");
								
								// Reset first so the new total replaces, rather than adds to, the
								// previous selection's count.
								numberOfRecipients = 0;
								
								for (int iPart = 0; iPart < parts.length; iPart++)
								{
									if (parts[iPart].length() > 0)
									{
										String subparts[] = parts[iPart].split("/");
										
										numberOfRecipients += Integer.parseInt(subparts[0]);
									}
								}
								
								updateTotalRecipients();
								validateFields();  
							}
							else
							{
								// The earlier selection's count is dropped, so send stays off until
								// a lookup succeeds.
								numberOfRecipients = 0;
								updateTotalRecipients();
								validateFields();
								
								// Failures are told apart only by substrings in the reply text.
								if (c4cMessage.indexOf("no connection") >= 0)
									longToast(R.string.no_connection);
								else if (c4cMessage.indexOf("session expired") >= 0)
									sessionExpired();
								else 
									longToast(R.string.general_error);
							}
						}
					}
				).start();
	        }	
        }
	}
	
	/**
	 * Posted to the UI thread because loadValues calls it from the worker thread.
	 */
	private void updateTotalRecipients()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (numberOfRecipients > 0)
					mSelectRecipientsTitle.setText(String.format(getResources().getString(R.string.select_recipients_with_number), numberOfRecipients));
				else
					mSelectRecipientsTitle.setText(getResources().getString(R.string.select_recipients));
			}
		});
	}
	
	private void gotoSendSMS()
	{
		// Segment count for the current body length; Utility decides the per-segment size from the
		// preferences.
		int smsCount = Utility.calcSMSCount(mPrefs, mBody.getText().length());
		
		// Bodies over four segments are refused here, even though selectRecipients let them
		// through with a warning.
		if (smsCount > 4)
		{
			longToast(R.string.long_sms_count);
			return;
		}
		
		// Credit is charged per segment per recipient: 5 recipients and 2 segments need 10, so a
		// credit of 8 shows the plural not-enough message because smsCount is above 1.
		int c4cCreditNeeded = numberOfRecipients * smsCount;
		int c4cCredit = getIntent().getExtras().getInt(ITEM_CREDIT);
		
		if (c4cCredit >= c4cCreditNeeded)
		{
			intoPerformSMSActivity(c4cCreditNeeded);
		}
		else 
        {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.message_title);
			alert.setMessage(smsCount > 1 ? getResources().getString(R.string.not_enough_credit_2) : getResources().getString(R.string.not_enough_credit_1));

			alert.setPositiveButton(R.string.ok_action, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.cancel();
				}
			});

			alert.show();
        }
	  	
	}
	
	/**
	 * SMS has no subject, attachments or images, so those extras go as empty strings; request code
	 * 602 is matched in onActivityResult.
	 */
	private void intoPerformSMSActivity(int c4cCreditNeeded)
	{
        Intent i = new Intent(this, ComposeSendActivity.class);
        i.putExtra("Perform", "SMS");
        i.putExtra("ObjectsXML", objectsXML);
        i.putExtra("Subject", "");
		i.putExtra("Attachments", "");
		i.putExtra("Body", mBody.getText().toString());
		i.putExtra("Images", "");
        i.putExtra("CreditNeeded", c4cCreditNeeded);
        
        this.startActivityForResult(i, 602);	
	}
	
	private void selectRecipients()
	{	
		// An over-length body only triggers a warning; Continue still opens recipient selection.
		if (mBody.getText().toString().length() > Utility.maxSMSLength(mPrefs))
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.long_sms_title);
			alert.setMessage(String.format(getResources().getString(R.string.long_sms_message), Utility.maxSMSLength(mPrefs)));

			alert.setPositiveButton(R.string.continue_action, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					dialog.cancel();
					
					moveToSelectRecipients();
				}
			});

			alert.setNegativeButton(R.string.cancel_action, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
				  // Canceled.
				  dialog.cancel();
				}
			});

			alert.show();
		}
		else
		{
			moveToSelectRecipients();
		}
	}	
	
	private void moveToSelectRecipients()
	{
        Intent cIntent = new Intent(this, ComposeOrgsActivity.class);
        cIntent.putExtra("Perform", "SMS");
        // Forwards the context kept in this activity's intent, which onActivityResult refreshes
        // after each selection, so the recipient screen reopens with the previous state.
        cIntent.putExtra("Username", this.getIntent().getExtras().getString("Username"));
		cIntent.putExtra("OrgName", this.getIntent().getExtras().getString("OrgName"));
		cIntent.putExtra("OrgUsername", this.getIntent().getExtras().getString("OrgUsername"));
		cIntent.putExtra("SubjectId", this.getIntent().getExtras().getString("SubjectId"));
		cIntent.putExtra("ContactsSelected", this.getIntent().getExtras().getBoolean("ContactsSelected"));
		// ObjectsXML is only sent once a selection exists.
		if (this.objectsXML != null)
			cIntent.putExtra("ObjectsXML", this.objectsXML);  
        startActivityForResult(cIntent, 601);  		
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
    	// A successful send closes this screen too and passes RESULT_OK up to its caller.
    	if (requestCode == 602)
    	{
    		if (resultCode == RESULT_OK)
    		{
    	 		setResult(RESULT_OK);
    			finish();    	 				    				
    		}
    	}
	    	
		if (requestCode == 601 && resultCode == RESULT_OK) 
		{
			// Returned values are stored into this activity's own intent so the next
			// moveToSelectRecipients forwards them.
			objectsXML = intent.getExtras().getString("ObjectsXML");  
			getIntent().putExtra("Username", intent.getExtras().getString("Username"));
			getIntent().putExtra("OrgName", intent.getExtras().getString("OrgName"));
			getIntent().putExtra("OrgUsername", intent.getExtras().getString("OrgUsername"));
			getIntent().putExtra("SubjectId", intent.getExtras().getString("SubjectId"));
			getIntent().putExtra("ContactsSelected", intent.getExtras().getBoolean("ContactsSelected"));
			loadValues();  	
			// Refreshes the button immediately; with non-empty XML, loadValues validates again
			// once the lookup finishes.
			validateFields();  
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	
	}

	/**
	 * Routes select_recipients clicks to selectRecipients; any other view id is ignored.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.select_recipients:
				selectRecipients();
				break;
		}
	}
	
	/**
	 * Every edit revalidates, which also refreshes the displayed segment count.
	 */
	@Override
	public void afterTextChanged(Editable bfString)
	{
		validateFields();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count)
	{
	}
	
	/**
	 * Wrapped in runOnUiThread because the worker thread in loadValues calls it; disabled state is
	 * shown by halving the button drawables' alpha from 255 to 128.
	 */
	private void validateFields()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				boolean dataValid = Utility.requiredFieldValid(mBody) && numberOfRecipients > 0;  
	             
	            mSendSMSButton.setEnabled(dataValid);
	             
	            Utility.setCompoundDrawablesAlpha(mSendSMSButton, mSendSMSButton.isEnabled() ? 255 : 128);
	            
	            int smsCount = Utility.calcSMSCount(mPrefs, mBody.getText().length());
	            
	            mSmsCount.setText(String.format(getResources().getString(R.string.sms_count), smsCount));
			}
		});
	}
}

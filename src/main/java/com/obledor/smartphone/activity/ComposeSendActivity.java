/*
 * Final step of sending a message to a set of selected objects, in e-mail or SMS mode, using
 * subject, body, attachment URIs, cached image names and an objects XML passed in the intent
 * extras. onCreate builds the navigation bar and scheduling controls, then loadValues parses the
 * XML into a ";"-joined id list and fetches the recipients' addresses or phones on a worker
 * thread, which fills the recipient count and SMS credit estimate. Pressing send reads and
 * Base64-encodes every attachment and image on another worker thread and hands everything, with an
 * optional delay, to MessagingController.sendMessage. The fields nodeIds and values are written by
 * those worker threads and read by the UI, so sending depends on loadValues having finished. A
 * confirmed success finishes with RESULT_OK, while the left navigation button finishes with
 * RESULT_CANCELED.
 */
package com.obledor.smartphone.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.obledor.smartphone.Base64;
import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.ObjectNode;
import com.obledor.smartphone.ObjectsNodesList;
import com.obledor.smartphone.Preferences;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class ComposeSendActivity extends BaseActivity implements View.OnClickListener {
	private NavigationBar nb;
	/**
	 * Keys of the intent extras this activity reads; ITEM_PERFORM holds "eMail" for e-mail mode,
	 * and any other value is treated as SMS.
	 */
	public final static String ITEM_SUBJECT = "Subject";
	public final static String ITEM_BODY = "Body";
	public final static String ITEM_ATTACHMENTS = "Attachments";
	public final static String ITEM_IMAGES = "Images";
	public final static String ITEM_CREDIT_NEEDED = "CreditNeeded";
	public final static String ITEM_OBJECTS_XML = "ObjectsXML";
	public final static String ITEM_PERFORM = "Perform";
	
	/**
	 * Objects parsed from the ITEM_OBJECTS_XML extra in loadValues; null until that parse
	 * succeeds.
	 */
	private List<ObjectNode> regObjects = null;
	private boolean inSMSSending = false;
	private Context mContext;
	private Handler updateBarHandler;
	private ProgressDialog barProgressDialog;
	
	/**
	 * Comma-separated recipient addresses or phone numbers from the server, with the 15-character
	 * "success;..." prefix stripped; an empty string means no recipients.
	 */
	private String values = "";
	/**
	 * Object ids, each followed by ";" (for example "12;34;"), sent both to the recipient lookup
	 * and to sendMessage.
	 */
	private String nodeIds = "";
	private boolean smsServiceProblem = false;
	private StringBuilder failedNumbers;
	
	//UI
	private Button mSendButton;
	private EditText mSendDate;
	private EditText mSendTime;
	private CheckBox mAllowReply;
	
	private RadioButton mSendNow;
	private RadioButton mSendLater;
	private RadioButton mSendCom4ComRadioButton;
	private RadioButton mSendLocalRadioButton;
	private RadioGroup mSendThroughRadioGroup;
	private ImageView mSMSSeparationLine;
	
	/**
	 * Chosen send moment; sendMonth is zero-based as in Calendar, so January is 0.
	 */
	private int sendDay;
	private int sendMonth;
	private int sendYear;
	private int sendHour;
	private int sendMinute;
	private TextView mTotalRecipients;
	private TextView mNoRecipientsText;
	private TextView mSMSCount;
	
	/**
	 * Number of entries in values once the first lookup has finished.
	 */
	private int originalTotalRecipients = 0;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.compose_send);
		LinearLayout ll = (LinearLayout)findViewById(R.id.compose_send);
		
		nb = new NavigationBar(this);
		
		//Setup Right Button
		nb.setRightBarButton(getResources().getString(R.string.home_action));

		//Setup Title
		nb.setBarTitle(getResources().getString(R.string.compose_send_title));
		
		// Left button cancels without sending, right button goes home.
		NavigationBar.NavigationBarListener nbListener = new NavigationBar.NavigationBarListener(){
			public void OnNavigationButtonClick(int which) {
				// 0 = left button, 1 = right button
				if(which == NavigationBar.NAVIGATION_BUTTON_LEFT){
					onCancel();
				} else if(which == NavigationBar.NAVIGATION_BUTTON_RIGHT){
					onHome();
				}
			}
		};
		nb.setNavigationBarListener(nbListener);
		
		// Index 0 places the navigation bar above the layout's own views.
		ll.addView(nb, 0);
		updateBarHandler = new Handler();
		
		//=======================================
		mContext = this;
		mSendButton = (Button)findViewById(R.id.send_btn);
		mSendButton.setOnClickListener(this);
		
		mNoRecipientsText = (TextView)findViewById(R.id.not_recipiants_warning);
		mSMSCount = (TextView)findViewById(R.id.sms_count);
		
		mSendThroughRadioGroup = (RadioGroup)findViewById(R.id.send_through_group);
		mSendCom4ComRadioButton = (RadioButton)findViewById(R.id.send_through_system); 
		mSendLocalRadioButton = (RadioButton)findViewById(R.id.send_using_phone);
		mSMSSeparationLine = (ImageView)findViewById(R.id.sms_seperation_line);
		
		mSendNow = (RadioButton)findViewById(R.id.send_now);
		// Send now is the default, so the date and time fields start disabled and only the
		// send-later button enables them.
		mSendNow.setChecked(true); 
		mSendNow.setOnClickListener(this);
		
		mSendLater = (RadioButton)findViewById(R.id.send_later);
		mSendLater.setOnClickListener(this);
		
		mSendTime = (EditText)findViewById(R.id.send_time);
		mSendTime.setEnabled(false);
		
		mSendDate = (EditText)findViewById(R.id.send_date);
		mSendDate.setEnabled(false);
		
		//Setup default date
		Calendar c = Calendar.getInstance();		
		sendYear = c.get(Calendar.YEAR);
		sendMonth = c.get(Calendar.MONTH);
		sendDay = c.get(Calendar.DAY_OF_MONTH);
		
		sendHour = c.get(Calendar.HOUR_OF_DAY);
		sendMinute = c.get(Calendar.MINUTE);
		
		// Both fields start at the current date and time, formatted from the fields just set.
		updateDate();
		updateTime();
		
		Bundle b = this.getIntent().getExtras();
		// The extras are dereferenced without a null check, so this activity must be started with
		// ITEM_PERFORM present.
		String perform  = b.getString(ITEM_PERFORM);
		if(perform.equals("eMail")){
			// E-mail mode selects system sending and hides the SMS method choice, the credit count
			// and its separator line.
			mSendCom4ComRadioButton.setChecked(true);
			//disable SMS sending options
			mSendThroughRadioGroup.setVisibility(View.GONE);
			mSMSCount.setVisibility(View.GONE);
			
			mSMSSeparationLine.setVisibility(View.GONE);
		} else {
			Preferences.getPreferences(this.getApplicationContext()).getPreferences().getString("LoginByPhone", "No");
			// SMS mode also selects system sending and hides the method choice, so onClick takes
			// the system branch in both modes.
			mSendCom4ComRadioButton.setChecked(true);
			//disable local sending options
			mSendThroughRadioGroup.setVisibility(View.GONE);
			//Set SMS credit count
			int creditNeeded = b.getInt(ITEM_CREDIT_NEEDED);
			// The initial estimate comes from the caller's ITEM_CREDIT_NEEDED and is replaced by
			// updateTotalRecipients once recipients are known.
			mSMSCount.setText(String.format(getResources().getString(R.string.sms_credit_cost), creditNeeded));

			mSMSSeparationLine.setVisibility(View.GONE);
		}
		
		this.mSendDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DatePickerDialog dialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear,
							int dayOfMonth) {
						sendDay = dayOfMonth;
						sendMonth = monthOfYear;
						sendYear = year;
						
						updateDate();
					}
				}, sendYear, sendMonth, sendDay);
				// The minimum date is today with hour and minute zeroed, so past days cannot be
				// picked while earlier times of today still can.
				final Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				calendar.set(Calendar.MINUTE, 0);
				dialog.getDatePicker().setMinDate(calendar.getTimeInMillis());
				dialog.show();
			}
		});
		
		this.mSendTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TimePickerDialog dialog = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {					
					public void onTimeSet(TimePicker view, int hourOfDay,
							int minute) {
						sendHour = hourOfDay;
						sendMinute = minute;
						updateTime();
					}
				}, sendHour, sendMinute, true);
				dialog.show();
			}
		});
		
		mAllowReply = (CheckBox)findViewById(R.id.allow_reply);
		mAllowReply.setChecked(true);
		mTotalRecipients = (TextView)findViewById(R.id.total_recipients);
		// Starts the recipient lookup once all views it updates have been found.
		loadValues();
	}
	
	/**
	 * Formats only the date part in the device's locale date format.
	 */
	void updateDate(){
		Calendar calendar = Calendar.getInstance();
		calendar.set(sendYear, sendMonth, sendDay, sendHour, sendMinute);
		String date = DateFormat.getDateFormat(this).format(calendar.getTime());
		mSendDate.setText(date);
	}
	
	/**
	 * Always formats as 24-hour HH:mm, whatever the device's clock setting; for 9:05 PM the field
	 * shows "21:05".
	 */
	void updateTime(){
		Calendar calendar = Calendar.getInstance();
		calendar.set(sendYear, sendMonth, sendDay, sendHour, sendMinute);
		SimpleDateFormat dateFormater = new SimpleDateFormat("HH:mm");
		String time = dateFormater.format(calendar.getTime());
		mSendTime.setText(time);
	}
	
	/**
	 * Shows a blocking progress dialog, parses the objects XML and, on success, fetches recipients
	 * off the UI thread; the dialog is dismissed on every path except when the activity was
	 * destroyed first.
	 */
	void loadValues(){
		final ProgressDialog loadingDialog = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));
		Bundle b = this.getIntent().getExtras();
		String objectsXML  = b.getString(ITEM_OBJECTS_XML);
		ObjectsNodesList nodesList = new ObjectsNodesList();
		if(nodesList.parseXML(objectsXML)){
			regObjects = nodesList.getObjects();
			String strIds = "";
			Iterator<ObjectNode> it = regObjects.iterator();
			while(it.hasNext()){
				ObjectNode on = it.next();
				// Each id gets a trailing ";", so ids 12 and 34 give "12;34;".
				strIds +=  on.getObjectId() + ";";
			}
			this.nodeIds = strIds;
			final boolean isEmail = b.getString(ITEM_PERFORM).equals("eMail");
			new Thread(new Runnable(){
				public void run() {
					String tmpValues = "";
					if(isEmail)
						tmpValues = MessagingController.getInstance(getApplication()).getSelectedEmails(nodeIds);
					else
						tmpValues = MessagingController.getInstance(getApplication()).getSelectedPhones(nodeIds);
					//isDestroyed is available from API 17
			        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			            // On API 17 and up the result is discarded if the activity was destroyed
			            // while the lookup ran, before any view or dialog is touched.
			            if (isDestroyed()) {
			                return;
			            }
			        }
					loadingDialog.dismiss();
					// Both success prefixes are 15 characters long, so substring(15) leaves only
					// the list; "success;phones=111,222" gives "111,222".
					if(tmpValues.startsWith("success;phones=")){
						values = tmpValues.substring(15);
					} else if(tmpValues.startsWith("success;emails=")){
						values = tmpValues.substring(15);
					} else if(tmpValues.indexOf("no connection") >= 0){
						longToast(R.string.no_connection);
					} else if(tmpValues.indexOf("session expired") >= 0){
			    		sessionExpired();
					} else {
						longToast(R.string.general_error);
					}
					// Called on every outcome, so on failure values stays empty and the send
					// button is hidden.
					updateTotalRecipients();

					//init
					if(values.length() > 0){
						// Counts comma-separated entries; the empty case is handled apart because
						// "".split(",") yields one element, not zero.
						originalTotalRecipients = values.split(",").length;
					}else{
						originalTotalRecipients = 0;
					}
				}
			}).start();
		} else {
			// An unparsable XML leaves nodeIds empty and shows a general error.
			loadingDialog.dismiss();
			longToast(R.string.general_error);
			updateTotalRecipients();
		}
	}
	
	/**
	 * Posts to the UI thread because it is also called from the lookup thread.
	 */
	private void updateTotalRecipients(){
		runOnUiThread(new Runnable() {
			public void run() {
				int recipientCount = 0;
				// "a,b,c" counts as 3 recipients.
				if(values.length() > 0)
					recipientCount = values.split(",").length;
				mTotalRecipients.setText(String.valueOf(recipientCount));
				// With no recipients the send button is disabled and hidden and the warning text
				// shown; nothing here shows it again.
				if(recipientCount == 0) {
					//disable send button
					mSendButton.setEnabled(false);
					mSendButton.setVisibility(View.GONE);
					
					mNoRecipientsText.setVisibility(View.VISIBLE);
				}
				//get how much sms will it cost
				Preferences settings = Preferences.getPreferences(getApplicationContext());
				int length = getIntent().getExtras().getString(ComposeSendActivity.ITEM_BODY).length();
				// Per-message SMS count for the body length, times the number of recipients; if
				// one message needs 2 SMS and there are 3 recipients the text shows 6.
				int creditsNeeded = Utility.calcSMSCount(settings, length) * recipientCount; 
				mSMSCount.setText(String.format(getResources().getString(R.string.sms_credit_cost), creditsNeeded));
			}
		});
	}
	
	protected void onCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onClick(View clickedView) {
		// Only the send, send-now and send-later views register this activity as their click
		// listener.
		if(clickedView.getId() ==  R.id.send_btn){
			//seems that sending through system is checked
			if(mSendCom4ComRadioButton.isChecked()){
				sendMessageThroughSystem();
			}else if(mSendLocalRadioButton.isChecked()){
				AlertDialog.Builder dialog = new AlertDialog.Builder(this); 
				dialog.setTitle(R.string.dialog_message_warning);
				dialog.setMessage(R.string.send_sms_not_allowed);
				dialog.setNegativeButton(R.string.ok_action, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();						
					}					
				});
			} else {
				longToast(R.string.select_send_method);
			}
		} else if(clickedView.getId() == R.id.send_now){
			// Switching back to send now only disables the fields; the chosen date and time stay
			// stored but are ignored when sending.
			mSendTime.setEnabled(false);
			mSendDate.setEnabled(false);
		} else if(clickedView.getId() == R.id.send_later){
			mSendTime.setEnabled(true);
			mSendDate.setEnabled(true);
		}
	}

	/**
	 * Reads all extras and UI choices on the UI thread, then loads files and calls the server on a
	 * worker thread.
	 */
	private void sendMessageThroughSystem() {		
		final ProgressDialog sendingdialog = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));
		
		Bundle b = this.getIntent().getExtras();
		final String subject = b.getString(ITEM_SUBJECT);
		final String body = b.getString(ITEM_BODY);
		final String attachmentsItemStr = b.getString(ITEM_ATTACHMENTS);
		final String imagesItemStr = b.getString(ITEM_IMAGES);
		
		// The server receives 2 when replies are allowed and 1 when they are not.
		final int replyOption = mAllowReply.isChecked() ?  2 : 1;
		final String perform  = b.getString(ITEM_PERFORM);
		
		long delayByMillies = 0;
		if(mSendLater.isChecked()){
			// A moment already in the past is clamped to zero, so it is sent immediately.
			delayByMillies = calculateDiffByMillies();
			if(delayByMillies < 0)
				delayByMillies = 0;
		}
		final long sendInTimes = delayByMillies;
		
		new Thread(new Runnable(){
			public void run() {
				// Attachments and images are read here, off the UI thread, because they may be
				// large.
				String attachments = processAttachmentsStr(attachmentsItemStr);
				String images = processImagesStr(imagesItemStr);
				String res = MessagingController.getInstance(getApplication()).sendMessage(nodeIds, perform.equals("eMail") ? 
						"eMail" : "SMS"
						, replyOption, subject, body, attachments, images, sendInTimes);
				sendingdialog.dismiss();
				// Any result starting with "success" counts as sent; other results are matched by
				// substring to pick the error message.
				if(res.startsWith("success")){
					runOnUiThread(new Runnable() {				
						public void run() {
							messageSent();
						}
					});
				}
				else{
					if(res.indexOf("No credit for SMS") >= 0){
						longToast(R.string.not_enough_credit);
					} else if(res.indexOf("no connection") >= 0){
						longToast(R.string.no_connection);
					} else if(res.indexOf("session expired") >= 0){
						sessionExpired();
					} else {
						longToast(R.string.general_error);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Milliseconds from now to the chosen moment, negative if it has passed.
	 */
	private long calculateDiffByMillies(){
		Calendar current = Calendar.getInstance();		
		Calendar presetCal = Calendar.getInstance();
		// This set leaves seconds and milliseconds at the current time, so picking 10:05 at
		// 10:00:30 gives about five minutes, not four and a half.
		presetCal.set(sendYear, sendMonth, sendDay, sendHour, sendMinute);
		
		long presetTimeMillis = presetCal.getTimeInMillis();
		long currentTimeMillis = current.getTimeInMillis();
		
		return presetTimeMillis - currentTimeMillis;
	}

	/**
	 * Returns item of attachments which contains is formed of following pattern eg. Filename1,mime/type,content of file;Filename2,mime/type,content of file2
	 * Content is BASE 64 encoded
	 * @param attachmentsStr attachment separated with ;
	 * @return contatenated attachments into one string separated with ;
	 */
	private String processAttachmentsStr(String attachmentsStr) {
		if(attachmentsStr == null)
			return "";
		StringBuilder sb = new StringBuilder();
		// Empty entries, such as from a trailing ";", are skipped, and entries that fail to load
		// are dropped without error, so the result can hold fewer items than the input.
		String[] items = attachmentsStr.split(";");
		for (String item : items) {
			if(item.length() > 0){
				item = getAttachmentStrItem(item);
				if(item != null){
					if(sb.length() > 0){
						sb.append(";");
					}
					sb.append(item);
				}				
			}
		}
		return sb.toString();
	}

	/**
	 * Loads attachment data if attachment can't be loaded return null
	 * @param uriStr attachment URI (file or content scheme)
	 * @return attahcment loaded string representation in format Filename,mime/type,content filed with Base64 or null if there was some error
	 */
	private String getAttachmentStrItem(String uriStr) {
		// Only the file and content schemes are handled; any other scheme returns null and drops
		// the attachment.
		Uri contentUri = Uri.parse(uriStr);
		String scheme = contentUri.getScheme();
		Log.d("ComposeEmail", "Scheme is " + scheme);
		long size = 0;
		String name = "";
		InputStream inputStream = null;
		String mimeType = "";
		if (scheme.equals("file")) {
			// For file URIs the name is the last path segment and the size the file length on
			// disk.
			name = contentUri.getLastPathSegment();
			String localPath =  contentUri.getPath();
    		File file = new File(localPath);
    		size = file.length();
    		try {
    			inputStream = new FileInputStream(file);
    		}
    		catch(Exception e) {
    			e.printStackTrace();
    			return null;
    		}
		} 
		else if (scheme.equals("content")) {
			// For content URIs name, size and type come from the provider's first row; no row
			// gives null.
			String[] proj = { OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME, "mime_type"};
			Cursor metadataCursor = this.getContentResolver().query(contentUri, proj, null, null, null);
			if (metadataCursor == null || metadataCursor.getCount() == 0) 
				return null;
			metadataCursor.moveToFirst();
			int nameIndex = metadataCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
    		name = metadataCursor.getString(nameIndex);
    		try {
    			// A provider without a mime_type column leaves the type as an empty string instead
    			// of failing.
    			int mimeTypeIndex = metadataCursor.getColumnIndexOrThrow("mime_type");
        		mimeType = metadataCursor.getString(mimeTypeIndex);
    		}
    		catch(Exception ex) {    			
    		}
    		int sizeIndex = metadataCursor.getColumnIndexOrThrow(OpenableColumns.SIZE);
    		size = metadataCursor.getLong(sizeIndex);
			try {
				inputStream = getContentResolver().openInputStream(contentUri);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		else {
			return null;
		}

		Log.d("ComposeSend", "Name is:"+name);
		Log.d("ComposeSend", "Size is:"+size);
		Log.d("ComposeSend","mimeTyepo is:"+mimeType);		
		// The size is narrowed to int, and exactly that many bytes are read from the stream.
		return getAttachedStrItem(inputStream, (int)size, name, mimeType);
	}

	/**
	 * Decodes the image behind the given URI.
	 * @param contentUri image URI
	 * @param sampleSize sample size used for decoding
	 * @return decoded bitmap or null if it could not be loaded
	 */
	private Bitmap readBitmap(Uri contentUri, int sampleSize) {
        Bitmap bitmap = null;
        AssetFileDescriptor fileDescriptor = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;

        try {
        	fileDescriptor = getContentResolver().openAssetFileDescriptor(contentUri, "r");
            bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != fileDescriptor) {
                    fileDescriptor.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }
	
	/**
	 * Builds the images part of the message.
	 * @param imagesStr images separated with ; each in format filename=mime/type
	 * @return loaded images separated with ;
	 */
	private String processImagesStr(String imagesStr) {
		if(imagesStr == null)
			return "";
		StringBuilder sb = new StringBuilder();
		String[] items = imagesStr.split(";");
		for (String item : items) {
			if(item.length() > 0){
				// Each entry is "filename=mime/type"; entries without "=" are skipped, and only
				// the first two parts are used.
				String[] res = item.split("=");
				if(res.length >= 2){
					// Images that fail to load return null and are dropped, as attachments are.
					item = getImageStrItem(res[0], res[1]);
					if(item != null){
						if(sb.length() > 0){
							sb.append(";");
						}
						sb.append(item);
					}
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Loads image data from the cache directory, if image can't be loaded return null
	 * @param imageFileName name of the image file in the cache directory
	 * @param mimeType mime type of the image
	 * @return image loaded string representation in format Filename,mime/type,content filed with Base64 or null if there was some error
	 */
	private String getImageStrItem(String imageFileName, String mimeType) {		
		// Images are read from the app's cache directory by file name, not by URI.
		File file = new File(getCacheDir(), imageFileName);
		int size = (int)file.length();
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		return getAttachedStrItem(inputStream, size, imageFileName, mimeType);
	}
	
	/**
	 * @param inputStream stream with the item content
	 * @param size number of bytes to read
	 * @param name name of attached item
	 * @param mimeType mime type of attached item
	 * @return item in format name,mime/type,content filed with Base64, or null if the content could not be read
	 */
	private String getAttachedStrItem(InputStream inputStream, int size, String name, String mimeType) {
		// Builds one "name,mime/type,base64" item; readFully fills exactly size bytes, so a stream
		// shorter than size throws EOFException and the item becomes null.
		byte[] bval = new byte[size];		
		try {
			BufferedInputStream bis;
			bis = new BufferedInputStream(inputStream);
			DataInputStream dis = new DataInputStream(bis);
    		dis.readFully(bval);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// The caller's stream is closed here on every path, so callers must not reuse it.
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Base64 base64 = new Base64();
		byte [] bytes = base64.encode(bval);
		
		// The encoded bytes are turned into text with the platform default charset.
		return name + "," + mimeType + "," + new String(bytes);
	}
	
	/**
	 * Success is confirmed to the user first; the activity only finishes with RESULT_OK when the
	 * dialog's OK button is pressed.
	 */
	private void messageSent(){		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this); 
		dialog.setTitle(R.string.dialog_message_sent_title);
		dialog.setMessage(R.string.dialog_message_sent_message);
		dialog.setPositiveButton(R.string.ok_action, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				runOnUiThread(new Runnable() {					
					public void run() {
						finishSentSuccessfully();
					}
				});
			}
		});
		dialog.show();
	}
	
	//go back and inform the view that data need refresh
	private void finishSentSuccessfully(){
		setResult(RESULT_OK);
		finish();		
	}
	
	/**
	 * Asks for confirmation and, on yes, finishes with RESULT_OK through cancelSendOK; no finishes
	 * nothing and just closes the dialog.
	 */
	private void cancelSend(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this); 
		dialog.setTitle(R.string.dialog_message_warning);
		dialog.setMessage(R.string.dialog_message_cancel_send_message);
		dialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {	
				runOnUiThread(new Runnable() {					
					public void run() {
						cancelSendOK();
					}
				});
			}
		});
		dialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();						
			}					
		});
		dialog.show();
	}
	private void cancelSendOK(){		
		setResult(RESULT_OK);
		finish();
	}
}

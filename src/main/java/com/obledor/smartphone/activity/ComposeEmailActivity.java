/*
 * Builds an e-mail draft screen with a subject, a body that can hold inline images, a list of file
 * attachments and a recipient count. Recipients come back from ComposeOrgsActivity (request 601)
 * as XML; loadValues parses it, asks MessagingController on a worker thread for the checked number
 * and stores the sum in numberOfRecipients. validateFields enables the send button only when
 * subject, body and that count all pass, and it reruns after each text edit and recipient load.
 * Sending (request 602) writes each image span as a cache JPEG, swaps it for an img tag and passes
 * everything to ComposeSendActivity.
 */
package com.obledor.smartphone.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.NavigationBar.NavigationBarListener;
import com.obledor.smartphone.ObjectNode;
import com.obledor.smartphone.ObjectsNodesList;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the TextWatcher for subject and body, so each edit reaches afterTextChanged.
 */
public class ComposeEmailActivity extends BaseActivity implements OnClickListener, TextWatcher  {
	
	private NavigationBar nb;
	private EditText mSubject;
	private EditText mBody;
	private TextView mSelectRecipientsTitle;
	private ImageButton mSelectRecipientsButton;
	private Button mEmailOptionsButton;

	private ImageButton attachmentButton;
	
	/**
	 * Recipient XML returned by the picker; null or empty means no recipients, and any stored
	 * value is handed back to the picker on the next selection.
	 */
	private String objectsXML = null;
	/**
	 * Cap on the number of ImageSpans the body may hold when new images are picked.
	 */
	final int MAX_IMAGES = 30;
	final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
	
	/**
	 * Request codes for the two pickers; recipient selection and sending use the literals 601 and
	 * 602 instead.
	 */
	private final int PICKFILE_RESULT_CODE = 101;
	private final int SELECT_IMAGES = 102;
	
	/**
	 * Attachment URIs in pick order; the remove buttons built in showAttachments address entries
	 * by their position in this list.
	 */
	private ArrayList<Uri> attachments;
	private LinearLayout lvAttachments;
	/**
	 * Written by the worker thread in loadValues and read on the UI thread by
	 * updateTotalRecipients and validateFields.
	 */
	private int numberOfRecipients = 0;
	List<ObjectNode> regObjects = null;
	Dialog dialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.compose_email);
		
		LinearLayout main = (LinearLayout)findViewById(R.id.compose_email);
		
		nb = new NavigationBar(this);
		nb.setBarTitle(getResources().getString(R.string.compose_email_title));
	    nb.setRightBarButton(getResources().getString(R.string.home_action));

	    NavigationBarListener nbListener = new NavigationBarListener() {
			
			@Override
			public void OnNavigationButtonClick(int which) {
				if (which == NavigationBar.NAVIGATION_BUTTON_RIGHT)
					onHome();
				else if (which == NavigationBar.NAVIGATION_BUTTON_LEFT)
					finish();
					
			}
	    };
		nb.setNavigationBarListener(nbListener);
		// Index 0 places the bar above the layout's other children.
		main.addView(nb, 0);
		
		mSubject = (EditText)findViewById(R.id.subject);
		mBody = (EditText)findViewById(R.id.body);

		// Each edit of either field ends in afterTextChanged, which reruns validateFields.
		mSubject.addTextChangedListener(this);
		mBody.addTextChangedListener(this);
		
		mSelectRecipientsTitle = (TextView)findViewById(R.id.select_recipients_title);
		
		mSelectRecipientsButton = (ImageButton)findViewById(R.id.select_recipients);
		mSelectRecipientsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			    selectRecipients();
			}
		});
		
		mEmailOptionsButton = (Button) findViewById(R.id.send_email);
		mEmailOptionsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			    goToEmailOptions ();
			}
		});

		attachmentButton = (ImageButton) findViewById(R.id.attachment);
		attachmentButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			    // Without storage permission the popup is not shown here; it opens from
			    // onRequestPermissionsResult once the user grants access.
			    if (ContextCompat.checkSelfPermission(ComposeEmailActivity.this,
			            Manifest.permission.READ_EXTERNAL_STORAGE)
			            != PackageManager.PERMISSION_GRANTED) {
			            ActivityCompat.requestPermissions(ComposeEmailActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
			                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
			        } else {
			            openAttachmentsPopup ();
			        }			}
		});

		// Resets the flag so the first selectRecipients call passes false to the picker.
		getIntent().putExtra("ContactsSelected", false);

		attachments = new ArrayList<>();
		lvAttachments = (LinearLayout)findViewById(R.id.attachments);
		
		// Starts with an empty attachment row list and a disabled send button, because subject,
		// body and recipient count are still empty.
		showAttachments();
		
		validateFields();
		
	}
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	// A denial does nothing, so the user has to tap the attachment button again.
	            	openAttachmentsPopup();

	            }  
	            return;
	        }
	    }
	}
	
	private void openAttachmentsPopup ()
	{
		PopupMenu popup = new PopupMenu(ComposeEmailActivity.this, attachmentButton);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.attachment_type, popup.getMenu());

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
		    public boolean onMenuItemClick(MenuItem item) {
				if (item.getItemId() == R.id.attach_images)
				{
					Intent intent = new Intent();
					intent.setType("image/*");
					// EXTRA_ALLOW_MULTIPLE lets the picker return several images as ClipData;
					// onActivityResult handles both that case and a single getData URI.
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
					intent.setAction(Intent.ACTION_GET_CONTENT);
					startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_IMAGES);

				}
				else if (item.getItemId() == R.id.attach_files)
						{
						    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						    intent.setType("*/*");
						    // CATEGORY_OPENABLE limits results to URIs that can be opened as
						    // streams and queried for the name and size columns used later.
						    intent.addCategory(Intent.CATEGORY_OPENABLE);

						    startActivityForResult(intent, PICKFILE_RESULT_CODE);
							}
				else
					return false;

		        // Returning true marks the images or files item as handled; any other item returns
		        // false.
		        return true;
		    }
		});

		popup.show(); 
		
	}
	
	/**
	 * Asks for confirmation; "yes" ends the screen through cancelSendOK, and "no" only closes the
	 * dialog.
	 */
	private void cancelSend() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_message_warning);
		builder.setMessage(R.string.dialog_message_cancel_send_message);
		builder.setPositiveButton(R.string.yes,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	cancelSendOK();
		            }
		        });
				
			}
		});
		builder.setNegativeButton(R.string.no,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				    dialog.cancel();
			}
		});
			
		builder.show();		
	    }
	
	private void cancelSendOK ()
	{
	        // Returns RESULT_OK to the caller, the same code a successful send propagates.
	        setResult(RESULT_OK);
		finish();
	}		

	
	
	/**
	 * Rebuilds every attachment row from scratch, so each row's captured position always matches
	 * the list.
	 */
	private void showAttachments ()
	{
		int index = 0;
		lvAttachments.removeAllViews();
		
		for (Uri uri : attachments)
		{
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View vi = inflater.inflate(R.layout.attachment_item, null);
			TextView tv = (TextView) vi.findViewById(R.id.name);
			if (tv != null)
				tv.setText(getFilename(this, uri));
			
			// Because the list is redrawn after each removal, the captured index stays aligned
			// with the current entries.
			final int myIndex = index;
			ImageButton iButton = (ImageButton) vi.findViewById(R.id.remove);
			
			iButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					attachments.remove(myIndex);
					showAttachments();
				}
			});
			
			lvAttachments.addView(vi);
			
			index++;
		}
	}
	
	/**
	 * file: URIs use their last path segment; content: URIs read DISPLAY_NAME from the first row
	 * of a resolver query. Other schemes, a null cursor or an empty cursor leave the result null.
	 */
	public String getFilename (Context context, Uri uri) 
	{
		  String filename = null;
		  String scheme = uri.getScheme();

		  if (scheme.equals(ContentResolver.SCHEME_FILE)) {
			  filename = uri.getLastPathSegment();
		  } 
		  else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
		    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

		    if (cursor != null && cursor.getCount() != 0) {
		      int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
		      int sizeIndex = cursor.getColumnIndexOrThrow(OpenableColumns.SIZE);
		      cursor.moveToFirst();
		      filename = cursor.getString(nameIndex);
		      cursor.getInt(sizeIndex);
		    }
		    if (cursor != null)
		      cursor.close();
		  }

		  return filename;
		}
	
	/**
	 * Reads the SIZE column from the first row of a resolver query as an int; a null or empty
	 * cursor yields 0.
	 */
	public int getFileSize (Context context, Uri uri) 
	{
		int filesize = 0;
		
	    Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

	    if (cursor != null && cursor.getCount() != 0) 
	    {
	      int sizeIndex = cursor.getColumnIndexOrThrow(OpenableColumns.SIZE);
	      cursor.moveToFirst();
	      filesize = cursor.getInt(sizeIndex);
	    }
	    if (cursor != null)
	      cursor.close();

		  return filesize;
	}


	
	private void loadValues ()
	{
		// An empty selection resets the count and disables sending without any network call.
		if (objectsXML == null || objectsXML.length() == 0)
		{
			numberOfRecipients = 0;

			updateTotalRecipients();
			validateFields();
			return;
		}
			
		
		final String nodeIds;
		
		ObjectsNodesList nodesList = new ObjectsNodesList();
		// If parsing fails, the method returns early and the previous count is kept.
		if(!nodesList.parseXML(objectsXML))
			return;

		regObjects = nodesList.getObjects();
		String ids = "";
		// Ids are joined with a trailing semicolon; objects 7 and 9 give "7;9;".
		for (ObjectNode obj : regObjects)
			ids += obj.getObjectId() + ";";
		
		nodeIds = ids;

		// The dialog is shown here on the UI thread and dismissed later from the worker thread.
		final ProgressDialog progressDialog = ProgressDialog.show(this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));
		
		Thread getObj = new Thread(new Runnable() {
			@Override
			public void run() {

				// The blocking request runs on this worker thread rather than on the UI thread.
				final String info = MessagingController.getInstance(getApplication()).getCheckedNumber(nodeIds);
				
				// On API 17 and above, a result that arrives after the activity is destroyed is
				// dropped before any UI is touched.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ComposeEmailActivity.this.isDestroyed()) 
					return;

				progressDialog.dismiss();
				
				if (info.startsWith("success;checked="))
				{
					// 16 is the length of "success;checked=". Rows are split on commas, and the
					// number before the first slash in each row is added, so
					// "success;checked=3/a,5/b," gives 8 and the empty trailing row is skipped.
					String[] rows = info.substring(16).split(",");
					numberOfRecipients = 0;
					
					for (String row : rows)
					{
						if (row.length() > 0) 
						{
							String[] fields = row.split("/");
	
							numberOfRecipients += Integer.parseInt(fields[0]);
						}
					}
					
					// Both calls post their work through runOnUiThread, so they can be made from
					// this worker thread.
					updateTotalRecipients();
					validateFields();
				}
				else if (info.indexOf("no connection") >= 0)
                	longToast(R.string.no_connection);
			    else if(info.indexOf("session expired") >= 0)
                	sessionExpired();
			    else 
                	longToast(R.string.general_error);
			}
		});
		getObj.start();
		
	}
	
	private void updateTotalRecipients ()
	{
		// Posts to the UI thread because loadValues calls this from its worker thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (numberOfRecipients > 0)
					mSelectRecipientsTitle.setText(String.format(getResources().getString(R.string.select_recipients_with_number), numberOfRecipients));
				else
					mSelectRecipientsTitle.setText(getResources().getString(R.string.select_recipients));
				
			}
		});
	}
	
	/**
	 * Launches the send screen with the subject, the attachment URIs, and a body in which every
	 * inline image is replaced by an HTML img tag.
	 */
	private void goToEmailOptions () {
		
		Intent intent = new Intent(this, ComposeSendActivity.class);
		intent.putExtra("Perform", "eMail");
		intent.putExtra("ObjectsXML", objectsXML);
		
		intent.putExtra("Subject", mSubject.getText().toString());
		intent.putExtra("Attachments", getAttachmentsAsStr());
		

		String newBody = mBody.getText().toString();

		
	    // Works on a copy so the visible body keeps its images if the user comes back.
	    Editable content = new SpannableStringBuilder(mBody.getText());

		ImageSpan[] spans = content.getSpans(0, content.length(), ImageSpan.class);

		
		StringBuilder sb = new StringBuilder();
		// Files are named image_101.jpg, image_102.jpg and so on, in the order getSpans returns
		// the spans. A later send reuses the same names and overwrites those cache files, because
		// FileOutputStream truncates them.
		int index=101;
				
		try {

			for (ImageSpan ims : spans)
			{
				int start = content.getSpanStart(ims);
				int end = content.getSpanEnd(ims);
				
				final BitmapDrawable bd = (BitmapDrawable) ims.getDrawable();
				
				String name = String.format("image_%d.jpg", index++);
				
				File file = new File(this.getCacheDir(), name);
				if (!file.exists())
				    file.createNewFile();
				
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				Bitmap resized = bd.getBitmap();
				// Re-encodes at quality 100 so the file holds the bitmap already shrunk by
				// loadImage.
				resized.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				byte[] bitmapdata = bos.toByteArray();

				
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(bitmapdata);
				fos.flush();
				fos.close();
				
				// The span is removed before its range is replaced.
				content.removeSpan(ims);
				
				// Literal percent signs would be read as format specifiers by String.format, so
				// "@@" stands in and is turned into "%" after formatting, giving width: 100%.
				String replacementImage = "<img alt=\"\" src=\"____P#A#T#H____/%s\" width=\"512\" style=\"width: 100@@; max-width:100@@\" />";		
				
				// Start and end are read again for each span after earlier replacements, so the
				// offsets stay correct even though each tag is longer than the one-character range
				// it replaces.
				content.replace(start, end, String.format(replacementImage, name).replace("@@", "%"));

				// The Images extra is a list of name=mime pairs joined by ';', for example
				// "image_101.jpg=image/jpeg;image_102.jpg=image/jpeg".
				if (sb.length() > 0)
					sb.append(";");
				sb.append(name);
				sb.append("=");
				sb.append("image/jpeg");
				
			}
		
			
			// If any step throws, newBody keeps the plain body text, while the Images extra still
			// lists the files written before the failure.
			newBody = content.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		intent.putExtra("Body", newBody);
		intent.putExtra("Images", sb.toString());

        // The result comes back through onActivityResult under request code 602.
        startActivityForResult(intent, 602);
	}
	
	private void selectRecipients () {
		
		Intent intent = new Intent(this, ComposeOrgsActivity.class);
		intent.putExtra("Perform", "eMail");
		// getExtras assumes the launching intent carried extras; after each pick, onActivityResult
		// stores the returned values there so the next picker reopens with the last choice.
		intent.putExtra("Username", getIntent().getExtras().getString("Username"));
		intent.putExtra("OrgName", getIntent().getExtras().getString("OrgName"));
		intent.putExtra("OrgUsername", getIntent().getExtras().getString("OrgUsername"));
		intent.putExtra("SubjectId", getIntent().getExtras().getString("SubjectId"));
		intent.putExtra("ContactsSelected", getIntent().getExtras().getBoolean("ContactsSelected"));
		if (objectsXML != null)
			intent.putExtra("ObjectsXML", objectsXML);

        startActivityForResult(intent, 601);
	}
	
	/**
	 * Attachment URIs joined by ';', with no trailing separator.
	 */
	private String getAttachmentsAsStr ()
	{
		StringBuilder sb = new StringBuilder();
		
		for (Uri u : attachments)
		{
			if (sb.length() > 0)
				sb.append(";");
			
			sb.append(u.toString());
		}
		
		return sb.toString();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
		// A successful send also closes this screen and passes RESULT_OK on to its caller.
		if (requestCode == 602)
		{
			if (resultCode == RESULT_OK)
			{
			        setResult(RESULT_OK);
				finish();
			}
		}
		else if (requestCode == 601)
		{
			if ((resultCode == RESULT_OK) && (data != null) && (data.getExtras() != null)) {
				// The new XML replaces the old one, and the organisation and user fields are kept
				// in this activity's own intent for the next selectRecipients call.
				objectsXML = data.getExtras().getString("ObjectsXML");
		
				getIntent().putExtra("Username", data.getExtras().getString("Username"));
				getIntent().putExtra("OrgName", data.getExtras().getString("OrgName"));
				getIntent().putExtra("OrgUsername", data.getExtras().getString("OrgUsername"));
				getIntent().putExtra("SubjectId", data.getExtras().getString("SubjectId"));
				getIntent().putExtra("ContactsSelected", data.getExtras().getBoolean("ContactsSelected"));
				
				loadValues();
			}
		}
		else if (requestCode == SELECT_IMAGES)
		{
		    if(resultCode == RESULT_OK)
			{
		        if(data != null)
		        {

				    Editable content = new SpannableStringBuilder(mBody.getText());
					// Counts the images already in the body before the new ones are added.
					int imageCount = content.getSpans(0, content.length(), ImageSpan.class).length;
						try {
						
		                   if(data.getData() != null)
		                   {
		                       Uri uri = data.getData();
		                       InputStream stream = getContentResolver().openInputStream(uri);
		                       Bitmap bmp = BitmapFactory.decodeStream(stream);
		                       stream.close();
		                       
		                       // A single image is inserted only while the body holds fewer than
		                       // MAX_IMAGES images.
		                       if (imageCount < MAX_IMAGES)
		                    	   addImageBetweenText(loadImage (bmp));
		                       else if (imageCount == MAX_IMAGES)
		                    	   longToast(R.string.exceed_images);

		                   }
		                   else if (data.getClipData() != null)
		                   {
		                       ClipData clipData = data.getClipData();
		                       
		                       for (int i = 0; i < clipData.getItemCount(); i++){
		                    	   ClipData.Item item = clipData.getItemAt(i);
		                          Uri uri = item.getUri();
		                          InputStream stream = getContentResolver().openInputStream(uri);
		                          Bitmap bmp = BitmapFactory.decodeStream(stream);
		                          stream.close();

		                          // imageCount rises for each item, so extra items are skipped and
		                          // the toast appears once. With 28 images already in the body,
		                          // picking 4 adds two, shows the toast on the third and silently
		                          // skips the fourth.
		                          if (imageCount < MAX_IMAGES)
		                       	   addImageBetweenText(loadImage (bmp));
		                          else if (imageCount == MAX_IMAGES)
		                       	   longToast(R.string.exceed_images);
		                          
		                          imageCount++;
		                       }
		                   }
		                      
		            } catch (Exception e) {
		            	// Any stream or decode failure stops the remaining items; images inserted
		            	// before the failure stay in the body.
		            	longToast("Problem loadning images");
		            }
			}
		    }
		}
		else if (requestCode == PICKFILE_RESULT_CODE)
		{
		    if(resultCode == RESULT_OK)
			{
		        if(data != null)
		        {
		            Uri fileUri = data.getData();

		            // A URI already in the list is ignored, but the rows are redrawn anyway.
		            if (attachmentExists (fileUri) == false)
		            {
		            	
		            int attSize = 0;  
		            for (Uri att : attachments)
		            	attSize += getFileSize(this,att);

		            // Each pick re-queries the size of every existing attachment; the new file is
		            // accepted only if the total stays under 10,000,000 bytes, and an unknown size
		            // counts as 0.
		            int newSize = attSize + getFileSize(this,fileUri);

		            	if (newSize < 10000000)
		            		attachments.add(fileUri);
		            	else
		            		longToast(R.string.exceed_attachments);
		            }
		            
		            showAttachments();
		        }
		    }
		    
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.select_recipients)
			selectRecipients();
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

		
	}

	@Override
	public void afterTextChanged(Editable s) {

		validateFields();
		
	}
	/**
	 * Runs through runOnUiThread so both the text watcher and the worker thread in loadValues can
	 * call it.
	 */
	private void validateFields() 
	{  
		runOnUiThread(new Runnable() 
		{
			
			@Override
			public void run() 
			{
				mEmailOptionsButton.setEnabled(Utility.requiredFieldValid(mSubject) && Utility.requiredFieldValid(mBody) && (numberOfRecipients > 0));
				// A disabled button has its drawables drawn at alpha 128, about half opacity.
				Utility.setCompoundDrawablesAlpha (mEmailOptionsButton, mEmailOptionsButton.isEnabled() ? 255 : 128);
			}
		});
		
	}

	/**
	 * Encodes the scaled bitmap as JPEG at quality 100, 50, 25 and so on until it fits in 300000
	 * bytes, then decodes those bytes so the drawable shows the compressed result.
	 */
	private Drawable loadImage (Bitmap bitmap)
	{
			
			int quality = 100;
			int len = 9999999;
			byte[] byteArray = null;
			
			Bitmap tobeSavedBitmap = processPic(bitmap);

			// halve the JPEG quality until the image fits in 300000 bytes
			while (len > 300000)
			{
		        ByteArrayOutputStream stream  = new ByteArrayOutputStream();
				tobeSavedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
				byteArray = stream.toByteArray();
				len = byteArray.length;
				
		        Log.d("ComposeEMail", "Quality down to: " + quality);
		        Log.d("ComposeEMail", "Length: " + len);
		        Log.d("ComposeEMail", "Width: " + tobeSavedBitmap.getWidth());
		        Log.d("ComposeEMail", "Height: " + tobeSavedBitmap.getHeight());

		        
		        quality = quality / 2;

			}
			
	        // This BitmapDrawable constructor takes no Resources, so no display density is applied
	        // to the bitmap.
	        return new BitmapDrawable(BitmapFactory.decodeByteArray(byteArray , 0, byteArray.length));

	}
	
    /**
     * Scales so the longer side becomes 512 pixels while keeping the aspect ratio; 2048x1536 gives
     * factor 0.25 and 512x384, and a smaller 256x128 image is enlarged to 512x256.
     */
    private Bitmap processPic (Bitmap bitmap)
    {
    	int width = bitmap.getWidth();
    	int height = bitmap.getHeight();
    	
    	double targetSize = 512.;
    	
    	double scaleFactor = Math.min(targetSize / (double) width, targetSize / (double) height);
    	
    	return Bitmap.createScaledBitmap(bitmap, (int)(width * scaleFactor), (int)(height * scaleFactor), true);
    }
    
     /**
      * Compares URIs with Uri.equals across the whole attachment list.
      */
     boolean attachmentExists(Uri uri) {
    	
    	for (Uri u : attachments)
    	{
    		if (u.equals(uri))
    			return true;
    	}
    	return false;
    }
    
    /**
     * Inserts the drawable at the cursor as an ImageSpan over a placeholder character, followed by
     * two blank lines.
     */
    private void addImageBetweenText (Drawable drawable)
    {
        int percentage = 90;
        
      int width=drawable.getIntrinsicWidth()  ;
      int height=drawable.getIntrinsicHeight(); 
      // scale in percent so the image takes 90% of the body width
      int scale = mBody.getWidth() * percentage / width;
      
      // Integer arithmetic throughout; with a 1000-pixel body and a 512x384 image, scale is 175
      // and the bounds become 896x672.
      drawable.setBounds(0, 0, width * scale / 100, height * scale / 100);
      ImageSpan span = new ImageSpan(drawable);
      int start = mBody.getSelectionStart();
      // The "." carries the span; after the insert the cursor sits just past it, so start-1 to
      // start covers exactly that character.
      mBody.getText().insert(start, ".");
      start = mBody.getSelectionStart();
      SpannableStringBuilder builder = new SpannableStringBuilder(mBody.getText());

      builder.setSpan(span, start-1, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      // setText with the builder keeps the span but resets the cursor, which is why the selection
      // is restored right after.
      mBody.setText(builder);
      mBody.setSelection(start);
      
      // Two newlines after the image let typing continue below it.
      mBody.getText().insert(start, "\n\n");
      
      // Raises the line limit so the body can grow to fit inserted images.
      mBody.setMaxLines(9999);
      
    }

       /**
        * Plain data holder with package-private fields and no behaviour.
        */
       public class BucketInfo{
         String displayName;
         int orientation;
         int imageId;
         int bucketId;
      
        
     }
       
       /**
        * Plain data holder for one image's name, path, MIME type, size, id and a boolean flag.
        */
       public class  ImageInfo{
         String  name;
         String  imagePath;
         String  mimeType;
         long size;
         int imageId;
         
         boolean selected;
         
     }

}

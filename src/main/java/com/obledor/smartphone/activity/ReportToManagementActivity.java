/*
 * Lets the user send a written report, with an optional photo, to an organisation picked from a
 * spinner. onCreate builds the form and starts loadFields. Its background thread fetches personal
 * data to prefill the sender fields, then fetches the notifiable organisations, and passes both to
 * the refreshView overloads on the UI thread. mOrgUsernames keeps the usernames in the same order
 * as the names shown after the spinner's prompt, and sendMessage relies on that order to map the
 * selection back to a username. The photo menu fills selectedImage and hasImage through
 * onActivityResult, and sendMessage compresses and Base64-encodes that bitmap before sending from
 * a background thread.
 */
package com.obledor.smartphone.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.obledor.smartphone.Base64;
import com.obledor.smartphone.Contact;
import com.obledor.smartphone.ContactItem;
import com.obledor.smartphone.MessagingController;
import com.obledor.smartphone.NavigationBar;
import com.obledor.smartphone.NavigationBar.NavigationBarListener;
import com.obledor.smartphone.Preferences;
import com.obledor.smartphone.R;
import com.obledor.smartphone.Utility;
import com.obledor.smartphone.XML.ContactParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportToManagementActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
	/**
	 * Set once a bitmap has been obtained and cleared by deletePhoto. sendMessage attaches
	 * selectedImage only while this is true, so a deleted photo is not sent even though the bitmap
	 * is still held.
	 */
	private boolean hasImage = false;
	private EditText mFromName;
	private EditText mFromPhone;
	private EditText mFromEmail;
	private EditText mBody;
	private Button mSendButton;
	private Spinner mOrgs;
	/**
	 * Filled by the loading thread: username i belongs to spinner position i+1, because position 0
	 * holds the prompt.
	 */
	private List<String> mOrgUsernames = null;
	private ImageButton mTakePictureBtn;
	/**
	 * Once createImageFile has set this path, its later calls reuse the same file instead of
	 * creating another.
	 */
	private String mCurrentPhotoPath = null;

	final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE=1;
	/**
	 * The toOrg that sendMessage uses for the support entry; app and device details are appended
	 * only for it.
	 */
	final String ORG_COM4COM="Com4Com";
	/**
	 * Request codes that onActivityResult uses to tell a camera result from a gallery result.
	 */
	private int TAKE_PICTURE_CODE=19;
	private int PICK_IMAGE_CODE=20;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.report_to_management);

		LinearLayout localLayout = (LinearLayout) findViewById(R.id.report_to_management);
		nb = new NavigationBar(this);
		nb.setLeftBarButton(getResources().getString(R.string.back));
		nb.setRightBarButton(getResources().getString(R.string.home_action));
		nb.setBarTitle(getResources().getString(R.string.report_to_management));

		NavigationBarListener listener = new NavigationBarListener() {
			@Override
			public void OnNavigationButtonClick(int index) {
				if (index == NavigationBar.NAVIGATION_BUTTON_LEFT) {
					finish();
				} else if (index == NavigationBar.NAVIGATION_BUTTON_RIGHT) {
					onHome();
				}
			}
		};
		nb.setNavigationBarListener(listener);
		localLayout.addView(nb, 0);

		mFromName = ((EditText) findViewById(R.id.from_name));
		mFromPhone = ((EditText) findViewById(R.id.from_phone));
		mFromEmail = ((EditText) findViewById(R.id.from_email));
		mBody = ((EditText) findViewById(R.id.body));
		mFromName.addTextChangedListener(this);
		mFromPhone.addTextChangedListener(this);
		mFromEmail.addTextChangedListener(this);
		mBody.addTextChangedListener(this);

		mTakePictureBtn = (ImageButton) findViewById(R.id.take_picture_btn);
		mTakePictureBtn.setOnClickListener(this);

		mOrgs = (Spinner) findViewById(R.id.org_names);
		mOrgUsernames = new ArrayList<String>();
		mSendButton = (Button) findViewById(R.id.send_button);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});

		// Validating at once makes the send button's state match the empty form before any typing.
		loadFields();
		validateFields();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	private void loadFields() {
		// Every branch of the thread below dismisses this dialog, except the early return when the
		// activity has been destroyed.
		final ProgressDialog dialog = ProgressDialog.show(ReportToManagementActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));
		new Thread(new Runnable() {
			@Override
			public void run() {
				MessagingController controller = MessagingController.getInstance(getApplication());
				String result = controller.getPersonalData();
		        // Stop if the activity was destroyed in the meantime
		        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()){
		            // isDestroyed exists only from API 17, so on older systems this check is
		            // skipped and the reply is always handled.
		            return;
                }
				// The 12 characters of success;xml= are stripped before decoding. When the reply
				// lacks that prefix, the organisation list is never requested and this same reply
				// is tested by the check below.
				if (result.startsWith("success;xml=")) {
					result = Utility.decodeXML(result.substring(12));
					final Contact contact = new ContactParser(result).parse("0", getResources());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshView(contact);
						}
					});
					// result is reused, so the block below parses the organisation reply rather
					// than the personal data.
					result = controller.getNotifiableOrgs();
				}
				// Worked example: if the text after the 7 characters of success decodes to
				// ;a=Alpha;b=Beta, the split gives an empty field, skipped because it has one
				// part, then a=Alpha and b=Beta, leaving usernames [a, b] and names [Alpha, Beta].
				if (result.startsWith("success")) {
					result = Utility.decodeXML(result.substring(7));
					mOrgUsernames.clear();
					final List<String> orgNames = new ArrayList<>();
					String[] fields = result.split(";");
					for (String field : fields) {
						// For a=b=c only a and b are used; anything after a second = is dropped.
						String[] parts = field.split("=");
						if (parts.length >= 2) {
							mOrgUsernames.add(parts[0]);
							orgNames.add(parts[1]);
						}
					}
					dialog.dismiss();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshView(orgNames);
						}
					});
				} else {
					// A reply containing no connection gets its own message, and every other
					// failure, PhoneNotFound included, shows the general error.
					if (result.indexOf("no connection") >= 0) {
						dialog.dismiss();
						longToast(R.string.no_connection);
					} else if (result.indexOf("PhoneNotFound") >= 0) {
						dialog.dismiss();
						longToast(R.string.general_error);
					} else {
						dialog.dismiss();
						longToast(R.string.general_error);
					}
				}
			}
		}).start();
	}

	/**
	 * Name and phone come from stored preferences, and the email comes from the contact's first
	 * address. A stored number starting with INVALID or EMAIL is not shown as a phone.
	 */
	private void refreshView(Contact contact) {
		Preferences preferences = Preferences.getPreferences(this);
		String name = preferences.getPreferences().getString("name", null);
		String number = preferences.getPreferences().getString("phoneNumber", null);
		if (name != null)
			mFromName.setText(name);
		if ((number != null) && (!number.startsWith("INVALID")) && (!number.startsWith("EMAIL")))
			mFromPhone.setText(number);
		if (contact.getEmails().size() > 0) {
			ContactItem email = contact.getEmails().get(0);
			if (email.getValue() != null)
				mFromEmail.setText(email.getValue());
		}
	}

	/**
	 * With no organisations the spinner holds only the support entry, which sendMessage maps to
	 * ORG_COM4COM. Otherwise position 0 is a prompt, positions 1 to n are the organisations and
	 * n+1 is the support entry. Two organisations give prompt, Alpha, Beta, support.
	 */
	private void refreshView(List<String> orgNames) {
		List<String> orgNamesNew = new ArrayList<>();
		if (orgNames.size() == 0) {
			orgNamesNew.add(getResources().getString(R.string.com4com_support_name));
		} else {
			orgNamesNew.add(getResources().getString(R.string.select_recipient));
			orgNamesNew.addAll(orgNames);
			orgNamesNew.add(getResources().getString(R.string.com4com_support_name));
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, orgNamesNew);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mOrgs.setAdapter(dataAdapter);
		mOrgs.setSelection(0);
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
	 * Runs after every text change. Name and body must pass requiredFieldValid, while phone and
	 * email are optional, and a disabled button's drawables are drawn at alpha 128 of 255.
	 */
	private void validateFields() {
		boolean valid = Utility.requiredFieldValid(mFromName) && Utility.requiredFieldValid(mBody);
		mSendButton.setEnabled(valid);
		Utility.setCompoundDrawablesAlpha(mSendButton, mSendButton.isEnabled() ? 255 : 128);
	}

	private void sendMessage() {
		final String toOrg;
		// Worked example with two organisations: position 0 is refused with a toast, position 2
		// becomes index 1 and username b, and position 3 becomes index 2, equal to the list size,
		// which selects ORG_COM4COM.
		if (mOrgUsernames.size() != 0) {
			int index = mOrgs.getSelectedItemPosition();
			if (index <= 0) {
				longToast(R.string.please_select_recipient);
				return;
			}
			index--;
			if (index < mOrgUsernames.size())
				toOrg = mOrgUsernames.get(index);
			else
				toOrg = ORG_COM4COM;
		} else {
			toOrg=ORG_COM4COM;
		}
		final ProgressDialog dialog = ProgressDialog.show(ReportToManagementActivity.this, getResources().getString(R.string.loading), getResources().getString(R.string.please_wait));

		final String fromName = mFromName.getText().toString();
		final String fromPhone = mFromPhone.getText().toString();
		final String fromEmail = mFromEmail.getText().toString();
		String moreDetails = "";
		// If the package lookup fails, moreDetails stays empty and the report goes out without the
		// details.
		if(toOrg.equals(ORG_COM4COM)){

			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

				moreDetails = "\n\n\n"+
						"App Details- "+"\n" +
						" App id: "+getResources().getString(R.string.app_id)+ " \n " +
						"Com4Com App Version code: "+pInfo.versionCode+" \n " +
						"Com4Com App version Name:"+pInfo.versionName+ " \n " +
						"Android OS Release:"+ Build.VERSION.RELEASE+" \n " +
						"Android SDK version:"+ Build.VERSION.SDK_INT;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

		}
		final String body = mBody.getText().toString()+moreDetails;

		String encodedImage = null;
		if ((hasImage) && (selectedImage != null)) {
			byte[] bytes = null;
			// length starts above the 500000-byte limit, so the loop compresses at least once and
			// bytes is set before encoding.
			int length = 9999999;
			int quality=100;
			while(length > 500000 && quality > 0){// halve the quality until the image is small enough
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				selectedImage.compress(Bitmap.CompressFormat.JPEG, quality, stream);

				bytes = stream.toByteArray();
				length = bytes.length;
				// Halving with integer division gives 100, 50, 25, 12, 6, 3, 1, then 0 ends the
				// loop. The bytes kept come from the last quality actually compressed, so an
				// image still above the limit at quality 1 is sent as it is.
				quality/=2;
			}
			byte [] encodeBytes = new Base64().encode(bytes);
			encodedImage = new String(encodeBytes);
		}
		final String imageStr = encodedImage;
		new Thread(new Runnable() {
			@Override
			public void run() {
				MessagingController controller = MessagingController.getInstance(getApplication());
				// imageStr is null when no photo is attached.
				String result = controller.notifyManagement(fromName, fromPhone, fromEmail, toOrg, body, imageStr, "");
                // Stop if the activity was destroyed in the meantime
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()){
                    return;
                }
				dialog.dismiss();
				// Success is shown and the screen closed on the UI thread. A reply containing
				// session expired goes to sessionExpired.
				if (result.startsWith("success")) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							longToast(R.string.message_sent);
							finish();
						}
					});
				} else {
					if (result.indexOf("no connection") >= 0) {
						longToast(R.string.no_connection);
					} else if (result.indexOf("session expired") >= 0) {
						sessionExpired();
					} else {
						longToast(R.string.general_error);
					}
				}
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		// From API 11 the button opens a menu. Older systems have no PopupMenu, so there it only
		// starts the camera, and does nothing if there is no camera.
		if (v.getId() == R.id.take_picture_btn) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				PopupMenu popup = new PopupMenu(ReportToManagementActivity.this, mTakePictureBtn);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.report_to_management_photo, popup.getMenu());
				// Items that cannot apply are removed: taking a photo without a camera, and
				// deleting when no image is set.
				if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					popup.getMenu().removeItem(R.id.take_photo);
				}
				if (!hasImage)
					popup.getMenu().removeItem(R.id.delete_photo);

				// When one item is left after the removals, pickImage runs directly instead of
				// showing a one-entry menu.
				if (popup.getMenu().size() == 1) {
					pickImage();
				} else {
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						public boolean onMenuItemClick(MenuItem item) {
							if (item.getItemId() == R.id.take_photo) {
								takePhoto();
							} else if (item.getItemId() == R.id.select_existing_photo) {
								pickImage();
							} else if (item.getItemId() == R.id.delete_photo) {
								deletePhoto();
							} else {
								return false;
							}
							return true;
						}
					});
					popup.show();
				}
			} else {
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
					takePhoto();
				}
			}
		}
	}
	/**
	 * The camera starts only once WRITE_EXTERNAL_STORAGE is held. When it is missing, the answer
	 * arrives in onRequestPermissionsResult, which starts the camera only if the permission is
	 * granted.
	 */
	public void takePhoto() {
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// No explanation needed, we can request the permission.

			ActivityCompat.requestPermissions(ReportToManagementActivity.this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

		}
		else{
			captureImage();
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String permissions[], @NonNull int[] grantResults) {
		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					captureImage();

				}
				return;
			}

		}
	}

	/**
	 * No output file is given to the intent, so onActivityResult reads the picture as a bitmap
	 * from the data extra. A missing camera app produces a toast instead of an exception.
	 */
	public void captureImage() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try{
			startActivityForResult(takePictureIntent, TAKE_PICTURE_CODE);
		}
		catch(Exception e){
			longToast("Problem launching camera");
		}
	}

	public void pickImage() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE_CODE);
	}

	/**
	 * Restores the camera icon and clears hasImage; selectedImage itself is left as it was.
	 */
	public void deletePhoto() {
		mTakePictureBtn.setImageResource(R.drawable.camera);
		hasImage = false;
	}

	/**
	 * Names the file with a timestamp and creates it in the app's external pictures directory.
	 */
	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "NotifyManagement_" + timeStamp;
		File image;
		if (mCurrentPhotoPath == null) {
			image = File.createTempFile(imageFileName, ".jpeg",
										getExternalFilesDir(Environment.DIRECTORY_PICTURES)
			);
			mCurrentPhotoPath = image.getAbsolutePath();
		} else
			image = new File(mCurrentPhotoPath);
		return image;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == TAKE_PICTURE_CODE) {
			if (resultCode == RESULT_OK) {
				try {
					// Missing extras or any other failure here leaves hasImage unchanged and shows
					// a toast.
					selectedImage = (Bitmap) intent.getExtras().get("data");
				} catch (Exception e) {
					longToast("Problem getting the image");
					return;
				}

				hasImage = true;

				// A worker thread waits one second, then the preview is applied on the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000, 0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setPic(selectedImage);
							}
						});
					}
				}).start();
			}
		} else if (requestCode == PICK_IMAGE_CODE) {
			// hasImage becomes true only after the stream decodes. Any exception is swallowed, so
			// the previous image state stays.
			if (resultCode == RESULT_OK) {

				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(1000, 0);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Uri imageUri = intent.getData();

								try {
									InputStream stream = getContentResolver().openInputStream(imageUri);
									selectedImage = BitmapFactory.decodeStream(stream);
									stream.close();
									setPic(selectedImage);
									hasImage = true;
								} catch (Exception e) {
								}

							}
						});
					}
				}).start();
			}
		}
	}
	/**
	 * Scales the bitmap to the button's current width and height in pixels and shows it as the
	 * button's image.
	 */
	private void setPic(Bitmap bitmap) {
		// Get the dimensions of the View
		int targetW = mTakePictureBtn.getWidth();
		int targetH = mTakePictureBtn.getHeight();

		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetW, targetH, true);
		mTakePictureBtn.setImageBitmap(scaled);
	}

	NavigationBar nb;

	/**
	 * The last bitmap from the camera or gallery. It is kept after deletePhoto, so hasImage
	 * decides whether it is sent.
	 */
	private Bitmap selectedImage=null;

}

/*
 * Lets the user compose either a short text or a cropped photo, then returns it to the calling
 * activity as a JSON-encoded LBSecretMessage. On a fresh start a dialog asks for the mode. The
 * text choice shows the edit box. The photo choice opens a camera-or-gallery chooser, sends the
 * pick to a square crop activity, and previews the cropped image. The Send menu item either
 * validates and returns the text, or uploads the cropped file to S3 in an AsyncTask and returns
 * the stored object key. mMode and mOutputImageUri survive activity recreation through the
 * saved-instance Bundle.
 */
package us.calvofen;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import us.calvofen.model.LBSecretMessage;
import us.calvofen.util.AmazonUtil;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;
import us.calvofen.util.Validator;
import us.calvofen.util.cropimage.CropImage2;

public class AddScratchcardFromChatActivity extends LBActivity {
	/**
	 * Request codes that route each returned result to its branch in onActivityResult, so the two
	 * values must differ.
	 */
	private static final int RC_SELECT_PICTURE = 2001;
	private static final int RC_CROP_IMAGE = 2002;
	private static final String TAG = "AddScratchcardFromChatActivity";

	// Input modes
	private static final int MODE_SEND_MESSAGE = 1001;
	/**
	 * The field default of 0 matches neither mode and means no choice has been made yet; onCreate
	 * relies on this to show the option dialog.
	 */
	private static final int MODE_PICK_PHOTO = 1002;

	// Width and height of the cropped image
	private static final int IMAGE_DIMENSION = 640;
	
	/**
	 * Used only to display remaining characters, e.g. 140 typed characters show 10; nothing here
	 * stops typing past the limit.
	 */
	final int MAX_WORD_COUNT = 150; // maximum number of characters in the message
	TextView mContentEditText; // User input
	/**
	 * First holds the file a camera app should write to, then is replaced by the crop result,
	 * which is the file the upload sends.
	 */
	Uri mOutputImageUri; // Selected image
	int mMode; // Send image mode or text content mode
	ImageView mImageSelected;
	View couponLayout;
	TextView mWordCount;
	
	/**
	 * Written by the upload task in the background and read in onPostExecute to build the message
	 * that is returned.
	 */
	String mS3ObjectKey;
	/**
	 * A fresh file URI is generated before launching, so every photo attempt gets its own target
	 * file.
	 */
	protected void choosePhoto() {
		mOutputImageUri = Uri.fromFile(LBUtil.generateNewImageFileName());
		
		// Determine Uri of camera image to  save.
		List<Intent> cameraIntents = new ArrayList<Intent>();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
		for(ResolveInfo res : listCam) {
			String packageName = res.activityInfo.packageName;
			Intent intent = new Intent(captureIntent);
			// Targeting each camera activity explicitly makes each one a separate entry next to
			// the gallery source in the chooser.
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			// With EXTRA_OUTPUT the camera saves to mOutputImageUri, so onActivityResult reads the
			// field instead of the returned intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputImageUri);
			cameraIntents.add(intent);
		}

		// Filesystem.
		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		
		// Chooser of filesystem options.
		final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
		
		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
		
		// The pick comes back in onActivityResult under RC_SELECT_PICTURE.
		startActivityForResult(chooserIntent, RC_SELECT_PICTURE);
	}
	
	/**
	 * Create option menu
	 * Define Send button
	 * 
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.send_button_action, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Send button click action handler
	 * 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handle = false;
		switch (item.getItemId()) {
		case R.id.action_send:
			FlurryAgent.logEvent("Send Secret Message");
			sendButtonClicked();
			handle = true;
			break;
		default:
			handle = super.onOptionsItemSelected(item);
		}
		return handle;
	}
	
	@Override
	public boolean isBackable() {
		return true;
	}
	

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LBLog.v(TAG, "onActivityResult requestCode="+requestCode);
		LBLog.v(TAG, "onActivityResult resultCode="+resultCode);
		 
		switch (requestCode) {
			case RC_SELECT_PICTURE:
				if (resultCode == RESULT_OK) {
					final boolean isCamera;
					// Camera apps may return no intent at all or one whose action is
					// ACTION_IMAGE_CAPTURE, and both count as camera. An intent with no action is
					// treated as a gallery pick, whose URI is in getData().
					if (data == null) {
						isCamera = true;
					} else {
						final String action = data.getAction();
						if (action == null) {
							isCamera = false;
						} else {
							isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
						}
					}
					Uri selectedImageUri = null;
					if (isCamera) {
						selectedImageUri = mOutputImageUri;
					} else {
						selectedImageUri = data == null ? null : data.getData();
					}
					// Both camera and gallery images go through cropping; a null URI is caught
					// there and reported with a toast.
					startCropImageActivity(selectedImageUri);
				} else {
					// Cancelling the picker reopens the mode dialog, and cancelling that dialog
					// finishes the activity.
					showOptionDialog();
				}
				break;
			case RC_CROP_IMAGE:
				LBLog.v(TAG, "CROP IMAGE");
				if (resultCode == RESULT_OK) {
					if (data != null) {
						// The cropped image's URI replaces the original, so the preview and the
						// upload use the cropped file.
						mOutputImageUri = data.getData();
						if (mOutputImageUri != null) {
							LBLog.v(TAG, "imageUri ="+mOutputImageUri.getPath());
							mImageSelected.setImageURI(mOutputImageUri);
						}
					} else {
						LBLog.v(TAG, "crop image is null");
					}
				} else {
					showOptionDialog();
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_secret_message_from_chat);
		couponLayout = findViewById(R.id.coupon_layout);
		
		mWordCount = (TextView)findViewById(R.id.word_count);
		mContentEditText = (TextView)findViewById(R.id.edit_text_content);
		mImageSelected = (ImageView)findViewById(R.id.selected_image);
		setupListener();
		resizeCouponLayout();
		// The mode and URI saved in onSaveInstanceState are restored here, and updateUI shows the
		// widgets for that mode.
		if (savedInstanceState != null) {
			mMode = savedInstanceState.getInt("mode", 0);
			mOutputImageUri = savedInstanceState.getParcelable("outputImageUri");
			updateUI();
		}
		// Still 0 on a fresh start or when recreated before any choice, so the dialog is shown
		// again.
		if (mMode == 0) {
			showOptionDialog();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate.
		outState.putInt("mode", mMode);
		outState.putParcelable("outputImageUri", mOutputImageUri);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void resizeCouponLayout() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Makes the coupon area a square at 96% of screen width; a 1080 px wide display gives 1036
		// after truncating 1036.8.
		int couponWidth = (int)(display.getWidth() * 0.96);
		RelativeLayout.LayoutParams couponLayoutParam = (RelativeLayout.LayoutParams) couponLayout.getLayoutParams();
		couponLayoutParam.width = couponWidth;
		couponLayoutParam.height = couponWidth;
	}
	
	/**
	 * In mode 0 neither case matches, so pressing Send does nothing.
	 */
	private void sendButtonClicked() {
		LBSecretMessage secretMessage;
		switch (mMode) {
		case MODE_PICK_PHOTO:
			uploadImageToServer(mOutputImageUri);
			break;
		case MODE_SEND_MESSAGE:
			// Returns only if the Validator accepts the field; otherwise nothing is sent and the
			// activity stays open.
			if (Validator.ValidateEmptyString(mContentEditText)) {
				// Text messages carry a null second argument, and photo messages carry null text
				// with the S3 key.
				secretMessage = new LBSecretMessage(mContentEditText.getText().toString(), null);
				sendSecretMessage(secretMessage);
			}
			break;
		default:

		}
	}

	/**
	 * The caller receives the serialized message in its onActivityResult under the extra
	 * "content", with RESULT_OK.
	 */
	private void sendSecretMessage(LBSecretMessage secretMessage) {
		Gson gson = new Gson();
		String jsonContent = gson.toJson(secretMessage);
		LBLog.v(TAG, "jsonContent = "+jsonContent);
		Intent i = new Intent();
		i.putExtra("content", jsonContent);
		setResult(RESULT_OK, i);
		finish();
	}

	private void setupListener() {
		mContentEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable e) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				LBLog.v(TAG, "s.length() = "+s.length());
				// Recomputed on every edit from the full current length, not from the change
				// delta.
				mWordCount.setText(String
						.valueOf(MAX_WORD_COUNT - s.length()));
			}

		});
	}

	/**
	 * The dialog offers two choices and ignores touches outside it, while the back key cancels it
	 * and closes the whole activity.
	 */
	private void showOptionDialog() {
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.send_secret_message_option);

		View sendTextLayout = dialog.findViewById(R.id.send_text_layout);
		sendTextLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mMode = MODE_SEND_MESSAGE;
				updateUI();
			}
		});

		View sendPhotoLayout = dialog.findViewById(R.id.send_photo_layout);
		sendPhotoLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The mode is set before the chooser opens, so a recreation during the pick
				// restores photo mode.
				mMode = MODE_PICK_PHOTO;
				updateUI();
				choosePhoto();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface arg0) {
				finish();
			}
		});

		dialog.show();
	}

	/**
	 * Passes the image to the crop activity then waits for its result.
	 * 
	 * @param selectedImageUri
	 */
	public void startCropImageActivity(Uri selectedImageUri) {

		final Intent intent = new Intent(this, CropImage2.class);
		// The extras ask for a 1:1 crop at IMAGE_DIMENSION on each side, and the RC_CROP_IMAGE
		// branch reads the result URI from getData().
		if (selectedImageUri != null && selectedImageUri.getPath() != null) {
			intent.setData(selectedImageUri);
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", IMAGE_DIMENSION);
			intent.putExtra("outputY", IMAGE_DIMENSION);
			intent.putExtra("return-data", false);
			startActivityForResult(intent, RC_CROP_IMAGE);
		} else {
			Toast.makeText(this, "imageUri or path is NULL", Toast.LENGTH_SHORT).show();
		}
	} // end startCropImageActivity
	
	/**
	 * Update UI based on input mode
	 * 
	 */
	private void updateUI() {
		// INVISIBLE rather than GONE keeps each widget's space, so the square coupon layout does
		// not shift between modes.
		if (mMode == MODE_PICK_PHOTO) {
			mWordCount.setVisibility(View.INVISIBLE);
			mContentEditText.setVisibility(View.INVISIBLE);
			mImageSelected.setVisibility(View.VISIBLE);
		} else {
			mWordCount.setVisibility(View.VISIBLE);
			mContentEditText.setVisibility(View.VISIBLE);
			mImageSelected.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Uploads the specified file to Amazon S3.
	 */
	private void uploadImageToServer(Uri imageUri) {
		// The file to upload to Amazon S3.
		final File tempFile = new File(imageUri.getPath());

		// The S3 client arrives through a callback, and the upload starts only on success.
		// Exceptions thrown synchronously are only logged, with no message shown to the user.
		try {
			AmazonUtil.getS3Client(this, new AmazonUtil.GetS3ClientCallback() {
				@Override
				public void onGetS3ClientSuccess(AmazonS3Client amazonS3Client) {
					new S3PutObjectTask(amazonS3Client).execute(tempFile);
				}

				@Override
				public void onGetS3ClientFailed() {
					LBUtil.alertToast(AddScratchcardFromChatActivity.this, getString(R.string.error_something_wrong_description));
				}
			});
		} catch (Exception e1) {

			LBLog.e(TAG, e1.toString());

		}
	}


	/**
	 * S3 Tasks
	 * 
	 */
	
	/** Represents a task that uploads a file to Amazon S3. */
	private class S3PutObjectTask extends AsyncTask<File, Void, S3TaskResult> {
		AmazonS3Client s3Client;
		ProgressDialog dialog;

		public S3PutObjectTask(AmazonS3Client s3Client) {
			this.s3Client = s3Client;
		}

		// Put tempFile (message image on device) to AMAZON S3
		@Override
		protected S3TaskResult doInBackground(File... files) {
			LBLog.v(TAG, "Upload image to S3");
			S3TaskResult result = null;
			// Exactly one file is expected, and uploadImageToServer always passes exactly one.
			if (files != null && (files.length == 1)) {
				File tempFile = files[0];
				result = new S3TaskResult();
				try {
					String fileName = tempFile.getName();
					LBLog.v(TAG, "Uploading file " + fileName);
					// The key combines the user id and a timestamp under messages/, and
					// onPostExecute reads it back through the outer field.
					mS3ObjectKey = "messages/" + mApp.getUserId() +"/"+LBUtil.getTimeIntervalSince1970()+".jpeg";
					PutObjectRequest por = new PutObjectRequest(LBUtil.getS3Bucket(AddScratchcardFromChatActivity.this), mS3ObjectKey, tempFile);
					s3Client.putObject(por);
				} catch (Exception exception) {
					// A non-null errorMessage marks failure; toString is the fallback when the
					// exception has no message.
					result.setErrorMessage(exception.getMessage() != null ? exception.getMessage() : exception.toString());
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(S3TaskResult result) {
			LBLog.v(TAG, "Upload file task finish. mS3ObjectKey ="+mS3ObjectKey);
			// The dismiss is wrapped in a try so that a failure to close the progress dialog
			// cannot stop the result from being handled.
			if ((dialog != null) && dialog.isShowing()) {
				try {
					dialog.dismiss();
					dialog = null;
				} catch (Exception e) {
					// nothing
				}
			}

			// Every upload failure is shown as a network error, and the activity stays open so
			// Send can be pressed again.
			if (result.getErrorMessage() != null) {
				LBLog.e(TAG, result.getErrorMessage());
				// Alert error message
				LBUtil.alertbox(AddScratchcardFromChatActivity.this, getResources().getString(R.string.error_no_network_connection_title), getResources().getString(R.string.error_no_network_connection_description));
			} else {
				LBLog.v(TAG, "Upload file success");
				LBSecretMessage secretMessage = new LBSecretMessage(null, mS3ObjectKey);
				sendSecretMessage(secretMessage);
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, showing a non-cancelable progress
			// dialog that blocks input during the upload.
			dialog = new ProgressDialog(AddScratchcardFromChatActivity.this);
			dialog.setMessage(getString(R.string.item_lovebyting));// Loading message
			dialog.setIndeterminate(true);
			dialog.setIndeterminateDrawable(getResources().getDrawable(R.anim.calvofen_loading_heart)); // animation
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(null);
			dialog.show();
		}
	}

	/** Represents the results for an uploads to S3. */
	private class S3TaskResult {
		/**
		 * Stays null on success; only the catch in doInBackground sets it.
		 */
		String errorMessage = null;

		public String getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}
	}

}

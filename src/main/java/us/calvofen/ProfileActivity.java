package us.calvofen;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBUser;
import us.calvofen.network.UpdateUserProfilePUTRequest;
import us.calvofen.network.UserPublicCoverImageDELETERequest;
import us.calvofen.network.UserPublicProfileImageDELETERequest;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;
import us.calvofen.util.Validator;
import us.calvofen.util.cropimage.CropImageManager;

/**
 * The user's own dashboard card: public profile photo, public cover, name, status line and mood.
 * A new photo or cover goes through CropImage, which uploads it; "use default" deletes it. Save
 * sends name, status and mood with UpdateUserProfilePUTRequest. Every change asks the dashboard to
 * refresh.
 */
public class ProfileActivity extends LBActivity {

	private static final String TAG = "ProfileActivity";

	private static final int PICK_PROFILE_IMAGE_REQUEST_CODE = 1;
	private static final int PICK_COVER_IMAGE_REQUEST_CODE = 2;
	private static final int CROP_IMAGE_REQUEST_CODE = 3;

	private static final String REFRESH_DASHBOARD_ACTION = "us.calvofen.action.refresh.dashboard.without.entergroup";

	private ImageView coverImageView;
	private ImageView profileImageView;
	private ImageView moodImageView;
	private EditText nameEditText;
	private EditText statusEditText;

	/**
	 * The number in the drawable name mood_<mood>, as the dashboard shows it.
	 */
	private String mood;

	/**
	 * The image requests store the new URL (or null) and broadcast this action when done.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateImages();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile);
		setTitle(R.string.pref_profile);

		coverImageView = (ImageView) findViewById(R.id.profile_cover_imageView);
		profileImageView = (ImageView) findViewById(R.id.profile_image_imageView);
		moodImageView = (ImageView) findViewById(R.id.profile_mood_imageView);
		nameEditText = (EditText) findViewById(R.id.profile_name_editText);
		statusEditText = (EditText) findViewById(R.id.profile_status_editText);

		nameEditText.setText(mApp.getName());
		statusEditText.setText(mApp.getUserStatus());
		mood = mApp.getUserMood() != null ? mApp.getUserMood() : "1";
		updateMoodImage();

		registerReceiver(receiver, new IntentFilter(REFRESH_DASHBOARD_ACTION));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also picks up an image that CropImage uploaded while it was on top.
		updateImages();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	public boolean isBackable() {
		return true;
	}

	@Override
	public void onClickHandler(View view) {
		switch (view.getId()) {
		case R.id.profile_image_imageView:
			showImageOptions(false);
			break;
		case R.id.profile_cover_imageView:
			showImageOptions(true);
			break;
		case R.id.profile_mood_imageView:
			nextMood();
			break;
		case R.id.profile_save_button:
			if (Validator.ValidateName(nameEditText)) {
				saveProfile();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK && data != null && data.getData() != null) {
			switch (requestCode) {
			case PICK_PROFILE_IMAGE_REQUEST_CODE:
			case PICK_COVER_IMAGE_REQUEST_CODE:
				CropImageManager cropImageManager = new CropImageManager(this);
				cropImageManager.setImageUri(data.getData());
				// CropImageManager switches a public cover to its 2:1 crop.
				if (requestCode == PICK_COVER_IMAGE_REQUEST_CODE) {
					cropImageManager.setUpdateCoverPic(true);
					cropImageManager.setUpdateUserPublicCoverImage(true);
				} else {
					cropImageManager.setUpdateUserPublicImage(true);
				}
				cropImageManager.setRequestCode(CROP_IMAGE_REQUEST_CODE);
				cropImageManager.startCropImageActivity();
				break;
			}
		}
	}

	private void showImageOptions(final boolean isCover) {
		String[] options = new String[] { getString(R.string.profile_choose_photo),
				getString(R.string.profile_use_default) };

		new AlertDialog.Builder(this).setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					startActivityForResult(intent, isCover ? PICK_COVER_IMAGE_REQUEST_CODE
							: PICK_PROFILE_IMAGE_REQUEST_CODE);
				} else {
					useDefaultImage(isCover);
				}
			}
		}).show();
	}

	private void useDefaultImage(boolean isCover) {
		LBProgressDialog progressDialog = LBProgressDialog.show(this, "",
				getResources().getString(R.string.item_updating));
		if (isCover) {
			UserPublicCoverImageDELETERequest req = new UserPublicCoverImageDELETERequest(this, progressDialog);
			req.execute(LBUtil.getURL(this, LBUrl.DELETE_USER_PUBLIC_COVER.setAuthToken(mApp.getAuthToken())));
		} else {
			UserPublicProfileImageDELETERequest req = new UserPublicProfileImageDELETERequest(this, progressDialog);
			req.execute(LBUtil.getURL(this, LBUrl.DELETE_USER_PUBLIC_IMAGE.setAuthToken(mApp.getAuthToken())));
		}
	}

	/**
	 * Steps to the next mood picture; after the last mood_<n> drawable it starts again at 1.
	 */
	private void nextMood() {
		int next;
		try {
			next = Integer.parseInt(mood) + 1;
		} catch (NumberFormatException e) {
			next = 1;
		}
		if (getMoodResourceId(String.valueOf(next)) == 0) {
			next = 1;
		}
		mood = String.valueOf(next);
		updateMoodImage();
	}

	private int getMoodResourceId(String mood) {
		return getResources().getIdentifier("mood_" + mood, "drawable", getPackageName());
	}

	private void updateMoodImage() {
		moodImageView.setImageResource(getMoodResourceId(mood));
	}

	private void updateImages() {
		// Without an uploaded image the dashboard's gender pictures are shown.
		if (mApp.getUserPublicImageUrl() != null) {
			imageLoader.displayImage(mApp.getUserPublicImageUrl(), profileImageView);
		} else {
			imageLoader.cancelDisplayTask(profileImageView);
			profileImageView.setImageResource(mApp.isUserMale() ? R.drawable.dashboard_boy : R.drawable.dashboard_girl);
		}

		if (mApp.getUserPublicCoverUrl() != null) {
			imageLoader.displayImage(mApp.getUserPublicCoverUrl(), coverImageView);
		} else {
			imageLoader.cancelDisplayTask(coverImageView);
			coverImageView.setImageResource(mApp.isUserMale() ? R.drawable.default_cover_boy : R.drawable.default_cover_girl);
		}
	}

	/**
	 * Email and gender are sent unchanged; the request needs every field.
	 */
	private void saveProfile() {
		LBUser user = new LBUser();
		user.setName(nameEditText.getText().toString());
		user.setStatus(statusEditText.getText().toString());
		user.setMood(mood);
		user.setEmail(mApp.getEmail());
		user.setMale(mApp.isUserMale());

		LBProgressDialog progressDialog = LBProgressDialog.show(this, "",
				getResources().getString(R.string.item_updating));
		// The request stores only name and email; the dashboard reloads the rest from the server.
		UpdateUserProfilePUTRequest req = new UpdateUserProfilePUTRequest(this, user, progressDialog) {
			@Override
			public void parseResponseFromServer(String result) {
				super.parseResponseFromServer(result);
				sendBroadcast(new Intent(REFRESH_DASHBOARD_ACTION));
				LBUtil.alertToast(ProfileActivity.this, getString(R.string.item_update_success));
				finish();
			}
		};
		req.execute(LBUtil.getURL(this, LBUrl.UPDATE_USER_ACCOUNT));
	}
}

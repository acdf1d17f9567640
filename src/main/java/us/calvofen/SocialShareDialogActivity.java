package us.calvofen;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import us.calvofen.fragment.FacebookPostDialogFragment;
import us.calvofen.fragment.MigmePostDialogFragment;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;

/**
 * Share dialog opened from the timeline's share button. It shows the couple's cover photo and
 * offers Facebook and migme; each opens its caption dialog with the cover as the picture to post.
 * Neither service is reachable from this build: posting is a stand-in that only confirms.
 */
public class SocialShareDialogActivity extends LBActivity implements
		FacebookPostDialogFragment.OnPostToFacebookButtonPressedListener,
		MigmePostDialogFragment.OnPostToMigmeButtonPressedListener {

	private static final String TAG = "SocialShareDialogActivity";

	private ImageView previewImageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_social_share_dialog);

		previewImageView = (ImageView) findViewById(R.id.social_share_preview_imageView);
		// The layout's default cover stays when the group has none.
		if (mApp.getCoverPhotoUrl() != null) {
			imageLoader.displayImage(mApp.getCoverPhotoUrl(), previewImageView);
		}
	}

	@Override
	public boolean shouldSetGenderTheme() {
		return false;
	}

	@Override
	public void onClickHandler(View view) {
		switch (view.getId()) {
		case R.id.social_share_facebook_button:
			FacebookPostDialogFragment facebookPostDialogFragment = FacebookPostDialogFragment.newInstance(getShareBitmap());
			facebookPostDialogFragment.setOnPostToFacebookButtonPressedListener(this);
			facebookPostDialogFragment.show(getFragmentManager(), "facebook_post");
			break;
		case R.id.social_share_migme_button:
			MigmePostDialogFragment migmePostDialogFragment = MigmePostDialogFragment.newInstance(getShareBitmap());
			migmePostDialogFragment.setOnPostToMigmeButtonPressedListener(this);
			migmePostDialogFragment.show(getFragmentManager(), "migme_post");
			break;
		case R.id.social_share_cancel_button:
			finish();
			break;
		}
	}

	/** A caption dialog, also one recreated by the system, posts through this screen. */
	@Override
	public void onPostToFacebookButtonPressed(String postString) {
		post("facebook", postString);
	}

	@Override
	public void onPostToMigmeButtonPressed(String caption) {
		post("migme", caption);
	}

	/**
	 * The picture currently shown, or null while it is not a bitmap (the caption dialogs show
	 * nothing then).
	 */
	private Bitmap getShareBitmap() {
		Drawable drawable = previewImageView.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		return null;
	}

	/**
	 * Stand-in for the social service: no Facebook or migme server is reachable here, so the post
	 * is only logged and confirmed.
	 */
	private void post(String service, String caption) {
		LBLog.v(TAG, "post to " + service + ": " + caption);
		LBUtil.alertToast(this, getString(R.string.social_share_posted));
		finish();
	}
}

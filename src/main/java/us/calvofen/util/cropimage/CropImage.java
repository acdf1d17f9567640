package us.calvofen.util.cropimage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import us.calvofen.R;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.network.GroupPOSTRequest;
import us.calvofen.network.StatusPhotoPOSTRequest;
import us.calvofen.network.UserPublicCoverImagePOSTRequest;
import us.calvofen.network.UserPublicProfileImagePOSTRequest;
import us.calvofen.util.ActivityHandlerData;
import us.calvofen.util.ImageHelper;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

/**
 * Crop screen started by CropImageManager. It cuts the centre of the "image-path" image to the
 * aspectX:aspectY ratio and previews it; Save scales it to outputX x outputY and uploads it with
 * the request the flags choose (group cover, public cover, public profile image, or the user's or
 * partner's status photo). The upload request closes this screen when it succeeds.
 */
public class CropImage extends Activity {

	private static final String TAG = "CropImage";

	private Bitmap croppedBitmap;
	private Uri imageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_crop_image);

		String imagePath = getIntent().getStringExtra("image-path");
		imageUri = imagePath != null ? Uri.parse(imagePath) : getIntent().getData();

		croppedBitmap = crop(this, imageUri, getIntent().getIntExtra("aspectX", 0),
				getIntent().getIntExtra("aspectY", 0));
		if (croppedBitmap == null) {
			Toast.makeText(this, R.string.crop_image_failed, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		((ImageView) findViewById(R.id.crop_image_imageView)).setImageBitmap(croppedBitmap);

		findViewById(R.id.crop_image_save_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});
		findViewById(R.id.crop_image_cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	private void upload() {
		Bitmap bitmap = scale(croppedBitmap, getIntent().getIntExtra("outputX", 0),
				getIntent().getIntExtra("outputY", 0), getIntent().getBooleanExtra("scale", false));

		ActivityHandlerData dataObj = new ActivityHandlerData();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		dataObj.setBitmap(bitmap);
		dataObj.setBaos(baos);
		// The cover upload deletes (or media-scans) a camera file afterwards.
		if (getIntent().getBooleanExtra("isFromCamera", false)) {
			dataObj.setImageUri(imageUri);
		}

		setResult(RESULT_OK);
		LBProgressDialog dialog = LBProgressDialog.show(this, "", getResources().getString(R.string.item_updating));

		if (getIntent().getBooleanExtra("isUpdateCoverPic", false)) {
			if (getIntent().getBooleanExtra("isUpdateUserPublicCoverImage", false)) {
				new UserPublicCoverImagePOSTRequest(this, dataObj, dialog)
						.execute(LBUtil.getURL(this, LBUrl.POST_USER_PUBLIC_COVER));
			} else {
				new GroupPOSTRequest(this, dialog, GroupPOSTRequest.COVER_PIC_UPDATE, dataObj)
						.execute(LBUtil.getURL(this, LBUrl.UPDATE_COVER_PIC));
			}
		} else if (getIntent().getBooleanExtra("isUpdateUserPublicImage", false)) {
			new UserPublicProfileImagePOSTRequest(this, dataObj, dialog)
					.execute(LBUtil.getURL(this, LBUrl.POST_USER_PUBLIC_IMAGE));
		} else {
			new StatusPhotoPOSTRequest(this, dataObj, dialog, getIntent().getBooleanExtra("isUpdatePartnerPhoto", false))
					.execute(LBUtil.getURL(this, LBUrl.UPDATE_STATUS_PIC));
		}
	}

	/**
	 * Decodes the image upright and cuts its centre to aspectX:aspectY (the whole image when
	 * either is 0). Returns null when the image cannot be read.
	 */
	static Bitmap crop(Context context, Uri uri, int aspectX, int aspectY) {
		Bitmap source;
		try {
			source = uri != null ? ImageHelper.getCorrectlyOrientedImage(context, uri) : null;
		} catch (IOException e) {
			LBLog.e(TAG, e.toString());
			return null;
		}
		if (source == null || aspectX <= 0 || aspectY <= 0) {
			return source;
		}

		int width = source.getWidth();
		int height = source.getHeight();
		// Keep the full height when the image is wider than the ratio, else the full width.
		if ((long) width * aspectY > (long) height * aspectX) {
			width = Math.max(1, height * aspectX / aspectY);
		} else {
			height = Math.max(1, width * aspectY / aspectX);
		}
		return Bitmap.createBitmap(source, (source.getWidth() - width) / 2, (source.getHeight() - height) / 2,
				width, height);
	}

	/**
	 * Brings the crop to outputX x outputY. A smaller crop is enlarged only when scale is set.
	 */
	static Bitmap scale(Bitmap bitmap, int outputX, int outputY, boolean scale) {
		if (outputX <= 0 || outputY <= 0) {
			return bitmap;
		}
		if (!scale && bitmap.getWidth() <= outputX && bitmap.getHeight() <= outputY) {
			return bitmap;
		}
		return Bitmap.createScaledBitmap(bitmap, outputX, outputY, true);
	}
}

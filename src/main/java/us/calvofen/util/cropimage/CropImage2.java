package us.calvofen.util.cropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import us.calvofen.R;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;

/**
 * Crop screen for the chat scratchcard photo (AddScratchcardFromChatActivity). It cuts the centre
 * of the image in the intent data to aspectX:aspectY; Save writes it at outputX x outputY to a new
 * JPEG file and returns that file's URI as the result data.
 */
public class CropImage2 extends Activity {

	private static final String TAG = "CropImage2";

	private Bitmap croppedBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_crop_image);

		croppedBitmap = CropImage.crop(this, getIntent().getData(), getIntent().getIntExtra("aspectX", 0),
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
				save();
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

	private void save() {
		Bitmap bitmap = CropImage.scale(croppedBitmap, getIntent().getIntExtra("outputX", 0),
				getIntent().getIntExtra("outputY", 0), getIntent().getBooleanExtra("scale", false));

		File file = LBUtil.generateNewImageFileName("crop");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			LBLog.e(TAG, e.toString());
			Toast.makeText(this, R.string.crop_image_failed, Toast.LENGTH_SHORT).show();
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// nothing
				}
			}
		}

		// return-data is always false for this caller: the image goes back as a file URI.
		Intent intent = new Intent();
		intent.setData(Uri.fromFile(file));
		setResult(RESULT_OK, intent);
		finish();
	}
}

package us.calvofen;

import android.os.Bundle;
import android.widget.ImageView;

/**
 * Shows one picture full screen: a chat photo or a status photo, given by the "image_url" extra.
 */
public class PhotoSingleViewActivity extends LBActivity {

	private static final String TAG = "PhotoSingleViewActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photo_single_view);

		ImageView photoImageView = (ImageView) findViewById(R.id.photo_single_view_imageView);
		String imageUrl = getIntent().getStringExtra("image_url");
		if (imageUrl != null) {
			imageLoader.displayImage(imageUrl, photoImageView);
		}
	}

	@Override
	public boolean isBackable() {
		return true;
	}
}

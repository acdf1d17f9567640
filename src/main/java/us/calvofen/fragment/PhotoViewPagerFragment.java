/*
 * Builds one pager page from a photo. create stores the LBPhoto in the arguments Bundle, and
 * onCreate reads it back into mPhoto. onCreateView then inflates the layout and asks the shared
 * ImageLoader to fill the image view, hiding the progress bar when loading completes or fails.
 * When no photo arrived, nothing is requested and the bar is hidden at once.
 */
package us.calvofen.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import us.calvofen.R;
import us.calvofen.model.LBPhoto;

/**
 * One page of the photo pager (PhotoViewPagerAdapter): the photo's full image, with a spinner
 * until it has loaded.
 */
public class PhotoViewPagerFragment extends LBFragment {

	private static final String TAG = "PhotoViewPagerFragment";

	private static final String ARG_PHOTO = "photo";

	private LBPhoto mPhoto;

	/**
	 * The photo travels in the fragment arguments, so the page survives being recreated.
	 */
	public static Fragment create(LBPhoto photo) {
		PhotoViewPagerFragment fragment = new PhotoViewPagerFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_PHOTO, photo);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments is null for an instance built with the plain constructor instead of create,
		// which leaves mPhoto null and takes the no-photo branch below.
		if (getArguments() != null) {
			mPhoto = getArguments().getParcelable(ARG_PHOTO);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_photo_view_pager, container, false);
		ImageView photoImageView = (ImageView) view.findViewById(R.id.photo_view_pager_imageView);
		// The bar is final so the loading callbacks, which run after onCreateView has returned,
		// can still reach it.
		final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.photo_view_pager_progressBar);

		if (mPhoto != null) {
			// Images are cached in memory and on disk, decoded as RGB_565 (two bytes a pixel, no
			// alpha), subsampled by a whole-number factor to fit the view, and turned upright by
			// their EXIF orientation.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
					.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.considerExifParams(true)
					.build();

			ImageLoader.getInstance().displayImage(mPhoto.getImageURL(), photoImageView, options,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							progressBar.setVisibility(View.GONE);
						}
					});
		} else {
			progressBar.setVisibility(View.GONE);
		}

		return view;
	}
}

package us.calvofen;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

import us.calvofen.util.LBUtil;

/**
 * Picks several images from the device's gallery. Done returns their file paths as the
 * "file_list" string list, which AddPhotoActivity turns into uploads.
 */
public class MultiPhotoGalleryActivity extends LBActivity {

	private static final String TAG = "MultiPhotoGalleryActivity";

	private GridView gridView;
	private GalleryAdapter adapter;

	/** File paths of the gallery images, newest first. */
	private ArrayList<String> imagePaths = new ArrayList<String>();
	/** The chosen paths in the order they were tapped. */
	private ArrayList<String> selectedPaths = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_multi_photo_gallery);
		updateTitle();

		loadImagePaths();

		gridView = (GridView) findViewById(R.id.multi_photo_gallery_gridView);
		adapter = new GalleryAdapter(this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = imagePaths.get(position);
				if (selectedPaths.contains(path)) {
					selectedPaths.remove(path);
				} else {
					selectedPaths.add(path);
				}
				adapter.notifyDataSetChanged();
				updateTitle();
			}
		});
	}

	@Override
	public boolean isBackable() {
		return true;
	}

	@Override
	public void onClickHandler(View view) {
		switch (view.getId()) {
		case R.id.multi_photo_gallery_done_button:
			if (selectedPaths.isEmpty()) {
				LBUtil.alertToast(this, getString(R.string.photo_at_least_selected));
			} else {
				Intent intent = new Intent();
				intent.putStringArrayListExtra("file_list", selectedPaths);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		}
	}

	private void updateTitle() {
		setTitle(getResources().getString(R.string.selected) + " (" + selectedPaths.size() + ")");
	}

	private void loadImagePaths() {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor != null) {
			int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			while (cursor.moveToNext()) {
				String path = cursor.getString(dataColumn);
				if (path != null) {
					imagePaths.add(path);
				}
			}
			cursor.close();
		}
	}

	private class GalleryAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public GalleryAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return imagePaths.size();
		}

		@Override
		public Object getItem(int position) {
			return imagePaths.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.multi_photo_gallery_item, parent, false);
			}
			ImageView photoImageView = (ImageView) convertView.findViewById(R.id.multi_photo_gallery_item_imageView);
			ImageView checkImageView = (ImageView) convertView.findViewById(R.id.multi_photo_gallery_item_check_imageView);

			String path = imagePaths.get(position);
			imageLoader.displayImage("file://" + path, photoImageView);
			checkImageView.setVisibility(selectedPaths.contains(path) ? View.VISIBLE : View.INVISIBLE);

			return convertView;
		}
	}
}

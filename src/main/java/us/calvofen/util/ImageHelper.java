package us.calvofen.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers for picked and taken photos and for round profile markers.
 */
public class ImageHelper {

	private static final String TAG = "ImageHelper";

	/**
	 * Images are decoded at no more than this size on their longer side (a power-of-two sample),
	 * so large camera files do not exhaust memory before scaleImage brings them down.
	 */
	private static final int MAX_IMAGE_DIMENSION = 2048;

	/**
	 * Decodes the image behind the URI and turns it upright, using the media store's orientation
	 * for content URIs and the EXIF tag for file URIs.
	 */
	public static Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri) throws IOException {
		ContentResolver resolver = context.getContentResolver();

		InputStream is = resolver.openInputStream(photoUri);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, bounds);
		is.close();

		int longerSide = Math.max(bounds.outWidth, bounds.outHeight);
		int sampleSize = 1;
		while (longerSide / sampleSize > MAX_IMAGE_DIMENSION) {
			sampleSize *= 2;
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		is = resolver.openInputStream(photoUri);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
		is.close();

		if (bitmap == null) {
			throw new IOException("Cannot decode image " + photoUri);
		}

		int orientation = getOrientation(context, photoUri);
		if (orientation != 0) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
		return bitmap;
	}

	/**
	 * Rotation in degrees (0, 90, 180 or 270).
	 */
	private static int getOrientation(Context context, Uri photoUri) {
		if ("file".equals(photoUri.getScheme())) {
			try {
				ExifInterface exif = new ExifInterface(photoUri.getPath());
				switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
				}
			} catch (IOException e) {
				LBLog.e(TAG, "getOrientation", e);
				return 0;
			}
		}

		int orientation = 0;
		try {
			Cursor cursor = context.getContentResolver().query(photoUri,
					new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() == 1 && cursor.moveToFirst()) {
					orientation = cursor.getInt(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			LBLog.e(TAG, "getOrientation", e);
		}
		return orientation;
	}

	/**
	 * Scales the bitmap down, keeping its proportions, until it fits within maxWidth x maxHeight.
	 * A bitmap that already fits is returned as it is.
	 */
	public static Bitmap scaleImage(Bitmap bitmap, int maxWidth, int maxHeight, boolean filter) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width <= maxWidth && height <= maxHeight) {
			return bitmap;
		}

		float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);
		int newWidth = Math.max(1, Math.round(width * ratio));
		int newHeight = Math.max(1, Math.round(height * ratio));
		return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, filter);
	}

	/**
	 * Copy of the bitmap with its corners rounded by the given radius in pixels; half the width
	 * gives a circle for a square bitmap.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
}

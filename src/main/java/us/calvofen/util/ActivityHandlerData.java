package us.calvofen.util;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayOutputStream;

import org.joda.time.DateTime;

/**
 * What ActivityHandler reads from a camera or gallery result: the scaled bitmap, its JPEG bytes,
 * the image URI, and the file name and date found in the media store or the file itself.
 */
public class ActivityHandlerData {

	private Bitmap bitmap;
	private ByteArrayOutputStream baos;
	private Uri imageUri;
	private String filename;
	private DateTime dateTime;
	/**
	 * Date as text, set for plain file paths (multi-gallery picks).
	 */
	private String date;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public ByteArrayOutputStream getBaos() {
		return baos;
	}

	public void setBaos(ByteArrayOutputStream baos) {
		this.baos = baos;
	}

	public Uri getImageUri() {
		return imageUri;
	}

	public void setImageUri(Uri imageUri) {
		this.imageUri = imageUri;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setDateTime(DateTime dateTime) {
		this.dateTime = dateTime;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}

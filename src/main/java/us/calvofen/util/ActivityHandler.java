/*
 * Turns camera, gallery and multi-gallery results into ActivityHandlerData objects. Each object
 * carries the image Uri, a date, a bitmap scaled against IMAGE_BASE_WIDTH and IMAGE_BASE_HEIGHT,
 * and that bitmap's JPEG bytes at quality 100. The storage lookups fill in the Uri and the date
 * first. The handle methods then reload the image with its orientation corrected, scale it,
 * compress it and set both the bitmap and the stream on the same object. Every handle method
 * returns null on its failure paths.
 */
package us.calvofen.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ActivityHandler {
	  
	private static final String TAG = "ActivityHandler";

	public static final int IMAGE_BASE_HEIGHT=1080;
	public static final int IMAGE_BASE_WIDTH=1080;
	
	//Activity Results
	public static final int CAMERA_PIC_REQUEST = 1;
	public static final int GALLERY_PIC_REQUEST = 2;
	public static final int GALLERY_STATUS_PHOTO_PIC_REQUEST = 3;
	public static final int GALLERY_COVER_PHOTO_REQUEST = 4;

	public static final int CHAT_SEND_GALLERY_IMAGE = 8;
	public static final int CHAT_SEND_PHOTO_IMAGE = 9;

	public static final int ADD_MEMO = 11;
	public static final int ADD_DATE = 12;
	public static final int EDIT_DATE = 13;
	public static final int ADD_PHOTO = 14;
	public static final int EDIT_PHOTO = 15;
	public static final int MILESTONE_ADD_DATE = 16;
	public static final int MILESTONE_ADD_MEMO = 17;
	public static final int MILESTONE_ADD_PHOTO = 18;
	public static final int ADD_COUPON = 19;
	public static final int EDIT_COUPON = 20;
	public static final int DONE_IT = 21;
	/**
	 * Request codes must stay distinct. EDIT_MEMO takes 10, and no constant here uses 5 to 7.
	 */
	public static final int EDIT_MEMO = 10;
	public static final int GALLERY_MULTI_PICS_REQUEST = 22;
	public static final int ADD_COUNTDOWN = 23;

	/**
	 * Reads the thumbnail bitmap the camera places in the "data" extra. The intent itself must be
	 * non-null, and the method returns null when the intent has no extras.
	 */
	public static ActivityHandlerData handleCameraActivity(Intent data, Context context){
    ActivityHandlerData dataObj = new ActivityHandlerData();
		if(data.getExtras()!=null){
			Bitmap bitmap = (Bitmap) data.getExtras().get("data");
      bitmap=ImageHelper.scaleImage(bitmap, IMAGE_BASE_WIDTH, IMAGE_BASE_HEIGHT, true);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
      dataObj.setBitmap(bitmap);
      dataObj.setBaos(baos);
    }else{
      dataObj = null;
    }
    return dataObj;
	}

  /**
   * Handles a camera that wrote a full-size picture to a file. The date comes from
   * imageDataObjectFromStorage, and the pixels are reloaded through the stored Uri with
   * orientation corrected. Returns null for a null file or on any IOException, which includes
   * FileNotFoundException.
   */
  public static ActivityHandlerData handleCameraActivity(File imageFileName, Context context){
    ActivityHandlerData dataObj = new ActivityHandlerData();
    if(imageFileName!=null){
      Uri cameraImageUri=Uri.fromFile(imageFileName);
      try {
        dataObj = ActivityHandler.imageDataObjectFromStorage(context, cameraImageUri);
        Bitmap image=ImageHelper.getCorrectlyOrientedImage(context, dataObj.getImageUri());
        image=ImageHelper.scaleImage(image, IMAGE_BASE_WIDTH, IMAGE_BASE_HEIGHT, true);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        dataObj.setBitmap(image);
        dataObj.setBaos(baos);
        return dataObj;
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Requires a non-null intent. Returns null when the intent carries no Uri or when any step
   * throws, so callers must check for null.
   */
  public static ActivityHandlerData handleGalleryActivity(Intent data ,Context context){
    if(data.getData()!=null){
      try {
        Uri selectedImageUri = data.getData();
        ActivityHandlerData galleryData= imageDataObjectFromStorage(context, selectedImageUri);
        Bitmap scaledImage = ImageHelper.getCorrectlyOrientedImage(context, galleryData.getImageUri());
        scaledImage=ImageHelper.scaleImage(scaledImage, IMAGE_BASE_WIDTH, IMAGE_BASE_HEIGHT, true);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        scaledImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        galleryData.setBitmap(scaledImage);
        galleryData.setBaos(baos);
        return galleryData;

      }catch (Exception e){
        Log.e(TAG, "Gallery Request Fail");
      }
    }
    return null;
  }

  /**
   * Works in two passes. The first builds one object per path, dated by the file's modification
   * time. The second loads, orients, scales and compresses each image. A single exception discards
   * all results and returns null, as does a null list. An empty list yields an empty list.
   */
  public static ArrayList<ActivityHandlerData> handleMultiGalleryActivity(ArrayList<String> selectedImageUriArrayList, Context context){
    ArrayList<ActivityHandlerData> dataObjArrayList = new ArrayList<ActivityHandlerData>();
    if(selectedImageUriArrayList!=null){
      try {
        for (String selectedImageUri : selectedImageUriArrayList) {
          dataObjArrayList.add(ActivityHandler.imageDataObjectFromStorageByFileURI(selectedImageUri));
        }
        for (ActivityHandlerData dataObj: dataObjArrayList) {
          Bitmap scaledImage = ImageHelper.getCorrectlyOrientedImage(context, dataObj.getImageUri());
          scaledImage=ImageHelper.scaleImage(scaledImage, IMAGE_BASE_WIDTH, IMAGE_BASE_HEIGHT, true);

          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          scaledImage.compress(Bitmap.CompressFormat.JPEG, 100, baos);
          dataObj.setBitmap(scaledImage);
          dataObj.setBaos(baos);
        }
        return dataObjArrayList;
      }catch (Exception e){
        Log.e(TAG, "Multi Gallery Request Fail");
      }
    }
    return null;
  }
	
	/**
	 * Queries path, display name and date added. The query uses the Uri as given, and only the
	 * stored Uri is rewritten from com.android.gallery3d to com.google.android.gallery3d. For
	 * gallery3d Uris, the display name and DATE_ADDED come from the cursor. For all other Uris,
	 * the DATA column gives a file path whose EXIF DateTime becomes the date. A null cursor leaves
	 * only the Uri set.
	 */
	public static ActivityHandlerData imageDataObjectFromStorage(Context context, Uri imageUri){
    ActivityHandlerData dataObj = new ActivityHandlerData();

		Cursor cursor;
		String filePath;
		
		String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED };

		cursor = context.getContentResolver().query(imageUri, filePathColumn, null, null, null);

		if(imageUri.toString().startsWith("content://com.android.gallery3d.provider")){
			imageUri = Uri.parse(imageUri.toString().replace("com.android.gallery3d", "com.google.android.gallery3d"));
		}
		int column_index;
		if (cursor != null) {
			cursor.moveToFirst();

			column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

			// Both the rewritten com.android form and Uris already on com.google take this branch.
			if (imageUri.toString().startsWith("content://com.google.android.gallery3d")) {
				column_index=cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME);
				if(column_index!=-1){
					String filename = cursor.getString(column_index);
					if (filename != null){
						if(filename.length()!=0) dataObj.setFilename(filename);
					}
				}
				column_index=cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);
				if(column_index!=-1){
					// DATE_ADDED is stored in seconds
					int dateTimeByMilliseconds = cursor.getInt(column_index);
					// Example: 1400000000 seconds times 1000l gives 1400000000000 milliseconds.
					// The long literal makes the multiplication long, so it cannot overflow int.
					DateTime dateTime=new DateTime(dateTimeByMilliseconds*1000l);

          dataObj.setDateTime(dateTime);
				}

			} else {
				filePath = cursor.getString(column_index);
				try {
					ExifInterface exifInterface = new ExifInterface(filePath);

					// EXIF DateTime uses colons in the date part as well. The pattern has no zone,
					// so Joda reads the value in the default zone.
					DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy:MM:dd HH:mm:ss");
					String dateTimeString=exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
					if(dateTimeString!=null){
						// A malformed value throws IllegalArgumentException, which is caught below
						// and leaves the date unset.
						DateTime dt = fmt.parseDateTime(dateTimeString);
            dataObj.setDateTime(dt);
					}
		
				} catch (IOException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
		}
    // Set last, so the stored Uri reflects any gallery3d rewrite.
    dataObj.setImageUri(imageUri);
    return dataObj;
	}

  public static ActivityHandlerData imageDataObjectFromStorageByFileURI(String imageUri){
    ActivityHandlerData dataObj = new ActivityHandlerData();

    File file=new File(imageUri);
    Date lastModDate=new Date(file.lastModified());
    DateTime dateTime=new DateTime(lastModDate);
    dataObj.setDate(dateTime.toString());
    dataObj.setImageUri(Uri.parse("file://"+imageUri));
    return dataObj;
  }

  /**
   * Stores only the orientation-corrected JPEG stream, with no scaling and no bitmap set. On an
   * IOException the returned object has no stream.
   */
  public static ActivityHandlerData getDataFromUri(Context context, Uri imageUri){
    ActivityHandlerData dataObj = new ActivityHandlerData();
    try {
      Bitmap bitmap = ImageHelper.getCorrectlyOrientedImage(context, imageUri);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
      dataObj.setBaos(baos);
    } catch (IOException e) {
      Log.e(TAG, e.getMessage());
    }

    return dataObj;
  }
}

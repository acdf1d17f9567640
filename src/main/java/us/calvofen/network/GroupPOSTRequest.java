/*
 * Builds and handles the POST that updates a group with either a new anniversary date or a new
 * cover picture, chosen by the mode byte given to the constructor. sendDataToServer fills a
 * multipart body for that mode. parseResponseFromServer switches on the same mode to update the
 * value stored in the application, refresh the timeline page and show a toast. The anniversary
 * constructor supplies the date; the cover constructor supplies ActivityHandlerData with the image
 * bytes and its file uri. Errors passed to additionalExceptionHandling are ignored.
 */
package us.calvofen.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;

import us.calvofen.LBMainActivity;
import us.calvofen.R;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.util.ActivityHandlerData;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;
import us.calvofen.util.PreferenceName;
import us.calvofen.util.cropimage.CropImage;

public class GroupPOSTRequest extends NetworkRequestFactory {
	
	public static final String TAG = "GroupPOSTRequest";
	
	/**
	 * Mode values checked by both switches. Any other value sends the POST with no entity and does
	 * nothing with the response.
	 */
	public static final byte ANNIVERSARY_UPDATE = 1;
	public static final byte COVER_PIC_UPDATE = 2;
	
	/**
	 * Shadows the base class's context with the same constructor argument, and the methods in this
	 * class read this copy.
	 */
	private Context context;
	private byte mode;
	private DateTime anniversaryDateTime;
	private ActivityHandlerData dataObj;
	
	public GroupPOSTRequest(final Context context, final LBProgressDialog dialog, final byte mode, DateTime anniversaryDateTime) {
		super(context, dialog, true);
		this.context = context;
		this.dialog = dialog;
		this.mode = mode;
		this.anniversaryDateTime = anniversaryDateTime;
	}
	
	public GroupPOSTRequest(final Context context, final LBProgressDialog dialog, final byte mode, ActivityHandlerData data) {
		super(context, dialog, true);
		this.context = context;
		this.dialog = dialog;
		this.mode = mode;
		this.dataObj = data;
	}
	
	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
		HttpPost httpPost = new HttpPost(url);
		MultipartEntity multipartEntity = null;		
		
		switch (mode) {
			case ANNIVERSARY_UPDATE:
				multipartEntity = new MultipartEntity(HttpMultipartMode.STRICT);
				
				// Sends only the date part, as a four-digit year, a two-digit month and a
				// two-digit day joined by hyphens, and drops the time of day.
				DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
				
				LBLog.v(TAG, "fmt.print(anniversaryDateTime=" + fmt.print(anniversaryDateTime));
				
		        Charset chars = Charset.forName("UTF-8");
		        multipartEntity.addPart("anniversary",  new StringBody(fmt.print(anniversaryDateTime), "application/json", chars));
		        // This part uses StringBody's default charset, unlike the anniversary part above,
		        // which names UTF-8.
		        multipartEntity.addPart("auth_token", new StringBody(mApp.getAuthToken()));
		        
		        httpPost.setEntity(multipartEntity);
		        break;
			case COVER_PIC_UPDATE:
				// Without dataObj the entity is never set, and the POST goes out with no body.
				if (dataObj != null) {
					multipartEntity = new MultipartEntity(HttpMultipartMode.STRICT);
					
					// With no image bytes, the file part carries the text nil instead of an image.
					if (dataObj.getBaos() != null)
						multipartEntity.addPart("file", new ByteArrayBody(dataObj.getBaos().toByteArray(), "image/jpeg", "statusPhoto.jpg"));
					else
						multipartEntity.addPart("file", new StringBody("nil"));
					
                    multipartEntity.addPart("auth_token", new StringBody(mApp.getAuthToken()));
                    httpPost.setEntity(multipartEntity);
				}
	    		break;
		}
		
		return httpPost;
	}

	@Override
	public void parseResponseFromServer(String strResponse) {
		
		switch (mode) {
		case ANNIVERSARY_UPDATE:
			postAnniversarryUpdate();
			break;
		case COVER_PIC_UPDATE:
			postUpdateCoverPic(strResponse);
			break;
		}
		
	}
	
	@Override
	public void additionalExceptionHandling(int resCode) {
	}

	private void postAnniversarryUpdate() {
		mApp.setAnniversary(anniversaryDateTime);
		
		// The pager adapter must already be set on the application; refreshing the timeline
		// fragment shows the new date.
		LBMainActivity.LBPagerAdapter adapter = mApp.getPagerAdapter();
		adapter.updateTimelineFragment();
		LBUtil.alertToast(context, context.getResources().getString(R.string.timeline_page_anniversary_changed));
	}

	private void postUpdateCoverPic(final String strResponse) {
		Activity act = ((Activity) context);
		
		try {
			// A null response changes nothing: no stored url, no refresh, no toast, and the crop
			// screen stays open.
			if (strResponse != null) {
				JSONObject coverData = new JSONObject(strResponse);
				
				// isNull is also true when the url key is missing, so either case clears the
				// stored cover url and skips the file handling.
				if (coverData.isNull("url")) {
					mApp.setCoverPhotoUrl(null);
				} else {
					mApp.setCoverPhotoUrl(coverData.getString("url"));
					
					Uri uri = dataObj.getImageUri(); 
					if (uri != null) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	        			// Unless the user chose to keep camera pictures, the local image file is
	        			// deleted after the upload; otherwise the file is passed to the media
	        			// scanner so the gallery picks it up.
	        			if (!prefs.getBoolean(PreferenceName.SAVE_CAMERA.getKey(), false)) {
	        				File file = new File(uri.getPath());
	        				file.delete();	
	        			} else {
	        				try {
	        		            MediaScannerConnection.scanFile(context, new String[] {uri.getPath()}, null,
	        		                    new MediaScannerConnection.OnScanCompletedListener() {
	        		                public void onScanCompleted(String path, Uri uri) {
	        		                }
	        		            });
	        		        } catch (Exception e) {
	        		            /* NOOP */
	        		        }
	        			}
					}
					
				}
				
				LBMainActivity.LBPagerAdapter adapter = mApp.getPagerAdapter();
				adapter.updateTimelineFragment();
				LBUtil.alertToast(context, context.getResources().getString(R.string.timeline_page_cover_pic_changed));
				
				// Closes the screen only when this request was started from the CropImage
				// activity.
				if (act != null && act instanceof CropImage && !act.isFinishing()) {
					act.finish();
				}
			}
		} catch(JSONException e) {
			// A malformed response is only logged, with the same effect as a null response.
			Log.e(TAG, "Response Parsing Error");
		}
	}

	
}

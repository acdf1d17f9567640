/*
 * Posts the successfully uploaded photos in one JSON request and folds the server's reply into the
 * app's photo and album state. The base task calls sendDataToServer on its worker thread, which
 * skips photos whose upload failed, sets haveFailPhoto for them and logs a share event for each
 * kept photo. After the reply, parseResponseFromServer inserts the returned photos, raises the
 * counts and uses haveFailPhoto to pick which callback runs. A 404 also gets an alert box.
 */
package us.calvofen.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.calvofen.R;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBPhoto;
import us.calvofen.util.ActivityHandlerData;
import us.calvofen.util.FlurryLog;
import us.calvofen.util.LBUtil;

public class MultiPhotoPOSTRequest extends NetworkRequestFactory {
	private static final String TAG = "MultiPhotoPOSTRequest";
	
	/**
	 * After a parsed reply only one of these runs: onHaveFailed when any input photo was skipped
	 * for a failed upload, otherwise onAllComplete, and both receive the photos the server
	 * returned.
	 */
	public interface MultiPhotoPOSTRequestCallback{
		public void onHaveFailed(ArrayList<LBPhoto> photoArrayList);	
		public void onAllComplete(ArrayList<LBPhoto> photoArrayList);
	}
	
	private Context context;	
	private ArrayList<LBPhoto> mPhotoArrayList;
	private HTTPMethod method;
	private int albumId;
	private ActivityHandlerData data;
	/**
	 * Set on the worker thread while the body is built and read later in parseResponseFromServer,
	 * so it tells whether any photo was left out of the request.
	 */
	private boolean haveFailPhoto = false;
	private boolean fromTimeline = false;
	private MultiPhotoPOSTRequestCallback callback;
	
	
	public MultiPhotoPOSTRequest(Context context, HTTPMethod method, ArrayList<LBPhoto> photoArrayList,LBProgressDialog dialog, int albumId, boolean fromTimeline, MultiPhotoPOSTRequestCallback callback) {
		// With showError true the base task reports connection errors and 500/502 replies to the
		// user, and retryCount stays 0, so each URL is tried once.
		super(context, dialog, true);
		this.context = context;
		this.mPhotoArrayList = photoArrayList;
		this.dialog = dialog;
		this.method = method;
		this.albumId = albumId;
		this.fromTimeline = fromTimeline;
		this.callback = callback;
	}
	
	private void returnToCaller() {

		Intent intent = new Intent();
		Activity act = (Activity) context;
		act.setResult(Activity.RESULT_OK, intent);
		act.finish();				
	
	}
	
	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException,
			UnsupportedEncodingException {
	
		HttpPost post = getHttpPost(url);
		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObjectPhoto = new JSONObject();
		StringEntity se = null; 
		
		
			try {
				for(int i=0;i<mPhotoArrayList.size();i++){
					// A photo whose upload result is false gets no JSON entry and only marks the
					// batch as partly failed.
					if(mPhotoArrayList.get(i).getUploadResult() == false){
						haveFailPhoto = true;
						
					}
					else{
				String flagTimeline = "false";
				String flagAlbum = "false";
				String originParam = "timeline";
				
				LBPhoto mPhoto = mPhotoArrayList.get(i);
				JSONObject jsonObject = new JSONObject();
				if(mPhoto.getDateTime() != null){
					jsonObject.put("date", mPhoto.getDateTime().withZone(DateTimeZone.UTC)
							.toString());
				}
				if(!mPhoto.getCaption().equals("")){
					jsonObject.put("caption", mPhoto.getCaption());
					
				}
				if(mPhoto.getPlace() != null){
					jsonObject.put("place", mPhoto.getPlace());
				}
				if(mPhoto.getImageTempKey() != null){
					jsonObject.put("image_temp_key", mPhoto.getImageTempKey());
				}
				if(mPhoto.getIsMoment()){
					jsonObject.put("is_moment", "1");
					flagTimeline = "true";
				}
				jsonArray.put(jsonObject);
				
								
				if(albumId != 0){
					flagAlbum = "true";
				}
				if(fromTimeline == false){
					originParam = "more";
				}
				// Logged once per kept photo: flagTimeline is "true" only for a moment, flagAlbum
				// is "true" when albumId is non-zero, and the origin is "more" unless the request
				// came from the timeline.
				FlurryLog.logEventWithTimeLineAndAlbumParamAndOriginParam("Share Photo", flagTimeline, flagAlbum, originParam);
				}
				}
					jsonObjectPhoto.put("photos", jsonArray);
					// An albumId of 0 means no album, so the key is left out.
					if(albumId != 0){
						jsonObjectPhoto.put("album_id", this.albumId);
					}
					jsonObjectPhoto.put("auth_token", mApp.getAuthToken());
			} catch (JSONException e) {
				// On a JSONException the body built up to that point is still sent.
				e.printStackTrace();
			}
			// Strips every backslash from the serialized JSON, so an escaped "\/" goes out as "/".
			String clearString = jsonObjectPhoto.toString().replace("\\", "");
			se = new StringEntity(clearString, "UTF-8");

			post.setEntity(se);
			post.setHeader("Content-type", "application/json");

		return post;
	}

	@SuppressWarnings("null")
	@Override
	public void parseResponseFromServer(String result) {
		// A null result updates nothing and runs no callback. The base task calls this only when
		// there was no connection error and the status was not 400, 401, 403, 404, 500 or 502.
		if(result != null){
			ArrayList<LBPhoto> backLBPhotoArrayList;
			backLBPhotoArrayList = LBPhoto.JSONInstantiateMulti(result);
			for(LBPhoto mPhoto: backLBPhotoArrayList){	
			if (mApp.getPhotoAdapter() != null) {
				mApp.getPhotoAdapter().insertItem(mPhoto);
			}
			if(mApp.getMainAlbumAdapter() != null){
				mApp.getMainAlbumAdapter().increasePhotosCountBy1(this.albumId,mPhoto.getImageURL());
			}
			}
			// Example: three photos with one failed upload send two entries, and if the server
			// returns two photos the count grows by 2 and onHaveFailed receives them.
			mApp.setPhotosCount(mApp.getPhotosCount() + backLBPhotoArrayList.size());
			if(haveFailPhoto){
				if(callback != null){
					callback.onHaveFailed(backLBPhotoArrayList);
				}
			}
			else{
				if(callback != null){
					callback.onAllComplete(backLBPhotoArrayList);
				}
			}

			LBUtil.alertToast(context, context.getString(R.string.item_calvofen_success));
		}
	}
	
	@Override
	public void additionalExceptionHandling(int statusCode) {
		// For a 404 the base task has already toasted any "error" field of the body before this
		// alert box appears.
		switch(statusCode){
		case 404:
			LBUtil.alertbox(context,
					context.getResources().getString(R.string.item_calvofen_failure),
					context.getResources().getString(R.string.item_not_found));
			break;
		default:
			break;
		} 
	}
}

/*
 * Uploads a new photo as a multipart POST, or sends changed photo details as a multipart PUT, then
 * refreshes the app's cached adapters and hands the photo back to the calling Activity.
 * sendDataToServer builds the request from mPhoto and the JPEG bytes held in data.
 * parseResponseFromServer reacts to the reply by method. A POST flagged for the timeline hands off
 * to a MomentPostRequest instead of finishing the caller at once. returnToCaller casts the context
 * to Activity, so any path that reaches it needs an Activity context.
 */
package us.calvofen.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;

import us.calvofen.R;
import us.calvofen.adapter.LBMomentsAdapter;
import us.calvofen.adapter.PhotoAdapter;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBPhoto;
import us.calvofen.util.ActivityHandlerData;
import us.calvofen.util.LBUrl;
import us.calvofen.util.LBUtil;

public class PhotoPOSTRequest extends NetworkRequestFactory {

	private static final String TAG = "PhotoPOSTRequest";
	
	private Context context;
	private LBPhoto mPhoto;
	private HTTPMethod method;
	private boolean addToTimeline = false;
	private boolean directly = false;
	private int milestoneId;
	private int albumId;
	
	private ActivityHandlerData data;

	/**
	 * This overload leaves directly false, so the result intent never carries the "directly"
	 * extra. A milestoneId or albumId of 0 means that field is not sent.
	 */
	public PhotoPOSTRequest(LBPhoto photo, ActivityHandlerData dataObj, Context context, HTTPMethod method, LBProgressDialog dialog, boolean isTimeline, int milestoneId, int albumId) {
		super(context, dialog, true);		
		this.data = dataObj;
		this.mPhoto = photo;	
		this.context = context;
		this.dialog = dialog;
		this.method = method;
		this.addToTimeline = isTimeline;
		this.milestoneId = milestoneId;
		this.albumId = albumId;
	}

	public PhotoPOSTRequest(LBPhoto photo, ActivityHandlerData dataObj, Context context, HTTPMethod method, LBProgressDialog dialog, boolean isTimeline, boolean directly, int milestoneId, int albumId) {
		super(context, dialog, true);		
		this.data = dataObj;
		this.mPhoto = photo;	
		this.context = context;
		this.dialog = dialog;
		this.method = method;
		this.addToTimeline = isTimeline;
		this.milestoneId = milestoneId;
		this.albumId = albumId;
		this.directly = directly;
	}
	
	/**
	 * Returns mPhoto and the timeline flag as an RESULT_OK intent and finishes the Activity.
	 * "directly" is added only when true, so readers of the intent need to default it to false.
	 */
	private void returnToCaller(){
		Intent intent = new Intent();
		intent.putExtra("photo", mPhoto);
		intent.putExtra("isTimeline", addToTimeline);
		if (directly) {
			intent.putExtra("directly", directly);
		}
		
		Activity act = (Activity)context;
		act.setResult(Activity.RESULT_OK, intent);
		act.finish();	
		
	}
	
	@Override
	public HttpUriRequest sendDataToServer(String url)
			throws JSONException, UnsupportedEncodingException {
		HttpUriRequest request = null;
		
		// Only caption and place are given UTF-8 explicitly. The other text parts are dates,
		// numbers and the token, and they use the StringBody default charset.
		Charset chars = Charset.forName("UTF-8");
		
		if ( method == HTTPMethod.POST){
			request = getHttpPost(url);	

			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT );


	    	// Only the POST branch sends image bytes. They come from the stream in data, so it
	    	// must hold the encoded JPEG before the request runs.
	    	entity.addPart("file", new ByteArrayBody(data.getBaos().toByteArray(),"image/jpeg", "testing"));
			entity.addPart("photo[date]", new StringBody(mPhoto.getDateTime().toString()));		
			entity.addPart("photo[caption]", new StringBody(mPhoto.getCaption(), chars));
			entity.addPart("photo[place]", new StringBody(mPhoto.getPlace() , chars));
			entity.addPart("photo[longitude]", new StringBody(String.valueOf(mPhoto.getLongitude())));
			entity.addPart("photo[latitude]", new StringBody(String.valueOf(mPhoto.getLatitude())));
			
			// is_moment is only sent when the photo should also go on the timeline; it is omitted,
			// not sent as "0", otherwise.
			if (addToTimeline) {
				entity.addPart("is_moment", new StringBody("1"));	
			}
			
			// For example, milestoneId 12 adds moment_id "12", while 0 adds no part.
			if (milestoneId != 0) {
				entity.addPart("moment_id", new StringBody(String.valueOf(milestoneId)));	
			}
			if (albumId != 0) {
				entity.addPart("album_id", new StringBody(String.valueOf(albumId)));	
			}
			entity.addPart("auth_token", new StringBody(mApp.getAuthToken()));

	    	((HttpEntityEnclosingRequestBase)request).setEntity(entity);
			

		} else {
			// The PUT carries only the editable details and the token: no file, is_moment,
			// moment_id or album_id.
			request = getHttpPut(url);
			
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT );
			entity.addPart("photo[date]", new StringBody(mPhoto.getDateTime().toString()));		
			entity.addPart("photo[caption]", new StringBody(mPhoto.getCaption() , chars));
			
			entity.addPart("photo[place]", new StringBody(mPhoto.getPlace() , chars));
			entity.addPart("photo[longitude]", new StringBody(String.valueOf(mPhoto.getLongitude())));
			entity.addPart("photo[latitude]", new StringBody(String.valueOf(mPhoto.getLatitude())));		    	
			entity.addPart("auth_token", new StringBody(mApp.getAuthToken()));

		    ((HttpEntityEnclosingRequestBase) request).setEntity(entity);
			

		}
	    
		return request;
	}
	
	@Override
	public void parseResponseFromServer(String result) {
		
		
		// On POST the server's reply replaces mPhoto, so the caches and the MomentPostRequest
		// below get the server's version of the photo.
		if (result != null && method == HTTPMethod.POST) {
			mPhoto = LBPhoto.JSONInstantiate(result);

			//add the photo to the local cache
			PhotoAdapter adapter = mApp.getPhotoAdapter();
			if (adapter != null) {
				adapter.insertItem(mPhoto);
			}
			
			if (mApp.getMainAlbumAdapter() != null) {
				// The album's count is raised and its image URL comes from the parsed reply.
				mApp.getMainAlbumAdapter().increasePhotosCountBy1(albumId, mPhoto.getImageURL());
			}
			
			// The global count is raised by one for each successful upload, for example 41 becomes
			// 42.
			int photoCount = mApp.getPhotosCount();
			mApp.setPhotosCount((photoCount + 1));
			
			//if the photo should be also added in the main timeline
			if (addToTimeline) {
				// On this path the caller is not finished here; the new dialog and
				// MomentPostRequest take over the flow.
				FlurryAgent.logEvent("Add Photo To Timeline");
				LBProgressDialog dialog = LBProgressDialog.show(context, "", context.getResources().getString(R.string.item_lovebyting));				
			    MomentPostRequest post = new MomentPostRequest(context, mPhoto, HTTPMethod.POST, dialog, addToTimeline);
			    post.execute(LBUtil.getURL(context, LBUrl.ADD_MOMENT));
					
			} else {
				returnToCaller();
				LBUtil.alertToast(context, context.getString(R.string.item_calvofen_success));
			}

		} else {	
			
			// The PUT path updates both adapters with the local mPhoto, because the reply is not
			// parsed.
			LBUtil.alertToast(context, context.getString(R.string.item_calvofen_success));
			PhotoAdapter adapter = mApp.getPhotoAdapter();
			if (adapter != null) {
				adapter.updateItem(mPhoto);
			}
			
			LBMomentsAdapter momentsAdapter = mApp.getMomentsAdapter();
			if (momentsAdapter != null) {
				momentsAdapter.updateItem(mPhoto);
			}
			
			returnToCaller();		
		}
	}

	@Override
	public void additionalExceptionHandling(int statusCode) {
		switch (statusCode) {

		// Only 404 shows an alert; other statuses get no extra handling here.
		case 404:			
			LBUtil.alertbox(context, context.getResources().getString(R.string.item_calvofen_failure), context.getResources().getString(R.string.item_not_found));			
			break;
		default:
		}		
	}

}

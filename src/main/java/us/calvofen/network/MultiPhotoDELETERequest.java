/*
 * Deletes photos on the server and updates local adapters from the reply. parseResponseFromServer
 * reads the reply as a list of LBPhoto and removes each one from the photo adapter. It lowers the
 * main album's photo count once per photo, then reports how many photos came back.
 */
package us.calvofen.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.R;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBPhoto;
import us.calvofen.util.LBUtil;

public class MultiPhotoDELETERequest extends NetworkRequestFactory{
	private static final String TAG = "MultiPhotoDELETERequest";
	private Context context;
	private int albumId;
	private boolean haveFailPhoto = false;
	private MultiPhotoDELETERequestCallback callback;
	private ArrayList<LBPhoto> mPhotoArrayList;
	private boolean isFromAllPhotos = false;
	
	public interface MultiPhotoDELETERequestCallback {
		public void onCompleted(int count);
	}
	
	public MultiPhotoDELETERequest(Context context, 
			final ArrayList<LBPhoto> photoArrayList, 
			final LBProgressDialog dialog,
			boolean isFromAllPhotos,
			final MultiPhotoDELETERequestCallback callback) {
		super(context, dialog, true);
		this.context = context;
		this.mPhotoArrayList = photoArrayList;
		this.dialog = dialog;
		this.callback = callback;
		this.isFromAllPhotos = isFromAllPhotos;
	}
	
	private void returnToCaller(){
		Intent intent = new Intent();	
		
		Activity act = (Activity)context;
		act.setResult(Activity.RESULT_OK, intent);
		act.finish();
	}

	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException,
			UnsupportedEncodingException {
		
		return getHttpDelete(url);
	}

	@Override
	public void parseResponseFromServer(String result) {		
		// A null reply does nothing, and no count is reported.
		if (result != null) {
			// The reply, not the list given at construction, decides which photos are removed and
			// what count is passed on; an empty reply removes none and reports 0.
			ArrayList<LBPhoto> backLBPhotoArrayList = LBPhoto.JSONInstantiateMulti(result);
			
			// Both branches do the same work, so isFromAllPhotos does not change the outcome here.
			if (isFromAllPhotos) {
				for (LBPhoto mPhoto : backLBPhotoArrayList) {
					if (mApp.getPhotoAdapter() != null)
						mApp.getPhotoAdapter().removeItem(mPhoto);
								
					if (mApp.getMainAlbumAdapter() != null) {
						// The count drops by one for each photo in the reply, so three returned
						// photos lower it by three.
						mApp.getMainAlbumAdapter().decreasePhotosCountBy1(0);
					}
				}
			} else {
				for (LBPhoto mPhoto : backLBPhotoArrayList) {
					if (mApp.getPhotoAdapter() != null)
						mApp.getPhotoAdapter().removeItem(mPhoto);
								
					if (mApp.getMainAlbumAdapter() != null) {
						mApp.getMainAlbumAdapter().decreasePhotosCountBy1(0);
					}
				}
			}
			// The callback runs after the adapters are updated, so it sees the photos left.
			if(callback != null ) {
				callback.onCompleted(backLBPhotoArrayList.size());
			}
		}
	}

	@Override
	public void additionalExceptionHandling(int statusCode) {
		// Only 404 shows an alert; other statuses reach neither an alert nor the callback.
		switch (statusCode) {
		case 404:
			// photo not found
			LBUtil.alertbox(context, context.getResources().getString(R.string.item_calvofen_failure),
					context.getResources().getString(R.string.item_not_found));
			break;
		}
	}

}

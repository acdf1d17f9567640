/*
 * Sends a DELETE to the given URL. When a response body comes back, it clears the stored status
 * photo thumbnail URL for either the partner or the user, depending on forPartner. It then
 * broadcasts the timeline refresh action so that listeners redraw.
 */
package us.calvofen.network;

import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;

public class UserStatusProfileImageDELETERequest extends NetworkRequestFactory{
	private static final String TAG = "UserStatusProfileImageDELETERequest"; 

	private Context context;
	private boolean forPartner;

	public UserStatusProfileImageDELETERequest(Context context, LBProgressDialog dialog, boolean forPartner) {
		super(context, dialog, true);
		this.context = context;
		this.dialog = dialog;
		this.forPartner=forPartner;
	}
	
	@Override
	public HttpUriRequest sendDataToServer(String url)
			throws JSONException, UnsupportedEncodingException {
		return getHttpDelete(url);
	}

	@Override
	public void parseResponseFromServer(String result) {
		// On a null result nothing is cleared and no refresh is broadcast, so the stored thumbnail
		// URL stays as it was.
		if(result!=null){
			if(forPartner){
				mApp.setPartnerStatusPhotoThumnailUrl(null);
			}else{
				mApp.setUserStatusPhotoThumnailUrl(null);
			}
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("us.calvofen.action.refresh.timeline");
			context.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public void additionalExceptionHandling(int statusCode) {
	}

}

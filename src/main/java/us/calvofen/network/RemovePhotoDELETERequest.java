/*
 * Sends a DELETE to the given URL and, on success, reports the photo given to the constructor back
 * through the callback. The response body is only checked for null.
 */
package us.calvofen.network;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBPhoto;

public class RemovePhotoDELETERequest extends NetworkRequestFactory {

	private static final String TAG = "RemovePhotoDELETERequest";
	private RemovePhotoDELETERequestCallback callback;
	private LBPhoto lbPhoto;
	
	public RemovePhotoDELETERequest(Context context, LBPhoto lbPhoto, LBProgressDialog dialog, RemovePhotoDELETERequestCallback callback) {
		super(context, dialog, true);
		this.callback = callback;
		this.lbPhoto = lbPhoto;
	}

	@Override
	public HttpUriRequest sendDataToServer(String url)
			throws JSONException, UnsupportedEncodingException {
		return new HttpDelete(url);
	}

	@Override
	public void parseResponseFromServer(String result) {
		// Any non-null result counts as success, even an empty one, and onComplete receives the
		// same LBPhoto instance passed in.
		if (result != null) {
			if (callback != null) {
				callback.onComplete(lbPhoto);
			}
		} else {
			if (callback != null) {
				callback.onFailed();
			} 
		}
	}

	/**
	 * Every error status code maps to onFailed.
	 */
	@Override
	public void additionalExceptionHandling(int statusCode) {
		if (callback != null) {
			callback.onFailed();
		}
	}

	public interface RemovePhotoDELETERequestCallback {
		void onComplete(LBPhoto photo);  
		void onFailed();  
	}

}

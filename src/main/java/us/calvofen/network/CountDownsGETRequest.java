/*
 * Fetches the list of countdowns with a GET and turns the JSON array reply into LBCountDown
 * objects handed to an optional callback. A null reply, or a status code routed to
 * additionalExceptionHandling, reaches the callback as onFailed instead.
 */
package us.calvofen.network;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBCountDown;
import us.calvofen.util.LBLog;

public class CountDownsGETRequest extends NetworkRequestFactory{
	private static final String TAG = "CountDownsGETRequest";
	private CountDownsGETRequestCallback callback;
	
	public CountDownsGETRequest(Context context,LBProgressDialog progressDialog, 
			CountDownsGETRequestCallback callback) {
		super(context, progressDialog, true);
		this.callback = callback;
	}
	@Override
	public HttpUriRequest sendDataToServer(String url)
			throws JSONException, UnsupportedEncodingException {
		return getHttpGet(url);
	}

	@Override
	public void parseResponseFromServer(String result) {
		if(result != null){
			ArrayList<LBCountDown> resultCountDowns = new ArrayList<LBCountDown> ();
			try {
				// If parsing fails partway, the error is logged and onComplete still receives the
				// rows read before the failure, which may be an empty list.
				JSONArray countDowns = new JSONArray(result);
				for(int i = 0; i < countDowns.length(); i++){
					JSONObject row = countDowns.getJSONObject(i);
					resultCountDowns.add(LBCountDown.JSONInstantiate(row));
				}
			} catch (JSONException e) {
				LBLog.e(TAG, e.toString());
			}
			if(callback != null)
			  callback.onComplete(resultCountDowns);
			
		}
		else{
			if(callback != null)
			  callback.onFailed();
		}
	}

	/**
	 * Every status code routed here is reported as a failure, with no distinction between codes.
	 */
	@Override
	public void additionalExceptionHandling(int statusCode) {
		if(callback != null)
			callback.onFailed();
	}
	
	/**
	 * Implemented by the caller; neither method is called when no callback was given.
	 */
	public interface CountDownsGETRequestCallback{
		public void onComplete(ArrayList<LBCountDown> resultCountDowns);
		
		public void onFailed();
	}
}

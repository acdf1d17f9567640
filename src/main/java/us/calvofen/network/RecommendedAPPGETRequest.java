/*
 * Fetches a JSON array of recommended apps with GET, turns each row into an LBRecommendAPP and
 * hands the list to the callback. A null result and any error status both end in onFailed.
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
import us.calvofen.model.LBRecommendAPP;
import us.calvofen.util.LBLog;

public class RecommendedAPPGETRequest extends NetworkRequestFactory  {
	
	private static final String TAG = "RecommendedAPPGETRequest";
	private RecommendedAPPGETRequestCallback callback;

	public RecommendedAPPGETRequest(Context context, LBProgressDialog dialog, RecommendedAPPGETRequestCallback callback) {
		super(context, dialog, true);
		this.callback = callback;
	}

	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {		
	    return getHttpGet(url);	    
	}

	@Override
	public void parseResponseFromServer(String result) {		
		if (result != null) {			
			ArrayList<LBRecommendAPP> resultRecommendAPPs = new ArrayList<LBRecommendAPP>();
			// A JSONException stops parsing at the bad row, but onComplete still receives the rows
			// read so far, which may be an empty list.
			try {
				JSONArray recommendApp = new JSONArray(result);
				for(int i = 0 ; i < recommendApp.length(); i++){
					JSONObject row = recommendApp.getJSONObject(i);
					resultRecommendAPPs.add(LBRecommendAPP.JSONInstantiate(row));
				}
			} catch (JSONException e) { LBLog.e(TAG, e.toString()); }
			
			if (callback != null) {
				callback.onComplete(resultRecommendAPPs);
			}
		} else {
			if (callback != null) {
				callback.onFailed();
			}
		}

	}

	@Override
	public void additionalExceptionHandling(int statusCode) {
		if (callback != null) {
			callback.onFailed();
		}
	}
	
	
	/**
	 * The callback may be null; every call to it is guarded.
	 */
	public interface RecommendedAPPGETRequestCallback {
		void onComplete(ArrayList<LBRecommendAPP> recommendAPPs);  
		void onFailed();  

	}
}

/*
 * Fetches the partner's profile with a GET and maps the JSON reply onto an LBUser for the
 * callback. Error statuses, connection failures and a null body end in onFailed. A body that
 * cannot be mapped reaches onComplete as null.
 */
package us.calvofen.network;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBUser;
import us.calvofen.util.LBLog;

public class PartnerProfileGETRequest extends NetworkRequestFactory {
	private static final String TAG = "PartnerProfileGETRequest";
	private PartnerProfileGETRequestCallback callback;

	public interface PartnerProfileGETRequestCallback{
		public abstract void onComplete(LBUser partnerProfile);
		public abstract void onFailed();
	}
	
	public PartnerProfileGETRequest(Context context,
			LBProgressDialog dialog, PartnerProfileGETRequestCallback callback) {
		super(context, dialog, true);
		this.callback = callback;
	}
	
	public PartnerProfileGETRequest(Context context, PartnerProfileGETRequestCallback callback){
		// With no dialog and showError false, connection failures show the user nothing and only
		// lead to onFailed.
		super(context);
		this.callback = callback;
	}
	
	@Override
    public void additionalExceptionHandling(int statusCode) {
		if(callback != null){
			callback.onFailed();
		}
    }

	@Override
	public void parseResponseFromServer(String result) {
		if(result != null){
			// Parse the information from the API.
			ObjectMapper objectMapper = new ObjectMapper();
			// Unknown properties are not switched off here, so under Jackson's default a reply
			// field that LBUser lacks makes the read throw.
			objectMapper.registerModule(new JodaModule());
			LBUser partnerProfile = null;	
			
			try {

				partnerProfile = objectMapper.readValue(result, LBUser.class);
			} catch (Exception e) {
				// A failed read leaves partnerProfile null for onComplete.
				LBLog.e(TAG, e.toString());
			}		
			
			if(callback != null){
				callback.onComplete(partnerProfile);
			}
		}
		else{
			if(callback != null){
				callback.onFailed();
			}
		}
	}

	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException,
			UnsupportedEncodingException {
		return getHttpGet(url);
	}

}

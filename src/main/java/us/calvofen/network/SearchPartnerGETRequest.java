/*
 * Fetches a partner user with GET, reads the JSON into an LBUser with Jackson and passes it to the
 * callback. A null result or any error status ends in onFailed.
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

public class SearchPartnerGETRequest extends NetworkRequestFactory {
	private static final String TAG = "SearchPartnerGETRequest";
	private SearchPartnerGETRequestCallback callback;

	public SearchPartnerGETRequest(Context context, LBProgressDialog dialog, SearchPartnerGETRequestCallback callback) {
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
			ObjectMapper mapper = new ObjectMapper();
			// The Joda module lets the mapper read Joda time types during deserialization.
			mapper.registerModule (new JodaModule ());
			LBUser partner = null;
			try {
				// A parse failure is only logged, so onComplete can receive a null partner, and
				// callbacks must handle that.
				partner = mapper.readValue(result, LBUser.class);
			} catch (Exception e) { LBLog.e(TAG, e.toString()); }

			if (callback != null) {
				callback.onComplete(partner);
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

	public interface SearchPartnerGETRequestCallback {
		void onComplete(LBUser partner);  
		void onFailed();  
	}
}

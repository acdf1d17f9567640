/*
 * Sends a PUT with no body to the given group-delete url and turns the outcome into a callback.
 * The response reaches parseResponseFromServer, where any non-null body counts as success and null
 * counts as failure. additionalExceptionHandling reports failure when the request errors. The
 * content of the body is not inspected.
 */
package us.calvofen.network;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.util.LBLog;

public class GroupDeletePUTRequest extends NetworkRequestFactory {
	private static final String TAG = "GroupDeletePUTRequest";
	
	private GroupDeletePUTRequestCallback callback;

	public interface GroupDeletePUTRequestCallback {
		void onComplete();
		void onFailed();
	}
	
	public GroupDeletePUTRequest(final Context context, final LBProgressDialog dialog, GroupDeletePUTRequestCallback callback) {
		super(context, dialog, true);
		this.callback = callback;
	}
	
	@Override
	public HttpUriRequest sendDataToServer(final String url) throws JSONException, UnsupportedEncodingException {
		LBLog.v(TAG, "url=" + url);
		return new HttpPut(url);
	}
	
	@Override
	public void parseResponseFromServer(final String str) {
		// Only null counts as failure; an empty string still calls onComplete.
		if (str != null) {
			try {
				final ObjectMapper mapper = new ObjectMapper();
				mapper.registerModule(new JodaModule());
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			} catch (Exception e) {
				LBLog.e(TAG, e.toString());
			}
			
			// The callback may be null, in which case the result is dropped without notice.
			if (callback != null)
				callback.onComplete();
		} else {
			if (callback != null)
				callback.onFailed();
		}
		
	}

	@Override
	public void additionalExceptionHandling(int resCode) {
		// Called on a failed response, with the same null check as the success path.
		if (callback != null)
			callback.onFailed();
	}

}

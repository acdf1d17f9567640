/*
 * Sends a PUT with no body to the group-reconnect url and reports back through
 * GroupReconnectPUTRequestCallback. Only the presence of a response matters: non-null calls
 * onComplete, and null calls onFailed. additionalExceptionHandling handles the error path by
 * calling onFailed whatever the code is. The request url is logged before the PUT is built.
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

public class GroupReconnectPUTRequest extends NetworkRequestFactory {
	private static final String TAG = "GroupReconnectPUTRequest";
	
	private GroupReconnectPUTRequestCallback callback;

	public interface GroupReconnectPUTRequestCallback {
		void onComplete();
		void onFailed();
	}
	
	public GroupReconnectPUTRequest(final Context context, final LBProgressDialog dialog, GroupReconnectPUTRequestCallback callback) {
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
		// A response with any content, even an empty string, is treated as a successful reconnect.
		if (str != null) {
			try {
				final ObjectMapper mapper = new ObjectMapper();
				mapper.registerModule(new JodaModule());
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				
			} catch (Exception e) {
				LBLog.e(TAG, e.toString());
			}
			
			// Guarded because the constructor accepts a null callback.
			if (callback != null)
				callback.onComplete();
		} else {
			if (callback != null)
				callback.onFailed();
		}
		
	}

	@Override
	public void additionalExceptionHandling(int resCode) {
		// The resCode is not used, so every failure looks the same to the caller.
		if (callback != null)
			callback.onFailed();
	}

}

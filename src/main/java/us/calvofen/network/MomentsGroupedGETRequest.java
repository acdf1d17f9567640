/*
 * Fetches grouped timeline moments with a GET and parses the JSON reply into an LBMomentsData for
 * the callback. A null reply or an error status reports onFailed. A reply that fails to parse is
 * logged and still reaches onComplete, as null.
 */
package us.calvofen.network;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBMomentsData;
import us.calvofen.util.LBLog;

public class MomentsGroupedGETRequest extends NetworkRequestFactory{
	private static final String TAG = "MomentsGroupedGETRequest";
	private MomentsGroupedGETRequestCallback callback;
	
	public interface MomentsGroupedGETRequestCallback {
		public void onComplete(LBMomentsData momentsData);
		public void onFailed();
	}
	
	public MomentsGroupedGETRequest(Context context, LBProgressDialog dialog, MomentsGroupedGETRequestCallback callback) {
		super(context, dialog, true);
		this.callback = callback;
	}

	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException,
			UnsupportedEncodingException {
		return getHttpGet(url);
	}

	@Override
	public void parseResponseFromServer(String result) {
		if (result != null) {
			// Starts as null so that a parse failure leaves it null; callers of onComplete must
			// allow for that.
			LBMomentsData momentsData = null;
			try {
				ObjectMapper mapper = new ObjectMapper();
				mapper.registerModule(new JodaModule());
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				momentsData = mapper.readValue(result, LBMomentsData.class);
			} catch (Exception e) {
				LBLog.e(TAG, e.toString());
			}
			
			if (callback != null)
				callback.onComplete(momentsData);
		} else {
			if (callback != null) {
				callback.onFailed();
			}
		}
	}
	
	@Override
	public void additionalExceptionHandling(int statusCode) {
		// Every error status maps to onFailed, regardless of its code.
		if (callback != null) {
			callback.onFailed();
		}
	}
}

/*
 * Fetches partner data with a plain GET and maps the JSON reply onto a PartnerData for the
 * callback. Any error status or connection failure ends in onFailed through
 * additionalExceptionHandling, and so does a null body. A body that cannot be parsed still reaches
 * onComplete, with null.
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
import us.calvofen.model.PartnerData;
import us.calvofen.util.LBLog;

public class PartnerDataGETRequest extends NetworkRequestFactory{
	private static final String TAG = "PartnerDataGETRequest";
	private PartnerDataGETRequestCallback callback;

	public interface PartnerDataGETRequestCallback{
		public abstract void onComplete(PartnerData partnerData);
		public abstract void onFailed();
	}

	public PartnerDataGETRequest(Context context,
			LBProgressDialog dialog, PartnerDataGETRequestCallback callback) {
		// showError is true, so the base task shows connection and server errors to the user
		// before onFailed runs.
		super(context, dialog, true);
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
			PartnerData partnerData = null;
			try {

				ObjectMapper objectMapper = new ObjectMapper();
				objectMapper.registerModule(new JodaModule());
				// Fields in the reply that PartnerData lacks are ignored instead of failing the
				// read.
				objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				partnerData = objectMapper.readValue(result, PartnerData.class);
				LBLog.v(TAG, "PartnerData: partnerId = " + partnerData.getPartnerId());
				LBLog.v(TAG, "PartnerData: partnerIsOnline = " + partnerData.getPartnerIsOnline());
			} catch (Exception e) {
				// A parse failure leaves partnerData null, and onComplete below still runs with
				// that null.
				LBLog.e(TAG, e.toString());
			}	

			if(callback != null){
				callback.onComplete(partnerData);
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

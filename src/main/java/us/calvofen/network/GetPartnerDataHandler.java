/*
 * Handles the async HTTP response for the partner's data and reports the result through a
 * callback. onSuccess first lets the base handler log the status. It then maps the JSON body into
 * PartnerData with Jackson, with Joda time support and with unknown fields ignored, and passes the
 * result to onComplete. A transport failure, or an exception while mapping, goes to onFailed
 * instead.
 */
package us.calvofen.network;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import us.calvofen.LBActivity;
import us.calvofen.handler.LBAsyncHttpResponseHandler;
import us.calvofen.model.PartnerData;
import us.calvofen.util.LBLog;

public class GetPartnerDataHandler extends LBAsyncHttpResponseHandler {
	
	private static final String TAG = "GetPartnerDataHandler";
	
	public interface GetPartnerDataRequestCallback {
		void onComplete(PartnerData partnerData);
		void onFailed();
	}
	
	private GetPartnerDataRequestCallback callback;

	public GetPartnerDataHandler(LBActivity act, GetPartnerDataRequestCallback callback) {
		super(act);
		
		this.callback = callback;
	}
	
	@Override
	public void onSuccess(int statusCode, String str) {
		super.onSuccess(statusCode, str, TAG);
		
		processResponse(str);
	}
	
	@Override
    public void onFailure(Throwable e, String response) {
		super.onFailure(e, response, TAG);
		
		callback.onFailed();
	}
	
	private void processResponse(String str) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.registerModule(new JodaModule());
			// Ignoring unknown properties lets the server add fields without breaking this
			// mapping.
			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			
			PartnerData partnerData = mapper.readValue(str, PartnerData.class);
			LBLog.v(TAG, "PartnerData: partnerId = " + partnerData.getPartnerId());
			LBLog.v(TAG, "PartnerData: partnerIsOnline = " + partnerData.getPartnerIsOnline());
			
			callback.onComplete(partnerData);
		} catch (Exception e) {
			LBLog.e(TAG, "onSuccess", e);
			callback.onFailed();
		}
	}

}

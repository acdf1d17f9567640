/*
 * Sends the user's battery level and location to the server as a URL-encoded form POST, then
 * caches the status the server sends back. The constructor stores the four values and the
 * callback. sendDataToServer turns them into form fields plus the auth token.
 * parseResponseFromServer maps the JSON reply onto the shared application object and then reports
 * through the callback. additionalExceptionHandling sends status-code failures down the same
 * onFailed path.
 */
package us.calvofen.network;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import us.calvofen.model.PartnerStatus;
import us.calvofen.util.LBLog;

public class StatusPOSTRequest extends NetworkRequestFactory {
	
	/**
	 * onComplete runs after a non-null reply has been handled, and onFailed runs when parsing
	 * throws or a status-code failure arrives; a null reply body triggers neither.
	 */
	public interface StatusPOSTRequestCallback{
		public void onComplete();
		public void onFailed();
	}
	
	private static final String TAG = "StatusPOSTRequest";
	private String batteryLevel;
	private String latitude;
	private String longitude;
	private String timeZone;
	private StatusPOSTRequestCallback callback;
	
	public StatusPOSTRequest(String batteryLevel, String latitude, String longitude, String timeZone, Context context, StatusPOSTRequestCallback callback){
		super(context, null, false, true, 1);
		
		this.batteryLevel = batteryLevel;
		this.latitude = latitude;
		this.longitude = longitude;
		this.timeZone = timeZone;
		this.callback = callback;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
		HttpPost httppost = getHttpPost(url);
		List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>(); 

		// A null or empty battery string still sends the key with a null value, so the form lists
		// status[battery] with no value instead of leaving it out.
		if(batteryLevel != null && !batteryLevel.isEmpty()){
			urlParameters.add(new BasicNameValuePair("status[battery]", batteryLevel)); 
		}
		else{
			urlParameters.add(new BasicNameValuePair("status[battery]", null)); 
		}
		
		// Location is all-or-nothing: if any one of latitude, longitude or time zone is null or
		// empty, all three go out as null. For example, latitude "40.1", longitude "" and time
		// zone "UTC" sends none of the three.
		if(latitude != null && !latitude.isEmpty() && longitude != null && !longitude.isEmpty() && timeZone != null && !timeZone.isEmpty()){
			urlParameters.add(new BasicNameValuePair("status[latitude]", latitude)); 
			urlParameters.add(new BasicNameValuePair("status[longitude]", longitude)); 
			urlParameters.add(new BasicNameValuePair("status[timezone]", timeZone)); 
		}
		else{
			urlParameters.add(new BasicNameValuePair("status[latitude]", null)); 
			urlParameters.add(new BasicNameValuePair("status[longitude]", null)); 
			urlParameters.add(new BasicNameValuePair("status[timezone]", null)); 
		}
			
		
		// The auth token is always added and is read from the shared application object when the
		// request is built.
		urlParameters.add(new BasicNameValuePair("auth_token", mApp.getAuthToken()));
		
		// UTF-8 is named explicitly so non-ASCII values are percent-encoded as UTF-8 bytes.
		httppost.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));
		
		return httppost;
	}

	@Override
	public void parseResponseFromServer(String result) {
		try{
			if(null != result){
				ObjectMapper mapper = new ObjectMapper();
				mapper.registerModule(new JodaModule());
				// Unknown JSON fields are ignored, so extra properties in the reply do not abort
				// parsing; with Jackson's default, readValue would throw and onFailed would fire.
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				
				PartnerStatus userStatus = mapper.readValue(result, PartnerStatus.class);
				
				if(null != userStatus){
					// Empty strings from the server are stored as null, so these cached status
					// fields only hold null or non-empty text.
					if(null != userStatus.getBattery() && !userStatus.getBattery().isEmpty())
						mApp.setUserBattery(userStatus.getBattery());
					else
						mApp.setUserBattery(null);
					
					if(null != userStatus.getLatitude() && !userStatus.getLatitude().isEmpty())
						mApp.setUserLatitude(userStatus.getLatitude());
					else
						mApp.setUserLatitude(null);
					
					if(null != userStatus.getLongitude() && !userStatus.getLongitude().isEmpty())
						mApp.setUserLongitude(userStatus.getLongitude());
					else
						mApp.setUserLongitude(null);
					
					if(null != userStatus.getTimezone() && !userStatus.getTimezone().isEmpty())
						mApp.setUserTimeZone(userStatus.getTimezone());
					else
						mApp.setUserTimeZone(null);
					
					// updatedAt is only overwritten when present, so a reply without it keeps the
					// previously cached timestamp.
					if(null != userStatus.getUpdatedAt()){
						mApp.setUserUpdatedAt(userStatus.getUpdatedAt());
					}	
				}
				// An exception thrown inside onComplete is also caught below, which then calls
				// onFailed as well.
				callback.onComplete();
			}		
		}
		catch(Exception ex){
			LBLog.e(TAG, ex.toString());
			callback.onFailed();
		}
	}

	@Override
	public void additionalExceptionHandling(int statusCode) {
		callback.onFailed();
	}
}

/*
 * Signs a user in by POSTing only the email and password as JSON. On a reply it stores the
 * returned user in the application, sets the analytics user id and gender, and moves from the
 * calling Activity to the dashboard. It also opens ReconnectActivity when the user's group has a
 * deactivation time. A null reply or an error status causes nothing here.
 */
package us.calvofen.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;

import us.calvofen.DashboardActivity;
import us.calvofen.ReconnectActivity;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBUser;
import us.calvofen.util.LBLog;

public class SignInPOSTRequest extends NetworkRequestFactory {
	private static final String TAG = "SignInPOSTRequest";
	private LBUser user;
	
	public SignInPOSTRequest(LBUser user, Context context, LBProgressDialog dialog) {
		super(context, dialog, true, false);
		this.user = user;
	}

	@Override
	public HttpUriRequest sendDataToServer(String url)
			throws JSONException, UnsupportedEncodingException {
		HttpUriRequest request = new HttpPost(url);
		String jsonString = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			// Registers userFilter to keep only the email and password properties when the user is
			// written out.
			FilterProvider filters = new SimpleFilterProvider().addFilter("userFilter", SimpleBeanPropertyFilter.filterOutAllExcept("email", "password"));
			jsonString = mapper.writer(filters).writeValueAsString(user);
			// the body holds the password, so it is not logged
			LBLog.v(TAG, "SignInPOST request built");
		} catch (JsonProcessingException e) { LBLog.e(TAG, "sendDataToServer", e); }
		
		StringEntity se = new StringEntity(jsonString,"UTF-8");
		((HttpPost)request).setEntity(se);
		// Both headers mark the exchange as JSON, for the request body and the expected reply.
		request.setHeader("Accept", "application/json");
		request.setHeader("Content-type", "application/json");
		
	    return request;
	}

	@Override
	public void parseResponseFromServer(String result) {		
		if (result != null) {
			ObjectMapper mapper = new ObjectMapper();
			mapper.registerModule (new JodaModule ());

			LBUser user = null;
			try {
				// Any exception in this block is logged and returns early: a bad reply or a
				// failing analytics call leaves the sign-in Activity open, with no navigation.
				user = mapper.readValue(result, LBUser.class);
				
				mApp.setUserData(user);
				
				FlurryAgent.setUserId(String.valueOf(mApp.getUserId()));
				if (mApp.isUserMale()) {					
					// Gender is sent as byte 1 for a male user and 0 otherwise.
					FlurryAgent.setGender((byte) 1);				
				} else {
					FlurryAgent.setGender((byte) 0);
				}
			} catch (Exception e) { LBLog.e(TAG, e.toString()); return; }
			Activity act = (Activity)context;
			// Navigation is skipped when the context is null or its Activity is already finishing,
			// so a closed screen does not start new Activities.
			if (act != null && !act.isFinishing()) {				
				LBLog.v(TAG, "user.getGroup().getDeactivatedAt() = " + user.getGroup().getDeactivatedAt());
				// The dashboard is started first, so a deactivated group's ReconnectActivity opens on
				// top of it.
				Intent intent = new Intent(act, DashboardActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				act.startActivity(intent);
				if (user.getGroup().getDeactivatedAt() != null) {
					Intent myIntent = new Intent(act, ReconnectActivity.class);			
					act.startActivity(myIntent);
				}
				// Finishing the caller takes the sign-in screen off the back stack.
				act.finish();			
			}
			
		} 
	}

	/**
	 * Error statuses get no extra handling for sign-in.
	 */
	@Override
	public void additionalExceptionHandling(int statusCode) {

	}

}

/*
 * Welcome screen shown after registration. On creation it logs an "Account Created" analytics
 * event with the registration method taken from the intent extras, plus a Facebook registration
 * event. Its next button opens the dashboard and finishes. The inner GET request parses a JSON
 * invitation list into invitations and, on its first success only, routes onward. A non-empty list
 * opens the accept-invitation screen and an empty list opens the partner invite screen, with this
 * activity finishing either way.
 */
package us.calvofen;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.AppEventsLogger;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBInvitation;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.LBLog;

public class AccountCreatedActivity extends LBActivity{ 
	
	public static final String ACCOUNT_CREATED_FLURRY_PARAM_KEY = "flurryAccountCreatedParam";
	private static final String TAG = "AccountCreatedActivity";
	
	/**
	 * Keeps the routing in parseResponseFromServer to at most one time per activity instance.
	 */
	private boolean invitationLoaded = false;
	
	private ArrayList<LBInvitation> invitations;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_created);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

        Bundle extras = getIntent().getExtras();
        // Both events are logged only when extras exist; if the key is missing, null is recorded
        // as register_using.
        if (extras != null){
        	String flurryAccountCreatedParam = extras.getString(ACCOUNT_CREATED_FLURRY_PARAM_KEY);
        	logFlurryEvent(flurryAccountCreatedParam);
        	logFacebookEvent();
        }
	}
	
	
	private void logFlurryEvent(String registrationMethod){
        Map<String,String> flurryParams = new HashMap<String,String>();
        flurryParams.put("register_using", registrationMethod);
        FlurryAgent.logEvent("Account Created", flurryParams);  
	}
	
	private void logFacebookEvent(){
		AppEventsLogger logger = AppEventsLogger.newLogger(AccountCreatedActivity.this);
		logger.logEvent("fb_mobile_complete_registration");
	}
	
	@Override
	public void onClickHandler(View v) {
		 switch (v.getId()) {
			case R.id.next_button:
				
				Intent myIntent = new Intent(this, DashboardActivity.class);
				// Suppresses the transition animation when moving on to the dashboard.
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivity(myIntent);
				finish();
				break;
		 }
		
    }
	
	@Override
	public void onBackPressed() {
		// Back sends the task to the background instead of leaving this screen.
		moveTaskToBack(true);
	}	
		
	private void showInvitePartner(){
		Intent myIntent = new Intent(this, InvitePartnerActivity.class);
		startActivity(myIntent);
		finish();

	}	
		
	private void showAcceptInvitation(){
		Intent myIntent = new Intent(this, AcceptInvitationActivity.class);
		
		Bundle bundle = new Bundle();
		// Uses the "invitations" key that AcceptInvitationActivity reads in setIntentData.
		bundle.putParcelableArrayList("invitations", invitations);
		myIntent.putExtras(bundle);
		
		startActivity(myIntent);
		finish();

	}
	
    private class invitationGETRequest extends NetworkRequestFactory {



        public invitationGETRequest(Context context, LBProgressDialog progressDialog) {
            super(context, progressDialog, true);
        }

        @Override
        public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
            return getHttpGet(url);
        }

        @Override
        public void parseResponseFromServer(String result) {
            if(result != null) {

            	try {
		    		ObjectMapper mapper = new ObjectMapper();
		    		mapper.registerModule(new JodaModule());
		    		//avoid fail on unknown property
		    		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		    		// Unknown JSON fields are ignored and Joda date types are supported. Any parse
		    		// error is caught below and logged, which leaves invitationLoaded false and
		    		// skips routing.
		    		invitations = (ArrayList<LBInvitation>) mapper.readValue(result,
		    				   new TypeReference<List<LBInvitation>>(){});
		    		
		    		if (!invitationLoaded){
			    		if (invitations.size() > 0){
			    			showAcceptInvitation();
			    		} else {
			    			showInvitePartner();
			    		}
		    		}
					// Reached only after a successful parse, so a malformed response does not
					// block routing on a later result.
					invitationLoaded = true;
				} catch (Exception e) {
					LBLog.e(TAG, e.toString());
				}
            	
            	
            	
                LBLog.v(TAG, "SIGNUP - Get Invitation Success");
                LBLog.v(TAG, "SIGNUP - Get Invitation = " + result);
            }
        }

        @Override
        public void additionalExceptionHandling(int code) {
            LBLog.v(TAG, "SIGNUP - Get Invitation Failed");
        }

    }
	

}

/*
 * Sends a partner invitation as a multipart POST and, from the JSON reply, records the invited
 * partner on the shared app object. The constructor's newAPI flag drives both halves:
 * sendDataToServer sends only a user id in that mode, or nickname, email, message and gender
 * otherwise. parseResponseFromServer maps the reply to an LBInvitation, copies its fields into
 * mApp, and in newAPI mode also shows a toast and finishes the calling activity with RESULT_OK.
 */
package us.calvofen.network;

import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;

import us.calvofen.LBActionBarActivity;
import us.calvofen.R;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBInvitation;
import us.calvofen.model.LBUser;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;

public class InvitationSendPOSTRequest extends NetworkRequestFactory {

	private static final String TAG = "InvitationSendPOSTRequest";
	
	private LBUser user;
	/**
	 * Kept for the parse step, which shows the toast from it and, in newAPI mode, casts it to
	 * LBActionBarActivity.
	 */
	private Context mContext;
	
	/**
	 * Fixed at construction; selects both the form fields sent and whether a successful reply
	 * closes the activity.
	 */
	private boolean newAPI = false;
	
	public InvitationSendPOSTRequest(LBUser userDto, Context context, LBProgressDialog dialog, boolean newAPI) {
		super(context, dialog, true);
		
		user = userDto;
		this.newAPI = newAPI;
		mContext = context;
	}

	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
		HttpPost request = getHttpPost(url);
        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.STRICT);
        
        
        if(newAPI) {
        	// The id goes out as a decimal string, e.g. id 42 becomes the part value "42".
        	reqEntity.addPart("invitation[to_user_id]", new StringBody(Integer.toString(user.getId())));
        } else {
        	// Only this part is given an explicit UTF-8 charset.
        	reqEntity.addPart("invitation[to_nickname]", new StringBody(user.getName(), Charset.forName("UTF-8")));  
            reqEntity.addPart("invitation[to_email]", new StringBody(user.getEmail()));
            reqEntity.addPart("invitation[message]", new StringBody(""));
            // Gender is sent as "1" for male and "0" otherwise.
            reqEntity.addPart("invitation[to_is_male]", new StringBody( (user.isMale()) ? "1" : "0"));
        }
        
        // The auth token is added in both modes, after the mode-specific fields.
        reqEntity.addPart("auth_token", new StringBody(mApp.getAuthToken()));

        
        request.setEntity(reqEntity);
        
		return request;
	}

	@Override
	public void parseResponseFromServer(String result) {
		if(result != null) {
    		LBLog.v(TAG, "SIGNUP - Invitation Sent");
    		LBLog.v(TAG, "SIGNUP - Invitation POST Request result = " + result);
    		
    		ObjectMapper mapper = new ObjectMapper();
    		mapper.registerModule(new JodaModule());

    		LBInvitation invitation = null;
    		
    		try {
    			// Malformed or mismatched JSON throws here and goes straight to the catch, so no
    			// partner fields are stored.
    			invitation = mapper.readValue(result, LBInvitation.class);
    		    
    			if(invitation != null) {
        			// Partner fields are stored before any UI step, so they stay set even if the
        			// later cast fails.
        			mApp.setPartnerMale(invitation.isToIsMale());
        			mApp.setPartnerName(invitation.getToNickname());
        			mApp.setPartnerEmail(invitation.getToEmail());
        			mApp.setPartnerId(invitation.getId());
        			
        			
        			Intent returnIntent = new Intent();
        			returnIntent.putExtra("invitation", invitation);
          
        			// IF SENT VIA NEW DASHBOARD, FINISH ACTIVITY AFTER
        			if(newAPI) {
        				
        				// The cast below needs mContext to be an LBActionBarActivity; otherwise
        				// the ClassCastException reaches the catch after the toast is shown, and
        				// the activity stays open.
        				LBUtil.alertToast(mContext, 
        						mContext.getString(R.string.dashboard_invite_sent_dialog_title));

        				((LBActionBarActivity)mContext).setResult(LBActionBarActivity.RESULT_OK,returnIntent);
        				((LBActionBarActivity)mContext).finish();
        				
        			} 
    			}
    			
    		} catch (Exception e) {
    			// Any failure in parsing or the steps after it is only logged; the caller gets no
    			// signal.
    			LBLog.e(TAG, e.toString());
    		}
    		
        }
	}

	@Override
	public void additionalExceptionHandling(int codeRespuesta) {
		
		
	}

}

/*
 * Sends edited profile fields to the server as a multipart PUT. Once a reply arrives, it copies
 * the submitted name and email into the application's cached profile. Those cached values come
 * from the LBUser given to the constructor, not from the reply body, which is never read.
 * Status-code failures are not handled here beyond the base class, so the cache keeps its old
 * values.
 */
package us.calvofen.network;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBUser;

public class UpdateUserProfilePUTRequest extends NetworkRequestFactory {

	public UpdateUserProfilePUTRequest(Context context, LBUser user, LBProgressDialog dialog) {
		super(context, dialog, true);
		mUser = user;
	}
	
	private static final String TAG = "UpdateUserProfilePUTRequest";
	private Context context;
	private LBUser mUser;
	
	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException,
			UnsupportedEncodingException {
		HttpPut httpput = getHttpPut(url);

		MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.STRICT);
		// Name, status, mood and email are sent as UTF-8 parts so non-ASCII text survives; is_male
		// and auth_token use the single-argument StringBody.
		Charset chars = Charset.forName("UTF-8");

		reqEntity.addPart("user[name]", new StringBody(mUser.getName(), "application/json", chars));
		reqEntity.addPart("user[status]", new StringBody(mUser.getStatus(), "application/json", chars));
		reqEntity.addPart("user[mood]", new StringBody(mUser.getMood(), "application/json", chars));
		reqEntity.addPart("user[email]", new StringBody(mUser.getEmail(), "application/json", chars));

		// Gender goes out as the text "1" or "0", not true/false.
		if (mUser.isMale())
			reqEntity.addPart("user[is_male]", new StringBody("1"));
		else
			reqEntity.addPart("user[is_male]", new StringBody("0"));

		reqEntity.addPart("auth_token", new StringBody(mApp.getAuthToken()));

		httpput.setEntity(reqEntity);
		
		return httpput;
	}
	
	@Override
	public void parseResponseFromServer(String result) {
		// This runs even when result is null, since only the request's own values are used.
		mApp.setName(mUser.getName());
		mApp.setEmail(mUser.getEmail());
		if(mApp.isUserMale() != mUser.isMale()){
		}
	}
	
	@Override
	public void additionalExceptionHandling(int statusCode) {
		
	}
}

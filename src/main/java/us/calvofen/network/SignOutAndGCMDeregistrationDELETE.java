/*
 * Sends a DELETE that signs the user out and removes the GCM registration on the server, with no
 * progress dialog, and only logs the reply.
 */
package us.calvofen.network;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.LBApplication;
import us.calvofen.util.LBLog;

public class SignOutAndGCMDeregistrationDELETE extends NetworkRequestFactory {

	private static final String TAG = "SignOutAndGCMDeregistrationDELETE";
	
	public SignOutAndGCMDeregistrationDELETE(Context context) {
		super(context, null, false, false, 5);
        // mApp is taken from the application context, which must be an LBApplication for the cast
        // to succeed.
        mApp = (LBApplication) context.getApplicationContext();
	}

	@Override
	public HttpUriRequest sendDataToServer(String url)
			throws JSONException, UnsupportedEncodingException {
		return new HttpDelete(url);
	}

	@Override
	public void parseResponseFromServer(String result) {
		// Any result, null included, logs the same message, and error statuses are ignored.
		LBLog.v(TAG, "GCM deregistered in server");
	}

	@Override
	public void additionalExceptionHandling(int statusCode) {

	}

}

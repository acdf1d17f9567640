/*
 * Builds the request that sends this device's GCM registration id to the server, and records the
 * result with GCMRegistrar. sendDataToServer returns a multipart POST carrying the token, the
 * fixed device type GCM and the app's API version. On a parsed response the device is marked as
 * registered on the server. On an error it is marked as not registered and the GCM registration is
 * dropped, so it has to be done again.
 */
package us.calvofen.network;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;

import us.calvofen.LBApplication;
import us.calvofen.util.LBLog;

public class GCMRegistrationPOST extends NetworkRequestFactory {
	
	private final static String TAG = "GCMRegistrationPOST";
	
    public GCMRegistrationPOST(final Context context) {
    	super(context, null, false, false, 5);
        // mApp is cast from the application context, so the app's Application class must be
        // LBApplication or this line throws ClassCastException.
        mApp = ((LBApplication) context.getApplicationContext());
    }
    
	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
		HttpPost httpPost = new HttpPost(url);
		
		MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.STRICT);
    	Charset chars = Charset.forName("UTF-8");
    	
    	multipartEntity.addPart("device[token]",  new StringBody(mApp.getGCMRegistrationId(), chars));
    	multipartEntity.addPart("device[device_type]",  new StringBody("GCM", chars));
    	multipartEntity.addPart("device[api_version]",  new StringBody(mApp.getApiVersion(), chars));
    	    	
    	httpPost.setEntity(multipartEntity);
    		
    	return httpPost;
	}

	@Override
	public void parseResponseFromServer(String str) {
		GCMRegistrar.setRegisteredOnServer(context, true);
		LBLog.v(TAG, "GCM registrationID updated in server");
	}

	@Override
	public void additionalExceptionHandling(int resCode) {
		GCMRegistrar.setRegisteredOnServer(context, false);
		GCMRegistrar.unregister(context);
	}

}

/*
 * Keeps one process-wide S3 client built from temporary session credentials and hands it to
 * callers through GetS3ClientCallback. getS3Client reuses the cached client while the credentials
 * are present and unexpired. Otherwise refresh fetches new credentials from the server, builds a
 * client and stores both before calling back. Both fields are static, and the callback fires
 * either immediately or after the network request completes.
 */
package us.calvofen.util;

import android.content.Context;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

import us.calvofen.LBApplication;
import us.calvofen.model.LBAmazonCredentials;
import us.calvofen.network.AmazonCredentialsGETRequest;

public class AmazonUtil {
  private static final String TAG = "AmazonUtil";
	
	private static AmazonS3Client mS3Client;
	private static LBAmazonCredentials sessionCredentials;
	
	/**
	 * When a refresh is needed but no auth token is set, refresh does nothing and the callback is
	 * never called.
	 */
	public static void getS3Client(Context aContext, GetS3ClientCallback callback){
		if(getSessionCredentials()==null || getSessionCredentials().isExpired()){
			refresh(aContext, callback);
		}else {
			if(mS3Client==null){
				setS3Client(setupNewS3Client(aContext, getSessionCredentials()));
			}
			if (callback != null) {
				callback.onGetS3ClientSuccess(mS3Client);
			}
		}
	}
	
	public static AmazonS3Client setupNewS3Client(Context aContext, LBAmazonCredentials amazonCredentials) {
		String accessKey = amazonCredentials.getAWSAccessKeyId();
		String secretKey = amazonCredentials.getAWSSecretKey();
		String sessionToken = amazonCredentials.getSessionToken();
		AmazonS3Client s3Client = new AmazonS3Client(new BasicSessionCredentials(accessKey, secretKey, sessionToken));
		// The region is set before the endpoint, so the endpoint read from settings is the host
		// actually used.
		s3Client.setRegion(Region.getRegion(Regions.AP_SOUTHEAST_1));
		// The endpoint comes from the settings and is addressed path-style (/<bucket>/<key>).
		s3Client.setEndpoint(LBUtil.getS3Endpoint(aContext));
		s3Client.setS3ClientOptions(new S3ClientOptions().withPathStyleAccess(true));
		return s3Client;
	}
	
	public static void setS3Client(AmazonS3Client s3Client) {
		mS3Client = s3Client;
	}
	
	public static void refresh(final Context aContext, final GetS3ClientCallback callback){
		LBApplication mApp = (LBApplication) aContext.getApplicationContext();
		// Repeats the expiry check, so a direct call with valid credentials makes no request; in
		// that case the callback is not called either.
		if (mApp.getAuthToken() != null && (sessionCredentials == null || sessionCredentials.isExpired()) ) {
			AmazonCredentialsGETRequest req = new AmazonCredentialsGETRequest(aContext, null, new AmazonCredentialsGETRequest.AmazonCredentialsGETRequestCallback() {
				
				@Override
				public void onFailed() {
					if(callback!=null){
						callback.onGetS3ClientFailed();
					}
				}
				
				@Override
				public void onCompleted(LBAmazonCredentials sessionCredentials) {
					// Credentials are stored only on success. A failed fetch leaves the old null
					// or expired credentials in place, so the next getS3Client retries.
					if (sessionCredentials != null) {
						AmazonS3Client s3Client=setupNewS3Client(aContext, sessionCredentials);
						setSessionCredentials(sessionCredentials);
						setS3Client(s3Client);
						if (callback != null) {
							callback.onGetS3ClientSuccess(s3Client);
						}
					}else {
						if(callback!=null){
							callback.onGetS3ClientFailed();
						}
					}
				}
			});
			req.execute(LBUtil.getURL(aContext, LBUrl.AUTH_SESSION_CREDENTIALS.setAuthToken(mApp.getAuthToken())));
		}
	}

	private static LBAmazonCredentials getSessionCredentials() {
		return sessionCredentials;
	}

	public static void setSessionCredentials(LBAmazonCredentials aSessionCredentials) {
		sessionCredentials = aSessionCredentials;
	}

	public interface GetS3ClientCallback{
		public void onGetS3ClientSuccess(AmazonS3Client s3Client);
		public void onGetS3ClientFailed();
	}
}

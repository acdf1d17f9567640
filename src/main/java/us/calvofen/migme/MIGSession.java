package us.calvofen.migme;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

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

import us.calvofen.R;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.network.NetworkRequestFactory;
import us.calvofen.util.LBLog;

/**
 * Runs the OAuth authorization-code flow in a web dialog and hands the resulting access token to a
 * listener.
 */
public class MIGSession
{
	// ***************************************************************************
	// Constants
	// ***************************************************************************

	static final String OAUTH_MIGME_TOKEN_URL = "https://oauth.mig.me/oauth/token";

	// ***************************************************************************
	// Fields
	// ***************************************************************************

	private Context mContext;
	private AccessTokenCallback mListener;
	private MIGWebDialog loginDialog;
    private boolean checkedInternetPermission;

	// ***************************************************************************
	// Callback
	// ***************************************************************************

	public interface AccessTokenCallback {
		void onComplete(String accessToken);
	}

	// ***************************************************************************
	// Methods
	// ***************************************************************************
	/**
	 * Shows a dialog which prompts the user to grant permissions to the
	 * migme application. The authorization code from the dialog is exchanged for an
	 * access token, which is passed to the listener.
	 *
	 * This method is ASYNCHRONOUS and must be called on the main (UI) thread.
	 *
	 * @param context               The context the dialog is shown in.
	 * @param accessTokenListener   An object which receives the access token.
	 */
	public void authorize(Context context, AccessTokenCallback accessTokenListener) {
		// Stored in fields for the later token request. A second authorize call replaces the
		// listener.
		mContext = context;
		mListener = accessTokenListener;


		if (checkInternetPermission()) {

			// The error argument is ignored, and only the "code" value in the bundle is used.
			MIGWebDialog.OnCompleteListener listener = new MIGWebDialog.OnCompleteListener() {
				public void onComplete(Bundle values, Exception error) {
					handleAuthorizationResult(values);
				}
			};

			// client_id and redirect_uri must match the values sent in the token request; OAuth
			// rejects the code exchange otherwise.
			String mMigmeUrl = new Uri.Builder()
					.scheme("https")
					.authority("oauth.mig.me")
					.appendPath("oauth")
					.appendPath("auth")
					.appendQueryParameter("client_id", "YOUR_MIGME_CLIENT_ID")
					.appendQueryParameter("redirect_uri", "calvofen://migme/oauth/callback")
					.appendQueryParameter("scope", "profile miniblog thirdparty-login")
					.appendQueryParameter("response_type", "code")
					.build()
					.toString();

			loginDialog = new MIGWebDialog(mContext, mMigmeUrl, listener);

			loginDialog.show();
		}
	}

	private void handleAuthorizationResult(Bundle values) {
		String code = values.getString("code");
		// Without a code nothing is requested, and the listener is never called.
		if (!MIGUtility.isNullOrEmpty(code)) {

			// Show a progress dialog while the access token is requested
			LBProgressDialog progressDialog = LBProgressDialog.show(
					mContext, "",
					mContext.getResources().getString(R.string.item_lovebyting));
			// The progress dialog is passed to the request task.
			MigmeAccessTokenPOSTRequest req = new MigmeAccessTokenPOSTRequest(code, mContext, progressDialog);
			req.execute(OAUTH_MIGME_TOKEN_URL);
		}
	}

	/**
	 * Always returns true; the flag only records that the check ran.
	 */
	boolean checkInternetPermission() {
		if (!checkedInternetPermission) {
			checkedInternetPermission = true;
		}
		return true;
	}

	/** POST Request task that exchanges an authorization code for an access token at the MIG
	 * Authorization Service. The access token is passed to the session's listener.
	 */
	public class MigmeAccessTokenPOSTRequest extends NetworkRequestFactory
	{
		private static final String TAG = "MigmeProfilePOSTRequest";
		private String code;

		public MigmeAccessTokenPOSTRequest(String code, Context context, LBProgressDialog progressDialog) {
			super (context, progressDialog, true, false);
			this.code = code;
		}

		@Override
		public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException
		{
			// Sends the code as a form-encoded body, as the OAuth token endpoint requires.
			HttpPost post = new HttpPost(url);

			List<BasicNameValuePair> urlParameters = new ArrayList<>();
			urlParameters.add(new BasicNameValuePair("code", code));
			urlParameters.add(new BasicNameValuePair("client_id", "YOUR_MIGME_CLIENT_ID"));
			// Must be identical to the redirect_uri in the authorization URL.
			urlParameters.add(new BasicNameValuePair("redirect_uri", "calvofen://migme/oauth/callback"));
			urlParameters.add(new BasicNameValuePair("grant_type", "authorization_code"));
			post.setEntity(new UrlEncodedFormEntity(urlParameters));

			return post;
		}

		@Override
		public void parseResponseFromServer(String result)
		{
			if (result != null) {
				ObjectMapper mapper = new ObjectMapper();
				// JodaModule lets Jackson map Joda date types in MIGAccessToken.
				mapper.registerModule(new JodaModule());

				String accessToken = null;
				try {
					MIGAccessToken accessTokenPayload;
					accessTokenPayload = mapper.readValue(result, MIGAccessToken.class);

					accessToken = accessTokenPayload.getAccessToken();
				}
				catch (Exception e) {
					LBLog.e(TAG, e.toString());
				}

				// If parsing fails or the payload has no token, the listener is not called.
				if (accessToken != null)
				{
					mListener.onComplete(accessToken);
				}
			}
		}

		@Override
		public void additionalExceptionHandling(int statusCode)
		{
		}
	}
}

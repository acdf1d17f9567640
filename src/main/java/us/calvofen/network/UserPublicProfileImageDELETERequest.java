/*
 * Deletes the user's public profile image with a DELETE request. When a reply body arrives, the
 * cached profile image URL is cleared and a broadcast asks listeners to refresh the dashboard. A
 * null body or a status-code failure leaves everything as it was.
 */
package us.calvofen.network;

import android.content.Context;
import android.content.Intent;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;

public class UserPublicProfileImageDELETERequest extends
		NetworkRequestFactory {

	public UserPublicProfileImageDELETERequest(Context context,
			LBProgressDialog dialog) {
		super(context, dialog, true);
		this.context = context;
		this.dialog = dialog;
	}

	private static final String TAG = "UserPublicProfileImageDELETERequest";
	private Context context;

	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException,
			UnsupportedEncodingException {
		return getHttpDelete(url);
	}

	@Override
	public void parseResponseFromServer(String result) {
		// Any non-null body is treated as success; its content is never read.
		if (null != result) {
			// The cache is cleared before broadcasting so refreshed views do not show the old
			// image URL.
			mApp.setUserPublicImageUrl(null);
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("us.calvofen.action.refresh.dashboard.without.entergroup");
			context.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public void additionalExceptionHandling(int statusCode) {

	}
}

/*
 * Deletes the cover photo on the server, then clears the app's stored cover photo URL, updates the
 * timeline page and confirms with a toast; the reply body is not read.
 */
package us.calvofen.network;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.LBMainActivity;
import us.calvofen.R;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.util.LBUtil;

public class DeleteCoverPhotoRequest extends NetworkRequestFactory{
	private static final String TAG = "DeleteCoverPhotoRequest";
	private Context context;
	
	public DeleteCoverPhotoRequest(Context context, LBProgressDialog progressDialog) {
		super(context);
		this.context = context;
		this.dialog = progressDialog;
	}

	@Override
	public HttpUriRequest sendDataToServer(String url)
			throws JSONException, UnsupportedEncodingException {
		return getHttpDelete(url);
	}

	@Override
	public void parseResponseFromServer(String result) {
		mApp.setCoverPhotoUrl(null);
		// The pager adapter is used without a null check, so it must exist when the reply arrives.
		LBMainActivity.LBPagerAdapter adapter =  mApp.getPagerAdapter();
		adapter.updateTimelineFragment();
		LBUtil.alertToast(context, context.getString(R.string.item_update_success));
	}

	@Override
	public void additionalExceptionHandling(int statusCode) {

	}

}

/*
 * Deletes the user's own status photo or the partner's, then clears the matching thumbnail URL in
 * the app, updates the timeline page and shows a success toast. The isUpdatePartnerPhoto flag set
 * in the constructor picks both the request URL and which stored URL is cleared.
 */
package us.calvofen.network;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.LBMainActivity;
import us.calvofen.R;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.util.LBUtil;

public class DeleteStatusPhotoRequest extends NetworkRequestFactory{
	private static final String TAG = "DeleteStatusPhotoRequest";
	private Context context;
	private boolean isUpdatePartnerPhoto;
	
	public DeleteStatusPhotoRequest(Context context, LBProgressDialog progressDialog,
			boolean isUpdatePartnerPhoto) {
		super(context);
		this.context = context;
		this.dialog = progressDialog;
		this.isUpdatePartnerPhoto = isUpdatePartnerPhoto;
	}

	@Override
	public HttpUriRequest sendDataToServer(String url)
			throws JSONException, UnsupportedEncodingException {
		HttpDelete delete;
		// The partner flag is appended with "&", so url must already carry a query string.
		if(isUpdatePartnerPhoto)
			delete = getHttpDelete(url + "&for_partner=true");
		else
			delete = getHttpDelete(url);
		return delete;
	}

	@Override
	public void parseResponseFromServer(String result) {
		
		// The reply body is ignored; only the flag decides which stored thumbnail is cleared.
		if(isUpdatePartnerPhoto)
			mApp.setPartnerStatusPhotoThumnailUrl(null);
		else
			mApp.setUserStatusPhotoThumnailUrl(null);
		LBMainActivity.LBPagerAdapter adapter =  mApp.getPagerAdapter();
		adapter.updateTimelineFragment();
		LBUtil.alertToast(context, context.getString(R.string.item_update_success));
	}

	@Override
	public void additionalExceptionHandling(int statusCode) {

	}

}

/*
 * Uploads a JPEG status photo as a multipart POST for either the user or the partner, then stores
 * the returned image URL and refreshes the UI. The boolean given to the constructor decides both
 * whether the for_partner flag is sent and which cached thumbnail URL is updated, so the two stay
 * in step. After any reply it refreshes the timeline, shows a success toast and closes the crop
 * screen if that screen is the calling context.
 */
package us.calvofen.network;

import android.app.Activity;
import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

import us.calvofen.LBMainActivity;
import us.calvofen.R;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.util.ActivityHandlerData;
import us.calvofen.util.LBUtil;
import us.calvofen.util.cropimage.CropImage;

public class StatusPhotoPOSTRequest extends NetworkRequestFactory {

	public StatusPhotoPOSTRequest(Context context, ActivityHandlerData data,
			LBProgressDialog dialog, boolean isUpdatePartnerPhoto) {
		super(context, dialog, true);
		this.context = context;
		this.dataObj = data;
		this.dialog = dialog;
		this.isUpdatePartnerPhoto = isUpdatePartnerPhoto;
	}

	private static final String TAG = "StatusPhotoPOSTRequest";
	private Context context;
	private ActivityHandlerData dataObj;
	private boolean isUpdatePartnerPhoto;

	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException,
			UnsupportedEncodingException {
		HttpPost httppost = getHttpPost(url);

		MultipartEntity reqEntity = new MultipartEntity(
				HttpMultipartMode.STRICT);

		// With no image data, the file part is the literal text "nil" instead of image bytes.
		if (dataObj != null) {
			reqEntity.addPart("file", new ByteArrayBody(dataObj.getBaos()
					.toByteArray(), "image/jpeg", "statusPhoto.jpeg"));
		} else {
			reqEntity.addPart("file", new StringBody("nil"));
		}

		reqEntity.addPart("auth_token",
				new StringBody(mApp.getAuthToken()));
		// for_partner is only sent when true; for the user's own photo the field is absent.
		if (isUpdatePartnerPhoto == true) {
			reqEntity.addPart("for_partner", new StringBody("true"));
		}

		httppost.setEntity(reqEntity);

		return httppost;
	}

	@Override
	public void parseResponseFromServer(String result) {
		// photoUrl stays null when the reply is null, lacks "url", holds JSON null there, or is
		// not valid JSON. That null is still stored below, which clears the cached thumbnail URL.
		String photoUrl = null;
		if (null != result) {
			try {
				JSONObject json = new JSONObject(result);
				if (!json.isNull("url"))
					photoUrl = json.getString("url");
			} catch (Exception e) {
			}
		}

		if (isUpdatePartnerPhoto == true)
			mApp.setPartnerStatusPhotoThumnailUrl(photoUrl);
		else
			mApp.setUserStatusPhotoThumnailUrl(photoUrl);

		// The timeline is refreshed after the URL is stored, so it reads the new value.
		LBMainActivity.LBPagerAdapter adapter = mApp.getPagerAdapter();
		adapter.updateTimelineFragment();

		LBUtil.alertToast(context,
				context.getString(R.string.item_update_success));

		// The context is cast to Activity, and only a CropImage that is not already finishing is
		// closed; other activities stay open.
		Activity act = (Activity) context;
		if (null != act && act instanceof CropImage && !act.isFinishing()) {
			act.finish();
		}
	}

	@Override
	public void additionalExceptionHandling(int statusCode) {

	}
}

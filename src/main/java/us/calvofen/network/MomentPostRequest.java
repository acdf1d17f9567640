/*
 * Adds an item to the timeline with a multipart POST, or edits an existing moment's date with a
 * multipart PUT, as chosen by the HTTPMethod given at construction. For a POST, setData writes the
 * item's type, id and auth token. The JSON reply is read as an LBMoment; updateMomentId copies its
 * id into the memo or date adapter, and the id is also passed to the callback. When the request is
 * for a newly created item, returnToCaller finishes the hosting Activity with the item as its
 * result, both after success and on an unlisted error status.
 */
package us.calvofen.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;

import us.calvofen.R;
import us.calvofen.adapter.DateAdapter;
import us.calvofen.adapter.MemoAdapter;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBDate;
import us.calvofen.model.LBMemo;
import us.calvofen.model.LBMoment;
import us.calvofen.model.LBPhoto;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;

public class MomentPostRequest extends NetworkRequestFactory {
	
	private static final String TAG = "MomentPostRequest";
	
	/**
	 * Set only by the third constructor; it makes success and unlisted failures end the current
	 * Activity.
	 */
	private boolean isNewItem = false;
	private Object object;
	private HTTPMethod method;
	/**
	 * Set only by the second constructor; the other two leave it null, so no moment id is
	 * reported.
	 */
	private MomentPostRequestCallback callback;
	
	public interface MomentPostRequestCallback {
		public void onComplete(int momentId);
	}
	
	public MomentPostRequest(Context context, Object object, HTTPMethod method, LBProgressDialog dialog) {
		super(context, dialog, false);
		this.object = object;
		this.method = method;
	}
	
	public MomentPostRequest(Context context, Object object, HTTPMethod method, LBProgressDialog dialog, MomentPostRequestCallback callback) {
		super(context, dialog, false);
		this.object = object;
		this.method = method;
		this.callback = callback;
	}
	
	public MomentPostRequest(Context context, Object object, HTTPMethod method, LBProgressDialog dialog, boolean isNewItem) {
		super(context, dialog, false);
		this.object = object;
		this.method = method;
		this.isNewItem = isNewItem;
	}
	
	/**
	 * The first matching instanceof check decides the item type sent; an object of none of these
	 * classes leaves the entity with no parts.
	 */
	private void setData(Object object, MultipartEntity entity, Context context) {
		if (object instanceof LBPhoto) {
			try {
				LBPhoto photo = (LBPhoto)object;
				
				entity.addPart("moment[item_type]", new StringBody("Photo"));
				entity.addPart("moment[item_id]", new StringBody(String.valueOf(photo.getId())));				
				entity.addPart("auth_token", new StringBody(mApp.getAuthToken()));
			} catch (Exception e) {
				// A failure while building a part is logged and swallowed, so the request may
				// still go out with only the parts added before it.
				Log.e("MomentPOST", "error setting data");
			}
		} else if (object instanceof LBMemo){
			try {
				LBMemo memo = (LBMemo)object;
				
				entity.addPart("moment[item_type]", new StringBody("Memo"));
				entity.addPart("moment[item_id]", new StringBody(String.valueOf(memo.getId())));				
				entity.addPart("auth_token", new StringBody(mApp.getAuthToken()));
			} catch (Exception e) {
				Log.e("MomentPOST", "error setting data");
			}
		} else if (object instanceof LBDate){
			try {
				LBDate date = (LBDate)object;
				
				entity.addPart("moment[item_type]", new StringBody("Event"));
				entity.addPart("moment[item_id]", new StringBody(String.valueOf(date.getId())));				
				entity.addPart("auth_token", new StringBody(mApp.getAuthToken()));
			} catch (Exception e) {
				Log.e("MomentPOST", "error setting data");
			}
		}
	}
	
	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException,
			UnsupportedEncodingException {
		HttpEntityEnclosingRequestBase base;
		
		// Any method other than POST takes the edit path.
		if (method == HTTPMethod.POST) {
			HttpPost httpPost = getHttpPost(url);
			base = httpPost;
			
			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.STRICT);
			setData(object, multipartEntity, context);
			httpPost.setEntity(multipartEntity);
		}
		else {
			HttpPut httpPut = getHttpPut(url);
			MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.STRICT);

			// The edit path expects the object to be an LBMoment; any other type throws a
			// ClassCastException here.
			LBMoment moment = (LBMoment)object;
			multipartEntity.addPart("date", new StringBody(moment.getDate().toString()));
			multipartEntity.addPart("auth_token", new StringBody(mApp.getAuthToken()));

			httpPut.setEntity(multipartEntity);
			base = httpPut;
		}
		
		return base;
	}

	@Override
	public void parseResponseFromServer(String result) {
		// For edits the reply is never read; the edited toast shows even when the reply is null.
		if (method == HTTPMethod.POST) {   // POST
			// A null reply to a POST does nothing.
			if (result != null) {   // New Moment
				try {
					ObjectMapper mapper = new ObjectMapper();
					mapper.registerModule(new JodaModule());
					mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
					LBMoment moment = mapper.readValue(result, LBMoment.class);
					
					// A reply of JSON null yields null here, which skips the id update and the
					// callback but still shows the toast.
					if (moment != null) {
						updateMomentId(moment);
						if(callback != null) {
							callback.onComplete(moment.getId());
						}
					}
					
					LBUtil.alertToast(context, context.getResources().getString(R.string.item_added_to_timeline));
			
					if (isNewItem) {
						returnToCaller();
					}
				} catch (Exception e) {
					// A parse failure skips the toast and the return to the caller as well as the
					// callback.
					LBLog.e(TAG, e.toString());
				}
			}
		} else {   // Edit Moment
			LBUtil.alertToast(context, context.getResources().getString(R.string.timeline_page_moment_edited));
		}
	
	}

	private void returnToCaller() {
		Intent intent = new Intent();

		// The extra's key follows the item's type, so the caller can tell which kind came back;
		// isTimeline is added in every case.
		if (object instanceof LBPhoto) {			
			LBPhoto item = (LBPhoto)object;
			intent.putExtra("photo", item);
		} else if (object instanceof LBMemo) {			
			LBMemo item = (LBMemo)object;
			intent.putExtra("memo", item);			
		} else if (object instanceof LBDate) {			
			LBDate item = (LBDate)object;
			intent.putExtra("date", item);
		}

		intent.putExtra("isTimeline", true);

		// The context must be an Activity, or this cast throws.
		Activity act = (Activity)context;
		act.setResult(Activity.RESULT_OK, intent);
		act.finish();
	}
	
	/**
	 * Copies the new moment id into the adapter that lists the item, keyed by the item's own id.
	 */
	private void updateMomentId(LBMoment moment) {
		LBLog.v(TAG , "update moment id=" + moment.getId());
		// photos keep no moment id in a local adapter
		if (!(object instanceof LBPhoto)) {
			if (object instanceof LBMemo) {
				
				LBMemo item = (LBMemo)object;
				MemoAdapter adapter = mApp.getMemoAdapter();
				if (adapter != null) {				
					adapter.updateMomentId(item.getId(), moment.getId());
				}
			} else if (object instanceof LBDate){
				
				LBDate item = (LBDate)object;
				DateAdapter adapter = mApp.getDateAdapter();
				if (adapter != null) {				
					adapter.updateMomentId(item.getId(), moment.getId());
				}
			}
		}
	}
	
	@Override
	public void additionalExceptionHandling(int statusCode) {
		switch (statusCode) {
		case 404:
			// item not found
			LBUtil.alertbox(context, context.getResources().getString(R.string.item_calvofen_failure),
					context.getResources().getString(R.string.item_not_found));
			break;
		case 500:
			// item already in timeline
			LBUtil.alertbox(context, context.getResources().getString(R.string.item_calvofen_failure),
					context.getResources().getString(R.string.item_already_in_timeline));
			break;
		// Any other failing status still treats a new item as added: it shows the added toast and
		// returns to the caller.
		default:
			if (isNewItem) {
				LBUtil.alertToast(context, context.getResources().getString(R.string.item_added_to_timeline));
				returnToCaller();
			}
			break;
		}
	}
}

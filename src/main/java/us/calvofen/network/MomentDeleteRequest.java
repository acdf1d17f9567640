/*
 * Deletes a timeline moment on the server and, when a reply arrives, removes it from local state.
 * The object given at construction may be an LBMemo, LBPhoto or LBDate. parseResponseFromServer
 * reads that object's moment id and drops the moment from the moments adapter. When the object is
 * a memo, removeMomentId also clears the id from the memo adapter; then a toast is shown and
 * onComplete is called. Error statuses appear as alert boxes. The callback has no failure path, so
 * the caller hears nothing when the delete fails.
 */
package us.calvofen.network;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.R;
import us.calvofen.adapter.LBMomentsAdapter;
import us.calvofen.adapter.MemoAdapter;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBDate;
import us.calvofen.model.LBMemo;
import us.calvofen.model.LBPhoto;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;

public class MomentDeleteRequest extends NetworkRequestFactory {
	
	private static final String TAG = "MomentDeleteRequest";
	
	/**
	 * Held as Object; a type other than the three checked leaves a reply without effect, and no
	 * callback is made.
	 */
	private Object object;
	private MomentDeleteRequestCallback callback;
	
	public interface MomentDeleteRequestCallback {
		public void onComplete();
	}
	
	public MomentDeleteRequest(Context context, Object object, LBProgressDialog dialog, MomentDeleteRequestCallback callback) {
		super(context, dialog, false);
		this.object = object;
		this.callback = callback;
	}
	
	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException,
			UnsupportedEncodingException {
		return getHttpDelete(url);
	}

	@Override
	public void parseResponseFromServer(String result) {
		// A null reply does nothing, not even the callback.
		if (result != null) {
			// The three branches differ only in the cast; each reads getMomentId from its own
			// type.
			if (object instanceof LBMemo) {
				try {
					LBMemo memo = (LBMemo)object;
					
					LBMomentsAdapter adapter = mApp.getMomentsAdapter();
					
					if (adapter != null)
						adapter.removeMomentById(memo.getMomentId());
						
					removeMomentId(memo.getMomentId());
					
					LBUtil.alertToast(context, context.getResources().getString(R.string.item_removed_from_timeline));
					
					if (callback != null) {
						callback.onComplete();
					}
				} catch (Exception e) {
					// Any exception inside a branch, including one thrown by the callback, is
					// logged with a fixed message and swallowed, so the later steps in that branch
					// are skipped.
					Log.e("MomentPOST", "error setting data");
				}
			} else if (object instanceof LBPhoto){
				try {
					LBPhoto photo = (LBPhoto)object;
					
					LBMomentsAdapter adapter = mApp.getMomentsAdapter();
					
					if (adapter != null)
						adapter.removeMomentById(photo.getMomentId());
						
					removeMomentId(photo.getMomentId());
					
					LBUtil.alertToast(context, context.getResources().getString(R.string.item_removed_from_timeline));
					
					if (callback != null) {
						callback.onComplete();
					}
				} catch (Exception e) {
					Log.e("MomentPOST", "error setting data");
				}
			} else if (object instanceof LBDate){				
				try {
					LBDate date = (LBDate)object;
					
					LBMomentsAdapter adapter = mApp.getMomentsAdapter();
					
					if (adapter != null)
						adapter.removeMomentById(date.getMomentId());
						
					removeMomentId(date.getMomentId());
					
					LBUtil.alertToast(context, context.getResources().getString(R.string.item_removed_from_timeline));
					
					if (callback != null) {
						callback.onComplete();
					}
				} catch (Exception e) {
					Log.e("MomentPOST", "error setting data");
				}
			}
		}
	}
	
	/**
	 * Takes the id just removed from the moments adapter so that the memo's entry can drop it as
	 * well.
	 */
	private void removeMomentId(int momentId) {
		LBLog.v(TAG, "update moment id=" + momentId);
		// only memos keep their moment id in a local adapter
		if (!(object instanceof LBPhoto) && object instanceof LBMemo) {
			
			LBMemo item = (LBMemo)object;
			MemoAdapter adapter = mApp.getMemoAdapter();
			if (adapter != null) {				
				adapter.removeMomentId(item.getId(), momentId);
			}
		}
	}

	@Override
	public void additionalExceptionHandling(int statusCode) {
		// Only 404 and 500 get an alert; any other status passes silently.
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
		}
	}
}

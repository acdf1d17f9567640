/*
 * Sends a DELETE and then acts on the mode set by the constructor. It either removes the deleted
 * photo, memo, date or countdown from the local lists and counts that hold it, or only confirms
 * with a toast. Object deletions also notify an optional callback and close the current screen,
 * unless the request came from the timeline or that screen is the main activity.
 */
package us.calvofen.network;

import android.app.Activity;
import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.LBMainActivity;
import us.calvofen.R;
import us.calvofen.adapter.DateAdapter;
import us.calvofen.adapter.LBCountDownAdapter;
import us.calvofen.adapter.LBMomentsAdapter;
import us.calvofen.adapter.LBNotificationAdapter;
import us.calvofen.adapter.MemoAdapter;
import us.calvofen.adapter.PhotoAdapter;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.AdapterTypeItem;
import us.calvofen.model.LBCountDown;
import us.calvofen.model.LBDate;
import us.calvofen.model.LBMemo;
import us.calvofen.model.LBPhoto;
import us.calvofen.util.LBUtil;

public class DeleteRequest extends NetworkRequestFactory{
	private static final String TAG = "DeleteRequest";
	private Context context;
	private Object deletedObject;
	/**
	 * Selects the reply handling: 1 for object deletions, 2 for toast only. Any other value passed
	 * to the byte constructor makes the reply do nothing.
	 */
	private byte mode;
	private static final byte PHOTO_MEMO_DATE_COUNTDOWN_DELETION = 1;
	private static final byte OTHER_ITEM_DELETION = 2;
	/**
	 * When true, the current Activity stays open after an object deletion.
	 */
	private boolean fromTimeLine = false;
	private DeleteRequestCallback callback;
	
	/**
	 * Toast-only deletion, with no progress dialog and no deleted object.
	 */
	public DeleteRequest(Context context) {
		super(context);
		this.context = context;
		this.mode = OTHER_ITEM_DELETION;
	}
	
	public DeleteRequest(Context context, Object object, LBProgressDialog progressDialog,
			DeleteRequestCallback callback) {
		super(context, progressDialog, true);
		this.context = context;
		this.deletedObject = object;
		this.dialog = progressDialog;
		this.mode = PHOTO_MEMO_DATE_COUNTDOWN_DELETION;
		this.callback = callback;
	}
	
	public DeleteRequest(Context context, Object object, LBProgressDialog progressDialog,
			boolean fromTimeLine, DeleteRequestCallback callback) {
		super(context, progressDialog, true);
		this.context = context;
		this.deletedObject = object;
		this.dialog = progressDialog;
		this.mode = PHOTO_MEMO_DATE_COUNTDOWN_DELETION;
		this.fromTimeLine = fromTimeLine;
		this.callback = callback;
	}
	
	/**
	 * Lets the caller pick the mode directly. No deleted object or callback is stored, so mode 1
	 * from here would only toast and close the screen.
	 */
	public DeleteRequest(Context context, LBProgressDialog progressDialog, byte mode) {
		super(context, progressDialog, true);
		this.context = context;
		this.dialog = progressDialog;
		this.mode = mode;
	}
	
	
	/**
	 * Matches the object's runtime type. Photos, dates and memos leave their own adapter, the
	 * moments feed and the notifications, and their app count drops by one; a countdown only
	 * leaves its adapter and count. Any other type, or null, changes nothing.
	 */
	private void deleteObjectFromList(){
		
		if(deletedObject instanceof LBPhoto){
			LBPhoto photo = (LBPhoto) deletedObject;
			PhotoAdapter pAdapter = mApp.getPhotoAdapter();
			if(pAdapter != null){
				pAdapter.removeItem(photo);
			}
			mApp.setPhotosCount(mApp.getPhotosCount() - 1);
			if(mApp.getMainAlbumAdapter() != null){
			   // A photo also calls decreasePhotosCountBy1(0) on the main album adapter when one
			   // exists.
			   mApp.getMainAlbumAdapter().decreasePhotosCountBy1(0);
			}
			removeFromMomentAdapter(photo.getMomentId());
			removeFromNotificationAdapter(photo);
		}
		else if(deletedObject instanceof LBDate){
			LBDate date = (LBDate) deletedObject;
			DateAdapter dAdapter = mApp.getDateAdapter();
			if(dAdapter != null){
				dAdapter.removeItem(date);
			}
			mApp.setDatesCount(mApp.getDatesCount() - 1);
			removeFromMomentAdapter(date.getMomentId());
			removeFromNotificationAdapter(date);
		}
		else if(deletedObject instanceof LBMemo){
			LBMemo memo = (LBMemo) deletedObject;
			MemoAdapter mAdapter = mApp.getMemoAdapter();
			if(mAdapter != null){
				mAdapter.removeItem(memo);
			}
			
			mApp.setMemosCount(mApp.getMemosCount() - 1);
			removeFromMomentAdapter(memo.getMomentId());
			removeFromNotificationAdapter(memo);
		}
		else if(deletedObject instanceof LBCountDown){
			LBCountDown countDown = (LBCountDown)deletedObject;
			LBCountDownAdapter mAdapter = mApp.getCountdownAdapter();
			if(mAdapter != null){
				mAdapter.removeItem(countDown);
			}
			
			mApp.setCountDownCount(mApp.getCountDownCount() - 1);
		}
	}
	
	/**
	 * Skips quietly when the app holds no moments adapter.
	 */
	private void removeFromMomentAdapter(int momentId){
		LBMomentsAdapter adapter = mApp.getMomentsAdapter();
		if(adapter != null){
			adapter.removeMomentById(momentId);
		}
	}
	
	/**
	 * Skips quietly when the app holds no notification adapter.
	 */
	private void removeFromNotificationAdapter(AdapterTypeItem item){
		LBNotificationAdapter adapter = mApp.getNotificationAdapter();
		if(adapter != null){
			adapter.removeItem(item);
		}
	}
	
	@Override
	public HttpUriRequest sendDataToServer(String url)
			throws JSONException, UnsupportedEncodingException {
		return getHttpDelete(url);
	}

	@Override
	public void parseResponseFromServer(String result) {
		Activity act;
		switch(mode){
		// Local lists are updated before the callback, so its handler sees the item already gone.
		case PHOTO_MEMO_DATE_COUNTDOWN_DELETION:
			deleteObjectFromList();
			if(callback != null)
				callback.onComplete();
			LBUtil.alertToast(context, context.getResources().getString(R.string.item_delete_success));
			// The Activity is finished only when it is not already finishing and is not
			// LBMainActivity.
			if(!fromTimeLine){
			  act = (Activity) context;
			  if(act != null && !act.isFinishing())
				if(!(act instanceof LBMainActivity))
				   act.finish();
			}
			break;
		case OTHER_ITEM_DELETION:
		  LBUtil.alertToast(context, context.getResources().getString(R.string.item_delete_success));
		  break;
		}
	}

	@Override
	public void additionalExceptionHandling(int statusCode) {

	}
	
	public interface DeleteRequestCallback{
		public void onComplete();
		
	}

}

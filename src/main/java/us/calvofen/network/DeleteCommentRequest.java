/*
 * Deletes a comment on the server and then removes it from the comment list of the open
 * CommentActivity. It shows the empty-list view when no comments remain. It then writes the new
 * count onto the photo, memo, event or coupon the comment belonged to, chosen by the comment's
 * commentable type. A 404 reply is reported to the user as a missing item.
 */
package us.calvofen.network;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.CommentActivity;
import us.calvofen.R;
import us.calvofen.adapter.CommentAdapter;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.Comment;
import us.calvofen.model.Coupon;
import us.calvofen.model.LBDate;
import us.calvofen.model.LBMemo;
import us.calvofen.model.LBPhoto;
import us.calvofen.util.LBUtil;

public class DeleteCommentRequest extends NetworkRequestFactory{
	private Comment comment;
	
	public DeleteCommentRequest(Context context, LBProgressDialog progressDialog,Comment comment) {
		super(context, progressDialog, true,false);
		this.comment = comment;
	}

	@Override
	public HttpUriRequest sendDataToServer(String url)
			throws JSONException, UnsupportedEncodingException {
		return getHttpDelete(url);
	}

	@Override
	public void parseResponseFromServer(String result) {
		// The inherited context must be a CommentActivity; if that screen is already finishing,
		// the list is left untouched.
		CommentActivity act = (CommentActivity) context;
		if(act == null || act.isFinishing())
			return;
		
		ListView commentListView = act.getCommentListView();
		CommentAdapter commentAdapter = (CommentAdapter) commentListView.getAdapter();
		commentAdapter.remove(comment);
		commentAdapter.notifyDataSetChanged();
		if(commentAdapter.getCount() == 0){
			View v = act.getEmptyCommentView();
			if(v != null)
				v.setVisibility(View.VISIBLE);
		}
		
		// The parent's count is the adapter's size after removal: three comments shown and one
		// deleted sets a count of 2. A type other than these four leaves every count as is.
		if(comment.getCommentableType().equals("photo")){
			LBPhoto photo = act.getPhoto();
			if(photo != null){
				photo.setCommentsCount(commentAdapter.getCount());
				mApp.getMomentsAdapter();
			}
		}
		else if(comment.getCommentableType().equals("memo")){
			LBMemo memo = act.getMemo();
			if(memo != null){
				memo.setCommentsCount(commentAdapter.getCount());
				mApp.getMomentsAdapter();
			}
		}else if(comment.getCommentableType().equals("event")){
			LBDate date = act.getDate();
			if(date != null){
				date.setCommentsCount(commentAdapter.getCount());
				mApp.getMomentsAdapter();
			}
		}
		else if(comment.getCommentableType().equals("coupon")){
			Coupon coupon = act.getCoupon();
			if(coupon != null){
				coupon.setCommentsCount(commentAdapter.getCount());
				
			}
		}
		
	}

	@Override
	public void additionalExceptionHandling(int statusCode) {
		switch(statusCode)
		{
		// Only a 404 gets a message here; other codes produce nothing from this method.
		case 404:
			
			LBUtil.alertToast(context, context.getResources().getString(R.string.item_not_found));
			break;
		}
	}

}

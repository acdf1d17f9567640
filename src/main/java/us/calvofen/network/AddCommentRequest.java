/*
 * Posts a new comment on a photo, memo, event or coupon and updates the open comment screen with
 * the copy the server returns. The request is a strict multipart body of UTF-8 string parts plus
 * the app's auth token. The JSON reply becomes a Comment that is appended to the list adapter of
 * the CommentActivity the context must be. The input field is then cleared, and the parent item's
 * comment count is set from the list size. A 404 status shows an item-not-found toast.
 */
package us.calvofen.network;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

import us.calvofen.CommentActivity;
import us.calvofen.R;
import us.calvofen.adapter.CommentAdapter;
import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.Comment;
import us.calvofen.model.Coupon;
import us.calvofen.model.LBDate;
import us.calvofen.model.LBMemo;
import us.calvofen.model.LBPhoto;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;

public class AddCommentRequest extends NetworkRequestFactory {
    private static final String TAG = "AddCommentRequest";

    private String content;
    private String commentableId;
    /**
     * Decides which parent item's count is updated after posting; the values handled are "photo",
     * "memo", "event" and "coupon", and any other value updates nothing.
     */
    private String commentableType;

    public AddCommentRequest(Context ct, LBProgressDialog pd, String content, String commentableId,
                             String commentableType) {
        super(ct, pd, true, false);
        this.content = content;
        this.commentableId = commentableId;
        this.commentableType = commentableType;
    }

    @Override
    public HttpUriRequest sendDataToServer(String apiURL) throws JSONException,
            UnsupportedEncodingException {
        HttpPost request = this.getHttpPost(apiURL);
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);

        // Every part is encoded as UTF-8 so that non-ASCII comment text is sent intact.
        Charset chars = Charset.forName("UTF-8");
        entity.addPart("comment[content]", new StringBody(this.content, chars));
        entity.addPart("comment[commentable_type]", new StringBody(this.commentableType, chars));
        entity.addPart("comment[commentable_id]", new StringBody(this.commentableId, chars));
        // The auth token travels as a form part of the body, not as a header.
        entity.addPart("auth_token", new StringBody(mApp.getAuthToken(), chars));
        request.setEntity(entity);

        return request;
    }

    @Override
    public void additionalExceptionHandling(int apiCode) {
        // Only a 404 gets user feedback; other codes are ignored here.
        switch (apiCode) {
            case 404:
                LBUtil.alertToast(context, this.context.getResources().getString(R.string.item_not_found));
            default :
                break;
        }
    }

    @Override
    public void parseResponseFromServer(String responseBody) {
        if (responseBody != null) {
            try {
                JSONObject json = new JSONObject(responseBody);
                Comment commentReceived = new Comment(json);
                // Precondition: the request must be created with a CommentActivity as its context;
                // any other context makes this cast throw ClassCastException, which the
                // JSONException catch below does not handle.
                CommentActivity act = (CommentActivity)this.context;

                // UI updates are skipped while the screen is finishing, and in that case the
                // received comment is dropped.
                if (act != null && act.isFinishing() == false) {
                    ListView commentListView = act.getCommentListView();
                    CommentAdapter commentAdapter = (CommentAdapter)commentListView.getAdapter();

                    commentAdapter.add(commentReceived);
                    commentAdapter.notifyDataSetChanged();
                    // Scrolls toward the bottom so that the new comment is in view.
                    commentListView.setSelection(commentAdapter.getCount());
                    // After the add the count is at least 1, so the empty-state view is hidden
                    // whenever it exists.
                    if (commentAdapter.getCount() > 0) {
                        View v = act.getEmptyCommentView();
                        if (v != null) {
                            v.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Clears the input so that the sent text cannot be submitted again by
                    // accident.
                    act.getCommentEditText().setText("");

                    // The parent's count is copied from the list's item count instead of being
                    // incremented. For example, with no header views, 3 comments shown before this
                    // one set the count to 4.
                    if (this.commentableType.equals("photo")) {
                        LBPhoto photo = act.getPhoto();
                        if (photo != null) {
                            photo.setCommentsCount(commentListView.getCount());
                            mApp.getMomentsAdapter();
                        }
                    } else if (this.commentableType.equals("memo")) {
                        LBMemo memo = act.getMemo();
                        if (memo != null) {
                            memo.setCommentsCount(commentListView.getCount());
                            mApp.getMomentsAdapter();
                        }
                    } else if (this.commentableType.equals("event")) {
                        LBDate date = act.getDate();
                        if (date != null) {
                            date.setCommentsCount(commentListView.getCount());
                            mApp.getMomentsAdapter();
                        }
                    } else if (this.commentableType.equals("coupon")) {
                        Coupon coupon = act.getCoupon();
                        if (coupon != null) {
                            coupon.setCommentsCount(commentListView.getCount());
                        }
                    }
                }
            } catch (JSONException e) {
                LBLog.e(TAG, e.toString());
            }
        }
    }
}

/*
 * Fetches a page of comments with a plain GET and shows them in a CommentActivity, so the context
 * must be that activity. The response is a JSON array, parsed into Comment objects in reverse
 * order. With no last comment id, the parsed list gets a new adapter. With a last comment id, the
 * comments are put in front of the existing adapter's list. For photo comments the resulting list
 * is also cached in the application. Both the success path and the error path clear the activity's
 * loading-more flag.
 */
package us.calvofen.network;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.calvofen.CommentActivity;
import us.calvofen.adapter.CommentAdapter;
import us.calvofen.model.Comment;
import us.calvofen.model.LBPhoto;
import us.calvofen.util.LBLog;

public class GetCommentRequest extends NetworkRequestFactory {
	private static final String TAG = "GetCommentRequest";
    private String commentableType;
    /**
     * Id of the oldest comment already shown. The first constructor leaves it at 0, which makes
     * parseResponseFromServer build a new adapter instead of adding to the existing one.
     */
    private int mLastCommentId;
    
    public GetCommentRequest(final Context context, final ProgressBar progressbar, final String commentableType) {
    	super(context, progressbar, false, false);
    	this.commentableType = commentableType;
    }
    
    public GetCommentRequest(final Context context, final ProgressBar progressbar, final String commentableType, final int lastCommentId) {
    	super(context, progressbar, false, false);
    	this.commentableType = commentableType;
    	this.mLastCommentId = lastCommentId;
    }
    
    @Override
	public HttpUriRequest sendDataToServer(String url)
			throws JSONException, UnsupportedEncodingException {
		return new HttpGet(url);
	}

	@Override
	public void parseResponseFromServer(final String strResponse) {
		CommentActivity act = (CommentActivity) context;
		View v;
		CommentAdapter adapter;
		
		if (strResponse != null) {
			List<Comment> commentListReceived = new ArrayList<Comment>();
			
			try {
				// A malformed array or element stops parsing there, and any comments read before
				// the error are still shown.
				JSONArray commentArray = new JSONArray(strResponse);
				Comment commentReceived; 
				JSONObject json;
				// iterate from oldest data, and insert them into the list from head
				for (int i = 0; i < commentArray.length(); i++) {
					json = commentArray.getJSONObject(i);
					commentReceived = new Comment(json);
					// Inserting each one at index 0 reverses the server order, so an array [a, b,
					// c] becomes [c, b, a].
					commentListReceived.add(0, commentReceived);
				}
			} catch (JSONException e) {
				LBLog.e(TAG, e.toString());
			}
			
			if (act != null && !act.isFinishing()) {
				ListView commentListView = act.getCommentListView();
				
				if (mLastCommentId <= 0) { // loading latest comments
					adapter = new CommentAdapter(act, 0, 0, commentListReceived, 
									act.getmMessenger()); 
					commentListView.setAdapter(adapter);
					// Scrolls to five rows before the end; for example, with 12 rows the selection
					// is row 7.
					commentListView.setSelection(commentListView.getCount() - 5);
					
					act.setCommentAdapter(adapter);
										
					if (commentListReceived.size() == 0) {
						v = act.getEmptyCommentView();
						if (v != null)
							v.setVisibility(View.VISIBLE);
					}
					
				} else { // loading older comments into the existing list
					adapter = act.getCommentAdapter();
					
					if (adapter != null) {						
						Comment comment;
						// Walking the received list backwards and inserting at 0 keeps its order:
						// received [c, b, a] followed by existing [x, y] gives [c, b, a, x, y].
						for (int i = commentListReceived.size() - 1; i >= 0; i--) {
							comment = commentListReceived.get(i);
							adapter.getCommentList().add(0, comment);
						}

						// get the position which is right after the last position refreshed
						commentListView.setSelection(commentListReceived.size());
						adapter.notifyDataSetChanged();
					}
				}
				
				// The list is cached under the photo's id only when the photo has a nonzero id.
				if (commentableType.equals("photo")) {
					LBPhoto photo = act.getPhoto();
					
					if (photo != null && photo.getId() != 0) {
						String photoId = String.valueOf(photo.getId());
						mApp.setCommentList("photo", photoId, adapter.getCommentList());
					}
					
				}
			}
		}
		
		// Runs even when the response is null, so the activity is free to request another page.
		act.setLoadingMoreItems(false);
		
	}

	@Override
	public void additionalExceptionHandling(int resCode) {
		LBLog.e(TAG, "GetCommentRequest failed");
		
		CommentActivity act = (CommentActivity) context;
		act.setLoadingMoreItems(false);
	}
}

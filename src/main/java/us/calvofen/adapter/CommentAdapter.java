package us.calvofen.adapter;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import us.calvofen.CommentActivity;
import us.calvofen.LBApplication;
import us.calvofen.R;
import us.calvofen.model.Comment;
import us.calvofen.util.LBLog;

/**
 * Adapter for the comments of one item, oldest first. It shares the list passed in, so
 * GetCommentRequest can prepend older comments to getCommentList() and then refresh.
 */
public class CommentAdapter extends ArrayAdapter<Comment> {

	private static final String TAG = "CommentAdapter";

	private Context context;
	private LBApplication mApp;
	private List<Comment> mList;
	private Messenger mMessenger;

	public CommentAdapter(Context context, int resource, int textViewResourceId,
			List<Comment> objects, Messenger messenger) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
		this.mApp = (LBApplication) context.getApplicationContext();
		this.mList = objects;
		this.mMessenger = messenger;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CommentViewHolder viewHolder;
		// reuse views
		if (convertView == null) {
			viewHolder = new CommentViewHolder();
			convertView = inflater.inflate(R.layout.comment_list_item, null);
			viewHolder.ownerName = (TextView) convertView.findViewById(R.id.comment_owner_name);
			viewHolder.content = (TextView) convertView.findViewById(R.id.comment_content);
			// CommentActivity reads the holder back from the row's tag for its context menu.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CommentViewHolder) convertView.getTag();
		}

		Comment comment = getItem(position);
		viewHolder.comment = comment;
		if (comment != null) {
			viewHolder.content.setText(comment.getContent());

			if (comment.getUserId() == mApp.getUserId())
				viewHolder.ownerName.setText(mApp.getName());
			else if (comment.getUserId() == mApp.getPartnerId())
				viewHolder.ownerName.setText(mApp.getPartnerName());
			else
				viewHolder.ownerName.setText("");
		}

		// The oldest comment is at the top, so binding the first row asks for the page before it.
		// arg1 holds that comment's id, the paging index.
		if (position == 0 && comment != null && mMessenger != null) {
			Message msg = new Message();
			msg.what = CommentActivity.LOAD_MORE_COMMENTS;
			msg.arg1 = comment.getId();
			try {
				mMessenger.send(msg);
			} catch (Exception e) {
				LBLog.e(TAG, "getView", e);
			}
		}

		return convertView;
	}

	/**
	 * The adapter's own list, not a copy. Changes made through it need notifyDataSetChanged to
	 * show.
	 */
	public List<Comment> getCommentList() {
		return mList;
	}

	public static class CommentViewHolder {
		TextView ownerName;
		TextView content;
		Comment comment;

		/**
		 * The comment this row showed when last bound.
		 */
		public Comment getComment() {
			return comment;
		}
	}
}

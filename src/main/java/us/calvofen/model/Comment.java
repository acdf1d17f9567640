package us.calvofen.model;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on a photo, memo, event or coupon, built by hand from one org.json row. A key that is
 * missing or JSON null leaves its field at 0 or null.
 */
public class Comment {

	private int id;
	private int userId;
	private String content;
	/**
	 * One of "photo", "memo", "event" or "coupon".
	 */
	private String commentableType;
	private int commentableId;
	private DateTime createdAt;

	public Comment(JSONObject row) throws JSONException {
		id = row.isNull("id") ? 0 : row.getInt("id");
		userId = row.isNull("user_id") ? 0 : row.getInt("user_id");
		content = row.isNull("content") ? null : row.getString("content");
		commentableType = row.isNull("commentable_type") ? null : row.getString("commentable_type");
		commentableId = row.isNull("commentable_id") ? 0 : row.getInt("commentable_id");

		if (!row.isNull("created_at")) {
			createdAt = new DateTime(row.getString("created_at"));
		}
	}

	public int getId() {
		return id;
	}

	public int getUserId() {
		return userId;
	}

	public String getContent() {
		return content;
	}

	public String getCommentableType() {
		return commentableType;
	}

	public int getCommnetableId() {
		return commentableId;
	}

	public DateTime getCreatedAt() {
		return createdAt;
	}
}

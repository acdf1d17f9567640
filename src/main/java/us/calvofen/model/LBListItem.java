/*
 * Each field maps onto the JSON key in its @JsonProperty, with updatedAt converted by the
 * LBDateTime serializer pair, and the no-argument constructor serves Jackson. For parcelling,
 * writeToParcel and readFromParcel share one fixed field order, and CREATOR rebuilds an item
 * through the Parcel constructor. Only listId, text, score, completed and updatedAt have setters,
 * so id and ideaId come only from JSON or a parcel.
 */
package us.calvofen.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.joda.time.DateTime;

import us.calvofen.util.LBDateTimeDeserializer;
import us.calvofen.util.LBDateTimeSerializer;

/**
 * One entry of a list, read by Jackson from the list item requests and handed between screens as
 * a Parcelable.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LBListItem implements Parcelable, AdapterTypeItem {

	@JsonProperty("id")
	private int id;

	@JsonProperty("list_id")
	private int listId;

	@JsonProperty("text")
	private String text;

	@JsonProperty("score")
	private int score;

	@JsonProperty("completed")
	private boolean completed;

	@JsonProperty("idea_id")
	private int ideaId;

	@JsonProperty("updated_at")
	@JsonDeserialize(using = LBDateTimeDeserializer.class)
	@JsonSerialize(using = LBDateTimeSerializer.class)
	private DateTime updatedAt;

	public LBListItem() {
	}

	public LBListItem(Parcel in) {
		readFromParcel(in);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Fields are read in the order writeToParcel writes them. A missing date comes back as null.
	 */
	public void readFromParcel(Parcel in) {
		id = in.readInt();
		listId = in.readInt();
		text = in.readString();
		score = in.readInt();
		// The boolean travels as a single byte: 1 becomes true and any other value false.
		completed = in.readByte() == (byte) 1;
		ideaId = in.readInt();

		String tmp = in.readString();
		if (tmp != null) {
			updatedAt = new DateTime(tmp);
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeInt(listId);
		out.writeString(text);
		out.writeInt(score);
		out.writeByte((byte) (completed ? 1 : 0));
		out.writeInt(ideaId);
		// A null date is still written, as a null string, so the slot exists and readFromParcel
		// stays in step. A real date goes out as DateTime.toString ISO-8601 text, which new
		// DateTime parses back.
		if (updatedAt != null) {
			out.writeString(updatedAt.toString());
		} else {
			out.writeString(null);
		}
	}

	/**
	 * Android looks up this public static field by name to rebuild items, and arrays of them, from
	 * a parcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public LBListItem createFromParcel(Parcel source) {
			return new LBListItem(source);
		}

		@Override
		public LBListItem[] newArray(int size) {
			return new LBListItem[size];
		}

	};

	/**
	 * getId is the method AdapterTypeItem requires.
	 */
	@Override
	public int getId() {
		return id;
	}

	public int getListId() {
		return listId;
	}

	public void setListId(int listId) {
		this.listId = listId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public boolean getCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public int getIdeaId() {
		return ideaId;
	}

	public DateTime getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(DateTime updatedAt) {
		this.updatedAt = updatedAt;
	}
}

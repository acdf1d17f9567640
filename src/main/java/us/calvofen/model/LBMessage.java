/*
 * A chat message model mapped three ways: to JSON through Jackson with snake_case keys, to the
 * ORMLite table "messages", and to an Android Parcel. Each mapping covers a different set of
 * fields. isLoading travels only through the parcel. isUnsent is stored and parceled but never
 * sent as JSON. readFromParcel and writeToParcel walk the same fixed field order, so a change to
 * one must be mirrored in the other.
 */
package us.calvofen.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

import us.calvofen.util.DateTimePersister;
import us.calvofen.util.LBDateTimeDeserializer;
import us.calvofen.util.LBDateTimeSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonRootName(value = "message")
@DatabaseTable(tableName = "messages")
public class LBMessage implements Parcelable{
	@JsonProperty("content")
	@DatabaseField
	private String content;
	@JsonSerialize(using = LBDateTimeSerializer.class)
	@JsonDeserialize(using = LBDateTimeDeserializer.class)
	@JsonProperty("created_at")
	@DatabaseField(persisterClass = DateTimePersister.class)
	private DateTime createdAt;
	@JsonProperty("group_id")
	@DatabaseField
	private int groupId;
	/**
	 * ORMLite fills this in when the row is inserted, while JSON input can also set it directly.
	 */
	@JsonProperty("id")
	@DatabaseField(generatedId = true)
	private int id;
	@DatabaseField
	@JsonProperty("sticker_set_name")
	private String stickerSetName;
	@JsonProperty("image_url")
	@DatabaseField
	private String imageURL;
	@JsonProperty("thumbnail_url")
	@DatabaseField
	private String thumbnailURL;
	@DatabaseField
	@JsonProperty("pushed")
	private boolean pushed;
	@JsonSerialize(using = LBDateTimeSerializer.class)
	@JsonDeserialize(using = LBDateTimeDeserializer.class)
	@JsonProperty("updated_at")
	@DatabaseField
	private DateTime updatedAt;
	@JsonProperty("user_id")
	@DatabaseField
	private int userId;
	@JsonProperty("oid")
	@DatabaseField
	private String oid;
	@JsonProperty("content_type")
	@DatabaseField
	private String type;
	
	/**
	 * Not a column and ignored by JSON, so this flag survives only a parcel round trip.
	 */
	@JsonIgnore
	private boolean isLoading;
	/**
	 * Saved locally but left out of JSON in both directions.
	 */
	@JsonIgnore
	@DatabaseField
	private boolean isUnsent;

	/**
	 * Jackson and ORMLite create instances through a no-argument constructor before setting
	 * fields.
	 */
	public LBMessage(){
	}
	
	public LBMessage(Parcel in){
		readFromParcel(in);
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Each read takes the next value from the parcel, so this order must match writeToParcel
	 * exactly, or every later field receives the wrong value.
	 */
	public void readFromParcel(Parcel in) {
		id = in.readInt();
		groupId = in.readInt();
		userId = in.readInt();
		imageURL = in.readString();
		thumbnailURL = in.readString();
		content = in.readString();
		stickerSetName = in.readString();
		oid = in.readString();
		type = in.readString();
		// Booleans take one byte each, and only the byte 1 reads as true.
		isLoading = in.readByte() == (byte) 1;
		isUnsent = in.readByte() == (byte) 1;
		pushed = in.readByte() == (byte) 1;
		// A null timestamp slot is replaced by the current time. A message parceled with createdAt
		// null therefore comes back stamped with the moment it was unparceled, not null.
		String tmp = in.readString();
		if(tmp != null){
			// Joda parses the ISO text produced by DateTime.toString in writeToParcel.
			createdAt = new DateTime(tmp);
		}else{
			createdAt = new DateTime();
		}
		
		tmp = in.readString();
		if(tmp != null){
			updatedAt = new DateTime(tmp);
		}else{
			updatedAt = new DateTime();
		}
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeInt(groupId);
		out.writeInt(userId);
		out.writeString(imageURL);
		out.writeString(thumbnailURL);
		out.writeString(content);
		out.writeString(stickerSetName);
		out.writeString(oid);
		out.writeString(type);
		out.writeByte((byte) (isLoading ? 1 : 0 ));
		out.writeByte((byte) (isUnsent ? 1 : 0 ));
		out.writeByte((byte) ( pushed ? 1 : 0 ));
		// A null string is still written so the slot exists and the reader stays aligned with the
		// fields after it.
		if(createdAt != null){
			out.writeString(createdAt.toString());
		}else{
			out.writeString(null);
		}
		if(updatedAt != null){
			out.writeString(updatedAt.toString());
		}else{
			out.writeString(null);
		}
	}
	
	/**
	 * Android looks up this static field by name to rebuild messages from a parcel, either singly
	 * or as an array.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){

		@Override
		public LBMessage createFromParcel(Parcel source) {
			return new LBMessage(source);
		}

		@Override
		public LBMessage[] newArray(int size) {
			return new LBMessage[size];
		}
		
	};
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getUserId() {
		return userId;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public String getContent() {
		return content;
	}
	
	public void setContent(String content) {
		this.content = content;
	}
	
	public DateTime getCreatedAt() {
		return createdAt;
	}
	
	public void setCreatedAt(DateTime createdAt) {
		this.createdAt = createdAt;
	}
	
	public boolean isLoading() {
		return isLoading;
	}
	
	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}
	

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getStickerSetName() {
		return stickerSetName;
	}

	public void setStickerSetName(String stickerSetName) {
		this.stickerSetName = stickerSetName;
	}


	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public String getThumbnailURL() {
		return thumbnailURL;
	}

	public void setThumbnailURL(String thumbnailURL) {
		this.thumbnailURL = thumbnailURL;
	}

	public boolean isPushed() {
		return pushed;
	}

	public void setPushed(boolean pushed) {
		this.pushed = pushed;
	}

	public DateTime getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(DateTime updatedAt) {
		this.updatedAt = updatedAt;
	}

	public boolean isUnsent() {
		return isUnsent;
	}

	public void setUnsent(boolean isUnsent) {
		this.isUnsent = isUnsent;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	} 
	@Override
	public String toString() {
		return "LBMessage [content=" + content + ", createdAt=" + createdAt + ", groupId=" + groupId + ", id=" + id + ", stickerSetName=" + stickerSetName + ", imageURL=" + imageURL + ", thumbnailURL=" + thumbnailURL + ", pushed=" + pushed + ", updatedAt=" + updatedAt + ", userId=" + userId + ", oid=" + oid + ", isLoading=" + isLoading + ", isUnsent=" + isUnsent + "]";
	}
}

/*
 * Album record mapped from JSON by Jackson through its annotated fields, with unknown keys ignored
 * and the two timestamps handled by the LB date-time serializer pair. It is also passed between
 * Android components as a Parcelable. writeToParcel and readFromParcel share one fixed field
 * order, and restoring from a parcel fills missing timestamps with the current time.
 * isAllPhotosAlbum reports true only for id 0.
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

@JsonIgnoreProperties(ignoreUnknown = true)
public class LBAlbum implements Parcelable, AdapterTypeItem {

    @JsonProperty("id")
    private int id;

    @JsonProperty("title")
    private String title;

    @JsonProperty("user_id")
    private int userId;

    @JsonProperty("group_id")
    private int groupId;

    @JsonProperty("created_at")
    @JsonDeserialize(using = LBDateTimeDeserializer.class)
    @JsonSerialize(using = LBDateTimeSerializer.class)
    private DateTime createdAt;

    @JsonProperty("updated_at")
    @JsonDeserialize(using = LBDateTimeDeserializer.class)
    @JsonSerialize(using = LBDateTimeSerializer.class)
    private DateTime updatedAt;

    @JsonProperty("photos_count")
    private int photosCount;

    @JsonProperty("latest_photo_url")
    private String latestPhotoUrl;

    public LBAlbum() {
    }

    public LBAlbum(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads id, title, userId, groupId, createdAt, updatedAt, photosCount and latestPhotoUrl,
     * matching writeToParcel exactly; changing one side without the other misaligns every later
     * value.
     */
    public void readFromParcel(Parcel source) {

        String dateTimeStr;

        id = source.readInt();
        title = source.readString();
        userId = source.readInt();
        groupId = source.readInt();

        // A timestamp written as null comes back as the time of reading, not null, so an album
        // with no createdAt gains one after a round trip.
        dateTimeStr = source.readString();
        if (dateTimeStr != null) {
            createdAt = new DateTime(dateTimeStr);
        } else {
            createdAt = new DateTime();
        }

        dateTimeStr = source.readString();
        if (dateTimeStr != null) {
            updatedAt = new DateTime(dateTimeStr);
        } else {
            updatedAt = new DateTime();
        }

        photosCount = source.readInt();
        latestPhotoUrl = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(userId);
        dest.writeInt(groupId);

        // Timestamps travel as their ISO text, which new DateTime(String) parses in
        // readFromParcel.
        if (createdAt != null) {
            dest.writeString(createdAt.toString());
        } else {
            dest.writeString(null);
        }

        if (updatedAt != null) {
            dest.writeString(updatedAt.toString());
        } else {
            dest.writeString(null);
        }

        dest.writeInt(photosCount);
        dest.writeString(latestPhotoUrl);
    }

    /**
     * Android's factory for rebuilding albums and album arrays from a parcel, delegating to the
     * Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public LBAlbum createFromParcel(Parcel source) {
            return new LBAlbum(source);
        }

        @Override
        public LBAlbum[] newArray(int size) {
            return new LBAlbum[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(DateTime createdAt) {
        this.createdAt = createdAt;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(DateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getPhotosCount() {
        return photosCount;
    }

    public void setPhotosCount(int photosCount) {
        this.photosCount = photosCount;
    }

    public String getLatestPhotoUrl() {
        return latestPhotoUrl;
    }

    public void setLatestPhotoUrl(String latestPhotoUrl) {
        this.latestPhotoUrl = latestPhotoUrl;
    }

    /**
     * Because an int field starts at 0, an album whose id was never set also returns true here.
     */
    public boolean isAllPhotosAlbum(){
        return this.id == 0;
    }
}

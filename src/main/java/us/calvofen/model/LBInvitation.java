/*
 * Holds one invitation record with its sender and recipient details, and moves it between Jackson
 * JSON and Android parcels. Jackson fills the fields through the property annotations, and the
 * five timestamps pass through LBDateTimeDeserializer and LBDateTimeSerializer. For parcels,
 * writeToParcel and readFromParcel walk the fields in one fixed order and write each DateTime as
 * its toString() text or null. CREATOR rebuilds instances through the Parcel constructor. The
 * remaining methods are plain accessors.
 */
package us.calvofen.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.joda.time.DateTime;

import us.calvofen.util.LBDateTimeDeserializer;
import us.calvofen.util.LBDateTimeSerializer;

/**
 *  Simple and ready-to-use invitation object that comes with
 *  most of the needed information in order to display all the
 *  necessary information in most of the views.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonRootName(value = "invitation")
public class LBInvitation implements Parcelable, AdapterTypeItem {

    /**
     * Also returned by getId for AdapterTypeItem, and always the first value in the parcel layout.
     */
    @JsonProperty("id")
    private int id;

    @JsonProperty("from_user_id")
    private int fromUserId;

    @JsonProperty("message")
    private String message;

    @JsonProperty("to_email")
    private String toEmail;

    /**
     * Each timestamp uses the custom Jackson date classes in both directions. In parcels it
     * travels as Joda's ISO-8601 toString() text, and the DateTime(String) constructor parses that
     * text back to the same instant.
     */
    @JsonProperty("accepted_at")
    @JsonDeserialize(using = LBDateTimeDeserializer.class)
    @JsonSerialize(using = LBDateTimeSerializer.class)
    private DateTime acceptedAt;

    @JsonProperty("expired_at")
    @JsonDeserialize(using = LBDateTimeDeserializer.class)
    @JsonSerialize(using = LBDateTimeSerializer.class)
    private DateTime expiredAt;

    @JsonProperty("created_at")
    @JsonDeserialize(using = LBDateTimeDeserializer.class)
    @JsonSerialize(using = LBDateTimeSerializer.class)
    private DateTime createdAt;

    @JsonProperty("updated_at")
    @JsonDeserialize(using = LBDateTimeDeserializer.class)
    @JsonSerialize(using = LBDateTimeSerializer.class)
    private DateTime updatedAt;

    /**
     * In parcels each boolean travels as a single byte, 1 for true and 0 for false.
     */
    @JsonProperty("to_is_male")
    private boolean toIsMale;

    @JsonProperty("to_nickname")
    private String toNickname;

    @JsonProperty("from_user_name")
    private String fromUserName;

    @JsonProperty("from_user_email")
    private String fromUserEmail;

    @JsonProperty("from_user_is_male")
    private boolean fromUserIsMale;

    @JsonProperty("from_user_image_url")
    private String fromUserImageUrl;

    @JsonProperty("declined_at")
    @JsonDeserialize(using = LBDateTimeDeserializer.class)
    @JsonSerialize(using = LBDateTimeSerializer.class)
    private DateTime declinedAt;

    @JsonProperty("from_user_public_image_url")
    private String fromUserPublicImageUrl;

    @JsonProperty("to_user_id")
    private int toUserId;

    @JsonProperty("to_public_image_url")
    private String toPublicImageUrl;

    @JsonProperty("to_public_cover_url")
    private String toPublicCoverUrl;

    @JsonProperty("from_user_public_cover_url")
    private String fromUserPublicCoverUrl;

    /**
     * Jackson needs this no-argument constructor to create the object before it sets the annotated
     * fields.
     */
    public LBInvitation() {
    }

    /**
     * CREATOR calls this, so the fields are filled in exactly the order writeToParcel wrote them.
     */
    public LBInvitation(Parcel in) {
        this.readFromParcel(in);
    }

    /**
     * Implements getId from AdapterTypeItem, because Parcelable declares no such method.
     */
    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Zero means the parcel carries no special objects such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A Parcel stores no field names, so each read must match the write in the same position and
     * type. Reading one value out of order shifts every field after it.
     */
    public void readFromParcel(Parcel in) {
        this.id = in.readInt();
        this.fromUserId = in.readInt();
        this.message = in.readString();
        this.toEmail = in.readString();

        // A null string marks an absent time. The field is then not assigned, so an instance built
        // through the Parcel constructor keeps it null.
        String acceptedAt = in.readString();
        if (acceptedAt != null) {
            this.acceptedAt = new DateTime(acceptedAt);
        }

        String expiredAt = in.readString();
        if (expiredAt != null) {
            this.expiredAt = new DateTime(expiredAt);
        }

        // Unlike the other timestamps, a missing creation or update time is replaced with the
        // current time. An invitation written with createdAt null therefore comes back with
        // createdAt set to the moment it was read.
        String createdAt = in.readString();
        if (createdAt != null) {
            this.createdAt = new DateTime(createdAt);
        } else {
            this.createdAt = new DateTime();
        }

        String updatedAt = in.readString();
        if (updatedAt != null) {
            this.updatedAt = new DateTime(updatedAt);
        } else {
            this.updatedAt = new DateTime();
        }

        this.toNickname = in.readString();
        // Any nonzero byte reads as true, which matches the 1 or 0 that writeToParcel writes.
        this.toIsMale = in.readByte() != 0;
        this.fromUserName = in.readString();
        this.fromUserEmail = in.readString();
        this.fromUserImageUrl = in.readString();
        this.fromUserIsMale = in.readByte() != 0;

        String declinedAt = in.readString();
        if (declinedAt != null) {
            this.declinedAt = new DateTime(declinedAt);
        }

        this.fromUserPublicImageUrl = in.readString();
        this.toUserId = in.readInt();
        this.toPublicImageUrl = in.readString();
        this.toPublicCoverUrl = in.readString();
        this.fromUserPublicCoverUrl = in.readString();

    }

    /**
     * Android looks up this public static field to rebuild instances from a parcel. newArray lets
     * it allocate typed arrays, such as an LBInvitation[3] for three parcelled items.
     */
    public static final Creator CREATOR = new Creator() {
        public LBInvitation createFromParcel(Parcel in) {
            return new LBInvitation(in);
        }

        public LBInvitation[] newArray(int size) {
            return new LBInvitation[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of these writes defines the layout: id, fromUserId, message, toEmail,
        // acceptedAt, expiredAt, createdAt, updatedAt, toNickname, toIsMale, fromUserName,
        // fromUserEmail, fromUserImageUrl, fromUserIsMale, declinedAt, fromUserPublicImageUrl,
        // toUserId, toPublicImageUrl, toPublicCoverUrl, fromUserPublicCoverUrl. A new field must
        // go in the same position in readFromParcel.
        out.writeInt(this.id);
        out.writeInt(this.fromUserId);
        out.writeString(this.message);
        out.writeString(this.toEmail);

        // Writing an explicit null keeps this slot, so readFromParcel stays aligned. Skipping the
        // write would shift every later field by one.
        if (acceptedAt != null) {
            out.writeString(this.acceptedAt.toString());
        } else {
            out.writeString(null);
        }

        if (expiredAt != null) {
            out.writeString(this.expiredAt.toString());
        } else {
            out.writeString(null);
        }

        if (createdAt != null) {
            out.writeString(this.createdAt.toString());
        } else {
            out.writeString(null);
        }

        if (updatedAt != null) {
            out.writeString(this.updatedAt.toString());
        } else {
            out.writeString(null);
        }

        out.writeString(this.toNickname);
        out.writeByte((byte) (this.toIsMale ? 1 : 0));
        out.writeString(this.fromUserName);
        out.writeString(this.fromUserEmail);
        out.writeString(this.fromUserImageUrl);
        out.writeByte((byte) (this.fromUserIsMale ? 1 : 0));

        // declinedAt sits after the sender's gender byte, which is not next to the other
        // timestamps. readFromParcel reads it at the same point.
        if (declinedAt != null) {
            out.writeString(this.declinedAt.toString());
        } else {
            out.writeString(null);
        }

        // toUserId is an int between string fields, so it must be read with readInt at exactly
        // this point.
        out.writeString(this.fromUserPublicImageUrl);
        out.writeInt(this.toUserId);
        out.writeString(this.toPublicImageUrl);
        out.writeString(this.toPublicCoverUrl);
        out.writeString(this.fromUserPublicCoverUrl);

    }

    public int getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(int fromUserId) {
        this.fromUserId = fromUserId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getToEmail() {
        return toEmail;
    }

    public void setToEmail(String toEmail) {
        this.toEmail = toEmail;
    }

    public DateTime getAcceptedAt() {
        return acceptedAt;
    }

    public void setAcceptedAt(DateTime acceptedAt) {
        this.acceptedAt = acceptedAt;
    }

    public DateTime getExpiredAt() {
        return expiredAt;
    }

    public void setExpiredAt(DateTime expiredAt) {
        this.expiredAt = expiredAt;
    }

    /**
     * For an instance rebuilt from a parcel this is never null, because readFromParcel substitutes
     * the current time.
     */
    public DateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(DateTime createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * The same holds here: after a parcel round trip a missing update time has become the time of
     * reading.
     */
    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(DateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getToNickname() {
        return toNickname;
    }

    public void setToNickname(String toNickname) {
        this.toNickname = toNickname;
    }

    public boolean isToIsMale() {
        return toIsMale;
    }

    public void setToIsMale(boolean toIsMale) {
        this.toIsMale = toIsMale;
    }

    public String getFromUserName() {
        return fromUserName;
    }

    public void setFromUserName(String fromUserName) {
        this.fromUserName = fromUserName;
    }

    public String getFromUserEmail() {
        return fromUserEmail;
    }

    public void setFromUserEmail(String fromUserEmail) {
        this.fromUserEmail = fromUserEmail;
    }

    public String getFromUserImageUrl() {
        return fromUserImageUrl;
    }

    public void setFromUserImageUrl(String fromUserImageUrl) {
        this.fromUserImageUrl = fromUserImageUrl;
    }

    public boolean isFromUserIsMale() {
        return fromUserIsMale;
    }

    public void setFromUserIsMale(boolean fromUserIsMale) {
        this.fromUserIsMale = fromUserIsMale;
    }

    public DateTime getDeclinedAt() {
        return declinedAt;
    }

    public void setDeclinedAt(DateTime declinedAt) {
        this.declinedAt = declinedAt;
    }

    public String getFromUserPublicImageUrl() {
        return fromUserPublicImageUrl;
    }

    public void setFromUserPublicImageUrl(String fromUserPublicImageUrl) {
        this.fromUserPublicImageUrl = fromUserPublicImageUrl;
    }

    public int getToUserId() {
        return toUserId;
    }

    public void setToUserId(int toUserId) {
        this.toUserId = toUserId;
    }

    public String getToPublicImageUrl() {
        return toPublicImageUrl;
    }

    public void setToPublicImageUrl(String toPublicImageUrl) {
        this.toPublicImageUrl = toPublicImageUrl;
    }

    public String getToPublicCoverUrl() {
        return toPublicCoverUrl;
    }

    public void setToPublicCoverUrl(String toPublicCoverUrl) {
        this.toPublicCoverUrl = toPublicCoverUrl;
    }

    public String getFromUserPublicCoverUrl() {
        return fromUserPublicCoverUrl;
    }

    public void setFromUserPublicCoverUrl(String fromUserPublicCoverUrl) {
        this.fromUserPublicCoverUrl = fromUserPublicCoverUrl;
    }
}

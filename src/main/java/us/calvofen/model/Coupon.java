/*
 * Coupon record built from a JSON row by JSONInstantiate or from an Android Parcel through
 * CREATOR, and written back with writeToParcel. Parsing only sets fields whose keys are present
 * and non-null, and any failure yields null instead of a partial object. The parcel carries a
 * fixed sequence of values that readFromParcel must consume in the same order, and only a subset
 * of fields travels through it. Equality is by id alone.
 */
package us.calvofen.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class Coupon implements Parcelable, AdapterTypeItem{
    private int id;
    private String message, content;
    private int userId;
    private DateTime createdAt, updatedAt;
    private DateTime date;
    private String suggestionId, messageBase64;
    private boolean revealed;
    private int commentsCount;
    public Coupon() {
    }

    public Coupon(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Each key is tested with isNull first, so absent or JSON-null keys leave the field at its
     * default (0, false or null). A wrongly typed value or an unparseable date string throws, is
     * caught below, and makes the whole result null.
     */
    public static Coupon JSONInstantiate(JSONObject row) {
        Coupon coupon = null;

        try {

            coupon = new Coupon();

            if (!row.isNull("id"))
                coupon.setId(row.getInt("id"));

            if (!row.isNull("content"))
                coupon.setContent(row.getString("content"));

            if (!row.isNull("message"))
                coupon.setMessage(row.getString("message"));

            if (!row.isNull("message_base64"))
                coupon.setMessageBase64(row.getString("message_base64"));

            if (!row.isNull("user_id"))
                coupon.setUserId(row.getInt("user_id"));

            if (!row.isNull("date")){
                String dateTimeStr = row.getString("date");
                coupon.setDate(new DateTime(dateTimeStr));
            }

            if (!row.isNull("revealed"))
                coupon.setRevealed(row.getBoolean("revealed"));

            if (!row.isNull("created_at")){
                String dateTimeStr = row.getString("created_at");
                coupon.setCreatedAt(new DateTime(dateTimeStr));
            }


            if(!row.isNull("updatedAt")){
                String dateTimeStr = row.getString("updatedAt");
                coupon.setUpdatedAt(new DateTime(dateTimeStr));
            }

            if(!row.isNull("comments_count")){
                coupon.setCommentsCount(row.getInt("comments_count"));
            }


        } catch (Exception e) {
            Log.e("Coupon", "JSON Parsing Error");
            coupon = null;
        }

        return coupon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read values in exactly the order writeToParcel writes them, since a mismatch shifts
     * every later value. messageBase64, suggestionId and updatedAt are not in the parcel, so they
     * stay null on a restored coupon, and a date written as null stays null.
     */
    public void readFromParcel(Parcel source) {

        String dateTimeStr;

        id = source.readInt();
        content = source.readString();
        // Booleans travel as ints: true is written as 1, and any nonzero int reads back as true.
        revealed = source.readInt() != 0;
        userId = source.readInt();
        message = source.readString();

        dateTimeStr = source.readString();
        if (dateTimeStr != null) {
            date = new DateTime(dateTimeStr);
        }

        dateTimeStr = source.readString();
        if (dateTimeStr != null) {
            createdAt = new DateTime(dateTimeStr);
        }

        commentsCount = source.readInt();

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(id);
        dest.writeString(content);
        dest.writeInt(revealed ? 1 : 0);
        dest.writeInt(userId);
        // A null message is written as an empty string, so after a round trip getMessage returns
        // an empty string rather than null.
        dest.writeString(message == null ? "" : message);
        // Dates go as their ISO text from toString, which the DateTime string constructor parses
        // back in readFromParcel; null is written for a missing date.
        if (date != null) {
            dest.writeString(date.toString());
        } else {
            dest.writeString(null);
        }

        if (createdAt != null) {
            dest.writeString(createdAt.toString());
        } else {
            dest.writeString(null);
        }

        dest.writeInt(commentsCount);
    }

    /**
     * Used by the Android framework to rebuild Coupon objects and arrays from a parcel; it
     * delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Coupon createFromParcel(Parcel source) {
            return new Coupon(source);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public boolean isRevealed() {
        return revealed;
    }

    public void setRevealed(boolean revealed) {
        this.revealed = revealed;
    }

    public String getMessageBase64() {
        return messageBase64;
    }

    public void setMessageBase64(String messageBase64) {
        this.messageBase64 = messageBase64;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public String getSuggestionId() {
        return suggestionId;
    }

    public void setSuggestionId(String suggestionId) {
        this.suggestionId = suggestionId;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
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

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    @Override
    public boolean equals(Object o) {

        Coupon coupon = (Coupon) o;
        return (this.id == coupon.getId());
    }
}

/*
 * Holds one memo with its text, optional moment id and date, comment count, author id and creation
 * time, and moves it between org.json, Jackson JSON, a key-value map and Android parcels. The
 * JSONInstantiate overloads parse a string or a JSONObject and feed the main constructor, which
 * turns the time strings into DateTime values. getMap goes the other way and prints both times in
 * UTC under the same keys the annotations use. writeToParcel and readFromParcel share one field
 * order, and equality rests on the id alone.
 */
package us.calvofen.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

import us.calvofen.LBApplication;
import us.calvofen.util.LBDateTimeDeserializer;
import us.calvofen.util.LBDateTimeSerializer;
import us.calvofen.util.LBLog;
import us.calvofen.util.LBUtil;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LBMemo implements Parcelable, AdapterTypeItem {

    /**
     * Tag for the error logs in the constructor and in JSONInstantiate.
     */
    private static final String TAG = "LBMemo";

    @JsonProperty("id")
    private int mId;

    /**
     * The JSON key content maps to this field, which also backs getMemoContent and toString.
     */
    @JsonProperty("content")
    private String mMemo;

    @JsonProperty("moment_id")
    private int momentId;

    @JsonProperty("date")
    @JsonDeserialize(using = LBDateTimeDeserializer.class)
    @JsonSerialize(using = LBDateTimeSerializer.class)
    private DateTime date;

    @JsonProperty("comments_count")
    private int commentsCount;

    @JsonProperty("created_at")
    @JsonDeserialize(using = LBDateTimeDeserializer.class)
    @JsonSerialize(using = LBDateTimeSerializer.class)
    private DateTime dateCreatedAt;

    @JsonProperty("user_id")
    private int userId;

    public LBMemo() {

    }
    /**
     * A null creation time becomes the current time, and a null date stays null. A parse failure
     * is only logged, and the assignments after it are skipped. A malformed dateCreatedAt
     * therefore leaves userId at 0 and date at null.
     */
    public LBMemo(int id, String memo, String dateCreatedAt, int userId, String date) {
        mId = id;
        mMemo = memo;

        try {
            if (dateCreatedAt != null) {
                this.dateCreatedAt = new DateTime(dateCreatedAt);
            } else {
                this.dateCreatedAt = new DateTime();
            }

            this.userId = userId;

            if (date != null) {
                this.date = new DateTime(date);
            } else {
                this.date = null;
            }

        } catch (Exception e) {
            LBLog.e(TAG, e.toString());
        }

    }

    /**
     * Sets only the text; the id, times and counts keep their defaults of 0 or null.
     */
    public LBMemo(String memo, Context context) {
        LBApplication lbApplication = (LBApplication) context.getApplicationContext();
        mMemo = memo;
    }

    public LBMemo(Parcel in) {
        this.readFromParcel(in);
    }

    /**
     * user_id, id, content and created_at are read unconditionally, so a missing key throws. Any
     * such failure, or a parse error, makes the method return null.
     */
    public static LBMemo JSONInstantiate(JSONObject row) {
        LBMemo memo;
        try {
            int userId = row.getInt("user_id");
            String date = null;

            if (!row.isNull("date")) {
                date = row.getString("date");
            }
            memo = new LBMemo(row.getInt("id"), row.getString("content"), row
                    .getString("created_at"), userId, date);

            // The value is read as text and converted with Integer.valueOf, so both 12 and "12"
            // give 12. A non-numeric value throws, and the whole memo comes back null.
            if (!row.isNull("moment_id")) {
                String momentIdText = row.getString("moment_id");
                memo.setMomentId(Integer.valueOf(momentIdText));
            }

            if (!row.isNull("comments_count")) {
                int commentsCount = row.getInt("comments_count");
                memo.setCommentsCount(commentsCount);
            }


        } catch (Exception e) {
            Log.e(TAG, e.toString());
            memo = null;
        }

        return memo;
    }

    /**
     * Builds a map whose keys match the JSON property names. Both times are converted to UTC
     * before formatting with LBUtil.UTC_FORMAT, so 10:00 at offset +02:00 is printed as 08:00.
     * Both date and dateCreatedAt must be set before the call.
     */
    public static Map<String, Object> getMap(LBMemo memo) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", memo.getId());
        map.put("moment_id", memo.getMomentId());
        map.put("comments_count", memo.getCommentsCount());
        map.put("content", memo.getMemoContent());
        map.put("user_id", memo.getUserId());
        DateTimeFormatter fmt = DateTimeFormat.forPattern(LBUtil.UTC_FORMAT);

        String dateString =
                fmt.print(memo.getDate().withZone(DateTimeZone.UTC));

        String dateCreatedAtString =
                fmt.print(memo.getDateCreatedAt().withZone(DateTimeZone.UTC));
        map.put("date", dateString);
        map.put("created_at", dateCreatedAtString);

        return map;

    }

    /**
     * Invalid JSON in the response text, and any failure inside the JSONObject overload, both end
     * as a null result.
     */
    public static LBMemo JSONInstantiate(String responseContent, Context context) {
        LBMemo lbMemo = null;
        try {
            JSONObject obj = new JSONObject(responseContent);

            lbMemo = JSONInstantiate(obj);
        } catch (Exception e) {
            Log.d("JSONError", "JSON Parsing Error");
        }

        return lbMemo;
    }

    /**
     * String conversion, for example in concatenation, yields the memo text, or null when no text
     * is set.
     */
    @Override
    public String toString() {
        return this.mMemo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the same order as writeToParcel. A missing creation time becomes the current time,
     * while a missing date stays null, as in the main constructor.
     */
    public void readFromParcel(Parcel in) {
        this.mId = in.readInt();
        this.mMemo = in.readString();
        this.momentId = in.readInt();

        String tempDateCreatedAt = in.readString();
        if (tempDateCreatedAt != null) {
            this.dateCreatedAt = new DateTime(tempDateCreatedAt);
        } else {
            this.dateCreatedAt = new DateTime();
        }

        String tempDate = in.readString();

        if (tempDate != null) {
            this.date = new DateTime(tempDate);
        } else {
            this.date = null;
        }

        this.commentsCount = in.readInt();
        this.userId = in.readInt();

    }

    /**
     * Android finds this public static field to rebuild memos from parcels and to allocate LBMemo
     * arrays.
     */
    public static final Creator CREATOR = new Creator() {
        public LBMemo createFromParcel(Parcel in) {
            return new LBMemo(in);
        }

        public LBMemo[] newArray(int size) {
            return new LBMemo[size];
        }
    };

    /**
     * The layout is id, content, momentId, creation date, date, commentsCount, then userId. Dates
     * are written as toString() text, with null when absent.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.mId);
        out.writeString(this.mMemo);
        out.writeInt(this.momentId);

        // Writing null keeps the slot, so the later reads of date, commentsCount and userId stay
        // aligned.
        if (dateCreatedAt != null) {
            out.writeString(this.dateCreatedAt.toString());
        } else {
            out.writeString(null);
        }

        if (date != null) {
            out.writeString(this.date.toString());
        } else {
            out.writeString(null);
        }

        out.writeInt(this.commentsCount);
        out.writeInt(this.userId);
    }

    @Override
    public int getId() {
        return mId;
    }

    public void setId(int pmId) {
        this.mId = pmId;
    }

    public String getMemoContent() {
        return mMemo;
    }

    public void setMemo(String pmMemo) {
        this.mMemo = pmMemo;
    }

    public int getMomentId() {
        return this.momentId;
    }

    public void setMomentId(int momentId) {
        this.momentId = momentId;
    }

    public DateTime getDateCreatedAt() {
        return dateCreatedAt;
    }

    public void setDateCreatedAt(DateTime dateCreatedAt) {
        this.dateCreatedAt = dateCreatedAt;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Only the ids are compared, so two memos with the same id but different text or dates are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        LBMemo item = (LBMemo) o;
        return this.mId == item.getId();
    }

}

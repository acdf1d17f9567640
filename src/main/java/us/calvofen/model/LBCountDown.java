/*
 * Countdown record with a title, target date, owner and group ids, timestamps and five yes/no
 * settings kept as 0 or 1 ints. It is built from server JSON by the two JSONInstantiate methods;
 * the String form parses text and delegates to the JSONObject form. It is moved between Android
 * components as a Parcelable whose read and write sides share one fixed order. Jackson annotations
 * also map the JSON keys for id, title, date, ids and timestamps, ignoring unknown keys.
 */
package us.calvofen.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.joda.time.DateTime;
import org.json.JSONObject;

import us.calvofen.util.LBDateTimeDeserializer;
import us.calvofen.util.LBDateTimeSerializer;
import us.calvofen.util.LBLog;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LBCountDown implements Parcelable, AdapterTypeItem {
    @JsonProperty("id")
    private int id;

    @JsonProperty("title")
    private String title;

    /**
     * Each holds 1 for true and 0 for false. setBooleanValue, setAlert, setRecurring and
     * setDefault convert booleans this way, and the getters return the int.
     */
    private int mAlertOneDayBefore, mAlertOneWeekBefore, mAlertOneMonthBefore;
    private int mDefault, mRecurring;

    @JsonProperty("date")
    @JsonDeserialize(using = LBDateTimeDeserializer.class)
    @JsonSerialize(using = LBDateTimeSerializer.class)
    private DateTime date;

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

    static private final String TAG = "LBCountDown";

    public LBCountDown() {
    }

    public LBCountDown(Parcel source) {
        readFromParcel(source);
    }

    /**
     * A null date string makes the date the current time; a non-null string is parsed as an ISO
     * date and throws if it does not parse.
     */
    public LBCountDown( int id, String title, String date) {
        this.id =id;
        this.title= title;
        if (date != null) {
            this.date = new DateTime(date);
        } else {
            this.date = new DateTime();
        }
    }

    /**
     * id, title and date are required: a missing or mistyped key throws, the exception is logged
     * and null is returned. When absent or JSON null, the five flags default to false, user_id and
     * group_id to 0, and the timestamps stay null.
     */
    public static LBCountDown JSONInstantiate(JSONObject row) {
        LBCountDown cd;
        LBLog.v(TAG, row.toString());
        try{
            cd = new LBCountDown(row.getInt("id"), row.getString("title"), row.getString("date"));

            boolean alertOneDayBefore = false;
            boolean alertOneWeekBefore = false;
            boolean alertOneMonthBefore = false;
            boolean iDefault= false;
            boolean iRecurring = false;

            if (!row.isNull("alert_one_day_before")){
                alertOneDayBefore = row.getBoolean("alert_one_day_before");
            }

            if (!row.isNull("alert_one_week_before")) {
                alertOneWeekBefore = row.getBoolean("alert_one_week_before");
            }

            if(!row.isNull("alert_one_month_before")) {
                alertOneMonthBefore = row.getBoolean("alert_one_month_before");
            }

            if(!row.isNull("default")){
                iDefault = row.getBoolean("default");
            }

            if(!row.isNull("recurring")){
                iRecurring =  row.getBoolean("recurring");
            }

            // Passes the flags in day, week, month, default, recurring order, matching
            // setBooleanValue's parameters.
            cd.setBooleanValue(alertOneDayBefore, alertOneWeekBefore, alertOneMonthBefore, iDefault, iRecurring);

            cd.setUserId(row.isNull("user_id") ? 0 : row.getInt("user_id"));

            cd.setGroupId(row.isNull("group_id") ? 0 : row.getInt("group_id"));

            if (!row.isNull("created_at")) {
                String dateTimeStr = row.getString("created_at");
                cd.setCreatedAt(new DateTime(dateTimeStr));
            }

            if (!row.isNull("updated_at")) {
                String dateTimeStr = row.getString("updated_at");
                cd.setUpdatedAt(new DateTime(dateTimeStr));
            }
        } catch (Exception e){
           Log.d(TAG, e.getMessage());
            cd = null;
        }



        return cd;
    }

    /**
     * Returns null if the text is not a JSON object; otherwise it returns the result of the
     * JSONObject overload, which is itself null on any field error.
     */
    public static LBCountDown JSONInstantiate(String responseContent) {

        LBCountDown cd;

        try {
            final JSONObject row = new JSONObject(responseContent);
            cd = JSONInstantiate(row);
        } catch (Exception e) {
            cd = null;
            Log.d("JSONError", "JSON Parsing Error");
        }
        return cd;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads id, title, date, userId, groupId, createdAt, updatedAt, then default, recurring and
     * the day, week and month alerts, exactly as writeToParcel writes them. Any timestamp written
     * as null comes back as the time of reading, so date, createdAt and updatedAt are never null
     * after restoring.
     */
    public void readFromParcel(Parcel source) {

        String tempDateTime;

        id = source.readInt();
        title = source.readString();

        tempDateTime = source.readString();
        if (tempDateTime != null) {
            date = new DateTime(tempDateTime);
        } else {
            date = new DateTime();
        }

        userId = source.readInt();
        groupId = source.readInt();

        String dateTimeStr = source.readString();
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

        // The flag order here (default, recurring, then alerts) differs from setBooleanValue's
        // parameter order; it only has to match writeToParcel.
        mDefault =  source.readInt();
        mRecurring = source.readInt();
        mAlertOneDayBefore = source.readInt();
        mAlertOneWeekBefore = source.readInt();
        mAlertOneMonthBefore = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(id);
        dest.writeString(title);
        // Dates are written as ISO text from toString so readFromParcel can parse them; null is
        // written when a date is unset.
        if (date != null) {
            dest.writeString(date.toString());
        } else {
            dest.writeString(null);
        }

        dest.writeInt(userId);
        dest.writeInt(groupId);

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

        dest.writeInt(mDefault);
        dest.writeInt(mRecurring);
        dest.writeInt(mAlertOneDayBefore);
        dest.writeInt(mAlertOneWeekBefore);
        dest.writeInt(mAlertOneMonthBefore);
    }

    /**
     * Android's factory for rebuilding countdowns and arrays of them through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public LBCountDown createFromParcel(Parcel source) {
            return new LBCountDown(source);
        }

        @Override
        public LBCountDown[] newArray(int size) {
            return new LBCountDown[size];
        }
    };

    @Override
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public DateTime getDate() {
        return date;
    }

    public void setDate(DateTime date) {
        this.date = date;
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

    /**
     * Sets all five flags at once, each true as 1 and false as 0. For example, (true, false,
     * false, true, false) gives day 1, week 0, month 0, default 1, recurring 0.
     */
    public void setBooleanValue(boolean alertOneDayBefore, boolean alertOneWeekBefore,   boolean alertOneMonthBefore,
                                boolean  aDefault, boolean  recurring){
        this.mAlertOneDayBefore = alertOneDayBefore ? 1 : 0;
        this.mAlertOneWeekBefore = alertOneWeekBefore ? 1 : 0;
        this.mAlertOneMonthBefore = alertOneMonthBefore ? 1 : 0;
        this.mDefault = aDefault ? 1: 0;
        this.mRecurring = recurring ? 1 : 0;
    }

    /**
     * Changes only the three alert flags; default and recurring keep their values.
     */
    public void setAlert( boolean alertOneDayBefore, boolean alertOneWeekBefore,   boolean alertOneMonthBefore){
        this.mAlertOneDayBefore=alertOneDayBefore ? 1 : 0;
        this.mAlertOneWeekBefore =alertOneWeekBefore ? 1 : 0;
        this.mAlertOneMonthBefore = alertOneMonthBefore ? 1 : 0;
    }


    public int getAlertOneDayBefore(){
        return mAlertOneDayBefore;
    }

    public int getAlertOneMonthBefore(){
        return mAlertOneMonthBefore;
    }

    public int getAlertOneWeekBefore(){
        return mAlertOneWeekBefore;
    }

    public int getRecurring(){
        return  mRecurring;
    }

    public void setRecurring(boolean recurring){
        this.mRecurring = recurring ? 1 : 0;
    }

    public int getDefault(){
        return mDefault;
    }

    public void setDefault(boolean aDefault){
        this.mDefault = aDefault ? 1 : 0;
    }
}

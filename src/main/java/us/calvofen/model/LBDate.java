/*
 * Represents one dated entry with a title, place, description, reminder choice and server
 * metadata, and converts it between JSON, a key-value map and an Android Parcel. JSONInstantiate
 * builds an instance from a server object, and getMap flattens one back with its timestamps
 * printed in UTC. writeToParcel, readFromParcel and CREATOR carry it between components, reading
 * and writing the fields in one fixed order. The four reminder fields are 0/1 integers that
 * setReminder(int) and selectedReminderType convert to and from a single type code from 0 to 4.
 * equals matches on id alone, while equal compares the editable content.
 */
package us.calvofen.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

import us.calvofen.util.LBUtil;
import us.calvofen.util.Validator;

public class LBDate implements Parcelable, AdapterTypeItem {

    private static final String TAG = "LBDate";

    /**
     * Implements the AdapterTypeItem accessor, backed by the same mId that equals compares.
     */
    @Override
    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getPlace() {
        return mPlace;
    }

    public void setPlace(String place) {
        this.mPlace = place;
    }

    public int getMomentId() {
        return momentId;
    }

    public void setMomentId(int momentId) {
        this.momentId = momentId;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public DateTime getDateTime() {
        return dateTime;
    }

    public void setDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    protected int mId;
    protected String mTitle;
    protected String mPlace;

    private int momentId;
    private String mDescription;
    private DateTime dateTime;
    private int commentsCount;
    private DateTime createdAt;
    private DateTime updatedAt;
    private String userId;
    private String groupId;
    /**
     * Each reminder flag holds 1 for on and 0 for off; getMap turns any value other than 1 into
     * false.
     */
    private int mRemindOneHourBefore;
    private int mRemindOneDayBefore;
    private int mRemindOneWeekBefore;
    private int mRemindOneMonthBefore;

    /**
     * Joda parses dateDate as an ISO-8601 string and throws IllegalArgumentException on a
     * malformed one; a null string falls back to the current instant. createdAt, updatedAt,
     * momentId and the reminders keep their defaults (null or 0).
     */
    public LBDate(int id, String dateDate, String name, String place, String description) {
        mId = id;
        mTitle = name;
        mPlace = place;
        mDescription = description;
        if (dateDate != null) {
            dateTime = new DateTime(dateDate);
        } else {
            dateTime = new DateTime();
        }
    }

    /**
     * Leaves mId at 0 and the description null; createdAt stays null unless dateCreatedAt is
     * given.
     */
    public LBDate(String dateDate, String dateTitle, String place, String dateCreatedAt) {
        mTitle = dateTitle;
        mPlace = place;
        if (dateDate != null) {
            dateTime = new DateTime(dateDate);
        } else {
            dateTime = new DateTime();
        }
        if (dateCreatedAt != null) {
            createdAt = new DateTime(dateCreatedAt);
        }
    }

    /**
     * All fields keep Java defaults, so dateTime, createdAt and updatedAt are null until set.
     */
    public LBDate() {

    }

    /**
     * Used by CREATOR to rebuild an instance written by writeToParcel.
     */
    public LBDate(Parcel source) {
        readFromParcel(source);
    }

    /**
     * The keys id, date, name, place and description are required: a missing one makes getInt or
     * getString throw, and the catch returns null. Every other key is optional and checked with
     * isNull, which is true both when the key is absent and when it is JSON null. Any failure,
     * including a badly formatted date, yields null instead of a partly filled object.
     */
    public static LBDate JSONInstantiate(JSONObject object) {
        LBDate date = null;
        try {
            date = new LBDate(
                    object.getInt("id"),
                    object.getString("date"),
                    object.getString("name"),
                    object.getString("place"),
                    object.getString("description")

            );
            // A reminder that is absent or null counts as off.
            boolean remindOneHourBefore = false;
            boolean remindOneDayBefore = false;
            boolean remindOneWeekBefore = false;
            boolean remindOneMonthBefore = false;

            if (!object.isNull("remind_one_hour_before")) {
                remindOneHourBefore = object
                        .getBoolean("remind_one_hour_before");
            }
            if (!object.isNull("remind_one_day_before")) {
                remindOneDayBefore = object.getBoolean("remind_one_day_before");
            }
            if (!object.isNull("remind_one_week_before")) {
                remindOneWeekBefore = object
                        .getBoolean("remind_one_week_before");
            }
            if (!object.isNull("remind_one_month_before")) {
                remindOneMonthBefore = object
                        .getBoolean("remind_one_month_before");
            }
            date.setReminder(remindOneHourBefore, remindOneDayBefore,
                    remindOneWeekBefore, remindOneMonthBefore);
            if (!object.isNull("moment_id")) {
                // Read as a string and then parsed, so both 42 and "42" give 42; a non-numeric
                // value throws NumberFormatException and the whole result becomes null.
                String momentId = object.getString("moment_id");
                date.setMomentId(Integer.valueOf(momentId));
            }

            if (!object.isNull("comments_count")) {
                date.setCommentsCount(object.getInt("comments_count"));
            }

            if (!object.isNull("user_id")) {
                date.setUserId(object.getString("user_id"));
            }

            if (!object.isNull("group_id")) {
                date.setGroupId(object.getString("group_id"));
            }

            if (!object.isNull("created_at")) {
                String createAtValue = object.getString("created_at");
                date.setCreatedAt(new DateTime(createAtValue));
            }

            if (!object.isNull("updated_at")) {
                String updateAtValue = object.getString("updated_at");
                date.setUpdatedAt(new DateTime(updateAtValue));
            }
        } catch (Exception e) {
            Log.d("JSONError", "JSON Parsing Error");
            date = null;
        }
        return date;

    }

    /**
     * Returns null both when the text is not valid JSON and when the object overload fails.
     */
    public static LBDate JSONInstantiate(String jsonText) {
        LBDate date = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonText);
            date = JSONInstantiate(jsonObject);
        } catch (Exception e) {
            Log.d("JSONError", "JSON Parsing Error");
            date = null;
        }
        return date;
    }

    /**
     * Every value in the map must be an EditText, or the cast throws ClassCastException. The loop
     * does not stop at the first failure, so the validator still runs on every field, and the
     * result stays false once any call returns false. An empty map gives true.
     */
    public static boolean isDateValid(HashMap<Integer, View> map) {
        boolean result = true;
        Collection c = map.values();
        Iterator itr = c.iterator();
        while (itr.hasNext()) {
            EditText element = (EditText) itr.next();
            boolean tempValue = Validator.ValidateEmptyString(element);
            if (result) {
                result = tempValue;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Requires non-null dateTime, createdAt and updatedAt, each converted to UTC before formatting
     * with LBUtil.UTC_FORMAT. The keys match those read by JSONInstantiate, except that the
     * reminders are written as booleans.
     */
    public static Map<String, Object> getMap(LBDate date) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", date.getId());
        map.put("name", date.getTitle());
        map.put("place", date.getPlace());

        DateTimeFormatter fmt = DateTimeFormat.forPattern(LBUtil.UTC_FORMAT);
        String datetimeString = fmt.print(date.getDateTime().withZone(
                DateTimeZone.UTC));
        String createdAtString = fmt.print(date.getCreatedAt().withZone(
                DateTimeZone.UTC));
        String updatedAtString = fmt.print(date.getUpdatedAt().withZone(
                DateTimeZone.UTC));
        map.put("date", datetimeString);
        map.put("user_id", date.getUserId());
        map.put("group_id", date.getGroupId());
        map.put("created_at", createdAtString);
        map.put("updated_at", updatedAtString);
        map.put("description", date.getDescription());
        map.put("moment_id", date.getMomentId());
        map.put("comments_count", date.getCommentsCount());
        // A stored 1 becomes true and any other value false, the reverse of the ternaries in
        // setReminder(boolean...).
        map.put("remind_one_hour_before", date.getRemindOneHourBefore() == 1);
        map.put("remind_one_day_before", date.getRemindOneDayBefore() == 1);
        map.put("remind_one_week_before", date.getRemindOneWeekBefore() == 1);
        map.put("remind_one_month_before", date.getRemindOneMonthBefore() == 1);

        return map;
    }

    /**
     * Counts the codes 0 to 4 used by setReminder(int) and selectedReminderType, where 0 means no
     * reminder.
     */
    public static int numberOfReminderType() {
        return 5;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads must follow exactly the order and types that writeToParcel writes, or every later
     * field gets the wrong value. A null timestamp string becomes the current instant, so a date
     * sent with null createdAt arrives with the time it was unparcelled.
     */
    public void readFromParcel(Parcel source) {
        this.mId = source.readInt();
        this.mTitle = source.readString();
        this.mPlace = source.readString();
        this.momentId = source.readInt();
        this.mDescription = source.readString();
        // DateTime.toString writes ISO-8601, which the DateTime(String) constructor parses back.
        String tempDateTime = source.readString();
        if (tempDateTime != null) {
            dateTime = new DateTime(tempDateTime);
        } else {
            dateTime = new DateTime();
        }
        this.commentsCount = source.readInt();
        this.userId = source.readString();
        this.groupId = source.readString();
        String createdAtString = source.readString();
        if (createdAtString != null) {
            this.createdAt = new DateTime(createdAtString);
        } else {
            createdAt = new DateTime();
        }
        String updatedAtString = source.readString();
        if (updatedAtString != null) {
            this.updatedAt = new DateTime(updatedAtString);
        } else {
            updatedAt = new DateTime();
        }
        this.mRemindOneHourBefore = source.readInt();
        this.mRemindOneDayBefore = source.readInt();
        this.mRemindOneWeekBefore = source.readInt();
        this.mRemindOneMonthBefore = source.readInt();
    }

    /**
     * flags is not used; each nullable DateTime is written as its ISO string or as null, so
     * readFromParcel can tell the two apart.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mId);
        dest.writeString(this.mTitle);
        dest.writeString(this.mPlace);
        dest.writeInt(this.momentId);
        dest.writeString(this.mDescription);
        if (this.dateTime != null) {
            dest.writeString(this.dateTime.toString());
        } else {
            dest.writeString(null);
        }
        dest.writeInt(this.commentsCount);
        dest.writeString(this.userId);
        dest.writeString(this.groupId);
        if (this.createdAt != null) {
            dest.writeString(this.createdAt.toString());
        } else {
            dest.writeString(null);
        }
        if (this.updatedAt != null) {
            dest.writeString(this.updatedAt.toString());
        } else {
            dest.writeString(null);
        }
        dest.writeInt(this.mRemindOneHourBefore);
        dest.writeInt(this.mRemindOneDayBefore);
        dest.writeInt(this.mRemindOneWeekBefore);
        dest.writeInt(this.mRemindOneMonthBefore);
    }

    public static final Creator CREATOR = new Creator() {

        @Override
        public LBDate createFromParcel(Parcel source) {
            return new LBDate(source);
        }

        @Override
        public LBDate[] newArray(int size) {
            return new LBDate[size];
        }
    };

    /**
     * Identity is the id alone, so two unsaved dates that both have id 0 compare equal whatever
     * their content.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object instanceof LBDate) {
            LBDate dateCompared = (LBDate) object;
            if (this.mId == dateCompared.getId()) {
                result = true;
            }
        }

        return result;
    }

    public int getRemindOneHourBefore() {
        return mRemindOneHourBefore;
    }

    public int getRemindOneDayBefore() {
        return mRemindOneDayBefore;
    }

    public int getRemindOneWeekBefore() {
        return mRemindOneWeekBefore;
    }

    public int getRemindOneMonthBefore() {
        return mRemindOneMonthBefore;
    }

    /**
     * Clears all four flags first, so at most one is on afterwards. For example, 3 sets only the
     * week flag, and 0 or any code outside 1 to 4 leaves every flag off.
     */
    public void setReminder(int selectedType) {
        mRemindOneHourBefore = 0;
        mRemindOneDayBefore = 0;
        mRemindOneWeekBefore = 0;
        mRemindOneMonthBefore = 0;
        switch (selectedType) {
            case 1:
                mRemindOneHourBefore = 1;
                break;
            case 2:
                mRemindOneDayBefore = 1;
                break;
            case 3:
                mRemindOneWeekBefore = 1;
                break;
            case 4:
                mRemindOneMonthBefore = 1;
                break;
        }
    }

    /**
     * Unlike the int overload, this can turn on several flags at once.
     */
    public void setReminder(boolean remindOneHourBefore, boolean remindOneDayBefore, boolean remindOneWeekBefore, boolean remindOneMonthBefore) {
        mRemindOneHourBefore = remindOneHourBefore ? 1 : 0;
        mRemindOneDayBefore = remindOneDayBefore ? 1 : 0;
        mRemindOneWeekBefore = remindOneWeekBefore ? 1 : 0;
        mRemindOneMonthBefore = remindOneMonthBefore ? 1 : 0;
    }

    /**
     * Checks hour, day, week, then month and returns the first flag that is on. With both day and
     * month set, the result is 2; with none set, it is 0.
     */
    public int selectedReminderType() {
        int selectedType = 0;
        if (mRemindOneHourBefore == 1) {
            selectedType = 1;
        } else if (mRemindOneDayBefore == 1) {
            selectedType = 2;
        } else if (mRemindOneWeekBefore == 1) {
            selectedType = 3;
        } else if (mRemindOneMonthBefore == 1) {
            selectedType = 4;
        }

        return selectedType;
    }

    /**
     * Compares content only: id, momentId, user, group and timestamps are ignored. The title,
     * place, description and dateTime of this instance must be non-null, since equals is called on
     * them. The Joda DateTime equality also compares chronology and zone, not just the instant.
     */
    public boolean equal(LBDate date) {
        boolean result = false;

        if (mTitle.equals(date.getTitle()) &&
                mPlace.equals(date.getPlace()) &&
                mDescription.equals(date.getDescription()) &&
                dateTime.equals(date.getDateTime()) &&
                mRemindOneHourBefore == date.getRemindOneHourBefore() &&
                mRemindOneDayBefore == date.getRemindOneDayBefore() &&
                mRemindOneWeekBefore == date.getRemindOneWeekBefore() &&
                mRemindOneMonthBefore == date.getRemindOneMonthBefore()) {
            result = true;
        }

        return result;
    }
}

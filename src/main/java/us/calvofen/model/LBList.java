/*
 * Holds one list record with its title, item count, user and group ids, and creation and update
 * times, and builds it from org.json rows, Jackson JSON or Android parcels. JSONInstantiate reads
 * a JSONObject field by field and turns nulls into 0 or null, while Jackson relies on the
 * annotations. writeToParcel and readFromParcel share one fixed field order, and CREATOR rebuilds
 * instances through the Parcel constructor.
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
public class LBList implements Parcelable, AdapterTypeItem {

    /**
     * Tag for the verbose row dump in JSONInstantiate.
     */
    private static final String TAG = "LBList";

    @JsonProperty("id")
    private int id;

    @JsonProperty("title")
    private String title;

    @JsonProperty("list_items_count")
    private int listItemsCount;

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

    public LBList() {

    }

    public LBList(Parcel in) {
        this.readFromParcel(in);
    }

    /**
     * Returns null instead of throwing when a value can't be read or parsed. For example,
     * {"id":"x"} makes getInt throw, so the result is null, while {"id":null} simply gives id 0.
     */
    public static LBList JSONInstantiate(JSONObject row) {
        LBList list;
        LBLog.v(TAG, row.toString());

        try {
            list = new LBList();

            // isNull is true both for a missing key and for a JSON null. So {} and {"title":null}
            // both give a null title, and absent numbers become 0.
            list.setId(row.isNull("id") == true ? 0 : row.getInt("id"));
            list.setTitle(row.isNull("title") == true ? null : row.getString("title"));
            list.setListItemsCount(row.isNull("list_items_count") == true ? 0 : row.getInt("list_items_count"));
            list.setUserId(row.isNull("user_id") == true ? 0 : row.getInt("user_id"));
            list.setGroupId(row.isNull("group_id") == true ? 0 : row.getInt("group_id"));

            // A malformed time string makes the DateTime constructor throw. The catch then
            // discards the whole list rather than keeping the fields already set.
            if (!row.isNull("created_at")) {

                String dateTimeStr = row.getString("created_at");
                DateTime dateTime = new DateTime(dateTimeStr);
                list.setCreatedAt(dateTime);
            }

            if (!row.isNull("updated_at")) {
                String dateTimeStr = row.getString("updated_at");
                DateTime dateTime = new DateTime(dateTimeStr);
                list.setUpdatedAt(dateTime);
            }

        } catch (Exception e) {
            Log.d("LBList", e.getMessage());
            list = null;
        }

        return list;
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
     * Reads in the same order as writeToParcel: id, title, listItemsCount, userId, groupId,
     * createdAt, updatedAt. Missing times become the current time rather than null.
     */
    public void readFromParcel(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.listItemsCount = in.readInt();
        this.userId = in.readInt();
        this.groupId = in.readInt();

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
    }

    /**
     * Android finds this public static field to rebuild lists from parcels and to allocate LBList
     * arrays.
     */
    public static final Creator CREATOR = new Creator() {
        public LBList createFromParcel(Parcel in) {
            return new LBList(in);
        }

        public LBList[] newArray(int size) {
            return new LBList[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeString(this.title);
        out.writeInt(this.listItemsCount);
        out.writeInt(this.userId);
        out.writeInt(this.groupId);

        // Writing null keeps the slot, so the two reads in readFromParcel stay aligned.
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

    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getListItemsCount() {
        return listItemsCount;
    }

    public void setListItemsCount(int listItemsCount) {
        this.listItemsCount = listItemsCount;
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
}

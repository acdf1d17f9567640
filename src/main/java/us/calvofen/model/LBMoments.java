/*
 * A moments entry read from JSON and stored in the ORMLite table "moments". Only date and the
 * free-form data map are table columns. The three lists of events, memos and photos are filled
 * from the JSON keys "Event", "Memo" and "Photo". These keys are the same strings as the matching
 * item-type constants. Unknown JSON keys are skipped.
 */
package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import us.calvofen.util.DateTimePersister;
import us.calvofen.util.LBDateTimeDeserializer;
import us.calvofen.util.LBDateTimeSerializer;

@JsonRootName(value = "moments")
@DatabaseTable(tableName = "moments")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LBMoments {
	/**
	 * Item type names. Event, Memo and Photo also serve as the JSON keys of the three lists below.
	 */
	public static final String ITEM_TYPE_HEADER = "Header";
	public static final String ITEM_TYPE_MOMENT = "Moment";
	public static final String ITEM_TYPE_EVENT = "Event";
	public static final String ITEM_TYPE_MEMO = "Memo";
	public static final String ITEM_TYPE_PHOTO = "Photo";

	@JsonSerialize(using = LBDateTimeSerializer.class)
	@JsonDeserialize(using = LBDateTimeDeserializer.class)
	@DatabaseField(persisterClass = DateTimePersister.class)
	@JsonProperty("date")
	private DateTime date;
	/**
	 * Holds the JSON "data" object as a map from key to raw value.
	 */
	@DatabaseField(dataType = DataType.UNKNOWN)
	@JsonProperty("data")
	private Map<String,Object> data;
	
	/**
	 * Filled only from JSON, since none of the three lists is a database field.
	 */
	@JsonProperty("Event")
	private List<LBDateMoment> mDates;
    @JsonProperty("Memo")
	private List<LBMemoMoment> mMemos;
    @JsonProperty("Photo")
	private ArrayList<LBPhotoMoment> mPhotos;
	
	/**
	 * Not annotated, so it is neither a column nor given an explicit JSON key.
	 */
	private boolean isShownBefore;

	public LBMoments() {
	}

	public LBMoments(int momentId, String itemType, DateTime date) {
		this.date = date;
	}

	public DateTime getDate() {
		return date;
	}

	public void setDate(DateTime date) {
		this.date = date;
	}

	public List<LBDateMoment> getDates() {
		return mDates;
	}

	public void setDates(List<LBDateMoment> mDates) {
		this.mDates = mDates;
	}

	public List<LBMemoMoment> getMemos() {
		return mMemos;
	}

	public void setMemos(List<LBMemoMoment> mMemos) {
		this.mMemos = mMemos;
	}

	public ArrayList<LBPhotoMoment> getPhotos() {
		return mPhotos;
	}

	public void setPhotos(ArrayList<LBPhotoMoment> mPhotos) {
		this.mPhotos = mPhotos;
	}

	public boolean isShownBefore() {
		return isShownBefore;
	}

	public void setShownBefore(boolean isShownBefore) {
		this.isShownBefore = isShownBefore;
	}
	
}

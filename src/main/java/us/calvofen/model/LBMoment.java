package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Map;

import org.joda.time.DateTime;

import us.calvofen.util.LBDateTimeDeserializer;
import us.calvofen.util.LBDateTimeSerializer;

/**
 * A timeline moment: a photo, memo or event ("item_type" Photo, Memo, Event) whose item JSON is
 * kept as a raw map in "data". Header and milestone rows of the timeline are built locally with a
 * name and/or a date and no data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LBMoment {

	@JsonProperty("id")
	private int id;

	@JsonProperty("item_type")
	private String itemType;

	@JsonSerialize(using = LBDateTimeSerializer.class)
	@JsonDeserialize(using = LBDateTimeDeserializer.class)
	@JsonProperty("date")
	private DateTime date;

	@JsonProperty("name")
	private String name;

	@JsonProperty("data")
	private Map<String, Object> data;

	/**
	 * Local only: set once the row's entry animation has finished.
	 */
	@JsonIgnore
	private boolean isShownBefore;

	public LBMoment() {
	}

	public int getId() {
		return id;
	}

	public String getItemType() {
		return itemType;
	}

	public void setItemType(String itemType) {
		this.itemType = itemType;
	}

	public DateTime getDate() {
		return date;
	}

	public void setDate(DateTime date) {
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

	@JsonIgnore
	public boolean isShownBefore() {
		return isShownBefore;
	}

	@JsonIgnore
	public void setShownBefore(boolean isShownBefore) {
		this.isShownBefore = isShownBefore;
	}
}

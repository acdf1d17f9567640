package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.joda.time.DateTime;

import us.calvofen.util.LBDateTimeDeserializer;
import us.calvofen.util.LBDateTimeSerializer;

/**
 * Battery, location and time zone last reported by a user's device. The values stay text, as the
 * server sends them; an empty string counts as unknown for the callers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PartnerStatus {

	@JsonProperty("battery")
	private String battery;

	@JsonProperty("latitude")
	private String latitude;

	@JsonProperty("longitude")
	private String longitude;

	@JsonProperty("timezone")
	private String timezone;

	@JsonProperty("updated_at")
	@JsonDeserialize(using = LBDateTimeDeserializer.class)
	@JsonSerialize(using = LBDateTimeSerializer.class)
	private DateTime updatedAt;

	public PartnerStatus() {
	}

	public String getBattery() {
		return battery;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getTimezone() {
		return timezone;
	}

	public DateTime getUpdatedAt() {
		return updatedAt;
	}
}

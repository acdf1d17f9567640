/*
 * Holds the data for a user's timeline screen as a Jackson-mapped bean, with item counts, account
 * dates, image and photo URLs, the users involved and their messages. The class-level
 * ignoreUnknown setting lets deserialization skip JSON keys that have no matching field instead of
 * failing. Each field's JSON key is fixed by its @JsonProperty, so renaming a Java field does not
 * change the wire format. The accessors only store and return values, with no validation or
 * copying.
 */
package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import org.joda.time.DateTime;

import us.calvofen.util.LBDateTimeDeserializer;
import us.calvofen.util.LBDateTimeSerializer;

/**
 * Contains the fields required for a user's timeline data screen
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LBTimeLineData {

	/**
	 * Every DateTime field here is read and written through LBDateTimeDeserializer and
	 * LBDateTimeSerializer rather than Jackson's default handling, so those two classes define the
	 * accepted text format.
	 */
	@JsonProperty("anniversary")
    @JsonDeserialize(using = LBDateTimeDeserializer.class)
    @JsonSerialize(using = LBDateTimeSerializer.class)
	private DateTime anniversary;
	
	/**
	 * The int counts are primitives, so a key missing from the JSON leaves them at 0, and that
	 * cannot be told apart from a real zero.
	 */
	@JsonProperty("countdowns_count")
	private int countdownsCount;
	
	/**
	 * The wire key is "events_count" but the Java name is datesCount; callers must use
	 * getDatesCount/setDatesCount to reach it.
	 */
	@JsonProperty("events_count")
	private int datesCount;
	
	@JsonProperty("deactivated_at")
	@JsonDeserialize(using = LBDateTimeDeserializer.class)
	@JsonSerialize(using = LBDateTimeSerializer.class)
	private DateTime deactivatedAt;
	
	/**
	 * Primitive int, so it reads as 0 both when the key is absent and when the JSON holds 0.
	 */
	@JsonProperty("deactivated_by")
	private int deactivatedBy;
	
	@JsonProperty("id")
	private int id;
		
	@JsonProperty("image_url")
	private String imageURL;
	
	@JsonProperty("initialized_at")
	@JsonDeserialize(using = LBDateTimeDeserializer.class)
	@JsonSerialize(using = LBDateTimeSerializer.class)
	private DateTime initializedAt;
	
	@JsonProperty("memos_count")
	private int memosCount;
	
	/**
	 * Kept as the raw String from the JSON and not passed through the DateTime deserializer,
	 * unlike the other timestamps, so callers must parse it themselves.
	 */
	@JsonProperty("partner_last_online_at")
	private String partnerLastOnlineAt;
	
	@JsonProperty("photos_count")
	private int photosCount;
	
	@JsonProperty("secret_key")
	private String secretKey;
	
	/**
	 * Null if the key is absent; an empty JSON array gives an empty list.
	 */
	@JsonProperty("users")
	private List<LBUser> users;
	
	@JsonProperty("user_photo_url")
	private String userPhotoUrl;
	
	@JsonProperty("partner_photo_url")
	private String partnerPhotoUrl;
	
	@JsonProperty("messages")
	private List<LBMessage> messages;

	public DateTime getAnniversary() {
		return anniversary;
	}

	public void setAnniversary(DateTime anniversary) {
		this.anniversary = anniversary;
	}

	public int getCountdownsCount() {
		return countdownsCount;
	}

	public void setCountdownsCount(int countdownsCount) {
		this.countdownsCount = countdownsCount;
	}

	public int getDatesCount() {
		return datesCount;
	}

	public void setDatesCount(int datesCount) {
		this.datesCount = datesCount;
	}

	public DateTime getDeactivatedAt() {
		return deactivatedAt;
	}

	public void setDeactivatedAt(DateTime deactivatedAt) {
		this.deactivatedAt = deactivatedAt;
	}

	public int getDeactivatedBy() {
		return deactivatedBy;
	}

	public void setDeactivatedBy(int deactivatedBy) {
		this.deactivatedBy = deactivatedBy;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImageURL() {
		return imageURL;
	}

	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}

	public DateTime getInitializedAt() {
		return initializedAt;
	}

	public void setInitializedAt(DateTime initializedAt) {
		this.initializedAt = initializedAt;
	}

	public int getMemosCount() {
		return memosCount;
	}

	public void setMemosCount(int memosCount) {
		this.memosCount = memosCount;
	}

	public String getPartnerLastOnlineAt() {
		return partnerLastOnlineAt;
	}

	public void setPartnerLastOnlineAt(String partnerLastOnlineAt) {
		this.partnerLastOnlineAt = partnerLastOnlineAt;
	}

	public int getPhotosCount() {
		return photosCount;
	}

	public void setPhotosCount(int photosCount) {
		this.photosCount = photosCount;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	/**
	 * Returns the stored list itself, so changes made by the caller alter this object's state.
	 */
	public List<LBUser> getUsers() {
		return users;
	}

	public void setUsers(List<LBUser> users) {
		this.users = users;
	}

	public String getUserPhotoUrl() {
		return userPhotoUrl;
	}

	public void setUserPhotoUrl(String userPhotoUrl) {
		this.userPhotoUrl = userPhotoUrl;
	}

	public String getPartnerPhotoUrl() {
		return partnerPhotoUrl;
	}

	public void setPartnerPhotoUrl(String partnerPhotoUrl) {
		this.partnerPhotoUrl = partnerPhotoUrl;
	}

	public List<LBMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<LBMessage> messages) {
		this.messages = messages;
	}
}

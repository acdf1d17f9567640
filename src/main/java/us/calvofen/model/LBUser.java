/*
 * Models one user account and profile for JSON binding, with credentials, personal details,
 * partner fields, photos, group membership and a nested profile. On output Jackson applies the
 * property filter registered as "userFilter", so the ObjectMapper used for serialization must
 * supply a FilterProvider with that id. Unknown JSON keys are ignored on input, and
 * confirmPassword is excluded from JSON in both directions. Nested types (LBStatusPhoto, LBGroup,
 * LBProfile) are bound by their own annotations.
 */
package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.joda.time.DateTime;

import us.calvofen.util.LBDateTimeDeserializer;
import us.calvofen.util.LBDateTimeSerializer;

/**
 * Jackson fails to serialize this class unless a FilterProvider defines "userFilter", or the
 * mapper is configured not to fail on unknown filter ids. The filter decides which properties,
 * such as password or authenticationToken, are written.
 */
@JsonFilter("userFilter")
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonRootName("user")
public class LBUser {
	
	/**
	 * Candidate values for the status field; nothing in this class restricts status to these two
	 * strings.
	 */
	public static final String USER_STATUS_CURRENT = "current";
	public static final String USER_STATUS_NEW = "new";
	
	@JsonProperty("id")
	private int id;
	
	@JsonProperty("email")
	private String email;
	
	/**
	 * Bound in both directions like any other field; any exclusion from output relies on the
	 * "userFilter" filter.
	 */
	@JsonProperty("password")
	private String password;
	
	@JsonProperty("name")
	private String name;
	
	@JsonProperty("time_zone")
	private String timeZone;
	
	@JsonProperty("authentication_token")
	private String authenticationToken;
	
	@JsonProperty("partner_nickname")
	private String partnerNickname;
	
	@JsonProperty("partner_email")
	private String partnerEmail;
	
	/**
	 * createdAt, updatedAt and birthdate use the LB DateTime serializer pair, so their text format
	 * is defined there.
	 */
	@JsonProperty("created_at")
	@JsonDeserialize(using = LBDateTimeDeserializer.class)
    @JsonSerialize(using = LBDateTimeSerializer.class)
	private DateTime createdAt;
	
	@JsonProperty("updated_at")
	@JsonDeserialize(using = LBDateTimeDeserializer.class)
	@JsonSerialize(using = LBDateTimeSerializer.class)
	private DateTime updatedAt;
	
	@JsonProperty("birthdate")
	@JsonDeserialize(using = LBDateTimeDeserializer.class)
	@JsonSerialize(using = LBDateTimeSerializer.class)
	private DateTime birthdate;
	
	@JsonProperty("relationship_status")
	private String relationshipStatus;
	
	@JsonProperty("country")
	private String country;
	
	/**
	 * The JSON key is "device_tone" while the Java property is notificationTone.
	 */
	@JsonProperty("device_tone")
	private String notificationTone;
	
	@JsonProperty("status_photo")
	private LBStatusPhoto statusPhoto;
	
	@JsonProperty("partner_photo")
	private LBStatusPhoto partnerPhoto;
	
	/**
	 * A missing "online" key leaves this false, which is the same as an explicit false.
	 */
	@JsonProperty("online")
	private boolean online;
	
	@JsonProperty("is_male")
	private boolean isMale;
	
	/**
	 * Never read from or written to JSON, so it can only be set through setConfirmPassword, for
	 * example by a form.
	 */
	@JsonIgnore
	private String confirmPassword;
	
	/**
	 * Its accessor is named getRemindMoment rather than isRemindMoment.
	 */
	@JsonProperty("remind_moment")
	private boolean remindMoment;
	
	@JsonProperty("language")
	private String language;
	
	@JsonProperty("group")
	private LBGroup group;
	
	/**
	 * Free-form string, compared by callers against USER_STATUS_CURRENT or USER_STATUS_NEW.
	 */
	@JsonProperty("status")
	private String status;
	
	@JsonProperty("public_image_url")
	private String publicImageUrl;
	
	@JsonProperty("public_cover_url")
	private String publicCoverUrl;
	
	@JsonProperty("public_key")
	private String publicKey;
	
	@JsonProperty("mood")
	private String mood;
	
	/**
	 * Bound from the "user_profile" key, not "profile".
	 */
	@JsonProperty("user_profile")
	private LBProfile profile;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	public void setAuthenticationToken(String authenticationToken) {
		this.authenticationToken = authenticationToken;
	}

	public String getPartnerNickname() {
		return partnerNickname;
	}

	public void setPartnerNickname(String partnerNickname) {
		this.partnerNickname = partnerNickname;
	}

	public String getPartnerEmail() {
		return partnerEmail;
	}

	public void setPartnerEmail(String partnerEmail) {
		this.partnerEmail = partnerEmail;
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

	public DateTime getBirthdate() {
		return birthdate;
	}

	public void setBirthdate(DateTime birthdate) {
		this.birthdate = birthdate;
	}

	public String getRelationshipStatus() {
		return relationshipStatus;
	}

	public void setRelationshipStatus(String relationshipStatus) {
		this.relationshipStatus = relationshipStatus;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getNotificationTone() {
		return notificationTone;
	}

	public void setNotificationTone(String notificationTone) {
		this.notificationTone = notificationTone;
	}

	public LBStatusPhoto getStatusPhoto() {
		return statusPhoto;
	}

	public void setStatusPhoto(LBStatusPhoto statusPhoto) {
		this.statusPhoto = statusPhoto;
	}

	public LBStatusPhoto getPartnerPhoto() {
		return partnerPhoto;
	}

	public void setPartnerPhoto(LBStatusPhoto partnerPhoto) {
		this.partnerPhoto = partnerPhoto;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isMale() {
		return isMale;
	}

	public void setMale(boolean isMale) {
		this.isMale = isMale;
	}

	public String getConfirmPassword() {
		return confirmPassword;
	}
	
	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}
	
	public boolean getRemindMoment() {
		return remindMoment;
	}
	
	public void setRemindMoment(boolean remindMoment) {
		this.remindMoment = remindMoment;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public LBGroup getGroup() {
		return group;
	}

	public void setGroup(LBGroup group) {
		this.group = group;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPublicImageUrl() {
		return publicImageUrl;
	}

	public void setPublicImageUrl(String publicImageUrl) {
		this.publicImageUrl = publicImageUrl;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getMood() {
		return mood;
	}

	public void setMood(String mood) {
		this.mood = mood;
	}

	public String getPublicCoverUrl() {
		return publicCoverUrl;
	}

	public void setPublicCoverUrl(String publicCoverUrl) {
		this.publicCoverUrl = publicCoverUrl;
	}

	public LBProfile getProfile() {
		return profile;
	}

	public void setProfile(LBProfile profile) {
		this.profile = profile;
	}
}

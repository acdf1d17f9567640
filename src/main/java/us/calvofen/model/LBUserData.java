/*
 * Bundles a user's data screen in one Jackson-mapped bean, holding the user and partner, their
 * group, an unread count, moment and message lists, and the two photo URLs. Unknown JSON keys are
 * ignored, and every accessor simply stores or returns the reference it is given.
 */
package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Contains the fields required for a user's data screen
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LBUserData {

	/**
	 * Serializing this object writes LBUser values, so the mapper must provide the "userFilter"
	 * filter.
	 */
	@JsonProperty("user")
	private LBUser user;
	
	@JsonProperty("partner")
	private LBUser partner;
	
	@JsonProperty("group")
	private LBGroup group;
	
	/**
	 * Primitive int, so it is 0 both when the key is absent and when the JSON holds 0.
	 */
	@JsonProperty("unread_activities_count")
	private int unreadActivitiesCount;
	
	/**
	 * Null if the key is missing; the getter returns the stored list without copying it.
	 */
	@JsonProperty("moments")
	private List<LBMoment> moments;
	
	@JsonProperty("messages")
	private List<LBMessage> messages;
	
	/**
	 * The photo URLs are kept as separate strings beside the user objects, under the same keys
	 * used in LBTimeLineData.
	 */
	@JsonProperty("user_photo_url")
	private String userPhotoUrl;
	
	@JsonProperty("partner_photo_url")
	private String partnerPhotoUrl;

	public LBUser getUser() {
		return user;
	}

	public void setUser(LBUser user) {
		this.user = user;
	}

	public LBUser getPartner() {
		return partner;
	}

	public void setPartner(LBUser partner) {
		this.partner = partner;
	}

	public LBGroup getGroup() {
		return group;
	}

	public void setGroup(LBGroup group) {
		this.group = group;
	}

	public int getUnreadActivitiesCount() {
		return unreadActivitiesCount;
	}

	public void setUnreadActivitiesCount(int unreadActivitiesCount) {
		this.unreadActivitiesCount = unreadActivitiesCount;
	}

	public List<LBMoment> getMoments() {
		return moments;
	}

	public void setMoments(List<LBMoment> moments) {
		this.moments = moments;
	}

	public List<LBMessage> getMessages() {
		return messages;
	}

	public void setMessages(List<LBMessage> messages) {
		this.messages = messages;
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
}

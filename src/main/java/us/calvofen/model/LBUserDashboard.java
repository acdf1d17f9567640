/*
 * Groups the objects a user's dashboard needs, namely the user, the partner, the current group, a
 * pending invitation and a list of groups, as one Jackson-mapped bean. Unknown keys are ignored,
 * and the "user" root name applies only when the mapper wraps root values.
 */
package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;

/**
 * Contains the fields required for a user's dashboard
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonRootName("user")
public class LBUserDashboard {

	/**
	 * Both user and partner are LBUser, so serializing this object also needs the "userFilter"
	 * filter to be configured.
	 */
	@JsonProperty("user")
	private LBUser user;
	
	@JsonProperty("partner")
	private LBUser partner;
	
	@JsonProperty("group")
	private LBGroup group;
	
	/**
	 * Null when the JSON has no "invitation" key.
	 */
	@JsonProperty("invitation")
	private LBInvitation invitation;
	
	@JsonProperty("groups")
	private List<LBGroup> groups;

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

	public LBInvitation getInvitation() {
		return invitation;
	}

	public void setInvitation(LBInvitation invitation) {
		this.invitation = invitation;
	}

	public List<LBGroup> getGroups() {
		return groups;
	}

	public void setGroups(List<LBGroup> groups) {
		this.groups = groups;
	}
}

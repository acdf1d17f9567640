/*
 * Carries a partner's id, online flag, last-online time and status, bound from JSON with unknown
 * keys ignored.
 */
package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PartnerData {
	
	@JsonProperty("partner_id")
	private int partnerId;
	
	/**
	 * Kept as a String, not a boolean as in LBUser.online, so the value stays exactly as sent.
	 */
	@JsonProperty("partner_is_online")
	private String partnerIsOnline;
	
	/**
	 * An unparsed string, not run through the DateTime deserializer.
	 */
	@JsonProperty("partner_last_online_at")
	private String partnerLastOnlineAt;
	
	/**
	 * The nested PartnerStatus is bound by its own annotations, since the ignoreUnknown setting
	 * here covers only this class.
	 */
	@JsonProperty("partner_status")
	private PartnerStatus partnerStatus;

	public PartnerStatus getPartnerStatus() {
		return partnerStatus;
	}

	public void setPartnerStatus(PartnerStatus partnerStatus) {
		this.partnerStatus = partnerStatus;
	}

	public int getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(int partnerId) {
		this.partnerId = partnerId;
	}

	public String getPartnerIsOnline() {
		return partnerIsOnline;
	}

	public void setPartnerIsOnline(String partnerIsOnline) {
		this.partnerIsOnline = partnerIsOnline;
	}

	public String getPartnerLastOnlineAt() {
		return partnerLastOnlineAt;
	}

	public void setPartnerLastOnlineAt(String partnerLastOnlineAt) {
		this.partnerLastOnlineAt = partnerLastOnlineAt;
	}
}

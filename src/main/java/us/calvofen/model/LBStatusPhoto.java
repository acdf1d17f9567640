package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The status photo nested in a user ("status_photo" / "partner_photo"). Only the thumbnail is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LBStatusPhoto {

	@JsonProperty("thumbnail_url")
	private String thumbnailUrl;

	public LBStatusPhoto() {
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}
}

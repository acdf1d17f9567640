package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One sticker of a set. Only the image URL is kept; it is also what a sticker chat message
 * carries as content.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LBSticker {

	@JsonProperty("image_url")
	private String imageUrl;

	public LBSticker() {
	}

	public String getImageUrl() {
		return imageUrl;
	}
}

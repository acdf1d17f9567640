/*
 * A Jackson bean for one shop entry: each field takes the JSON key named beside it, and unknown
 * keys are skipped. Price and purchase are the only fields with setters, so they are the only
 * values that can change after parsing.
 */
package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A sticker set offered in the shop. A non-empty product id marks a set sold through in-app
 * billing; the price text is filled in from the store inventory.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LBStickerSet {

	@JsonProperty("id")
	private int id;

	@JsonProperty("name")
	private String name;

	@JsonProperty("author")
	private String author;

	@JsonProperty("description")
	private String description;

	/**
	 * The price is kept as text, so it can hold a formatted store price rather than a bare number.
	 */
	@JsonProperty("price")
	private String price;

	@JsonProperty("product_id")
	private String productId;

	@JsonProperty("preview_image_url")
	private String previewImageUrl;

	@JsonProperty("icon_selected_url")
	private String iconSelectedUrl;

	@JsonProperty("icon_non_selected_url")
	private String iconNonSelectedUrl;

	/**
	 * A missing free or purchase key leaves the flag false, the primitive default.
	 */
	@JsonProperty("free")
	private boolean free;

	@JsonProperty("purchase")
	private boolean purchase;

	public LBStickerSet() {
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getAuthor() {
		return author;
	}

	public String getDescription() {
		return description;
	}

	public String getPrice() {
		return price;
	}

	/**
	 * Overwrites the value parsed from JSON; getPrice returns whatever was set last.
	 */
	public void setPrice(String price) {
		this.price = price;
	}

	public String getProductId() {
		return productId;
	}

	public String getPreviewImageUrl() {
		return previewImageUrl;
	}

	public String getIconSelectedUrl() {
		return iconSelectedUrl;
	}

	public String getIconNonSelectedUrl() {
		return iconNonSelectedUrl;
	}

	public boolean isFree() {
		return free;
	}

	public boolean isPurchase() {
		return purchase;
	}

	public void setPurchase(boolean purchase) {
		this.purchase = purchase;
	}
}

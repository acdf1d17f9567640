/*
 * Describes one recommended app: name, company, description, store link, priority, published flag,
 * icon and four preview image URLs. It is filled three ways: Jackson binds it through the
 * @JsonProperty keys, JSONInstantiate reads an org.json row by hand, and the Parcelable methods
 * carry it between Android components. published is stored as an int; setPublished maps a boolean
 * to 1 or 0, and there is no getter for it.
 */
package us.calvofen.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONObject;

import us.calvofen.util.LBLog;

/**
 * Keys not declared here are skipped instead of failing Jackson binding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LBRecommendAPP implements Parcelable, AdapterTypeItem {

	private static final String TAG = "LBRecommendAPP";
    /**
     * Rebuilds instances through LBRecommendAPP(Parcel), so readFromParcel has to follow the write
     * order exactly.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public LBRecommendAPP createFromParcel(Parcel in) {
            return new LBRecommendAPP(in);
        }

        public LBRecommendAPP[] newArray(int size) {
            return new LBRecommendAPP[size];
        }
    };
    
	@JsonProperty("id")
	private int id;
	
	@JsonProperty("name")
	private String name;
	
	@JsonProperty("code_name")
	private String codeName;
	
	@JsonProperty("company_name")
	private String companyName;

	@JsonProperty("description")
	private String description;
	
	@JsonProperty("google_play_url")
	private String googlePlayUrl;

	@JsonProperty("priority")
	private int priority;

	/**
	 * Holds 1 for published and 0 otherwise when set through setPublished.
	 */
	@JsonProperty("published")
	private int published;
	
	@JsonProperty("icon_image_url")
	private String iconImageUrl;
	
	@JsonProperty("android_preview_image_1_url")
	private String previewImage1Url;
	
	@JsonProperty("android_preview_image_2_url")
	private String previewImage2Url;
	
	@JsonProperty("android_preview_image_3_url")
	private String previewImage3Url;
	
	@JsonProperty("android_preview_image_4_url")
	private String previewImage4Url;

	public LBRecommendAPP() {
		super();
	}

	public LBRecommendAPP(Parcel in) {
		readFromParcel( in );
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The order is id, five strings, priority, published, then the five image URLs. A new field
	 * must go in at the same position here and in writeToParcel.
	 */
	public void readFromParcel(Parcel in) {
		id = in.readInt();
		name = in.readString();
		codeName = in.readString();
		companyName = in.readString();
		description = in.readString();
		googlePlayUrl = in.readString();
		priority = in.readInt();
		published = in.readInt();
		iconImageUrl = in.readString();
		previewImage1Url = in.readString();
		previewImage2Url = in.readString();
		previewImage3Url = in.readString();
		previewImage4Url = in.readString();
	}

	/**
	 * Null strings are allowed, because Parcel.writeString keeps a null and readString returns it
	 * as null.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(id);
		out.writeString(name);
		out.writeString(codeName);
		out.writeString(companyName);
		out.writeString(description);
		out.writeString(googlePlayUrl);
		out.writeInt(priority);
		out.writeInt(published);
		out.writeString(iconImageUrl);
		out.writeString(previewImage1Url);
		out.writeString(previewImage2Url);
		out.writeString(previewImage3Url);
		out.writeString(previewImage4Url);
	}
	
    /**
     * A key that is missing or JSON null gives 0, false or null. Any exception, such as a value
     * that getInt or getBoolean cannot convert, is logged and the method returns null rather than
     * a partly filled object.
     */
    public static LBRecommendAPP JSONInstantiate(JSONObject row) {
    	LBLog.v(TAG, row.toString());
        LBRecommendAPP recommendApp = null;
        try {
        	recommendApp = new LBRecommendAPP();
        	
        	recommendApp.setId(row.isNull("id") ? 0 : row.getInt("id"));
        	recommendApp.setName(row.isNull("name") ? null : row.getString("name"));
        	recommendApp.setCodeName(row.isNull("code_name") ? null : row.getString("code_name"));
        	recommendApp.setCompanyName(row.isNull("company_name") ? null : row.getString("company_name"));
        	recommendApp.setDescription(row.isNull("description") ? null : row.getString("description"));
        	recommendApp.setGooglePlayUrl(row.isNull("google_play_url") ? null : row.getString("google_play_url"));
        	recommendApp.setPriority(row.isNull("priority") ? 0 : row.getInt("priority"));
        	// getBoolean accepts true/false or the strings "true"/"false", and setPublished stores
        	// the result as 1 or 0. A numeric 1 here makes getBoolean throw, and the whole row
        	// becomes null.
        	recommendApp.setPublished(row.isNull("published") ? false : row.getBoolean("published"));
        	recommendApp.setIconImageUrl(row.isNull("icon_image_url") ? null : row.getString("icon_image_url"));
        	recommendApp.setPreviewImage1Url(row.isNull("android_preview_image_1_url") ? null : row.getString("android_preview_image_1_url"));
        	recommendApp.setPreviewImage2Url(row.isNull("android_preview_image_2_url") ? null : row.getString("android_preview_image_2_url"));
        	recommendApp.setPreviewImage3Url(row.isNull("android_preview_image_3_url") ? null : row.getString("android_preview_image_3_url"));
        	recommendApp.setPreviewImage4Url(row.isNull("android_preview_image_4_url") ? null : row.getString("android_preview_image_4_url"));
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            recommendApp = null;
        }
        return recommendApp;
    }
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCodeName() {
		return codeName;
	}
	public void setCodeName(String codeName) {
		this.codeName = codeName;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getGooglePlayUrl() {
		return googlePlayUrl;
	}
	public void setGooglePlayUrl(String googlePlayUrl) {
		this.googlePlayUrl = googlePlayUrl;
	}
	public String getIconImageUrl() {
		return iconImageUrl;
	}
	public void setIconImageUrl(String iconImageUrl) {
		this.iconImageUrl = iconImageUrl;
	}
	public String getPreviewImage1Url() {
		return previewImage1Url;
	}
	public void setPreviewImage1Url(String previewImage1Url) {
		this.previewImage1Url = previewImage1Url;
	}
	public String getPreviewImage2Url() {
		return previewImage2Url;
	}
	public void setPreviewImage2Url(String previewImage2Url) {
		this.previewImage2Url = previewImage2Url;
	}
	public String getPreviewImage3Url() {
		return previewImage3Url;
	}
	public void setPreviewImage3Url(String previewImage3Url) {
		this.previewImage3Url = previewImage3Url;
	}
	public String getPreviewImage4Url() {
		return previewImage4Url;
	}
	public void setPreviewImage4Url(String previewImage4Url) {
		this.previewImage4Url = previewImage4Url;
	}
	/**
	 * The priority is stored as given, and nothing in this class sorts apps by it.
	 */
	public int getPriority() {
		return priority;
	}
	public void setPriority(int priority) {
		this.priority = priority;
	}
	/**
	 * Outside Jackson and parcels, this is the only way to change published; the int field holds 1
	 * for true and 0 for false.
	 */
	public void setPublished(boolean published) {
		this.published = published ? 1 : 0;
	}   
}

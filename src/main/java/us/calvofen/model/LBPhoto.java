/*
 * Holds one photo's server data (id, URLs, dates, caption, place, coordinates, moment, comment
 * count, owner) plus upload state, and converts it between forms: org.json rows through
 * JSONInstantiate, plain maps through getMap and deserialize, Android Parcels through
 * writeToParcel and readFromParcel, and other instances through the copy constructor and
 * mapObject. Dates are Joda DateTime values and travel through parcels as their ISO strings. The
 * upload fields and imageTempKey never enter a parcel or map, so they live only on the instance
 * that set them.
 */
package us.calvofen.model;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import us.calvofen.util.ActivityHandlerData;

public class LBPhoto implements Parcelable, AdapterTypeItem {

	private static final String TAG = "LBPhoto";
    /**
     * Rebuilds instances through LBPhoto(Parcel), so readFromParcel must read fields in exactly
     * the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public LBPhoto createFromParcel(Parcel in) {
            return new LBPhoto(in);
        }

        public LBPhoto[] newArray(int size) {
            return new LBPhoto[size];
        }
    };
	
	protected int mId;
    protected String thumbnailURL;
    protected String imageURL;
    private DateTime dateTime;
    private String place;
    private String caption;
    private double longitude;
    private double latitude;
    private int momentId;
    private int commentsCount;
    private DateTime createdAt;
    private String userId;
    
    // for upload
    private boolean isMoment;
    /**
     * Filled from the JSON key image_temp_key and kept by the copy constructor, but never written
     * to a parcel or map.
     */
    private String imageTempKey;
    private AsyncTask uploadAsyncTask;
    private ActivityHandlerData dataObj;
    /**
     * Boxed, unlike the other flags, so it can also be null.
     */
    private Boolean uploadResult;
    
    // for upload task
    private int progress;
    
	/**
	 * Joda parses dateTimeStr as an ISO-8601 string, and a null string falls back to the current
	 * time, so dateTime is never null after this constructor.
	 */
	public LBPhoto(int id, String thumbnailURL, String imageURL, String dateTimeStr) {
		this.mId = id;
		this.thumbnailURL = thumbnailURL;
		this.imageURL = imageURL;
		
		if(dateTimeStr != null) {
			this.dateTime = new DateTime(dateTimeStr);
		} else {
			this.dateTime = new DateTime();
		}
	}
	
	/**
	 * Only the two URLs are set; mId stays 0 and dateTime stays null.
	 */
	public LBPhoto(String previewURL, String url) {
		super();
		this.thumbnailURL = previewURL;
		this.imageURL = url;
	}
	
	public LBPhoto() {
		
	}
	
	/**
	 * Copies every field except the upload state. The date is wrapped in a new DateTime, and a
	 * null source date becomes the current time because Joda treats a null instant as now;
	 * createdAt is shared by reference, and DateTime is immutable.
	 */
	public LBPhoto(LBPhoto photo) {
		this.mId = photo.getId();
		this.thumbnailURL = photo.getThumbnailURL();
		this.imageURL = photo.getImageURL();
		this.dateTime = new DateTime(photo.getDateTime());
		
		setCaption(photo.getCaption());
		setPlace(photo.getPlace());
		setImageTempKey(photo.getImageTempKey());
		setLongitude(photo.getLongitude());
		setLatitude(photo.getLatitude());
		setMomentId(photo.getMomentId());
		setCommentsCount(photo.getCommentsCount());
		setUserId(photo.getUserId());
		setCreatedAt(photo.getCreatedAt());

	}
	
	/**
	 * Builds a pending upload: no id or URLs yet, only the caption, the upload handles and a date
	 * parsed the same way as in the first constructor.
	 */
	public LBPhoto(String dateTimeStr, Boolean isMoment, String caption, ActivityHandlerData dataObj, 
			AsyncTask uploadAsyncTask, Boolean uploadResult) {
		this.isMoment = isMoment;
		this.caption = caption;
		this.dataObj = dataObj;
		this.uploadAsyncTask = uploadAsyncTask;
		this.uploadResult = uploadResult;
		
		if(dateTimeStr != null) {
			this.dateTime = new DateTime(dateTimeStr);
		} else {
			this.dateTime = new DateTime();
		}
	}

	public LBPhoto(Parcel in) {
		readFromParcel(in);
	}
	
    /**
     * Each key is read only when present and not JSON null, so missing keys leave id 0,
     * comments_count 0 and coordinates 0.0, and a missing date becomes the current time through
     * the constructor. Any exception, such as a malformed date or a non-numeric moment_id, is
     * logged and the method returns null rather than a half-filled photo.
     */
    public static LBPhoto JSONInstantiate(JSONObject row) {
        LBPhoto photo = null;
    
        try {

            int photoId = 0;
            if(!row.isNull("id")) photoId = row.getInt("id");
            String imageTempKey = null;
            if(!row.isNull("image_temp_key")) imageTempKey= row.getString("image_temp_key");
            String thumbnail = null;
            if(!row.isNull("thumbnail_url")) thumbnail = row.getString("thumbnail_url");
            String imageURL = null;
            if(!row.isNull("image_url")) imageURL = row.getString("image_url");
            String dateStr = null;
            if(!row.isNull("date")) dateStr = row.getString("date");
            String caption = null;
            if(!row.isNull("caption")) caption = row.getString("caption");
            String place = null;
            if(!row.isNull("place")) place = row.getString("place");
            photo = new LBPhoto(photoId, thumbnail, imageURL, dateStr);
            photo.setCaption(caption);
            photo.setPlace(place);
            photo.setImageTempKey(imageTempKey);
            if(!row.isNull("longitude")) photo.setLongitude(row.getDouble("longitude"));
            if(!row.isNull("latitude")) photo.setLatitude(row.getDouble("latitude"));
            // getString turns a JSON number into its text, so both 42 and "42" end up as moment id
            // 42.
            if(!row.isNull("moment_id")) photo.setMomentId(Integer.valueOf(row.getString("moment_id")));
            int count = 0;
            if(!row.isNull("comments_count")) count = row.getInt("comments_count");
            photo.setCommentsCount(count); 
            if(!row.isNull("user_id")) photo.setUserId(row.getString("user_id"));
            if(!row.isNull("created_at")) {
            	String createdAtString = row.getString("created_at");
            	photo.setCreatedAt(new DateTime(createdAtString));
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
            photo = null;
        }
        return photo;
    }
    
    /**
     * Invalid JSON is logged and gives null, as does any object the row overload rejects.
     */
    public static LBPhoto JSONInstantiate(String purchaseInfo) {
        LBPhoto photo = null;
        try {
            JSONObject row = new JSONObject(purchaseInfo);
            photo = JSONInstantiate(row);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        return photo;
    }
    
    public static ArrayList<LBPhoto> JSONInstantiateMulti(String photos) {
        ArrayList<LBPhoto> photoArray = new ArrayList<LBPhoto>();
        try {
            // Each slash is escaped to \/ before parsing; inside JSON strings that escape reads
            // back as a plain slash, so URL values come out unchanged.
            photos = photos.replace( "/", "\\/" );
            // Getting Array of Images
            JSONArray rowArray = new JSONArray(photos);
            // A row that fails to convert is added as null, so callers can get null entries; if
            // the array itself fails to parse, the list comes back empty, or partly filled if a
            // later element is not an object.
            for(int i=0; i<rowArray.length(); i++) {
                    JSONObject row = rowArray.getJSONObject(i);
                    photoArray.add(JSONInstantiate(row));
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        return photoArray;
    }
    
    /**
     * Values keep their Java types: id, moment_id and comments_count are Integer, and created_at
     * is a DateTime or null. Thumbnail, date and coordinates are not included.
     */
    public static Map<String, Object> getMap(LBPhoto item) {
        
    	Map<String, Object> map = new HashMap<String, Object>();
    	
        map.put("id", item.getId());
        map.put("moment_id", item.getMomentId());
        map.put("comments_count", item.getCommentsCount());
        map.put("user_id", item.getUserId());
        map.put("created_at", item.getCreatedAt());
        map.put("caption", item.getCaption());
        map.put("place", item.getPlace());
        map.put("image_url", item.getImageURL());
        
        return map;
    }
    
    /**
     * Requires id as an Integer and, when present, moment_id as an Integer; longitude, latitude
     * and comments_count must be strings and are parsed here, so "2" becomes 2. Missing numbers
     * default to 0, and a missing date leaves dateTime null, unlike the constructors.
     */
    public static LBPhoto deserialize(Map<String, Object> data) {
		LBPhoto photo = new LBPhoto();

		photo.setId((Integer) data.get("id"));
		
		photo.setThumbnailURL(data.get("thumbnail_url") == null ? null : (String) data.get("thumbnail_url"));
		photo.setImageURL(data.get("image_url") == null ? null : (String) data.get("image_url"));
		
		String dateTime = data.get("date") == null ? null : (String) data.get("date");
		if(dateTime != null)
			photo.setDateTime(new DateTime(dateTime));

		photo.setCaption(data.get("caption") == null ? null : (String) data.get("caption"));
		
		photo.setLongitude(data.get("longitude") == null ? 0 : Double.valueOf((String) data.get("longitude")));
        photo.setLatitude(data.get("latitude") == null ? 0 : Double.valueOf((String) data.get("latitude")));
		
		photo.setMomentId(data.get("moment_id") == null ? 0 : (Integer) data.get("moment_id"));
		
		photo.setCommentsCount(data.get("comments_count") == null ? 0 : Integer.valueOf((String) data.get("comments_count"))); 
		
		return photo;
	}
    
    /**
     * Overwrites only the display fields, keeping mId, userId, createdAt, imageTempKey and upload
     * state; dateTime is taken by reference.
     */
    public void mapObject(LBPhoto in) {
    	this.thumbnailURL = in.getThumbnailURL();
    	this.imageURL = in.getImageURL();
    	this.dateTime = in.getDateTime();
    	this.place = in.getPlace();
    	this.caption = in.getCaption();
    	this.longitude = in.getLongitude();
    	this.latitude = in.getLatitude();
    	this.momentId = in.getMomentId();
    	this.commentsCount = in.getCommentsCount();
    }
	
	public int describeContents() {
		return 0;
	}

	/**
	 * A null date string leaves dateTime as it was, which is null on a fresh instance. A null
	 * createdAt becomes the current time, so after a round trip createdAt is never null.
	 */
	public void readFromParcel(Parcel in) {
		mId = in.readInt();
		thumbnailURL = in.readString();
		imageURL = in.readString();
		place = in.readString();
		caption = in.readString();
		longitude = in.readDouble();
		latitude = in.readDouble();
		momentId = in.readInt();
		String tempDateTime = in.readString();
		if(tempDateTime != null)
			dateTime = new DateTime(tempDateTime);
		
		commentsCount = in.readInt();
		userId = in.readString();
		
		String tempCreatedAt = in.readString();
		if(tempCreatedAt != null)
			createdAt = new DateTime(tempCreatedAt);
		else
			createdAt = new DateTime();
	}

	/**
	 * Writes each date as its ISO string or as null, which readFromParcel checks before parsing.
	 */
	public void writeToParcel(Parcel out, int flags) {
	    out.writeInt(mId);
	    out.writeString(thumbnailURL);
	    out.writeString(imageURL);
	    out.writeString(place);
	    out.writeString(caption);
	    out.writeDouble(longitude);
	    out.writeDouble(latitude);
	    out.writeInt(momentId);
	    
	    if(dateTime != null) 
	    	out.writeString(dateTime.toString());
	    else 
	    	out.writeString(null);
	    
	    out.writeInt(commentsCount);
	    out.writeString(userId);
	    if(createdAt != null) 
	    	out.writeString(createdAt.toString());
	    else
	    	out.writeString(null);
	}
    
    public int getId() {
        return mId;
    }
    public void setId(int mId) {
        this.mId = mId;
    }
    
    /**
     * Reads and writes the same field as getId and setId.
     */
    public int getmId() {
		return mId;
	}

	public void setmId(int mId) {
		this.mId = mId;
	}
	public String getPlace() {
	    return place;
	}
	public void setPlace(String place) {
	    this.place = place;
	}

	public int getMomentId() {
	    return momentId;
	}
	public void setMomentId(int momentId) {
	    this.momentId = momentId;
	}

	public double getLatitude() {
	    return latitude;
	}
	public void setLatitude(double latitude) {
	    this.latitude = latitude;
	}

	public double getLongitude() {
	    return longitude;
	}
	public void setLongitude(double longitude) {
	    this.longitude = longitude;
	}

	public String getCaption() {
	    return caption;
	}
	public void setCaption(String caption) {
	    this.caption = caption;
	}

    public DateTime getDateTime() {
        return dateTime;
    }

    public void setDateTime(DateTime dateTime) {
        this.dateTime = dateTime;
    }
    
	public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public String getImageURL() {
        return imageURL;
    }


    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public int getCommentsCount() {
		return commentsCount;
	}

	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
	}
	
	/**
	 * Compares mId alone, so two unsaved photos that both have id 0 count as equal.
	 */
	@Override
	public boolean equals(Object o) {
		LBPhoto otherPhoto = (LBPhoto) o;
		
		if(mId == otherPhoto.getId()) {
			return true;
		} else {
			return false;
		}
	}

	public DateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(DateTime createdAt) {
        this.createdAt = createdAt;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getImageTempKey() {
		return imageTempKey;
	}

	public void setImageTempKey(String imageTempKey) {
		this.imageTempKey = imageTempKey;
	}

	public boolean getIsMoment() {
		return isMoment;
	}

	public void setIsMoment(boolean isMoment) {
		this.isMoment = isMoment;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public ActivityHandlerData getDataObj() {
		return dataObj;
	}

	public void setDataObj(ActivityHandlerData dataObj) {
		this.dataObj = dataObj;
	}

	public AsyncTask getUploadAsyncTask() {
		return uploadAsyncTask;
	}

	public void setUploadAsyncTask(AsyncTask uploadAsyncTask) {
		this.uploadAsyncTask = uploadAsyncTask;
	}

	public Boolean getUploadResult() {
		return uploadResult;
	}

	public void setUploadResult(Boolean uploadResult) {
		this.uploadResult = uploadResult;
	}
}

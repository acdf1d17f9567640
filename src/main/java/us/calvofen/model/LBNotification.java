/*
 * A notification built by hand from an org.json row rather than through Jackson binding. The
 * constructor reads each field in turn, and any exception is logged and swallowed. Fields read
 * before the failure keep their values, and the rest stay at their defaults. The "data" object is
 * kept twice: as a map parsed by Jackson, and as its raw JSON text.
 */
package us.calvofen.model;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONObject;

import us.calvofen.util.LBLog;

public class LBNotification {

	private static final String TAG = "LBNotification";
	
	public static final String ACTION_TYPE_CREATE = "create";
	public static final String ACTION_TYPE_UPDATE = "update";
	
	
	public static final String ITEM_TYPE_MEMO = "Memo";
	public static final String ITEM_TYPE_LIST_ITEM = "ListItem";
	public static final String ITEM_TYPE_LIST = "List";
	public static final String ITEM_TYPE_COUPON_COMMENT = "Coupon_Comment";
	public static final String ITEM_TYPE_SCRATCHCARD= "Coupon";
	public static final String ITEM_TYPE_PHOTO_COMMENT = "Photo_Comment";
	public static final String ITEM_TYPE_MEMO_COMMENT = "Memo_Comment";
	public static final String ITEM_TYPE_PHOTO = "Photo";
	public static final String ITEM_TYPE_DATE_COMMENT = "Event_Comment";
	public static final String ITEM_TYPE_DATE = "Event";
	public static final String ITEM_TYPE_STATUS_PHOTO = "StatusPhoto";
	public static final String ITEM_TYPE_MOMENT = "Moment";
	public static final String ITEM_TYPE_USER = "User";
	/**
	 * The four-letter text "null", not a null reference.
	 */
	public static final String ITEM_TYPE_DEFAULT = "null";
	
	private DateTime createDate;
	private boolean pushed;
	private String userId;
	private int itemId;
	private int id;
	private String itemType;
	private String action;
	private String dataString;
	private String timeAgo;
	private Map<String,Object> data;
	
	/**
	 * Order matters here. If "item_id" is missing, getInt throws after id is set, so id holds its
	 * value while itemId stays 0 and itemType, data and dataString stay null.
	 */
	public LBNotification(JSONObject row) {
		LBLog.v(TAG,"row ="+ row.toString());
		try{
			this.action = row.getString("action");
			// isNull is true for both an absent key and a JSON null, so either case leaves
			// createDate null instead of aborting.
			if(!row.isNull("created_at")){
				this.createDate = new DateTime(row.getString("created_at"));
			}
			
			this.id = row.getInt("id");
			this.itemId = row.getInt("item_id");
			this.itemType = row.getString("item_type");
			this.pushed = row.getBoolean("pushed");
			this.timeAgo = row.getString("time_ago");
			// optString returns an empty string when the key is absent. Apart from created_at,
			// this is the only key that may be missing without ending the parse.
			this.userId = row.optString("user_id");
			ObjectMapper mapper = new ObjectMapper();

			TypeReference<HashMap<String,Object>> typeRef 
					= new TypeReference<HashMap<String,Object>>() {};
			// Jackson turns the nested object's text into a HashMap, with nested objects becoming
			// maps and arrays becoming lists.
			data = mapper.readValue(row.getJSONObject("data").toString(), typeRef); 
			LBLog.v(TAG,"data ="+ row.getJSONObject("data").toString());
			// Set only after the map parse succeeds, so a bad data object leaves both data and
			// dataString null.
			this.setDataString(row.getJSONObject("data").toString());
		}catch(Exception e){
			LBLog.e(TAG, "LBNotification",e);
		}
	}
	


	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public DateTime getCreateDate() {
		return createDate;
	}

	public void setCreateDate(DateTime createDate) {
		this.createDate = createDate;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public boolean isPushed() {
		return pushed;
	}

	public void setPushed(boolean pushed) {
		this.pushed = pushed;
	}

	public String getTimeAgo() {
		return timeAgo;
	}

	public void setTimeAgo(String timeAgo) {
		this.timeAgo = timeAgo;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}
	
	/**
	 * Equality looks only at the id. Two notifications with the same id but different content
	 * count as equal, for example in list contains or remove.
	 */
	@Override
	public boolean equals(Object another){
		LBNotification o = (LBNotification) another;
		return this.id == o.getId();
	}



	public String getItemType() {
		return itemType;
	}



	public void setItemType(String itemType) {
		this.itemType = itemType;
	}



	public String getDataString() {
		return dataString;
	}



	public void setDataString(String dataString) {
		this.dataString = dataString;
	}
}

/*
 * Thin wrappers over FlurryAgent.logEvent. One logs a bare event name. The others attach a
 * one-entry map under a fixed key (data, origin, batch or app), or a three-entry map of timeline,
 * album and origin.
 */
package us.calvofen.util;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryLog {
	private static final String TAG = "FlurryLog";
	
	public static void logEvent(String eventName){
		FlurryAgent.logEvent(eventName);
	}
	
	/**
	 * Builds a fresh HashMap on each call. A null param is kept as a null value, because HashMap
	 * allows null values.
	 */
	public static void logEventWithDataParam(String eventName, String param) {
	      Map<String, String> dataParams = new HashMap< String, String>();
	      dataParams.put("data", param);
	      FlurryAgent.logEvent(eventName, dataParams); 
	   }
	
	public static void logEventWithOriginParam(String eventName, String param) {
	      Map<String, String> dataParams = new HashMap< String, String>();
	      dataParams.put("origin", param);
	      FlurryAgent.logEvent(eventName, dataParams); 
	   }
	
	public static void logEventWithBatchParam(String eventName, String param) {
	      Map<String, String> dataParams = new HashMap< String, String>();
	      dataParams.put("batch", param);
	      FlurryAgent.logEvent(eventName, dataParams); 
	   }
	
	/**
	 * The values are put in as given. A HashMap keeps no insertion order, so the three keys have
	 * no fixed sequence.
	 */
	public static void logEventWithTimeLineAndAlbumParamAndOriginParam(String eventName, String timeline,String album, String origin) {
	      Map<String, String> dataParams = new HashMap< String, String>();
	      dataParams.put("timeline", timeline);
	      dataParams.put("album", album);
	      dataParams.put("origin", origin);
	      FlurryAgent.logEvent(eventName, dataParams); 
	   }
	
	public static void logEventWithAPPParam(String eventName, String param) {
	      Map<String, String> dataParams = new HashMap< String, String>();
	      dataParams.put("app", param);
	      FlurryAgent.logEvent(eventName, dataParams); 
	   }


}

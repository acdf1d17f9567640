package us.calvofen.util;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Each helper wraps FlurryAgent.logEvent and differs only in the parameter keys it uses.
 */
public class FlurryLog {
	private static final String TAG = "FlurryLog";
	
	public static void logEvent(String flurrylog){
		FlurryAgent.logEvent(flurrylog);
	}
	
	/**
	 * Sends a one-entry map under "data"; param is put in as given, even when null.
	 */
	public static void logEventWithDataParam(String flurrylog, String param) {
	      Map<String, String> dataParams = new HashMap< String, String>();
	      dataParams.put("data", param);
	      FlurryAgent.logEvent(flurrylog, dataParams); 
	   }
	
	public static void logEventWithOriginParam(String flurrylog, String param) {
	      Map<String, String> dataParams = new HashMap< String, String>();
	      dataParams.put("origin", param);
	      FlurryAgent.logEvent(flurrylog, dataParams); 
	   }
	
	public static void logEventWithBatchParam(String flurrylog, String param) {
	      Map<String, String> dataParams = new HashMap< String, String>();
	      dataParams.put("batch", param);
	      FlurryAgent.logEvent(flurrylog, dataParams); 
	   }
	
	/**
	 * param1, param2 and param3 go to timeline, album and origin, in that order.
	 */
	public static void logEventWithTimeLineAndAlbumParamAndOriginParam(String flurrylog, String param1,String param2, String param3) {
	      Map<String, String> dataParams = new HashMap< String, String>();
	      dataParams.put("timeline", param1);
	      dataParams.put("album", param2);
	      dataParams.put("origin", param3);
	      FlurryAgent.logEvent(flurrylog, dataParams); 
	   }
	
	public static void logEventWithAPPParam(String flurrylog, String param) {
	      Map<String, String> dataParams = new HashMap< String, String>();
	      dataParams.put("app", param);
	      FlurryAgent.logEvent(flurrylog, dataParams); 
	   }


}

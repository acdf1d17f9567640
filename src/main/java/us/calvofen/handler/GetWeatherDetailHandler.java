/*
 * Turns a JSON weather reply into three strings for a caller-supplied callback. The base class
 * logs each outcome. On success, processResponse reads the first "weather" entry's "main" and
 * "icon" values and "main.temp", then calls onComplete. A transport failure or a malformed body
 * calls onFailed.
 */
package us.calvofen.handler;

import org.json.JSONException;
import org.json.JSONObject;

import us.calvofen.LBActivity;
import us.calvofen.util.LBLog;

public class GetWeatherDetailHandler extends LBAsyncHttpResponseHandler {
	private static final String TAG = "GetWeatherDetailHandler";
    public interface GetWeatherDetailCallback {
        public void onComplete(String weather, String weatherIcon, String temperature);
        public void onFailed();
    }
    /**
     * Receives onComplete or onFailed for each reply, except for a null body, which fires neither.
     */
    private GetWeatherDetailCallback callback;
    
    public GetWeatherDetailHandler(LBActivity act, GetWeatherDetailCallback callback) {
        super(act);
        this.callback = callback;
    }

    @Override
    public void onSuccess(int statusCode, String response) {
    	super.onSuccess(statusCode, response, TAG);
        
        processResponse(response);
    }

    @Override
    public void onFailure(Throwable error, String content) {
        super.onFailure(error, content, TAG);
        
        callback.onFailed();
    }
    private void processResponse(String response) {
    	if (response != null) {
    		try {
	        	JSONObject resultObj = new JSONObject(response);
	        	// Only index 0 is read; an empty or missing "weather" array throws JSONException
	        	// and ends in onFailed.
	        	JSONObject mainWeather = resultObj.getJSONArray("weather").getJSONObject(0);
	        	String condition = mainWeather.getString("main");
	        	String icon = mainWeather.getString("icon");
	        	String temperature = resultObj.getJSONObject("main").getString("temp");
	        	this.callback.onComplete(condition, icon, temperature);
    		}
    		catch (JSONException e) {
    			LBLog.e(TAG, "onSuccess", e);
    			this.callback.onFailed();
    		}
    	}
    }
}

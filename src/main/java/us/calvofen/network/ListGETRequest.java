package us.calvofen.network;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBList;
import us.calvofen.util.LBLog;

/**
 * Fetches one list and passes the parsed LBList to the callback.
 */
public class ListGETRequest extends NetworkRequestFactory {

	private static final String TAG = "ListGETRequest";
	
	/**
	 * The callback to define what the calling class should do when the retrieval
	 * is either successfull or has failed
	 */
	private ListGETRequestCallback callback;
	
	public ListGETRequest(Context context, LBProgressDialog dialog, ListGETRequestCallback callbackIn) {
		super(context, dialog, true);
		
		callback = callbackIn;
	}

	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
				
		return getHttpGet(url);
	}

	@Override
	public void parseResponseFromServer(String result) {
    		if(result != null) {
        		// If parsing fails, onFailed is called instead of onComplete.
        		LBList theResult = new LBList();
        		
        		try {
        			ObjectMapper mapper = new ObjectMapper();
        			mapper.registerModule( new JodaModule());
        			// Unknown JSON fields are skipped so that new server fields do not break the
        			// parse.
        			mapper.configure( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        			theResult = mapper.readValue(result, LBList.class);
        		
        		}
        		catch (Exception e) {
        			LBLog.e(TAG, e.toString());
        			if (callback != null) {
        				callback.onFailed();
        			}
        			return;
        		}
        		
        		if (callback != null) {
        			callback.onComplete(theResult);
        		} 
        		
        		
        	} 
        	else {
        		// A null result also reaches onFailed.
        		if (callback != null) {
        			callback.onFailed();
        		}
        	}
		
	}

	@Override
	public void additionalExceptionHandling(int codeRespuesta) {
		// Error response codes end in onFailed.
		if (callback != null) {
			callback.onFailed();
		}
	}
	
	/**
	 * The interface that client classes have to implement to know what to do
	 * when the operation has completed or failed
	 */
    public interface ListGETRequestCallback {  
    	/**
    	 * The method that will be called on success if was assigned to this NetworkRequestFactory
    	 * @param result The result of the retrieval (which is the List)
    	 */
        public void onComplete(LBList result);  
        
    	/**
    	 * The method that will be called on failure if was assigned to this NetworkRequestFactory
    	 */
        public void onFailed(); 
    }
	
}

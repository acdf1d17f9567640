package us.calvofen.network;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBListItem;
import us.calvofen.util.LBLog;

/**
 * Fetches one list item and passes the parsed LBListItem to the callback.
 */
public class ListItemGETRequest extends NetworkRequestFactory {

	private static final String TAG = "ListItemGETRequest";
	
	/**
	 * The callback to define what the calling class should do when the retrieval
	 * is either successfull or has failed
	 */
	private ListItemGETRequestCallback callback;
	
	public ListItemGETRequest(Context context, LBProgressDialog dialog, ListItemGETRequestCallback callbackIn) {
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
        		// When the body cannot be parsed, onFailed is called instead of onComplete.
        		LBListItem theResult = new LBListItem();
        		
        		try {
        			ObjectMapper mapper = new ObjectMapper();
        			mapper.registerModule( new JodaModule());
        			// Unknown fields in the reply do not fail the parse.
        			mapper.configure( DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        			theResult = mapper.readValue(result, LBListItem.class);
        		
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
    public interface ListItemGETRequestCallback {  
    	/**
    	 * The method that will be called on success if was assigned to this NetworkRequestFactory
    	 * @param result The result of the retrieval (which is the LBListItem)
    	 */
        public void onComplete(LBListItem result);  
        
    	/**
    	 * The method that will be called on failure if was assigned to this NetworkRequestFactory
    	 */
        public void onFailed(); 
    }
	
}

package us.calvofen.network;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBListItem;
import us.calvofen.util.LBLog;

/**
 * Deletes a single list item and hands the deleted LBListItem back through the callback.
 */
public class ListItemDELETERequest extends NetworkRequestFactory {

	private static final String TAG = "ListItemDELETERequest";
	
	/**
	 * The callback to define what the calling class should do when the deletion
	 * is either successfull or has failed
	 */
	private ListItemDELETERequestCallback callback;
	
	public ListItemDELETERequest(Context context, LBProgressDialog dialog, ListItemDELETERequestCallback callbackIn) {
		super(context, dialog, true);
		
		callback = callbackIn;
	}

	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
		// Plain HttpDelete built here without the base class helpers, and with no body.
		return new HttpDelete(url);
	}

	@Override
	public void parseResponseFromServer(String result) {
    		if(result != null) {
        		// Kept as an empty LBListItem when parsing fails. onComplete still receives it, so
        		// callers get no onFailed for a bad body.
        		LBListItem theResult = new LBListItem();
        		
        		try {
        			ObjectMapper mapper = new ObjectMapper();
        			mapper.registerModule(new JodaModule());
        			// Fields the model does not know are ignored rather than raising an error.
        			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        			theResult = mapper.readValue(result, LBListItem.class);
        		
        		}
        		catch (Exception e) {
        			LBLog.e(TAG, e.toString());
        		}
        		
        		if (callback != null) {
        			callback.onComplete(theResult);
        		} 
        		
        		
        	} 
        	else {
        		// A null result is treated as failure.
        		if (callback != null) {
        			callback.onFailed();
        		}
        	}
		
	}

	@Override
	public void additionalExceptionHandling(int codeRespuesta) {
		// Error response codes are passed on as onFailed.
		if (callback != null) {
			callback.onFailed();
		}
	}
	
	/**
	 * The interface that client classes have to implement to know what to do
	 * when the operation has completed or failed
	 */
    public interface ListItemDELETERequestCallback {  
    	/**
    	 * The method that will be called on success if was assigned to this NetworkRequestFactory
    	 * @param result The result of the deletion (which is the deleted item)
    	 */
        public void onComplete(LBListItem result);  
        
    	/**
    	 * The method that will be called on failure if was assigned to this NetworkRequestFactory
    	 */
        public void onFailed(); 
    }
	
}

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
import us.calvofen.model.LBList;
import us.calvofen.util.LBLog;

/**
 * Deletes a list and reports the deleted LBList through the callback.
 */
public class ListDELETERequest extends NetworkRequestFactory {

	private static final String TAG = "ListDELETERequest";
	
	/**
	 * The callback to define what the calling class should do when the deletion
	 * is either successfull or has failed
	 */
	private ListDELETERequestCallback callback;
	
	public ListDELETERequest(Context context, LBProgressDialog dialog, ListDELETERequestCallback callbackIn) {
		super(context, dialog, true);
		
		callback = callbackIn;
	}

	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
		// Built directly rather than through the base class helpers, and sends no body.
		return new HttpDelete(url);
	}

	@Override
	public void parseResponseFromServer(String result) {
    		if(result != null) {
        		// Stays an empty LBList if parsing fails. onComplete is still called with it, so a
        		// reply that cannot be parsed does not reach onFailed.
        		LBList theResult = new LBList();
        		
        		try {
        			ObjectMapper mapper = new ObjectMapper();
        			mapper.registerModule(new JodaModule());
        			// Extra fields in the reply are ignored instead of failing the parse.
        			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        			theResult = mapper.readValue(result, LBList.class);
        		
        		}
        		catch (Exception e) {
        			LBLog.e(TAG, e.toString());
        		}
        		
        		if (callback != null) {
        			callback.onComplete(theResult);
        		} 
        		
        		
        	} 
        	else {
        		// A null result counts as failure.
        		if (callback != null) {
        			callback.onFailed();
        		}
        	}
		
	}

	@Override
	public void additionalExceptionHandling(int codeRespuesta) {
		// Error response codes are reported as onFailed.
		if (callback != null) {
			callback.onFailed();
		}
	}
	
	/**
	 * The interface that client classes have to implement to know what to do
	 * when the operation has completed or failed
	 */
    public interface ListDELETERequestCallback {  
    	/**
    	 * The method that will be called on success if was assigned to this NetworkRequestFactory
    	 * @param result The result of the deletion (which is the deleted item)
    	 */
        public void onComplete(LBList result);  
        
    	/**
    	 * The method that will be called on failure if was assigned to this NetworkRequestFactory
    	 */
        public void onFailed(); 
    }
	
}

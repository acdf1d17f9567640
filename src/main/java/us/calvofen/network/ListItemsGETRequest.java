package us.calvofen.network;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBListItem;
import us.calvofen.util.LBLog;

/**
 * Fetches all items of a list and returns them as an ArrayList of LBListItem through the callback.
 */
public class ListItemsGETRequest extends NetworkRequestFactory {

	private static final String TAG = "ListItemsGETRequest";
	
	/**
	 * The callback to define what the calling class should do when the retrieval
	 * is either successfull or has failed
	 */
	private ListItemsGETRequestCallback callback;
	
	public ListItemsGETRequest(Context context, LBProgressDialog dialog, ListItemsGETRequestCallback callbackIn) {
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
        		// Holds the parsed items that are passed to onComplete; an unreadable reply
        		// is reported through onFailed instead.
        		ArrayList<LBListItem> theResult = new ArrayList<LBListItem>();
        		
        		try {
        			ObjectMapper mapper = new ObjectMapper();
        			mapper.registerModule(new JodaModule());
        			// Unknown item fields are ignored rather than failing the whole array.
        			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        			// The cast relies on Jackson building a List target as an ArrayList.
        			theResult = (ArrayList<LBListItem>) mapper.readValue(result, new TypeReference<List<LBListItem>>(){});
        		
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
        		// A null result reaches onFailed here.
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
    public interface ListItemsGETRequestCallback {  
    	/**
    	 * The method that will be called on success if was assigned to this NetworkRequestFactory
    	 * @param result The result of the retrieval (which is a collection of LBListItems)
    	 */
        public void onComplete(ArrayList<LBListItem> result);  
        
    	/**
    	 * The method that will be called on failure if was assigned to this NetworkRequestFactory
    	 */
        public void onFailed(); 
    }
	
}

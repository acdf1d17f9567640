package us.calvofen.network;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBListItem;
import us.calvofen.util.LBLog;

/**
 * Updates a list item with a URL-encoded form PUT and returns the updated item through the
 * callback.
 */
public class ListItemPUTRequest extends NetworkRequestFactory {

	private static final String TAG = "ListItemPUTRequest";
	
	/**
	 * The callback to define what the calling class should do when the update
	 * is either successfull or has failed
	 */
	private ListItemPUTRequestCallback callback;
	
	/**
	 * The LBListItem I want to be updated
	 */
	private LBListItem listItem;
	
	public ListItemPUTRequest(Context context, LBProgressDialog dialog, LBListItem listItemDto, ListItemPUTRequestCallback callbackIn) {
		super(context, dialog, true);
		
		listItem = listItemDto;
		callback = callbackIn;
	}

	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
		// Built directly rather than through the base class helpers.
		HttpPut request = new HttpPut(url);
        
        List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
        urlParameters.add(new BasicNameValuePair("list_item[text]", listItem.getText()));
        urlParameters.add(new BasicNameValuePair("list_item[score]", String.valueOf(listItem.getScore()) ));
        // All three fields are always sent, so the server receives the full text, score and
        // completed state, not only changed ones.
        urlParameters.add(new BasicNameValuePair("list_item[completed]", String.valueOf(listItem.getCompleted()) ));
        
        // idea_id is included only when it is positive. Zero or less omits the field from the
        // request.
        if(listItem.getIdeaId() > 0 ) {
        	urlParameters.add(new BasicNameValuePair("list_item[idea_id]", String.valueOf(listItem.getIdeaId()) ));
        }
        
        // The form body is encoded as UTF-8 so non-ASCII text survives.
        request.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));
		
		return request;
	}

	@Override
	public void parseResponseFromServer(String result) {
    		if(result != null) {
        		// When parsing fails, onFailed is called and onComplete is not.
        		LBListItem theResult = new LBListItem();
        		
        		try {
        			ObjectMapper mapper = new ObjectMapper();
        			mapper.registerModule(new JodaModule());
        			// Unknown fields in the reply are ignored.
        			mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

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
        		// A null result counts as failure.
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
    public interface ListItemPUTRequestCallback {  
    	/**
    	 * The method that will be called on success if was assigned to this NetworkRequestFactory
    	 * @param result The result of the update (which is the updated item)
    	 */
        public void onComplete(LBListItem result);  
        
    	/**
    	 * The method that will be called on failure if was assigned to this NetworkRequestFactory
    	 */
        public void onFailed(); 
    }
	
}

package us.calvofen.network;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBListItem;
import us.calvofen.util.LBLog;

/**
 * Creates a list item from listItem as a URL-encoded form POST and returns the created item
 * through the callback.
 */
public class ListItemPOSTRequest extends NetworkRequestFactory {

	private static final String TAG = "ListItemPOSTRequest";
	
	/**
	 * The callback to define what the calling class should do when the creation
	 * is either successfull or has failed
	 */
	private ListItemPOSTRequestCallback callback;
	
	/**
	 * The LBListItem I want to be created
	 */
	private LBListItem listItem;
	
	public ListItemPOSTRequest(Context context, LBProgressDialog dialog, LBListItem listItemDto, ListItemPOSTRequestCallback callbackIn) {
		super(context, dialog, true);
		
		listItem = listItemDto;
		callback = callbackIn;
	}

	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
		// Built directly rather than via getHttpPost.
		HttpPost request = new HttpPost(url);
				
        List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
        urlParameters.add(new BasicNameValuePair("list_item[text]", listItem.getText()));
        urlParameters.add(new BasicNameValuePair("list_item[score]", String.valueOf(listItem.getScore()) ));
        // Score and completed are sent as the text that String.valueOf gives for them.
        urlParameters.add(new BasicNameValuePair("list_item[completed]", String.valueOf(listItem.getCompleted()) ));

        // idea_id is sent only for positive ids. Zero or less leaves the item without a linked
        // idea in the request.
        if(listItem.getIdeaId() > 0 ) {
        	urlParameters.add(new BasicNameValuePair("list_item[idea_id]", String.valueOf(listItem.getIdeaId()) ));
        }
        
        // UTF-8 keeps non-ASCII text intact in the form body.
        request.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));
		
		return request;
	}

	@Override
	public void parseResponseFromServer(String result) {
    		if(result != null) {
        		// If parsing fails, onFailed is called instead of onComplete.
        		LBListItem theResult = new LBListItem();
        		
        		try {
        			ObjectMapper mapper = new ObjectMapper();
        			mapper.registerModule(new JodaModule());
        			// Extra reply fields are ignored.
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
        		// A null result also calls onFailed.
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
    public interface ListItemPOSTRequestCallback {  
    	/**
    	 * The method that will be called on success if was assigned to this NetworkRequestFactory
    	 * @param result The result of the creation (which is the created item)
    	 */
        public void onComplete(LBListItem result);  
        
    	/**
    	 * The method that will be called on failure if was assigned to this NetworkRequestFactory
    	 */
        public void onFailed(); 
    }
	
}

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
import us.calvofen.model.LBList;
import us.calvofen.util.LBLog;

/**
 * Creates a list with the given title as a URL-encoded form POST and returns the created LBList
 * through the callback.
 */
public class ListPOSTRequest extends NetworkRequestFactory {

	private static final String TAG = "ListPOSTRequest";
		
	/**
	 * The callback to define what the calling class should do when the creation
	 * is either successfull or has failed
	 */
	private ListPOSTRequestCallback callback;
	
	/**
	 * The LBList I want to be created
	 */
	private LBList list;
	
	public ListPOSTRequest(Context context, LBProgressDialog dialog, LBList listDto, ListPOSTRequestCallback callbackIn) {
		super(context, dialog, true);
		
		list = listDto;
				
		callback = callbackIn;
	}

	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException, UnsupportedEncodingException {
		
		// Built directly rather than via getHttpPost.
		HttpPost request = new HttpPost(url);
				
        List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
        // The title is the only field sent; other LBList fields are not part of the request.
        urlParameters.add(new BasicNameValuePair("list[title]", list.getTitle()));
        
        // UTF-8 keeps non-ASCII titles intact.
        request.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));
		
		return request;
	}

	@Override
	public void parseResponseFromServer(String result) {
    		if(result != null) {    			
        		// If parsing fails, onFailed is called instead of onComplete.
        		LBList theResult = new LBList();
        		
        		try {
        			ObjectMapper mapper = new ObjectMapper();
        			mapper.registerModule( new JodaModule());
        			// Fields the model does not know are skipped.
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
        		// A null result is treated as failure.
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
	public interface ListPOSTRequestCallback {   
    	/**
    	 * The method that will be called on success if was assigned to this NetworkRequestFactory
    	 * @param result The result of the creation (which is the created item)
    	 */
		public void onComplete(LBList result);  
		
    	/**
    	 * The method that will be called on failure if was assigned to this NetworkRequestFactory
    	 */
    	public void onFailed(); 
    }
	
}

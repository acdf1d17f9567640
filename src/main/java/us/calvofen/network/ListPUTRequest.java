/*
 * Sends a list's title to the server as a form-encoded PUT and turns the JSON reply into an LBList
 * for the caller. sendDataToServer builds the request from the list given at construction.
 * parseResponseFromServer and additionalExceptionHandling report the outcome, each reaching the
 * callback at most once per call, through either onComplete or onFailed.
 */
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
import us.calvofen.model.LBList;
import us.calvofen.util.LBLog;

public class ListPUTRequest extends NetworkRequestFactory{
	private static final String TAG = "ListPUTRequest";
	
	/**
	 * The list whose title is sent; only its title is read here, and the server's reply comes back
	 * as a new LBList rather than updating this one.
	 */
	private LBList list;
	private ListPUTRequestCallback callback;
	
	public interface ListPUTRequestCallback {
		public void onComplete(LBList resultList);
		public void onFailed();
	}
	
	public ListPUTRequest(Context context, LBProgressDialog dialog, LBList list, ListPUTRequestCallback callback) {
		super(context, dialog, true);
		this.list = list;
		this.callback = callback;
	}

	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException,
			UnsupportedEncodingException {
		HttpPut httpPut = new HttpPut(url);
		List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
		
		// The bracketed key nests the title under a list object in the form body.
		urlParameters.add(new BasicNameValuePair("list[title]", list.getTitle()));
		
        httpPut.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));
        return httpPut;
	}

	@Override
	public void parseResponseFromServer(String result) {
		if (result != null) {
			LBList resultList = new LBList();
			// If parsing fails, the error is logged and onFailed is called instead of onComplete.
			try {
				ObjectMapper mapper = new ObjectMapper();
				mapper.registerModule(new JodaModule());
				// Unknown properties are ignored so that extra fields in the reply don't make the
				// parse fail.
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				resultList = mapper.readValue(result, LBList.class);
			} catch (Exception e) {
				LBLog.e(TAG, e.toString());
				if (callback != null)
					callback.onFailed();
				return;
			}
			
			if (callback != null)
				callback.onComplete(resultList);
		} else {
			// A null reply counts as a failure.
			if (callback != null) {
				callback.onFailed();
			}
		}
	}
	
	@Override
	public void additionalExceptionHandling(int statusCode) {
		// Every status passed here reports failure, whatever its code.
		if (callback != null) {
			callback.onFailed();
		}
	}
}

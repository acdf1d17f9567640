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
import us.calvofen.model.LBList;
import us.calvofen.util.LBLog;

public class ListsGETRequest extends NetworkRequestFactory{
	private static final String TAG = "ListsGETRequest";
	private ListsGETRequestCallback callback;
	
	public interface ListsGETRequestCallback {
		public void onComplete(ArrayList<LBList> resultLists);
		public void onFailed();
	}
	
	public ListsGETRequest(Context context, LBProgressDialog dialog, ListsGETRequestCallback callback) {
		super(context, dialog, true);
		this.callback = callback;
	}

	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException,
			UnsupportedEncodingException {
		return getHttpGet(url);
	}

	@Override
	public void parseResponseFromServer(String result) {
		if (result != null) {
			// An unparseable reply goes to onFailed; a reply holding an empty JSON array
			// passes an empty list to onComplete.
			ArrayList<LBList> resultLists = new ArrayList<LBList>();
			try {
				ObjectMapper mapper = new ObjectMapper();
				mapper.registerModule(new JodaModule());
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				// Jackson builds a List target as an ArrayList by default, so this cast holds. If
				// it threw, the catch below would report the failure.
				resultLists = (ArrayList<LBList>) mapper.readValue(result, new TypeReference<List<LBList>>() {});
			} catch (Exception e) {
				LBLog.e(TAG, e.toString());
				if (callback != null)
					callback.onFailed();
				return;
			}
			
			if (callback != null)
				callback.onComplete(resultLists);
		} else {
			if (callback != null) {
				callback.onFailed();
			}
		}
	}
	
	@Override
	public void additionalExceptionHandling(int statusCode) {
		// Every status code routed here ends in onFailed, whatever its value.
		if (callback != null) {
			callback.onFailed();
		}
	}
}

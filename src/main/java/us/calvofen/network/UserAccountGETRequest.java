/*
 * Fetches the user's account with a GET and hands the decoded LBUser to a callback. A non-null
 * reply body is parsed with Jackson plus the Joda module for date fields. A null body or a
 * status-code failure goes to onFailed. The two constructors differ only in whether a progress
 * dialog is passed to the base class.
 */
package us.calvofen.network;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBUser;
import us.calvofen.util.LBLog;

public class UserAccountGETRequest extends NetworkRequestFactory {
	
	public interface UserAccountGETRequestCallback{
		public void onComplete(LBUser user);
		public void onFailed();
	}

	public UserAccountGETRequest(Context context,
			LBProgressDialog dialog, UserAccountGETRequestCallback callback) {
		super(context, dialog, true);
		this.callback = callback;
	}
	
	public UserAccountGETRequest(Context context, UserAccountGETRequestCallback callback){
		super(context);
		this.callback = callback;
	}
	
	private static final String TAG = "UserAccountGETRequest";
	private UserAccountGETRequestCallback callback;
	
	@Override
	public HttpUriRequest sendDataToServer(String url) throws JSONException,
			UnsupportedEncodingException {
		return getHttpGet(url);
	}

	@Override
	public void parseResponseFromServer(String result) {
		if (null != result) {
			ObjectMapper mapper = new ObjectMapper();
			mapper.registerModule(new JodaModule());

			LBUser userAccount = null;

			// A parse failure is only logged, and onComplete is still called with null, so
			// implementations must accept a null user. Jackson's default is kept here, so unknown
			// JSON fields also cause such a failure.
			try {
				userAccount = mapper.readValue(result,
						LBUser.class);
			}
			catch (Exception e) {
				LBLog.e(TAG, e.toString());
			}

			// The callback may be null, in which case the parsed user is simply not delivered.
			if (callback != null) {
				callback.onComplete(userAccount);
			}
		}
		else {
			if (callback != null) {
				callback.onFailed();
			}
		}
	}

	@Override
	public void additionalExceptionHandling(int statusCode) {
		if (callback != null) {
			callback.onFailed();
		}
	}
}

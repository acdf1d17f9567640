/*
 * Fetches the user's dashboard with a GET and passes the decoded LBUserDashboard to a callback.
 * Any non-null reply reaches onComplete, while a null body or a status-code failure reaches
 * onFailed. If no callback was given, nothing is reported.
 */
package us.calvofen.network;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBUserDashboard;
import us.calvofen.util.LBLog;

public class UserDashboardGETRequest extends NetworkRequestFactory {

	public UserDashboardGETRequest(Context context,
			LBProgressDialog dialog,
			UserDashboardGETRequestCallback callback) {
		super(context, dialog, true);
		
		this.callback = callback;
	}
	
	public interface UserDashboardGETRequestCallback{
		public void onComplete(LBUserDashboard userDashboard);
		public void onFailed();
	}

	private static final String TAG = "UserDashboardGETRequest";
	private UserDashboardGETRequestCallback callback;
	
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

			LBUserDashboard userDashboard = null;

			// Jackson's default of failing on unknown properties is kept, so an unexpected field
			// makes this throw; the error is logged and onComplete then receives null.
			try {
				userDashboard = mapper.readValue(result,
						LBUserDashboard.class);
			}
			catch (Exception e) {
				LBLog.e(TAG, e.toString());
			}

			if (callback != null) {
				callback.onComplete(userDashboard);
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

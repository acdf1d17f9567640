/*
 * Issues a GET for a user record, decodes it with Jackson and the Joda module, and hands it to the
 * callback as the partner. A non-null reply always reaches onComplete, while a null body or a
 * status-code failure reaches onFailed. The request URL comes entirely from the caller.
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

public class UserPublicKeyGETRequest extends NetworkRequestFactory {

	public UserPublicKeyGETRequest(Context context,
			LBProgressDialog dialog,
			UserPublicKeyGETRequestCallback callback) {
		super(context, dialog, true);
		this.callback = callback;
	}
	
	public interface UserPublicKeyGETRequestCallback{
		public void onComplete(LBUser partner);
		public void onFailed();
	}

	private static final String TAG = "UserPublicKeyGETRequest";
	private UserPublicKeyGETRequestCallback callback;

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

			LBUser partner = null;

			// Jackson's default rejects unknown fields, so any parse error here is logged and
			// onComplete receives null; callers must check for a null partner.
			try {
				partner = mapper.readValue(result,
						LBUser.class);

			} catch (Exception e) {
				LBLog.e(TAG, e.toString());
			}

			// With a null callback the result is dropped without notice.
			if (callback != null) {
				callback.onComplete(partner);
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

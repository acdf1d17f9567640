/*
 * Retrieves session credentials with a plain GET and maps the JSON reply into LBAmazonCredentials
 * for the callback. It is built with a ProgressBar instead of a progress dialog. Unlike the album
 * requests, a parse failure calls onFailed instead of passing a placeholder, and a null body
 * produces no callback. Each callback call is guarded, so the callback may be null.
 */
package us.calvofen.network;

import android.content.Context;
import android.widget.ProgressBar;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.model.LBAmazonCredentials;
import us.calvofen.util.LBLog;

public class AmazonCredentialsGETRequest extends NetworkRequestFactory {
    private static final String TAG = "AmazonCredentialsGETRequest";

    private AmazonCredentialsGETRequestCallback callback;

    public AmazonCredentialsGETRequest(Context ct, ProgressBar pb,
                                       AmazonCredentialsGETRequestCallback cb) {
        super(ct, pb, false, false);
        this.callback = cb;
    }

    @Override
    public HttpUriRequest sendDataToServer(String apiURL) throws JSONException,
            UnsupportedEncodingException {
        // No auth token, body or extra headers are added to this GET.
        HttpGet request = new HttpGet(apiURL);

        return request;
    }

    @Override
    public void additionalExceptionHandling(int apiCode) {
        // The failure is logged before the callback runs, so it is recorded even when no callback
        // is set.
        LBLog.e(TAG, "AmazonCredentialsGETRequest failed");
        if(this.callback != null) {
            this.callback.onFailed();
        }
    }

    @Override
    public void parseResponseFromServer(String responseBody) {
        if (responseBody != null) {
            try {
                ObjectMapper om = new ObjectMapper();
                om.registerModule(new JodaModule());
                om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                // There is no fallback object: if readValue throws, nothing is delivered as
                // success and control goes to the catch.
                LBAmazonCredentials sessionCredentials = om.readValue(responseBody, LBAmazonCredentials.class);

                if(this.callback != null) {
                    // Named onCompleted, not onComplete as in the other callbacks in this package.
                    this.callback.onCompleted(sessionCredentials);
                }
            } catch (Exception e) {
                // Catches any exception, including one thrown inside the caller's onCompleted,
                // which then also triggers onFailed.
                LBLog.e(TAG, e.toString());
                if(this.callback != null) {
                    this.callback.onFailed();
                }
            }
        }
    }

    public interface AmazonCredentialsGETRequestCallback {
        public void onCompleted(LBAmazonCredentials sessionCredentials);

        public void onFailed();
    };

}

/*
 * Marks activities as read with a PUT that has no body, then reports success or failure through a
 * two-method callback. How the reply is judged depends on markAllAsRead: in bulk mode the body is
 * read as a count, otherwise it must be the literal string "true".
 */
package us.calvofen.network;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;

public class ActivitiesAsReadPUTRequest extends NetworkRequestFactory {
    private static final String TAG = "ActivitiesAsReadPUTRequest";

    private ActivitiesAsReadPUTRequestCallback callback;
    /**
     * Selects how parseResponseFromServer interprets the reply.
     */
    private boolean markAllAsRead = false;

    public ActivitiesAsReadPUTRequest(Context ct, LBProgressDialog pd, boolean markAllAsRead,
                                      ActivitiesAsReadPUTRequestCallback callback) {
        super(ct, pd, true);
        this.markAllAsRead = markAllAsRead;
        this.callback = callback;
    }

    @Override
    public HttpUriRequest sendDataToServer(String apiURL) throws JSONException,
            UnsupportedEncodingException {
        // No entity is attached, so everything the server needs must be in the URL.
        return new HttpPut(apiURL);
    }

    @Override
    public void additionalExceptionHandling(int apiCode) {
        this.callback.onFailed();
    }

    @Override
    public void parseResponseFromServer(String responseBody) {
        // A null body fires neither callback method.
        if (responseBody != null) {
            if (this.markAllAsRead == true) {
                // The body must be a plain integer. For example "3" leads to onComplete and "0" to
                // onFailed, while a non-numeric body throws NumberFormatException out of this
                // method.
                int backReturn = Integer.valueOf(responseBody).intValue();
                if (backReturn > 0) {
                    this.callback.onComplete();
                } else {
                    this.callback.onFailed();
                }
            } else {
                // The match is exact and case-sensitive: "true" succeeds, but "TRUE" or " true"
                // fails.
                if (responseBody.equals("true") == true) {
                    this.callback.onComplete();
                } else {
                    this.callback.onFailed();
                }
            }
        }
    }

    public interface ActivitiesAsReadPUTRequestCallback {
        public void onComplete();

        public void onFailed();
    };
}

/*
 * Adds a single photo to an album with a PUT that has no body, so the URL carries every parameter.
 * Success is any non-null response body, whose content is never read. A null body or an error
 * status calls onFailed, and each callback call is guarded, so the callback may be null.
 */
package us.calvofen.network;

import android.content.Context;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;

public class AddPhotoToAlbumPUTRequest extends NetworkRequestFactory {
    private static final String TAG = "AddPhotoToAlbumPUTRequest";

    private AddPhotoToAlbumPUTRequestCallback callback;

    public AddPhotoToAlbumPUTRequest(Context ct, LBProgressDialog pd,
                                     AddPhotoToAlbumPUTRequestCallback callback) {
        super(ct, pd, true);
        this.callback = callback;
    }

    @Override
    public HttpUriRequest sendDataToServer(String apiURL) throws JSONException,
            UnsupportedEncodingException {
        // No entity is attached; the target album and photo come only from the URL.
        return new HttpPut(apiURL);
    }

    @Override
    public void additionalExceptionHandling(int apiCode) {
        if (this.callback != null) {
            this.callback.onFailed();
        }
    }

    @Override
    public void parseResponseFromServer(String responseBody) {
        // Any non-null body counts as success, including an empty string.
        if (responseBody != null) {
            if (this.callback != null) {
                this.callback.onComplete();
            }
        } else {
            if (this.callback != null) {
                this.callback.onFailed();
            }
        }
    }

    public interface AddPhotoToAlbumPUTRequestCallback {
        public void onComplete();

        public void onFailed();
    };
}

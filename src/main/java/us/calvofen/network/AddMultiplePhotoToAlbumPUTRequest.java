/*
 * Adds several photos to an album with a PUT that has no body, and returns the photos the server
 * sends back. The reply is parsed into an LBPhoto list and passed to onComplete; a null body or an
 * error status calls onFailed. Every callback call is guarded, so the callback may be null.
 */
package us.calvofen.network;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBPhoto;

public class AddMultiplePhotoToAlbumPUTRequest extends NetworkRequestFactory {
    private static final String TAG = "AddMultiplePhotoToAlbumPUTRequest";

    private AddMultiplePhotoToAlbumPUTRequestCallback callback;

    public AddMultiplePhotoToAlbumPUTRequest(Context ct, LBProgressDialog pd,
                                             AddMultiplePhotoToAlbumPUTRequestCallback callback) {
        super(ct, pd, true);
        this.callback = callback;
    }

    @Override
    public HttpUriRequest sendDataToServer(String apiURL) throws JSONException,
            UnsupportedEncodingException {
        // No entity is attached; the album and photo selection must be carried in the URL.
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
        // The resulting list is passed to onComplete as returned, with no check here for null or
        // emptiness.
        ArrayList<LBPhoto> backLBPhotoArrayList = LBPhoto.JSONInstantiateMulti(responseBody);
        // A null body counts as failure rather than being ignored, unlike the sign-in and comment
        // requests.
        if (responseBody != null) {
            if (this.callback != null) {
                this.callback.onComplete(backLBPhotoArrayList);
            }
        } else {
            if (this.callback != null) {
                this.callback.onFailed();
            }
        }
    }

    public interface AddMultiplePhotoToAlbumPUTRequestCallback {
        public void onComplete(ArrayList<LBPhoto> photoArray);

        public void onFailed();
    };
}

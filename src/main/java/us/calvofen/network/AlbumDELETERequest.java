/*
 * Deletes an album with an HTTP DELETE and hands back the album the server returns. The reply is
 * mapped by Jackson into an LBAlbum, with Joda date support and unknown fields ignored. A null
 * body or an error status calls onFailed, and each callback call is guarded against a null
 * callback.
 */
package us.calvofen.network;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBAlbum;
import us.calvofen.util.LBLog;

public class AlbumDELETERequest extends NetworkRequestFactory {
    private static final String TAG = "AlbumDELETERequest";

    private AlbumDELETERequestCallback callback;

    public AlbumDELETERequest(Context ct, LBProgressDialog pd, AlbumDELETERequestCallback cb) {
        super(ct, pd, true);
        this.callback = cb;
    }

    @Override
    public HttpUriRequest sendDataToServer(String apiURL) throws JSONException,
            UnsupportedEncodingException {
        // A bare DELETE: the album to remove is identified only by the URL.
        return new HttpDelete(apiURL);
    }

    @Override
    public void additionalExceptionHandling(int apiCode) {
        if (this.callback != null) {
            this.callback.onFailed();
        }
    }

    @Override
    public void parseResponseFromServer(String responseBody) {
        if (responseBody != null) {
            // Starts as an empty album so that a failed parse still yields a non-null object;
            // callers cannot tell a failed parse from an album with no data.
            LBAlbum resultAlbum = new LBAlbum();
            try {
                ObjectMapper om = new ObjectMapper();
                om.registerModule(new JodaModule());
                // Fields the model does not declare are skipped instead of aborting the whole
                // parse.
                om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                resultAlbum = om.readValue(responseBody, LBAlbum.class);
            } catch (Exception e) {
                LBLog.e(TAG, e.toString());
            }

            // Also reached after a parse failure, in which case the empty placeholder is delivered
            // as success.
            if (this.callback != null) {
                this.callback.onComplete(resultAlbum);
            }
        } else {
            if (this.callback != null) {
                this.callback.onFailed();
            }
        }
    }

    public interface AlbumDELETERequestCallback {
        public void onComplete(LBAlbum album);

        public void onFailed();
    };

}

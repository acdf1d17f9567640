/*
 * Fetches a set of albums with the GET returned by the inherited getHttpGet, then maps the JSON
 * reply into an LBAlbumSet with Jackson, using Joda dates and ignoring unknown fields. A parse
 * failure still delivers an empty LBAlbumSet through onComplete. A null body or an error status
 * calls onFailed, and each callback call is guarded against a null callback.
 */
package us.calvofen.network;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBAlbumSet;
import us.calvofen.util.LBLog;

public class AlbumsGETRequest extends NetworkRequestFactory {
    private static final String TAG = "AlbumsGETRequest";

    private AlbumsGETRequestCallback callback;

    public AlbumsGETRequest(Context ct, LBProgressDialog pd, AlbumsGETRequestCallback cb) {
        super(ct, pd, true);
        this.callback = cb;
    }

    @Override
    public HttpUriRequest sendDataToServer(String apiURL) throws JSONException,
            UnsupportedEncodingException {
        // Unlike the credentials request, the GET comes from the inherited helper instead of being
        // built directly here.
        return getHttpGet(apiURL);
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
            // The empty set is the fallback, so onComplete never receives null.
            LBAlbumSet resultMainAlbum = new LBAlbumSet();
            try {
                ObjectMapper om = new ObjectMapper();
                om.registerModule(new JodaModule());
                // Server fields that LBAlbumSet does not declare are skipped instead of aborting
                // the parse.
                om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                resultMainAlbum = om.readValue(responseBody, LBAlbumSet.class);
            } catch (Exception e) {
                LBLog.e(TAG, e.toString());
            }

            // Reached after a parse failure too, so an empty set can arrive as success.
            if (this.callback != null) {
                this.callback.onComplete(resultMainAlbum);
            }
        } else {
            if (this.callback != null) {
                this.callback.onFailed();
            }
        }
    }

    public interface AlbumsGETRequestCallback {
        public void onComplete(LBAlbumSet mainAlbum);

        public void onFailed();
    };
}

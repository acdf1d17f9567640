/*
 * Creates an album by POSTing its title as a UTF-8 form field, then returns the album the server
 * replies with. Jackson maps the reply into an LBAlbum, with Joda date support and unknown fields
 * ignored. On a failed parse, the empty placeholder album is still reported through onComplete. A
 * null body or an error status calls onFailed, and each callback call is guarded against a null
 * callback.
 */
package us.calvofen.network;

import android.content.Context;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBAlbum;
import us.calvofen.util.LBLog;

public class AlbumPOSTRequest extends NetworkRequestFactory {
    private static final String TAG = "AlbumPOSTRequest";

    private AlbumPOSTRequestCallback callback;
    /**
     * Only its title is read; no other property is sent, and it must be non-null when
     * sendDataToServer runs.
     */
    private LBAlbum album;

    public AlbumPOSTRequest(Context ct, LBProgressDialog pd, LBAlbum album, AlbumPOSTRequestCallback cb) {
        super(ct, pd, true);
        this.album = album;
        this.callback = cb;
    }

    @Override
    public HttpUriRequest sendDataToServer(String apiURL) throws JSONException,
            UnsupportedEncodingException {
        HttpPost request = new HttpPost(apiURL);

        List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
        // The bracketed name follows the same model[field] style as the comment request's parts.
        urlParameters.add(new BasicNameValuePair("album[title]", album.getTitle()));
        // Explicit UTF-8 keeps non-ASCII titles intact, unlike the default encoding used by the
        // sign-in request.
        request.setEntity(new UrlEncodedFormEntity(urlParameters, "UTF-8"));

        return request;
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
            // The empty placeholder ensures onComplete never receives null, even if readValue
            // throws.
            LBAlbum resultAlbum = new LBAlbum();
            try {
                ObjectMapper om = new ObjectMapper();
                om.registerModule(new JodaModule());
                // Extra server fields are tolerated rather than failing the parse.
                om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                resultAlbum = om.readValue(responseBody, LBAlbum.class);
            } catch (Exception e) {
                LBLog.e(TAG, e.toString());
            }

            // Runs after a parse failure too, so success is reported with the placeholder.
            if (this.callback != null) {
                this.callback.onComplete(resultAlbum);
            }
        } else {
            if (this.callback != null) {
                this.callback.onFailed();
            }
        }
    }

    public interface AlbumPOSTRequestCallback {
        public void onComplete(LBAlbum album);

        public void onFailed();
    };

}

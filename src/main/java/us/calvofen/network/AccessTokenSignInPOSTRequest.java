/*
 * Signs a user in with an access token. It builds a form-encoded POST carrying the token, the
 * language and an optional email, then turns the JSON reply into an LBUser, stores it on the
 * shared app object and tags the analytics session with the user's id and gender before passing
 * the user to the caller. Error responses go through the two-argument additionalExceptionHandling,
 * which decodes the body into LBAccessTokenError and hands it, with the status code, to onError.
 * The one-argument overload does nothing in this class.
 */
package us.calvofen.network;

import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.flurry.android.FlurryAgent;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import us.calvofen.custom.LBProgressDialog;
import us.calvofen.model.LBAccessTokenError;
import us.calvofen.model.LBUser;
import us.calvofen.util.LBLog;

public class AccessTokenSignInPOSTRequest extends NetworkRequestFactory {
    private static final String TAG = "AccessTokenSignInPOSTRequest";

    private String accessToken;
    private String language;
    /**
     * Receives either the parsed user or the decoded error; it is called without a null check, so
     * it must be supplied.
     */
    private AccessTokenSignInPOSTCallback listener;
    private String email;

    public AccessTokenSignInPOSTRequest(String at, String lang, String email, Context ct,
                                        LBProgressDialog pd, AccessTokenSignInPOSTCallback listener) {
        super(ct, pd, true, false);
        this.accessToken = at;
        this.language = lang;
        this.listener = listener;
        this.email = email;
    }

    @Override
    public HttpUriRequest sendDataToServer(String apiURL) throws JSONException,
            UnsupportedEncodingException {
        HttpPost request = new HttpPost(apiURL);

        List<BasicNameValuePair> urlParameters = new ArrayList<BasicNameValuePair>();
        urlParameters.add(new BasicNameValuePair("access_token", this.accessToken));
        urlParameters.add(new BasicNameValuePair("language", this.language));
        // Email is optional: when null the field is left out of the form rather than sent empty.
        if(this.email != null) {
            urlParameters.add(new BasicNameValuePair("email", this.email));
        }

        // No charset argument is given, so the library's default form encoding applies, unlike the
        // album requests that pass UTF-8.
        request.setEntity(new UrlEncodedFormEntity(urlParameters));

        return request;
    }

    @Override
    public void additionalExceptionHandling(int apiCode) {
        // no implementation needed.
    }

    @Override
    public void parseResponseFromServer(String responseBody) {
        // A null body produces no callback at all.
        if (responseBody != null) {
            ObjectMapper om = new ObjectMapper();
            om.registerModule(new JodaModule());
            // Stays null if parsing fails, so onComplete may receive null and callers must check
            // for it.
            LBUser user = null;

            // Any exception after a successful parse, for example from setUserData or the
            // analytics calls, also lands in this catch, and the already parsed user is still
            // passed on.
            try {
                user = om.readValue(responseBody, LBUser.class);
                mApp.setUserData(user);
                // The analytics id is read back from the app object after setUserData, so it
                // reflects the user just stored.
                FlurryAgent.setUserId(String.valueOf(mApp.getUserId()));
                if (mApp.isUserMale()) {
                    FlurryAgent.setGender((byte) 1);
                } else {
                    FlurryAgent.setGender((byte) 0);
                }
            } catch (Exception e) {
                LBLog.e(TAG, e.toString());
            }

            // Runs whether or not parsing succeeded.
            listener.onComplete(user);
        }
    }

    @Override
    public void additionalExceptionHandling(int apiCode, String responseBody) {
        ObjectMapper om = new ObjectMapper();
        om.registerModule(new JodaModule());
        // Remains null when the body is missing or malformed, yet onError still fires with the
        // status code.
        LBAccessTokenError error = null;

        try {
            error = om.readValue(responseBody, LBAccessTokenError.class);
        } catch (Exception e) {
            LBLog.e(TAG, e.toString());
        }

        listener.onError(apiCode, error);
    }

    public interface AccessTokenSignInPOSTCallback {
        void onComplete(LBUser user);
        void onError(int errorCode, LBAccessTokenError error);
    }
}

/*
 * Temporary AWS session credentials, filled by Jackson from access_key_id, secret_access_key,
 * session_token and expiration, and handed to AWS SDK code through the AWSSessionCredentials
 * interface. They can also be passed through an Android Parcel, but only the three strings travel.
 * Expiration is not written, so a restored copy has none and isExpired reports true for it.
 */
package us.calvofen.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.amazonaws.auth.AWSSessionCredentials;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.joda.time.DateTime;

import us.calvofen.util.LBDateTimeDeserializer;
import us.calvofen.util.LBDateTimeSerializer;

public class LBAmazonCredentials implements AWSSessionCredentials, Parcelable {

    private static final String TAG = "LBAmazonCredentials";

    @JsonProperty("secret_access_key")
    private String mAWSSecretKey;

    @JsonProperty("access_key_id")
    private String mAWSAccessKeyId;

    @JsonProperty("session_token")
    private String mSessionToken;

    @JsonProperty("expiration")
    @JsonDeserialize(using = LBDateTimeDeserializer.class)
    @JsonSerialize(using = LBDateTimeSerializer.class)
    private DateTime mExpiration;

    public LBAmazonCredentials() {
    }

    /**
     * this() runs the empty constructor first; expiration stays null until setExpiration is
     * called.
     */
    public LBAmazonCredentials(String aAWSAccessKeyId, String aAWSSecretKey, String aSessionToken) {

        this();
        this.mAWSAccessKeyId = aAWSAccessKeyId;
        this.mAWSSecretKey = aAWSSecretKey;
        this.mSessionToken = aSessionToken;
    }

    public LBAmazonCredentials(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(mAWSAccessKeyId);
        dest.writeString(mAWSSecretKey);
        dest.writeString(mSessionToken);

    }

    /**
     * Reads the strings in the same order writeToParcel writes them: access key id, secret key,
     * session token.
     */
    public void readFromParcel(Parcel source) {

        this.mAWSAccessKeyId = source.readString();
        this.mAWSSecretKey = source.readString();
        this.mSessionToken = source.readString();
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public LBAmazonCredentials createFromParcel(Parcel source) {
            return new LBAmazonCredentials(source);
        }

        @Override
        public LBAmazonCredentials[] newArray(int size) {
            return new LBAmazonCredentials[size];
        }
    };

    @Override
    public String getAWSAccessKeyId() {

        return mAWSAccessKeyId;
    }

    public void setAWSAccessKeyId(String aAWSAccessKeyId) {

        this.mAWSAccessKeyId = aAWSAccessKeyId;
    }

    @Override
    public String getAWSSecretKey() {

        return mAWSSecretKey;
    }

    public void setAWSSecretKey(String aAWSSecretKey) {

        this.mAWSSecretKey = aAWSSecretKey;
    }

    @Override
    public String getSessionToken() {

        return mSessionToken;
    }

    public void setSessionToken(String aSessionToken) {

        this.mSessionToken = aSessionToken;
    }

    public DateTime getExpiration() {
        return mExpiration;
    }

    public void setExpiration(DateTime expiration) {
        this.mExpiration = expiration;
    }

    /**
     * True when there is no expiration, or when it is more than 120000 ms (two minutes) in the
     * past. Example: for an expiration of 10:00:00 checked at 10:01:30, the cutoff is 09:59:30, so
     * the credentials are not yet expired. Checked at 10:02:01, the cutoff is 10:00:01, which is
     * later than the expiration, so they are.
     */
    public boolean isExpired() {
        return (getExpiration() == null || getExpiration().getMillis() < DateTime.now().getMillis() - 120000);
    }
}

/*
 * Container of albums plus an overall photo count and latest photo URL. Jackson fills it from the
 * albums, photos_count and latest_photo_url keys, and it is passed between Android components as a
 * Parcelable.
 */
package us.calvofen.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LBAlbumSet implements Parcelable {

    @JsonProperty("latest_photo_url")
    private String latestPhotoUrl;

    @JsonProperty("photos_count")
    private int photosCount;

    @JsonProperty("albums")
    private List<LBAlbum> albums;

    public LBAlbumSet() {
    }

    public LBAlbumSet(Parcel source) {
        readFromParcel(source);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads photosCount, latestPhotoUrl and then albums, the same order writeToParcel writes them.
     */
    public void readFromParcel(Parcel source) {
        photosCount = source.readInt();
        latestPhotoUrl = source.readString();
        // readArrayList uses LBAlbum's class loader to find its CREATOR, so each element comes
        // back as an LBAlbum; a list written as null is read back as null.
        albums = source.readArrayList(LBAlbum.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(photosCount);
        dest.writeString(latestPhotoUrl);
        // writeList writes each LBAlbum through its own writeToParcel, so album order and contents
        // are kept.
        dest.writeList(albums);

    }

    /**
     * Android's factory that rebuilds sets and set arrays through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public LBAlbumSet createFromParcel(Parcel source) {
            return new LBAlbumSet(source);
        }

        @Override
        public LBAlbumSet[] newArray(int size) {
            return new LBAlbumSet[size];
        }
    };

    public int getPhotosCount() {
        return photosCount;
    }

    public void setPhotosCount(int photosCount) {
        this.photosCount = photosCount;
    }

    public String getLatestPhotoUrl() {
        return latestPhotoUrl;
    }

    public void setLatestPhotoUrl(String latestPhotoUrl) {
        this.latestPhotoUrl = latestPhotoUrl;
    }

    public List<LBAlbum> getAlbums() {
        return albums;
    }

    public void setAlbums(List<LBAlbum> albums) {
        this.albums = albums;
    }
}

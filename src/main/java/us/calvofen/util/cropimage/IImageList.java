/*
 * Declares a Parcelable, indexable collection of IImage entries. It is opened with a
 * ContentResolver and closed afterward, and supports lookup by position or content Uri, removal
 * and thumbnail checks.
 */
package us.calvofen.util.cropimage;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

public interface IImageList extends Parcelable {
    HashMap<String, String> getBucketIds();

    void deactivate();

    int getCount();

    boolean isEmpty();

    IImage getImageAt(int position);

    IImage getImageForUri(Uri contentUri);

    int getImageIndex(IImage image);

    boolean removeImage(IImage image);

    boolean removeImageAt(int index);

    void open(ContentResolver contentResolver);

    void close();

    void checkThumbnail(int currentPosition) throws IOException;
}

/*
 * Shows photos as thumbnails, loaded by AQuery from each photo's thumbnail URL with memory and
 * file caching, with overlays for selection, remove mode and photos that have comments. insertItem
 * and updateItem keep the list in descending id order, and lookups match on id. Selection is held
 * per position in a SparseBooleanArray kept apart from the list, and getSelectedItems maps those
 * positions back to photos. Binding the last row posts a LOAD_MORE_PHOTOS message to the Messenger
 * given at construction; getPreviousItems sends the same message when called.
 */
package us.calvofen.adapter;

import android.content.Context;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.List;

import us.calvofen.R;
import us.calvofen.ViewPhotoActivity;
import us.calvofen.model.LBPhoto;

public class PhotoAdapter extends ArrayAdapter<LBPhoto> {

    private static final String TAG = "PhotoAdapter";
    /**
     * The same list that backs the ArrayAdapter, so remove() and the direct adds in insertItem
     * change one list.
     */
    private final List<LBPhoto> mList;
    private Context context;
    private Messenger mMessenger;
    private AQuery aq;
    /**
     * Keys are list positions, not photo ids, so a mark belongs to a position and stays there if
     * the list is reordered or shrinks.
     */
    private SparseBooleanArray mSelectedPhotoSBArray;
    /**
     * Changed only by setNumColumns, which ignores values below 1 and values equal to the current
     * one.
     */
    private int mNumColumns = 1;
    private int mRowHeight = -1;
    private boolean showRemoveIcon;

    public static class PhotoViewHolder {
        ImageView photoImageView;
        ImageView removeIconImageView;
        ImageView photoSelectedImageView;
        ImageView commentIconImageView;
    }

    public PhotoAdapter(Context context, int resource, int textViewResourceId, List<LBPhoto> objects, Messenger msg) {
        super(context, resource, textViewResourceId, objects);
        this.context = context;
        this.mList = objects;
        this.mMessenger = msg;
        this.aq = new AQuery(context);
        mSelectedPhotoSBArray = new SparseBooleanArray();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PhotoViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.photo_list_item, null);
            holder = new PhotoViewHolder();

            holder.photoImageView = (ImageView) convertView.findViewById(R.id.grid_item_image);
            holder.removeIconImageView = (ImageView) convertView.findViewById(R.id.grid_item_remove_image);
            holder.photoSelectedImageView = (ImageView) convertView.findViewById(R.id.grid_item_photo_selected_imageView);
            holder.commentIconImageView = (ImageView) convertView.findViewById(R.id.grid_item_comment_image);
            convertView.setTag(holder);

        } else {
            holder = (PhotoViewHolder) convertView.getTag();
        }
        holder.photoSelectedImageView.setTag(Integer.valueOf(position));
        // Defaults to false, so positions that were never selected show no mark.
        if (mSelectedPhotoSBArray.get(position, false)) {
            holder.photoSelectedImageView.setVisibility(View.VISIBLE);
        } else {
            holder.photoSelectedImageView.setVisibility(View.INVISIBLE);
        }
        LBPhoto photo = getItem(position);
        if (photo != null) {
            String url = photo.getThumbnailURL();
            boolean memCache = true;
            boolean fileCache = true;
            int targetWidth = 0;
            // A target width of 0 asks AQuery to load the image without downsampling.
            aq.id(holder.photoImageView).image(url, memCache, fileCache, targetWidth, 0, null, 0, 1.0f);
            if (photo.getCommentsCount() > 0){
                holder.commentIconImageView.setVisibility(View.VISIBLE);
            }else{
                holder.commentIconImageView.setVisibility(View.INVISIBLE);
            }
        }
        if (isShowRemoveIcon()) {
            holder.removeIconImageView.setVisibility(View.VISIBLE);
        } else {
            holder.removeIconImageView.setVisibility(View.INVISIBLE);
        }

        // Sent every time the last row is bound, so scrolling back to it repeats the request. arg1
        // is the last photo's id.
        if (position + 1 == getCount()) {
            int lastIndex = photo.getId();
            Message msg = new Message();
            msg.what = ViewPhotoActivity.LOAD_MORE_PHOTOS;
            msg.arg1 = lastIndex;
            try {
                this.mMessenger.send(msg);
            } catch (Exception e) {
                Log.e(TAG, "getView", e);
            }
        }

        return convertView;
    }

    /**
     * Keeps mList in descending id order. With ids [9, 7, 4], a new id 6 is not below the last id
     * 4, so it goes before the first smaller id, at index 2, giving [9, 7, 6, 4]; a new id 2 is
     * below 4 and is appended. A null item or one equal to an existing item is not added, but the
     * adapter is notified either way.
     */
    public void insertItem(LBPhoto newItem) {
        if (newItem != null && !isDuplicate(newItem)) {
            if (mList.size() == 0) {
                mList.add(newItem);
            } else {
                LBPhoto lastItem = mList.get(mList.size() - 1);
                if (lastItem.getId() <= newItem.getId()) {
                    for (int i = 0; i < mList.size(); i++) {
                        LBPhoto temp = mList.get(i);
                        if (newItem.getId() > temp.getId()) {
                            mList.add(i, newItem);
                            break;
                        }
                    }
                } else {
                    mList.add(newItem);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the photo with the same id by removing it and inserting the new object, so the
     * replacement goes through the ordering in insertItem. If the id is unknown, nothing is added.
     */
    public void updateItem(LBPhoto newItem) {
        LBPhoto oldItem = null;
        for (LBPhoto tempItem : mList) {
            if (tempItem.getId() == newItem.getId()) {
                oldItem = tempItem;
                break;
            }
        }
        if (oldItem != null) {
            removeItem(oldItem);
            insertItem(newItem);
        }
        notifyDataSetChanged();
    }

    public void removeItem(LBPhoto item) {
        LBPhoto oldItem = null;
        for (LBPhoto tempItem : mList) {
            if (tempItem.getId() == item.getId()) {
                oldItem = tempItem;
                break;
            }
        }
        if (oldItem != null) {
            remove(oldItem);
            notifyDataSetChanged();
        }
    }

    /**
     * Uses LBPhoto.equals, unlike removeItem, updateItem and getPhotoById, which match on id.
     */
    public boolean isDuplicate(LBPhoto item) {
        for (LBPhoto temp : mList) {
            if (temp.equals(item)) {
                return true;
            }
        }
        return false;
    }

    public List<LBPhoto> getPhotoList() {
        return mList;
    }

    public LBPhoto getPhotoById(int id) {
        for (int i = 0; i < mList.size(); i++) {
            if (id == mList.get(i).getId()) {
                return mList.get(i);
            }
        }
        return null;
    }

    public boolean isShowRemoveIcon() {
        return showRemoveIcon;
    }

    public void setShowRemoveIcon(boolean showRemoveIcon) {
        this.showRemoveIcon = showRemoveIcon;
        notifyDataSetChanged();
    }

    /**
     * Walks every position and keeps the marked ones; SparseBooleanArray.get returns false for
     * keys that were never set.
     */
    public ArrayList<LBPhoto> getSelectedItems() {
        ArrayList<LBPhoto> selectedPhotos = new ArrayList<LBPhoto>();
        for (int i = 0; i < mList.size(); i++) {
            if (mSelectedPhotoSBArray.get(i)) {
                selectedPhotos.add(mList.get(i));
            }
        }
        return selectedPhotos;
    }

    /**
     * Returns the number of selected positions. This count stays correct because unselecting
     * deletes the key rather than storing false.
     */
    public int setItemSelected(int position) {
        mSelectedPhotoSBArray.put(position, true);
        notifyDataSetChanged();
        return mSelectedPhotoSBArray.size();
    }

    public int setItemUnSelected(int position) {
        mSelectedPhotoSBArray.delete(position);
        notifyDataSetChanged();
        return mSelectedPhotoSBArray.size();
    }

    public boolean queryItemSelected(int position) {
        return mSelectedPhotoSBArray.get(position, false);
    }

    public void cancelAllItemSelected() {
        mSelectedPhotoSBArray.clear();
        notifyDataSetChanged();
    }

    public void setNumColumns(int numColumns) {
        if (numColumns >= 1 && mNumColumns != numColumns) {
            mNumColumns = numColumns;
            notifyDataSetChanged();
        }
    }

    /**
     * Stores the height without notifying, so rows already bound are not redrawn.
     */
    public void setRowHeight(int height) {
        mRowHeight = height;
    }

    /**
     * Sends the same request that getView sends when it binds the last row, but arg1 carries the
     * caller's value.
     */
    public void getPreviousItems(int position) {
        Message msg = new Message();
        msg.what = ViewPhotoActivity.LOAD_MORE_PHOTOS;
        msg.arg1 = position;
        try {
            this.mMessenger.send(msg);
        } catch (Exception e) {
            Log.e(TAG, "getView", e);
        }
    }

}

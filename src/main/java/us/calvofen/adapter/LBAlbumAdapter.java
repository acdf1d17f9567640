/*
 * Backs an album list whose rows show a title, a photo count and the latest photo, loaded by URL
 * with AQuery. The albums live in mList, the same list given to ArrayAdapter. The update methods
 * edit the LBAlbum objects or that list in place, then call notifyDataSetChanged so visible rows
 * rebind. Lookups match by numeric id. The photo-count methods treat an album id of 0 as no
 * specific album, and some of them also change the first item when it is flagged as the all-photos
 * album.
 */
package us.calvofen.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.List;

import us.calvofen.R;
import us.calvofen.model.LBAlbum;

public class LBAlbumAdapter extends ArrayAdapter<LBAlbum> {

    private static final String TAG = "LBAlbumAdapter";
	private Context context;
	/**
	 * This is the same list object passed to super, so adding to it directly changes the adapter's
	 * items.
	 */
	private List<LBAlbum> mList;
    private AQuery aq;
	
	public static class AlbumViewHolder {
		TextView albumTextView;
		TextView albumPhotosCountTextView;
		ImageView albumImageView;
	}
	
	public LBAlbumAdapter(Context context, int resource, int textViewResourceId, List<LBAlbum> objects) {
		super(context, resource, textViewResourceId, objects);
		this.context = context;
		this.mList = objects;
        this.aq = new AQuery(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		AlbumViewHolder holder;

		if (convertView == null) {
			holder = new AlbumViewHolder();
			int viewID = R.layout.album_list_layout;
			convertView = inflater.inflate(viewID, null);
			holder.albumTextView = (TextView) convertView.findViewById(R.id.albumTextView);
			holder.albumPhotosCountTextView = (TextView) convertView.findViewById(R.id.albumPhotosCountTextView);
			holder.albumImageView = (ImageView) convertView.findViewById(R.id.albumImageView);
			convertView.setTag(holder);
		} else {
			holder = (AlbumViewHolder) convertView.getTag();
		}

        LBAlbum album = getItem(position);

        if (album != null) {
            holder.albumTextView.setText(album.getTitle());
            holder.albumPhotosCountTextView.setText(String.valueOf(album.getPhotosCount()));

            if (album.getLatestPhotoUrl() != null) {
                aq.id(holder.albumImageView).image(album.getLatestPhotoUrl());
            } else {
                // Clearing the drawable stops a recycled row from showing the previous album's
                // photo.
                holder.albumImageView.setImageDrawable(null);
            }
        }
		
		return convertView;
	}
	
	/**
	 * Finds the first album with the same id and copies only its title and updatedAt into it;
	 * counts and the photo URL stay as they were.
	 */
	public void updateItem(LBAlbum item)
	{
		for (LBAlbum tempAlbum : mList)
		{
			if (tempAlbum.getId() == item.getId())
			{
				tempAlbum.setTitle(item.getTitle());
				tempAlbum.setUpdatedAt(item.getUpdatedAt());
				break;
			}
		}
		
		notifyDataSetChanged();
	}
	
	public void removeItem(LBAlbum album)
	{
		LBAlbum removedAlbum = null;
		for (LBAlbum tempAlbum : mList)
		{
			if (tempAlbum.getId() == album.getId())
			{
				removedAlbum = tempAlbum;
				break;
			}	
		}
		// Removal goes through ArrayAdapter.remove with the stored instance found by id, because
		// the argument may be a different object with the same id.
		remove(removedAlbum);
		notifyDataSetChanged();
	}

    /**
     * Scans the list in order and returns null when no album has the id.
     */
    public LBAlbum getAlbumById(int albumId) {
        LBAlbum matchedAlbum = null;
        for (int i = 0; i < mList.size(); i++) {
            if (albumId == mList.get(i).getId()) {
                matchedAlbum = mList.get(i);
                break;
            }
        }
        return matchedAlbum;
    }
	
	/**
	 * Keeps mList in descending id order. With ids 9,5,3, a new id 7 goes in before the first
	 * smaller id, giving 9,7,5,3. A new id 2 is below the last id, so it is appended, giving
	 * 9,5,3,2. Null and duplicates by equals are skipped, but the view is still refreshed.
	 */
	public void insertItem(LBAlbum newItem)
	{
        if (newItem != null && !isDuplicate(newItem)) {
            if (mList.size() == 0) {
                mList.add(newItem);
            } else {
                LBAlbum lastItem = mList.get(mList.size() - 1);
                if (lastItem.getId() <= newItem.getId()) {
                    for (int i = 0; i < mList.size(); i++) {
                        LBAlbum temp = mList.get(i);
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
     * Needs at least one item, because getItem(0) is read unconditionally. If that first row is
     * the all-photos album with a count of 4, it becomes 5 and its cover becomes the new URL; the
     * album with albumId, if found, then gets the same change.
     */
    public void increasePhotosCountBy1(int albumId, String latestPhotoUrl) {
        LBAlbum allAlbum = getItem(0);
        if (allAlbum.isAllPhotosAlbum()) {
            allAlbum.setPhotosCount(allAlbum.getPhotosCount() + 1);
            allAlbum.setLatestPhotoUrl(latestPhotoUrl);
        }

        if (albumId != 0) {
            LBAlbum dbAlbum = getAlbumById(albumId);
            if (dbAlbum != null) {
                dbAlbum.setPhotosCount(dbAlbum.getPhotosCount() + 1);
                dbAlbum.setLatestPhotoUrl(latestPhotoUrl);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Changes only the named album, and it notifies only when albumId is not 0.
     */
    public void increasePhotosCountInAlbumBy1(int albumId, String latestPhotoUrl) {
        if (albumId != 0) {
            LBAlbum dbAlbum = getAlbumById(albumId);
            if (dbAlbum != null) {
                dbAlbum.setLatestPhotoUrl(latestPhotoUrl);
                dbAlbum.setPhotosCount(dbAlbum.getPhotosCount() + 1);
            }
            notifyDataSetChanged();
        }
    }
	
	/**
	 * The all-photos row is decremented unconditionally, while the named album is decremented only
	 * when its count is above 0. Reaching 0 clears the latest URL, so getView blanks the image: a
	 * count of 1 becomes 0 and the cover is removed.
	 */
	public void decreasePhotosCountBy1(int albumId) {
		LBAlbum allAlbum = getItem(0);
        if (allAlbum.isAllPhotosAlbum()) {
            allAlbum.setPhotosCount(allAlbum.getPhotosCount() - 1);
            if (allAlbum.getPhotosCount() == 0) {
                allAlbum.setLatestPhotoUrl(null);
            }
        }
		
		if (albumId != 0) {
			LBAlbum dbAlbum = getAlbumById(albumId);
			if (dbAlbum != null && dbAlbum.getPhotosCount() > 0) {
				dbAlbum.setPhotosCount(dbAlbum.getPhotosCount() - 1);
                if (dbAlbum.getPhotosCount() == 0) {
                    dbAlbum.setLatestPhotoUrl(null);
                }
			}
		}
		
		notifyDataSetChanged();
	}

    public void decreasePhotoInAlbumCountBy1(int albumId) {
        if (albumId != 0) {
            LBAlbum dbAlbum = getAlbumById(albumId);
            if (dbAlbum != null && dbAlbum.getPhotosCount() > 0) {
                dbAlbum.setPhotosCount(dbAlbum.getPhotosCount() - 1);
                if (dbAlbum.getPhotosCount() == 0) {
                    dbAlbum.setLatestPhotoUrl(null);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Subtracts numPhotos in one step. The cover URL is cleared only when the result is exactly 0,
     * as with 5 minus 5.
     */
    public void decreaseMultiplePhotoInAlbumCount(int albumId, int numPhotos) {
        if (albumId != 0) {
            LBAlbum dbAlbum = getAlbumById(albumId);
            if (dbAlbum != null && dbAlbum.getPhotosCount() > 0) {
                dbAlbum.setPhotosCount(dbAlbum.getPhotosCount() - numPhotos);
                if (dbAlbum.getPhotosCount() == 0) {
                    dbAlbum.setLatestPhotoUrl(null);
                }
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Compares with LBAlbum.equals rather than by id, so the result depends on how that method is
     * defined.
     */
    public boolean isDuplicate(LBAlbum album) {
        for(LBAlbum temp : mList) {
            if(temp.equals(album)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Pages through a list of photos, building one PhotoViewPagerFragment per photo only when the
 * pager asks for that position. setPhotos replaces the list and notifies the pager. Because
 * getItemPosition answers POSITION_NONE, the pager then rebuilds every page from the new list.
 */
package us.calvofen.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.androidquery.AQuery;

import java.util.List;

import us.calvofen.fragment.PhotoViewPagerFragment;
import us.calvofen.model.LBPhoto;

public class PhotoViewPagerAdapter extends FragmentStatePagerAdapter {

    private static final String TAG = PhotoViewPagerAdapter.class.getSimpleName();
    private Context context;
    private List<LBPhoto> photoList;
    private AQuery aq;

    public PhotoViewPagerAdapter(FragmentManager fm, List<LBPhoto> photoList) {
        super(fm);
        this.photoList = photoList;
    }

    @Override
    public Fragment getItem(int position) {
        // The position must lie within the current photo list.
        return PhotoViewPagerFragment.create(photoList.get(position));
    }

    @Override
    public int getCount() {
        return photoList.size();
    }

    public void setPhotos(List<LBPhoto> photoList) {
        this.photoList = photoList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes each notifyDataSetChanged discard and recreate all
        // pages, even those whose photo did not change.
        return PhotoViewPagerAdapter.POSITION_NONE;
    }

}

package us.calvofen.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the emoticon picker; each page is a ready-made view (a GridView of one page of
 * stickers or text emoticons).
 */
public class EmoticonPagerAdapter extends PagerAdapter {

	private static final String TAG = "EmoticonPagerAdapter";

	private Context mContext;
	private List<View> mViews;

	public EmoticonPagerAdapter(Context context, List<View> views) {
		this.mContext = context;
		this.mViews = views;
	}

	@Override
	public int getCount() {
		return mViews != null ? mViews.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViews.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}

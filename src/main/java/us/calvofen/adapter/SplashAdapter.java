package us.calvofen.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Walkthrough pages of the splash screen. Each entry is a layout id, inflated when its page is
 * needed; list order is page order.
 */
public class SplashAdapter extends PagerAdapter {

	private static final String TAG = "SplashAdapter";

	private Context mContext;
	private List<Integer> mLayouts;

	public SplashAdapter(Context context, List<Integer> layouts) {
		this.mContext = context;
		this.mLayouts = layouts;
	}

	@Override
	public int getCount() {
		return mLayouts.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Inflated with the activity context, so android:onClick in a page reaches the activity.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = LayoutInflater.from(mContext).inflate(mLayouts.get(position), container, false);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}

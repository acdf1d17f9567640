/*
 * A SwipeRefreshLayout in which the caller decides whether the child can scroll up, instead of the
 * layout measuring the child. Because the flag starts as true, the pull-to-refresh gesture stays
 * blocked until setCanChildScrollUp(false) is called.
 */
package us.calvofen.custom;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

public class LBSwipeRefreshLayout extends SwipeRefreshLayout {

	private static final String TAG = "LBSwipeRefreshLayout";
	private Boolean mCanChildScrollUp = true;

	public LBSwipeRefreshLayout(final Context context) {
		super(context);
	}

	/**
	 * Constructor for LBSwipeRefreshLayout
	 * 
	 * @param context
	 * @param attrs
	 */
	public LBSwipeRefreshLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean canChildScrollUp() {
		// SwipeRefreshLayout starts a refresh only while this method returns false. The Boolean is
		// unboxed here, so storing null leads to a NullPointerException on the next check.
		return mCanChildScrollUp;
	}

	public void setCanChildScrollUp(final Boolean canChildScrollUp) {
		this.mCanChildScrollUp = canChildScrollUp;
	}

}

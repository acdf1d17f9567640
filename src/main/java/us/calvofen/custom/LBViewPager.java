/*
 * A ViewPager whose two touch handlers catch IllegalArgumentException from the superclass, print
 * it and report false, so such an exception does not propagate out of touch dispatch.
 */
package us.calvofen.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LBViewPager extends ViewPager {

	public LBViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LBViewPager(Context context) {
		super(context);
	}

	/*
	 * Swallows IllegalArgumentException thrown by the superclass touch
	 * handling and reports the event as not handled.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (final IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Returning false after the exception means the pager does not intercept, so the touch goes on
	 * to its children.
	 */
	@Override
	public boolean onInterceptTouchEvent(final MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (final IllegalArgumentException ex) {
			ex.printStackTrace();
		}
		return false;
	}
}

// Stand-in for ViewPagerIndicator's CirclePageIndicator (not served by any registry): a small working
// replacement that draws one circle per page of its ViewPager, the current page's in the fill colour.
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

	private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mRadius;

	private ViewPager mViewPager;
	private PagerAdapter mAdapter;
	private int mCurrentPage;

	private final DataSetObserver mAdapterObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}
	};

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	/**
	 * Attributes only reach View here; styled ones such as the library's fill colour and radius
	 * are ignored, while the library reads them in its constructor.
	 */
	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		mRadius = 3 * density;
		mPaintPage.setStyle(Paint.Style.FILL);
		mPaintPage.setColor(Color.TRANSPARENT);
		mPaintStroke.setStyle(Paint.Style.STROKE);
		mPaintStroke.setStrokeWidth(density);
		mPaintStroke.setColor(Color.LTGRAY);
		mPaintFill.setStyle(Paint.Style.FILL);
		mPaintFill.setColor(Color.WHITE);
	}

	public void setViewPager(ViewPager viewPager) {
		if (mViewPager != null) {
			mViewPager.removeOnPageChangeListener(this);
		}
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mAdapterObserver);
		}
		mViewPager = viewPager;
		mViewPager.addOnPageChangeListener(this);
		mAdapter = viewPager.getAdapter();
		// A pager without an adapter is accepted here and draws nothing; the library throws
		// IllegalStateException instead.
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mAdapterObserver);
		}
		mCurrentPage = viewPager.getCurrentItem();
		requestLayout();
		invalidate();
	}

	public void setCurrentItem(int item) {
		// With no pager bound this only records the page; the library throws
		// IllegalStateException.
		if (mViewPager != null) {
			mViewPager.setCurrentItem(item);
		}
		mCurrentPage = item;
		invalidate();
	}

	public void setFillColor(int color) {
		mPaintFill.setColor(color);
		invalidate();
	}

	public void setPageColor(int color) {
		mPaintPage.setColor(color);
		invalidate();
	}

	public void setStrokeColor(int color) {
		mPaintStroke.setColor(color);
		invalidate();
	}

	private int getCount() {
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return 0;
		}
		return mViewPager.getAdapter().getCount();
	}

	/** Circles are 2 radii wide with 1 radius between them. */
	private float getCirclesWidth(int count) {
		return count == 0 ? 0 : count * 2 * mRadius + (count - 1) * mRadius + mPaintStroke.getStrokeWidth();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + getCirclesWidth(getCount()));
		int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * mRadius + mPaintStroke.getStrokeWidth());
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		float left = getPaddingLeft() + (contentWidth - getCirclesWidth(count)) / 2 + mPaintStroke.getStrokeWidth() / 2 + mRadius;
		float cy = getPaddingTop() + contentHeight / 2f;
		float step = 3 * mRadius;
		for (int i = 0; i < count; i++) {
			float cx = left + i * step;
			if (mPaintPage.getAlpha() > 0) {
				canvas.drawCircle(cx, cy, mRadius, mPaintPage);
			}
			if (mPaintStroke.getAlpha() > 0) {
				canvas.drawCircle(cx, cy, mRadius, mPaintStroke);
			}
		}
		int current = Math.min(Math.max(mCurrentPage, 0), count - 1);
		canvas.drawCircle(left + current * step, cy, mRadius, mPaintFill);
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentPage = position;
		invalidate();
	}

	/**
	 * Scroll offsets are ignored, so the fill jumps on selection instead of sliding between
	 * circles as in the library.
	 */
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}

package us.calvofen.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListView that, when expanded, measures itself tall enough for all its rows, so it can sit
 * inside a ScrollView without scrolling on its own.
 */
public class LBExpandableHeightListView extends ListView {

	private static final String TAG = "LBExpandableHeightListView";

	private boolean expanded = false;

	public LBExpandableHeightListView(Context context) {
		super(context);
	}

	public LBExpandableHeightListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LBExpandableHeightListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isExpanded()) {
			// The largest height a measure spec can carry, with AT_MOST, lets the list report
			// the full height of its rows.
			int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, expandSpec);

			ViewGroup.LayoutParams params = getLayoutParams();
			params.height = getMeasuredHeight();
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

package us.calvofen.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import us.calvofen.util.LBUtil;

/**
 * First-run dashboard tutorial overlay: a dimmed layer with a clear circle over the profile picture,
 * so the element shows through. The circle's centre is set with setCircle in this view's
 * coordinates.
 */
public class LBUserProfileTutorialView extends View {

	private static final String TAG = "LBUserProfileTutorialView";


	private Paint mPaint;
	private Path mPath;
	private float mCircleX = -1;
	private float mCircleY = -1;

	public LBUserProfileTutorialView(Context context) {
		super(context);
		init();
	}

	public LBUserProfileTutorialView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LBUserProfileTutorialView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(Color.argb(180, 0, 0, 0));
		mPaint.setStyle(Paint.Style.FILL);
		mPath = new Path();
		mPath.setFillType(Path.FillType.EVEN_ODD);
	}

	/**
	 * Centre of the clear circle; redraws the overlay.
	 */
	public void setCircle(float x, float y) {
		mCircleX = x;
		mCircleY = y;
		invalidate();
	}

	/**
	 * Radius of the clear circle, in dp.
	 */
	protected float getCircleRadiusDp() {
		return 46;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Even-odd filling of the full rectangle plus the circle leaves the circle unpainted.
		mPath.reset();
		mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		if (mCircleX >= 0 && mCircleY >= 0) {
			float radius = LBUtil.convertDpToPixel(getCircleRadiusDp(), getContext());
			mPath.addCircle(mCircleX, mCircleY, radius, Path.Direction.CW);
		}
		canvas.drawPath(mPath, mPaint);
	}
}

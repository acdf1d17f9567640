package us.calvofen.component;

import android.content.Context;
import android.util.AttributeSet;

/**
 * First-run dashboard tutorial overlay: a dimmed layer with a clear circle over the mode (status)
 * icon, so the element shows through. The circle's centre is set with setCircle in this view's
 * coordinates.
 */
public class LBUserStatusTutorialView extends LBUserProfileTutorialView {

	public LBUserStatusTutorialView(Context context) {
		super(context);
	}

	public LBUserStatusTutorialView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LBUserStatusTutorialView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected float getCircleRadiusDp() {
		return 30;
	}
}

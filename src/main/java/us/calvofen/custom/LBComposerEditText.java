/*
 * A text field that tells a registered listener when the Back key is released, and does so before
 * the input method handles the key. The key event is then passed on unchanged, so default Back
 * handling still happens.
 */
package us.calvofen.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class LBComposerEditText extends EditText {
	
	private static final String TAG = "LBComposerEditText";

	public LBComposerEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LBComposerEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LBComposerEditText(Context context) {
		super(context);
	}

	public interface OnKeyboardBackPressedListener {
		public void OnKeyboardBackPressed();
	}

	private OnKeyboardBackPressedListener onKeyboardBackPressedListener;

	public void setOnKeyboardBackPressedListener(OnKeyboardBackPressedListener l) {
		this.onKeyboardBackPressedListener = l;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// Only the release fires the callback, so one Back press reports once rather than on both
		// down and up.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (onKeyboardBackPressedListener != null)
					onKeyboardBackPressedListener.OnKeyboardBackPressed();
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}

}

package us.calvofen.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * Comment input that reports the back key pressed while the soft keyboard is up.
 */
public class CommentEditText extends EditText {

	private static final String TAG = "CommentEditText";

	public CommentEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CommentEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CommentEditText(Context context) {
		super(context);
	}

	public interface OnKeyboardBackPressedListener {
		public void OnKeyboardBackPressed();
	}

	private OnKeyboardBackPressedListener onKeyboardBackPressedListener;

	public void setOnKeyboardBackPressedListener(OnKeyboardBackPressedListener l) {
		this.onKeyboardBackPressedListener = l;
	}

	/**
	 * Back is caught before the keyboard consumes it; the listener fires once, on key-up. The
	 * default back handling still runs.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (onKeyboardBackPressedListener != null)
					onKeyboardBackPressedListener.OnKeyboardBackPressed();
			}
		}
		return super.onKeyPreIme(keyCode, event);
	}

}

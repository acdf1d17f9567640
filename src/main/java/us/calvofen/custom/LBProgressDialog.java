/*
 * A ProgressDialog whose static show() builds an indeterminate dialog with the loading-heart
 * drawable. The dialog can be cancelled with Back but not by touching outside it. show() displays
 * it only when the context is an Activity that is not finishing. onTouchEvent additionally
 * dismisses the dialog on an outside touch event.
 */
package us.calvofen.custom;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.MotionEvent;

import us.calvofen.R;

public class LBProgressDialog extends ProgressDialog {

	/**
	 * Constructor for LBProgressDialog
	 * 
	 * @param context
	 */
	public LBProgressDialog(Context context) {
		super(context);
	}

	public LBProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static LBProgressDialog show(final Context context, CharSequence title, CharSequence message) {
		// A context that is not an Activity throws ClassCastException here, while a null context
		// passes the cast and makes show() return null.
		final Activity act = (Activity) context;
		LBProgressDialog dialog = null;
		if (act != null && !act.isFinishing()) {
			dialog = new LBProgressDialog(context);
			dialog.setIndeterminate(true);
			dialog.setIndeterminateDrawable(context.getResources().getDrawable(R.anim.calvofen_loading_heart));
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setIndeterminate(true);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(null);
			dialog.show();
		}
		// Returns null when no dialog was shown, so callers must check the result before using it.
		return dialog;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// Dismisses on an outside touch event and returns false, which reports every event as
		// unhandled.
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			dismiss();
		}
		return false;
	}
}

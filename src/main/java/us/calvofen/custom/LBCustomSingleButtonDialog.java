/*
 * Shows a centered dialog with a title, a message and a single button, and forwards the button's
 * click to an optional callback. The constructor stores the strings and a style code. onCreate
 * inflates the layout, wires the button and then fills in the text through setupView. The click
 * handler does not dismiss the dialog, so the callback has to close it when needed.
 */
package us.calvofen.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import us.calvofen.R;

public class LBCustomSingleButtonDialog extends Dialog {

	public interface DialogClickListener {
		void onClick();
	}

	private Button mDialogButton;
	private String mDialogTitleString;
	private String mDialogMessageString;
	private TextView mDialogTitleTextView;
	private TextView mDialogMessageTextView;
	/**
	 * Stays null until setDialogClickListener is called; while it is null, clicks do nothing.
	 */
	private DialogClickListener mDialogClickListener;
	private int mStyle;
	private Context mContext;
	public static final int CUSTOM_DIALOG_INVITE_SENT = 0;

	public void setDialogClickListener(final DialogClickListener dialogClickListener) {
		mDialogClickListener = dialogClickListener;
	}

	public LBCustomSingleButtonDialog(final Context context, final int theme, final int style, final String dialogTitleString, final String dialogMessageString) {
		super(context, theme);
		this.mContext = context;
		this.mStyle = style;
		this.mDialogTitleString = dialogTitleString;
		this.mDialogMessageString = dialogMessageString;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		getWindow().setGravity(Gravity.CENTER);
		setContentView(R.layout.dialog_custom_single_button);

		mDialogTitleTextView = (TextView) findViewById(R.id.textView_dialog_title);
		mDialogMessageTextView = (TextView) findViewById(R.id.textView_dialog_msg);
		mDialogButton = (Button) findViewById(R.id.button_dialog);
		mDialogButton.setOnClickListener(onClickListener);

		setupView();
	}

	private void setupView() {
		// Only style 0 (CUSTOM_DIALOG_INVITE_SENT) fills in the texts; any other value leaves the
		// layout's defaults in place.
		switch (mStyle) {
			case CUSTOM_DIALOG_INVITE_SENT:
				mDialogTitleTextView.setText(mDialogTitleString);
				mDialogMessageTextView.setText(mDialogMessageString);
				mDialogButton.setText(mContext.getString(R.string.ok));
				break;
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {
				// The callback runs without dismissing the dialog.
				case R.id.button_dialog: {
					if (mDialogClickListener != null) {
						mDialogClickListener.onClick();
					}
					break;
				}
			}

		}
	};
}

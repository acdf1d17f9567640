/*
 * Shows a centered, untitled two-button confirmation dialog whose title, message and button labels
 * all come from the constructor. A Boolean flag picks between a positive and a negative layout
 * before any view lookup. The style constant then decides whether the message is rendered as HTML.
 * Right and left taps are forwarded by view id to the caller's DialogClickListener.
 */
package us.calvofen.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import us.calvofen.R;

public class LBCustomDoubleButtonDialog extends Dialog {

	private static final String TAG = "LBCustomDoubleButtonDialog";

	private Context mContext;
	private int mStyle;
	private String mDialogTitleString;
	private String mDialogMessageString;
	/**
	 * Passed straight to setText, so a null label leaves the button showing empty text.
	 */
	private String mDialogLeftString;
	private String mDialogRightString;
	private TextView mDialogTitleTextView;
	private TextView mDialogMessageTextView;
	private Button mDialogRightButton;
	private Button mDialogLeftButton;
	private Button mDialogCenterButton;
	/**
	 * Defaults to the positive layout. The eight-argument constructor overwrites it, and the value
	 * must be non-null there, since onCreate unboxes it.
	 */
	private Boolean mPositive = true;

	/** Dialog styles */
	public static final int CUSTOM_DIALOG_ARCHIVE = 0;
	public static final int CUSTOM_DIALOG_DELETE_ARCHIVE_GROUP = 1;
	public static final int CUSTOM_DIALOG_DISCONNECT_GROUP = 2;
	public static final int CUSTOM_DIALOG_RECONNECT_GROUP = 3;
	public static final int CUSTOM_DIALOG_CANCEL_UPLOAD = 4;
	public static final int CUSTOM_DIALOG_EDIT_PHOTO = 5;
	public static final int CUSTOM_DIALOG_DELETE_LIST_ITEM = 6;
	public static final int CUSTOM_DIALOG_DELETE_COUNTDOWN = 7;

	/**
	 * Click listener
	 */
	private DialogClickListener mDialogClickListener;
	public interface DialogClickListener {
		public void onRightClick();
		public void onLeftClick();
	}

	public void setDialogClickListener(final DialogClickListener dialogClickListener) {
		mDialogClickListener = dialogClickListener;
	}

	/**
	 * Create with the positive layout
	 */
	public LBCustomDoubleButtonDialog(Context context, final int theme, final int style, final String title, final String message, final String left, final String right) {
		// Leaves mPositive at its default, so the positive layout is used.
		super(context, theme);
		this.mContext = context;
		mStyle = style;
		mDialogTitleString = title;
		mDialogMessageString = message;
		mDialogLeftString = left;
		mDialogRightString = right;
	}

	/**
	 * positive = false: negative layout
	 */
	public LBCustomDoubleButtonDialog(final Context context, final int theme, final int style, final String title, final String message, final String left, final String right, final Boolean positive) {
		super(context, theme);
		this.mContext = context;
		mStyle = style;
		mDialogTitleString = title;
		mDialogMessageString = message;
		mDialogLeftString = left;
		mDialogRightString = right;
		// Copies the caller's flag as is; false selects the negative layout.
		mPositive = positive;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set content view
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title request above has to happen before either setContentView call below.
		getWindow().setGravity(Gravity.CENTER);
		// Both layouts must supply the same view ids, because the lookups below do not depend on
		// which one was chosen.
		if (mPositive) {
			setContentView(R.layout.dialog_custom_double_button);
		} else {
			setContentView(R.layout.dialog_custom_negative_double_button);
		}

		// init view
		mDialogTitleTextView = (TextView) findViewById(R.id.textView_dialog_title);
		mDialogMessageTextView = (TextView) findViewById(R.id.textView_dialog_msg);
		mDialogRightButton = (Button) findViewById(R.id.button_dialog_right);
		mDialogLeftButton = (Button) findViewById(R.id.button_dialog_left);
		mDialogCenterButton = (Button) findViewById(R.id.button_dialog_center);

		// set listener
		mDialogRightButton.setOnClickListener(onClickListener);
		mDialogLeftButton.setOnClickListener(onClickListener);

		setupView();
	}

	private void setupView() {
		// A style outside 0 to 7 matches no case, leaving the layout's own title, message and
		// label texts.
		switch (mStyle) {
		case CUSTOM_DIALOG_ARCHIVE:
			mDialogTitleTextView.setText(mDialogTitleString);
			// Html.fromHtml parses tags in the message, so a message such as "Move <b>Trip</b>?"
			// shows bold text, while the plain-text cases below show tags literally.
			mDialogMessageTextView.setText(Html.fromHtml(mDialogMessageString));
			mDialogLeftButton.setText(mDialogLeftString);
			mDialogRightButton.setText(mDialogRightString);
			break;
		case CUSTOM_DIALOG_DELETE_ARCHIVE_GROUP:
			mDialogTitleTextView.setText(mDialogTitleString);
			mDialogMessageTextView.setText(Html.fromHtml(mDialogMessageString));
			mDialogLeftButton.setText(mDialogLeftString);
			mDialogRightButton.setText(mDialogRightString);
			break;
		case CUSTOM_DIALOG_DISCONNECT_GROUP:
			mDialogTitleTextView.setText(mDialogTitleString);
			mDialogMessageTextView.setText(mDialogMessageString);
			mDialogLeftButton.setText(mDialogLeftString);
			mDialogRightButton.setText(mDialogRightString);
			break;
		case CUSTOM_DIALOG_RECONNECT_GROUP:
			mDialogTitleTextView.setText(mDialogTitleString);
			mDialogMessageTextView.setText(mDialogMessageString);
			mDialogLeftButton.setText(mDialogLeftString);
			mDialogRightButton.setText(mDialogRightString);
			break;
		case CUSTOM_DIALOG_CANCEL_UPLOAD:
			mDialogTitleTextView.setText(mDialogTitleString);
			mDialogMessageTextView.setText(mDialogMessageString);
			mDialogLeftButton.setText(mDialogLeftString);
			mDialogRightButton.setText(mDialogRightString);
			break;
		case CUSTOM_DIALOG_EDIT_PHOTO:
			mDialogTitleTextView.setText(mDialogTitleString);
			mDialogMessageTextView.setText(mDialogMessageString);
			mDialogLeftButton.setText(mDialogLeftString);
			mDialogRightButton.setText(mDialogRightString);
			break;
		case CUSTOM_DIALOG_DELETE_LIST_ITEM:
			mDialogTitleTextView.setText(mDialogTitleString);
			mDialogMessageTextView.setText(mDialogMessageString);
			mDialogLeftButton.setText(mDialogLeftString);
			mDialogRightButton.setText(mDialogRightString);
			break;
		case CUSTOM_DIALOG_DELETE_COUNTDOWN:
			mDialogTitleTextView.setText(mDialogTitleString);
			mDialogMessageTextView.setText(mDialogMessageString);
			mDialogLeftButton.setText(mDialogLeftString);
			mDialogRightButton.setText(mDialogRightString);
			break;
		}
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			switch (v.getId()) {

			// Right button
			case R.id.button_dialog_right:
				// Nothing here dismisses the dialog after a tap.
				if (mDialogClickListener != null) {
					mDialogClickListener.onRightClick();
				}
				break;

				// Left button
			case R.id.button_dialog_left:
				if (mDialogClickListener != null) {
					mDialogClickListener.onLeftClick();
				}
				break;

			default:
				break;
			}
		}
	};

}

/*
 * Shows a centered dialog with no title bar and two buttons that report to a caller-supplied
 * listener: the merge button calls onAccept and the archive button calls onArchive. Layout and
 * button wiring happen in onCreate. The listener can be set at any time before a tap, because the
 * click handler reads it only when the tap arrives. Nothing here dismisses the dialog.
 */
package us.calvofen.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import us.calvofen.R;

public class LBCustomAcceptRequestDialog extends Dialog {

	private Context mContext;
	private int mStyle;
	private Button mAcceptButton;
	private Button mArchiveButton;

	/**
	 * Click listener
	 */
	private DialogClickListener mDialogClickListener;
	public interface DialogClickListener {
		public void onAccept();
		public void onArchive();
	}

	public void setDialogClickListener(final DialogClickListener dialogClickListener) {
		mDialogClickListener = dialogClickListener;
	}

	/**
	 * Create
	 */
	public LBCustomAcceptRequestDialog(Context context, final int theme) {
		super(context, theme);
		mContext = context;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set content view
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setGravity(Gravity.CENTER);
		// The no-title request just above must come before setContentView, because the platform
		// rejects feature requests once content exists.
		setContentView(R.layout.dialog_custom_accept_request);

		// init view
		mAcceptButton = (Button) findViewById(R.id.merge_data_button);
		mArchiveButton = (Button) findViewById(R.id.archive_data_button);

		// set listener
		mAcceptButton.setOnClickListener(onClickListener);
		mArchiveButton.setOnClickListener(onClickListener);
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
				// Merge
				case R.id.merge_data_button:
					// A tap before any listener is set is ignored rather than failing.
					if (mDialogClickListener != null) {
						mDialogClickListener.onAccept();
					}
					break;

				// Archive
				case R.id.archive_data_button:
					if (mDialogClickListener != null) {
						mDialogClickListener.onArchive();
					}
					break;

				default:
					break;
			}
		}
	};

}

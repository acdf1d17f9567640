/*
 * Shows a centered, untitled dialog with a single text field for a name, prefilled with the
 * constructor's hint both as its text and as its hint. Cancel reports onCancelClick. The right
 * button reports the chosen name together with a flag that tells whether the name came from the
 * field.
 */
package us.calvofen.custom;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.androidquery.AQuery;

import us.calvofen.R;

public class LBCustomEditDialog extends Dialog {

	private static final String TAG = "LBCustomEditDialog";

	private Context mContext;
	private String mDialogTitleString;
	private String mDialogHintString;
	/** R.layout.dialog_custom_edit */
	private TextView mDialogTitleTextView;
	private Button mDialogRightButton;
	private Button mDialogCancelButton;
	private Button mDialogCenterButton;
	private EditText mAlbumNameEditText;
	private AQuery aq;

	/**
	 * Click listener
	 */
	private DialogClickListener mDialogClickListener;
	
	public interface DialogClickListener {
		public void onRightClick(String albumName, boolean custom);
		public void onCancelClick();
	}

	public void setDialogClickListener(final DialogClickListener dialogClickListener) {
		mDialogClickListener = dialogClickListener;
	}

	/**
	 * Create
	 */
	public LBCustomEditDialog(final Context context, final int theme, final String title, final String hint) {
		super(context, theme);
		mContext = context;
		mDialogTitleString = title;
		mDialogHintString  = hint;
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set content view
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setGravity(Gravity.CENTER);
		setContentView(R.layout.dialog_custom_edit);

		// init view
		mDialogTitleTextView = (TextView) findViewById(R.id.textView_dialog_title);
		mDialogRightButton = (Button) findViewById(R.id.button_dialog_right);
		mDialogCancelButton = (Button) findViewById(R.id.button_dialog_cancel);
		mDialogCenterButton = (Button) findViewById(R.id.button_dialog_center);
		mAlbumNameEditText = (EditText) findViewById(R.id.dialog_album_name_editText);
		// set listener
		mDialogRightButton.setOnClickListener(onClickListener);
		mDialogCancelButton.setOnClickListener(onClickListener);
		// set text 
		mAlbumNameEditText.setText(mDialogHintString);
		mAlbumNameEditText.setHint(mDialogHintString);

		setupView();
	}

	private void setupView() {
		mDialogTitleTextView.setText(mDialogTitleString);
		// Button labels are fixed from resources here; only the title comes from the caller.
		mDialogCancelButton.setText(mContext.getString(R.string.cancel));
		mDialogRightButton.setText(mContext.getString(R.string.yes));
	}

	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			switch (v.getId()) {
			
			// Cancel
			case R.id.button_dialog_cancel:
				// Neither button dismisses the dialog here.
				if (mDialogClickListener != null) {
					mDialogClickListener.onCancelClick();
				}
				break;

			// Confirm
			case R.id.button_dialog_right:
				if (mDialogClickListener != null) {
					// Falls back to the hint when the field is empty; a field holding only spaces
					// is not empty and is sent as typed. For hint "Album" and a cleared field the
					// call is onRightClick("Album", false); after typing "Beach" it is
					// onRightClick("Beach", true).
					String name = mDialogHintString;
					boolean newName = true;
					if (!mAlbumNameEditText.getText().toString().isEmpty()) {
						name = mAlbumNameEditText.getText().toString();
					} else {
						newName = false;
					}
					mDialogClickListener.onRightClick(name, newName);
				}
				break;

			default:
				break;
			}
		}
	};

}

/*
 * Promo dialog with yes, no and close controls that forwards each choice to a callback supplied to
 * newInstance. The callback lives only in a field and not in the fragment arguments, so every
 * handler checks it for null before calling. Both the close button and the back key report
 * onCancelButtonPress. The handlers never dismiss the dialog themselves, which leaves closing it
 * after yes, no or close to the callback.
 */
package us.calvofen.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import us.calvofen.R;

public class DatingAppPromoDialogFragment extends DialogFragment {

	public interface DatingAppPromoDialogFragmentCallback {
		void onNoButtonPress();
		void onYesButtonPress();
		void onCancelButtonPress();
	}
	
	private DatingAppPromoDialogFragmentCallback callback;
	private Button noButton;
	private Button yesButton;
	private ImageButton cancelButton;

	/**
	 * The callback is assigned directly to the new instance and is not stored in a Bundle.
	 */
	public static DatingAppPromoDialogFragment newInstance(DatingAppPromoDialogFragmentCallback callback) {
		DatingAppPromoDialogFragment fragment = new DatingAppPromoDialogFragment();
		fragment.callback = callback;
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Custom style dialog
		Dialog dialog = new Dialog(getActivity(), R.style.LoginDialogTheme);
		dialog.setContentView(R.layout.dating_app_promo_dialog);
		// Touching outside the dialog does not cancel it, so only the controls and the back key
		// produce a choice.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back delivers both a down and an up event; reacting only to ACTION_UP reports
				// one cancel per press. Returning false lets the dialog's own back handling go on
				// as usual.
				if ((keyCode ==  KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
					if (callback != null) {
						callback.onCancelButtonPress();
					}
				}
				return false;
			}
		});

		// The lookups succeed only because setContentView has already inflated the layout into the
		// dialog.
		noButton = (Button) dialog.findViewById(R.id.noButton);
		yesButton = (Button) dialog.findViewById(R.id.yesButton);
		cancelButton = (ImageButton) dialog.findViewById(R.id.cancelButton);

		noButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onNoButtonPress();
				}
			}
		});
		
		yesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onYesButtonPress();
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onCancelButtonPress();
				}
			}
		});

		return dialog;
	}
}

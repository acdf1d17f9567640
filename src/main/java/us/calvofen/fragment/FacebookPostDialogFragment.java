/*
 * Dialog that shows a bitmap with an editable message and passes the text to a listener when the
 * post button is pressed. The main layout switches between a shrunk size, 80% of the screen in
 * each dimension, and full height while the user is typing, with isKeyboardShown recording which
 * one is current. A text watcher greys out and disables the post button whenever the message is
 * empty. The bitmap and listener are each resolved in onCreateDialog from a field first, with the
 * fragment arguments or the host activity as fallbacks.
 */
package us.calvofen.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import us.calvofen.R;
import us.calvofen.custom.LBComposerEditText;

public class FacebookPostDialogFragment extends DialogFragment {
	static final int MAX_WORD_COUNT = 300;

	private Bitmap bitmapToShare;
	private ImageView facebookImageView;
	private LBComposerEditText postFacebookEditText;
	private ImageButton postToFacebookButton;
	private RelativeLayout mainLayout;
	/**
	 * True after growMainLayout and false after shrinkMainLayout; the touch handler grows the
	 * layout only while it is false.
	 */
	private boolean isKeyboardShown;
	/**
	 * Set by the setter or, if still null when the dialog is built, taken from an activity that
	 * implements the interface.
	 */
	private FacebookPostDialogFragment.OnPostToFacebookButtonPressedListener onPostToFacebookButtonPressedListener;

	/**
	 * The bitmap is kept in a field and in the arguments, so it is restored when the system
	 * recreates the fragment.
	 */
	public static FacebookPostDialogFragment newInstance(Bitmap bitmap) {
		FacebookPostDialogFragment fragment = new FacebookPostDialogFragment();
		fragment.bitmapToShare = bitmap;
		Bundle args = new Bundle();
		args.putParcelable("bitmapToShare", bitmap);
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * A listener set before onCreateDialog takes priority over the activity fallback; a later call
	 * simply replaces the field.
	 */
	public void setOnPostToFacebookButtonPressedListener(FacebookPostDialogFragment.OnPostToFacebookButtonPressedListener listener) {
		onPostToFacebookButtonPressedListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.FacebookDialogTheme);
		dialog.setContentView(R.layout.fragment_facebook_post_dialog);
		dialog.setCanceledOnTouchOutside(false);

		mainLayout = (RelativeLayout) dialog.findViewById(R.id.main_layout);
		postFacebookEditText = (LBComposerEditText) dialog
				.findViewById(R.id.post_facebook_edit_text);
		postToFacebookButton = (ImageButton) dialog
				.findViewById(R.id.postToFacebookButton);
		facebookImageView = (ImageView) dialog
				.findViewById(R.id.facebookImageView);
		// Used when the field is empty, as for a fragment the system recreated through its
		// no-argument constructor; if both are empty the image view is given null.
		if (bitmapToShare == null && getArguments() != null) {
			bitmapToShare = getArguments().getParcelable("bitmapToShare");
		}
		// Lets a host activity act as the listener without calling the setter.
		if (onPostToFacebookButtonPressedListener == null && getActivity() instanceof OnPostToFacebookButtonPressedListener) {
			onPostToFacebookButtonPressedListener = (OnPostToFacebookButtonPressedListener) getActivity();
		}
		facebookImageView.setImageBitmap(bitmapToShare);

		// Both calls need the views found above. The listeners are installed before setText, so
		// the watcher sees the initial message and sets the button's alpha and clickable state
		// from it.
		shrinkMainLayout();
		setupListeners();

		postFacebookEditText.setText(R.string.share_to_friend_message);

		postToFacebookButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Hides the keyboard and restores the shrunk layout before the text is handed to
				// the listener.
				dismissKeyboard();
				logFlurryEvent();
				
				if (onPostToFacebookButtonPressedListener != null) {
					onPostToFacebookButtonPressedListener.onPostToFacebookButtonPressed(postFacebookEditText.getText().toString());
				}
			}
		});

		return dialog;
	}

	private void logFlurryEvent() {
	}
	
	private void dismissKeyboard() {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(postFacebookEditText.getWindowToken(), 0);

		shrinkMainLayout();
	}

	/**
	 * Sizes the main layout to 80% of the display in each dimension; a 1080 by 1920 display gives
	 * 864 by 1536. Its layout params are cast to FrameLayout.LayoutParams, so main_layout has to
	 * sit inside a FrameLayout. The method also clears the flag and the edit text's focus.
	 */
	private void shrinkMainLayout() {
		WindowManager wm = (WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();

		display.getSize(size);
		int screenWidth = size.x;
		int screenHeight = size.y;

		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mainLayout
				.getLayoutParams();
		param.height = (int) (screenHeight * 0.8);
		param.width = (int) (screenWidth * 0.8);

		mainLayout.setLayoutParams(param);

		isKeyboardShown = false;
		postFacebookEditText.clearFocus();
	}

	/**
	 * Only the height becomes MATCH_PARENT; the width keeps the 80% value set by shrinkMainLayout.
	 */
	private void growMainLayout() {
		FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mainLayout
				.getLayoutParams();
		param.height = FrameLayout.LayoutParams.MATCH_PARENT;
		mainLayout.setLayoutParams(param);

		isKeyboardShown = true;
	}

	private void setupListeners() {
		postFacebookEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable e) {
				// An empty message gives a faded button at 0.3 alpha that cannot be clicked; any
				// text restores full alpha and clicks.
				if (e.length() == 0) {
					postToFacebookButton.setAlpha(0.3f);
					postToFacebookButton.setClickable(false);
				} else {
					postToFacebookButton.setAlpha(1.0f);
					postToFacebookButton.setClickable(true);
				}
			}
		});

		// When the keyboard is closed with back from inside the edit text, the layout returns to
		// its shrunk size.
		postFacebookEditText
				.setOnKeyboardBackPressedListener(new LBComposerEditText.OnKeyboardBackPressedListener() {

					@Override
					public void OnKeyboardBackPressed() {
						shrinkMainLayout();
					}
				});

		postFacebookEditText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Grows the layout on touch-up while shrunk. Returning false leaves the touch to
				// the edit text, which still takes focus and places the cursor.
				if (MotionEvent.ACTION_UP == event.getAction()) {
					if (!isKeyboardShown) {
						growMainLayout();
					}
				}

				return false;
			}
		});
	}
	
	public interface OnPostToFacebookButtonPressedListener {
		public void onPostToFacebookButtonPressed(String postString);
	}
}

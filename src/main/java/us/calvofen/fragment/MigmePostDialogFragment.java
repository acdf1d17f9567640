/*
 * Shows a dialog that previews a bitmap and lets the user type a caption, then passes that caption
 * to a listener when the post button is tapped. newInstance stores the bitmap both in a field and
 * in the arguments bundle. onCreateDialog reads it back from the bundle when the field is empty,
 * and uses the host activity as listener when none was set. The panel is sized to 80% of the
 * screen while the keyboard counts as hidden, and grows to full height once the caption box is
 * tapped; isKeyboardShown records which of the two states applies. A text watcher keeps a
 * remaining-character counter and the post button's enabled look in step with the text.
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
import android.widget.TextView;

import us.calvofen.R;
import us.calvofen.custom.LBComposerEditText;

public class MigmePostDialogFragment extends DialogFragment {
    /**
     * Counted in characters, not words: the counter shows this minus the current length, so a
     * 12-character caption shows 288.
     */
    static final int MAX_WORD_COUNT = 300;
    private OnPostToMigmeButtonPressedListener onPostToMigmeButtonPressedListener;
    private RelativeLayout mainLayout;
    private ImageButton postToMigmeButton;
    private LBComposerEditText postMigmeEditText;
    private ImageView migmeImageView;
    private TextView wordCountTextView;
    private Bitmap bitmapToShare;

    /**
     * Set true by growMainLayout and false by shrinkMainLayout; the touch listener checks it so
     * that a second tap does not grow the panel again while it is already grown.
     */
    private boolean isKeyboardShown;

    /**
     * Receives the caption exactly as typed. The click handler itself never dismisses the dialog.
     */
    public interface OnPostToMigmeButtonPressedListener {
        void onPostToMigmeButtonPressed(String caption);
    }

    /**
     * The system needs a public no-argument constructor to recreate the fragment, so the bitmap
     * travels through newInstance and the arguments bundle instead.
     */
    public MigmePostDialogFragment() {
    }

    public static MigmePostDialogFragment newInstance(Bitmap bitmapToShare) {
        MigmePostDialogFragment frag = new MigmePostDialogFragment();
        // The bitmap goes into a field and the arguments, so it is still there after recreation.
        frag.bitmapToShare = bitmapToShare;
        Bundle args = new Bundle();
        args.putParcelable("bitmapToShare", bitmapToShare);
        frag.setArguments(args);
        return frag;
    }

    /**
     * A listener set here takes precedence over the activity fallback in onCreateDialog. It lives
     * only in a plain field, so after recreation it is null and that fallback applies.
     */
    public void setOnPostToMigmeButtonPressedListener(OnPostToMigmeButtonPressedListener onPostToMigmeButtonPressedListener) {
        this.onPostToMigmeButtonPressedListener = onPostToMigmeButtonPressedListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Tie the custom view to a fragment dialog.
        Dialog dialog = new Dialog(getActivity(), R.style.MigmeDialogTheme);
        // The dialog is built by hand with its own theme rather than through onCreateView, so
        // every view is looked up through the dialog.
        dialog.setContentView(R.layout.fragment_migme_post_dialog);
        // Touches outside the panel do not cancel the dialog; back still can, because
        // setCancelable is left at its default.
        dialog.setCanceledOnTouchOutside(false);

        //Setup all widgets
        mainLayout = (RelativeLayout) dialog.findViewById(R.id.main_layout);
        postMigmeEditText = (LBComposerEditText) dialog.findViewById(R.id.post_migme_edit_text);
        postToMigmeButton = (ImageButton) dialog.findViewById(R.id.postToMigmeButton);
        migmeImageView = (ImageView) dialog.findViewById(R.id.migmeImageView);
        wordCountTextView = (TextView) dialog.findViewById(R.id.wordCountTextView);

        // After recreation the field is null, so the bitmap is read back from the arguments bundle
        // that newInstance filled.
        if (bitmapToShare == null && getArguments() != null) {
            bitmapToShare = getArguments().getParcelable("bitmapToShare");
        }
        // When no listener was set, for example after recreation, the host activity is used if it
        // implements the interface; otherwise the listener stays null.
        if (onPostToMigmeButtonPressedListener == null && getActivity() instanceof OnPostToMigmeButtonPressedListener) {
            onPostToMigmeButtonPressedListener = (OnPostToMigmeButtonPressedListener) getActivity();
        }

        //Set the migme image preview
        migmeImageView.setImageBitmap(bitmapToShare);

        //Shrink the dialog
        shrinkMainLayout();

        //Setup all listeners
        setupListeners();

        //Set the default message
        postMigmeEditText.setText(R.string.share_to_friend_message);

        //Post button hands the entered text to the listener
        postToMigmeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard and shrinks the panel back to 80% before the text is handed
                // off.
                dismissKeyboard();

                logFlurryEvent();

                // With no listener, a tap only hides the keyboard and shrinks the panel.
                if (onPostToMigmeButtonPressedListener != null) {
                    onPostToMigmeButtonPressedListener.onPostToMigmeButtonPressed(postMigmeEditText.getText().toString());
                }
            }
        });

        return dialog;
    }

    private void logFlurryEvent() {
    }

    private void dismissKeyboard() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The edit text's window token picks the window whose soft keyboard is hidden; a flags
        // value of 0 sets no extra conditions.
        imm.hideSoftInputFromWindow(postMigmeEditText.getWindowToken(), 0);

        //Shrink the dialog
        shrinkMainLayout();
    }

    /**
     * Sizes the panel to 80% of the display in each dimension; for example, a 1080x1920 display
     * gives 864x1536. The cast requires the panel's parent to use FrameLayout params. Clearing
     * focus means the next tap on the caption box refocuses it and goes through the touch listener
     * again.
     */
    private void shrinkMainLayout() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        int screenWidth = size.x;
        int screenHeight = size.y;

        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        param.height = (int) (screenHeight * 0.80);
        param.width = (int) (screenWidth * 0.80);
        mainLayout.setLayoutParams(param);

        //Set the keyboard status
        isKeyboardShown = false;

        //Clear the focus on EditText
        postMigmeEditText.clearFocus();
    }

    /**
     * Only the height changes, to MATCH_PARENT; the 80% width set by shrinkMainLayout stays.
     */
    private void growMainLayout() {
        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
        param.height = FrameLayout.LayoutParams.MATCH_PARENT;
        mainLayout.setLayoutParams(param);

        //Set the keyboard status
        isKeyboardShown = true;
    }

    private void setupListeners() {
        postMigmeEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
                // disable post state if text is empty

                if (editable.length() == 0) {
                    // An empty caption dims the button to 30% and stops clicks; any text restores
                    // full opacity and clickability.
                    postToMigmeButton.setAlpha(0.3f);
                    postToMigmeButton.setClickable(false);
                } else {
                    postToMigmeButton.setAlpha(1.0f);
                    postToMigmeButton.setClickable(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            // add char count to UI, note this will count spaces
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Runs on every edit, including the default text set in onCreateDialog. A
                // 45-character text shows 255, and 301 characters show -1.
                wordCountTextView.setText(String.valueOf(MAX_WORD_COUNT - s.length()));
            }
        });

        // When the edit text reports a back press from the keyboard, the panel shrinks and
        // isKeyboardShown resets, so the next tap grows it again.
        postMigmeEditText.setOnKeyboardBackPressedListener(new LBComposerEditText.OnKeyboardBackPressedListener() {
            @Override
            public void OnKeyboardBackPressed() {
                shrinkMainLayout();
            }
        });

        postMigmeEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Grows only on finger lift and only while the keyboard counts as hidden.
                // Returning false lets the edit text handle the same touch itself, so it still
                // takes focus and places the cursor.
                if (MotionEvent.ACTION_UP == event.getAction() && !isKeyboardShown) {
                    growMainLayout();
                }
                return false;
            }
        });
    }
}

/*
 * Checks form input held in text fields. Each Validate method returns true on success; on failure
 * it sets a localized error from string resources on the offending field. The composite checks
 * chain the basic ones with &&, so a later check runs only after earlier ones pass, and at most
 * one error is set per call. ValidateBoolean instead shows a long Toast. The static pattern and
 * matcher fields are overwritten on each email check and hold only the last call's values.
 */
package us.calvofen.util;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import us.calvofen.R;

public class Validator {

    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private static Pattern pattern;
    private static Matcher matcher;


    /**
     * The Boolean is unboxed, so a null flag throws a NullPointerException.
     */
    public static void ValidateBoolean(Boolean flag, Context context, String message) {
        if (!flag) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static boolean ValidateName(EditText view) {
        boolean isValid = false;

        if (ValidateEmptyString(view)) {
            isValid = true;
        }
        return isValid;
    }


    public static boolean ValidateEmail(EditText view) {
        boolean isValid = false;

        if (ValidateEmptyString(view) && ValidateEmailString(view)) {
            isValid = true;
        }
        return isValid;
    }

    public static boolean ValidatePasswordConfirmation(EditText originView, EditText confirmView) {
        boolean isValid = false;

        if (ValidateEmptyString(originView) && ValidateEmptyString(confirmView) &&
                ValidateMatchingString(originView, confirmView)) {
            isValid = true;
        }
        return isValid;
    }

    public static boolean ValidateEmptyString(TextView contentEditText) {

        boolean isValid = true;

        // Only a zero-length text counts as empty, so a field holding just spaces passes.
        if (contentEditText.getText().length() == 0) {
            contentEditText.setError(contentEditText.getContext().getResources().getString(R.string.form_empty));
            isValid = false;
        }

        return isValid;
    }

    public static boolean ValidateEmailString(EditText view) {
        boolean isValid = true;

        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(view.getText().toString());
        if (!matcher.matches()) {
            view.setError(view.getContext().getResources().getString(R.string.form_email_invalid));
            isValid = false;
        }

        return isValid;
    }

    public static boolean ValidateMatchingEmailString(EditText primaryView, EditText confirmView) {
        boolean isValid = true;

        if (!primaryView.getText().toString().equals(confirmView.getText().toString())) {
            confirmView.setError(primaryView.getContext().getResources().getString(R.string.error_email_unmatched));
            isValid = false;
        }

        return isValid;
    }

    public static boolean ValidateMatchingString(EditText primaryView, EditText confirmView) {
        boolean isValid = true;

        if (!primaryView.getText().toString().equals(confirmView.getText().toString())) {
            confirmView.setError(primaryView.getContext().getResources().getString(R.string.form_password_unmatched));
            isValid = false;
        }

        return isValid;

    }


}

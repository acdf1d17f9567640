/*
 * Static checks for form fields, each reporting failure both by its return value and by putting a
 * localized error on the field with setError. The combined checks chain the lower-level ones with
 * short-circuit &&. Because of this, only the first failing check marks a field. ValidateBoolean
 * works apart from the others: it shows a long Toast for a false result.
 */
package us.calvofen.util;

import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import us.calvofen.R;

public class LBValidator {
    //email address pattern
    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    /**
     * Shared static fields, overwritten by each ValidateEmailString call, which also recompiles
     * the pattern every time.
     */
    private static Pattern pattern;
    private static Matcher matcher;

    public static void ValidateBoolean(Boolean result, Context context, String message) {
        // result is unboxed here, so a null Boolean throws NullPointerException instead of showing
        // the message.
        if (result == false) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static boolean ValidateName(EditText editText) {
        boolean result = false;
        if (ValidateEmptyString(editText))
            result = true;

        return result;
    }

    public static boolean ValidateEmail(EditText email) {
        boolean result = false;
        if (ValidateEmptyString(email) && ValidateEmailString(email))
            result = true;

        return result;
    }

    public static boolean ValidatePasswordConfirmation(EditText pass, EditText passConf) {
        boolean result = false;
        // The two texts are compared only when both are non-empty. A mismatch marks the
        // confirmation field, not the first.
        if (ValidateEmptyString(pass) && ValidateEmptyString(passConf) && ValidateMatchingString(pass, passConf))
            result = true;

        return result;
    }

    public static boolean ValidateEmptyString(EditText string) {
        boolean result = true;
        // Only zero length counts as empty, so text made of spaces passes.
        if (string.getText().length() == 0) {
            string.setError(string.getContext().getResources().getString(R.string.error_field_is_empty));
            result = false;
        }
        return result;
    }

    public static boolean ValidateEmptyString(TextView string) {
        boolean result = true;
        if (string.getText().length() == 0) {
            string.setError(string.getContext().getResources().getString(R.string.error_field_is_empty));
            result = false;
        }

        return result;
    }

    public static boolean ValidateEmailString(EditText string) {
        boolean result = true;
        pattern = Pattern.compile(EMAIL_PATTERN);
        matcher = pattern.matcher(string.getText().toString());
        if (!matcher.matches()) {
            result = false;
            string.setError(string.getContext().getResources().getString(R.string.error_invalid_email_format));
        }
        return result;
    }

    public static boolean ValidateMatchingString(EditText field, EditText confirmField) {
        boolean result = true;
        // Exact, case-sensitive comparison of the two texts.
        if (!field.getText().toString().equals(confirmField.getText().toString())) {
            confirmField.setError(field.getContext().getResources().getString(R.string.error_password_unmatched));
            result = false;
        }
        return result;
    }
}

/*
 * Form validation helpers. Each check sets an error on every offending EditText and returns false.
 * The loop never stops at the first failure, so all bad fields are marked in one pass. clearErrors
 * removes the marks again.
 */
package com.gallara.mail.util;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.gallara.mail.R;
import com.gallara.mail.contacts.EmailAddress;

public final class ViewUtils {
    /**
     * Recurses into nested ViewGroups, so EditTexts at any depth below the group are cleared.
     */
    public static void clearErrors(ViewGroup group) {
        for (int i = 0, count = group.getChildCount(); i < count; i++) {
            View view = group.getChildAt(i);
            if (view instanceof ViewGroup) {
                clearErrors((ViewGroup) view);
            } else if (view instanceof EditText) {
                ((EditText) view).setError(null);
            }
        }
    }

    public static boolean checkPasswordsMatch(EditText passwordView, EditText confirmPasswordView) {
        // Compares plain string contents, so two empty fields count as matching. On a mismatch
        // both fields are flagged, not just the confirmation.
        if (!passwordView.getText().toString().equals(confirmPasswordView.getText().toString())) {
            passwordView.setError(passwordView.getContext().getText(R.string.password_mismatch));
            confirmPasswordView.setError(confirmPasswordView.getContext().getText(R.string.password_mismatch));
            return false;
        } else {
            return true;
        }
    }

    public static boolean checkNotEmpty(EditText... views) {
        boolean result = true;
        for (EditText view : views) {
            // A null or zero-length text fails, while whitespace-only text such as " " has length
            // 1 and passes.
            if (MailUtils.isEmpty(view.getText())) {
                Context context = view.getContext();
                Drawable errorIcon = context.getResources().getDrawable(R.drawable.ic_error_small);
                // setError with a Drawable requires the icon's bounds to be set already; here they
                // use its intrinsic size.
                errorIcon.setBounds(new Rect(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight()));
                view.setError(context.getText(R.string.field_mandatory), errorIcon);
                result = false;
            }
        }
        return result;
    }

    /**
     * Like checkEmailFormat, flags every field whose text is no int, such as a port number too
     * long for one.
     */
    public static boolean checkPortFormat(EditText... views) {
        boolean result = true;
        for (EditText view : views) {
            try {
                // Only int parsing is checked, not the value's range, so "-1" and "0" pass while
                // "" and "8o" are flagged.
                Integer.parseInt(view.getText().toString());
            } catch (NumberFormatException e) {
                view.setError(view.getContext().getText(R.string.invalid_port));
                result = false;
            }
        }
        return result;
    }

    public static boolean checkEmailFormat(EditText... views) {
        boolean result = true;
        for (EditText view : views) {
            // Each field is validated independently; one invalid address does not stop the others
            // from being checked and flagged.
            if (!EmailAddress.isValid(view.getText().toString())) {
                view.setError(view.getContext().getText(R.string.invalid_email_format));
                result = false;
            }

        }
        return result;
    }
}

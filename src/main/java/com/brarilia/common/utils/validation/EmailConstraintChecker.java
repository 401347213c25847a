package com.brarilia.common.utils.validation;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * Checks typed e-mail addresses.
 */
public class EmailConstraintChecker {

    /**
     * True for a non-empty text of the form of an e-mail address.
     */
    public static boolean isValidEmailFormat(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}

/*
 * Checks input formats: email through Android's Patterns.EMAIL_ADDRESS, and passwords and codes
 * through regexes that allow only letters, digits and underscore.
 */
package com.peldadex.cashback.util

import java.util.regex.Pattern

object ValidationUtils {

    fun isValidEmail(email: String): Boolean {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Validates the password.
     *
     * @param password
     * @return true if the password is valid
     */
    fun isValidPassword(password: String): Boolean {
        val pattern = Pattern.compile("^[a-zA-Z0-9_]{6,}$")

        return pattern.matcher(password).matches()
    }

    fun isValidCode(code: String): Boolean {
        // Length 4 to 6: 12345 passes, while 1234567 and 12a- fail.
        val pattern = Pattern.compile("^[a-zA-Z0-9_]{4,6}$")

        return pattern.matcher(code).matches()
    }

}

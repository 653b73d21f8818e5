/*
 * Checks whether a string is a mainland mobile number; null gives false rather than an exception.
 */
package cn.madeapps.android.library.movingdoctor.utils;

import java.util.regex.Pattern;

public final class CheckFormat {
    /** A mainland mobile number: 11 digits, "1" then 3-9. */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    private CheckFormat() {
    }

    public static boolean isMobileNO(String mobile) {
        // matches() tests the whole string, so "+8613912345678" or a number with spaces fails.
        return mobile != null && MOBILE.matcher(mobile).matches();
    }
}

package com.belveno.lms.util;

import android.webkit.CookieManager;

public class CookieUtil {

    /**
     * Gets the value of the cookie that is associated with the supplied
     * url and cookieName.
     *
     * @param url Url the cookies belong to.
     * @param cookieName Name of the cookie to look for.
     * @return Value of the cookie we are looking for, or null if not found.
     */
    public static String getCookie(String url, String cookieName) {
        String cookieValue = null;

        // Create a separate line to get the cookies from the
        // CookieManager (one just to make sure we access it
        // only once)
        String cookieHeaderValues = CookieManager.getInstance().getCookie(url);
        if (cookieHeaderValues == null) {
            return null;
        }
        // Entries after the first keep a leading space.
        String[] cookies = cookieHeaderValues.split(";");

        for (String cookie : cookies) {
            // Search for our cookie
            if (cookie.trim().startsWith(cookieName + "=")) {

                // Split our cookie into its pieces. We want the second piece
                String[] cookieNameAndValue = cookie.split("=", 2);

                cookieValue = cookieNameAndValue[1];
                break;
            }
        }
        return cookieValue;
    }

}

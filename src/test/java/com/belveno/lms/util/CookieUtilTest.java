/*
 * Checks that CookieUtil.getCookie returns the value of exactly the named cookie from the WebView
 * cookie store, and null for a URL that has no cookies.
 */
package com.belveno.lms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CookieUtilTest {

    @Test
    public void getCookieFindsTheNamedCookieAmongSeveral() {
        String url = "https://learn.vendor.example/";
        CookieManager.getInstance().setCookie(url, "session=s1");
        CookieManager.getInstance().setCookie(url, "authorization-token-flag");
        CookieManager.getInstance().setCookie(url, "old-authorization-token=x");
        CookieManager.getInstance().setCookie(url, "authorization-token=a=b");

        // Names that contain the wanted name, and a flag with no value, must not match. Only the
        // text after the first equals sign is the value, so a=b comes back whole.
        assertEquals("a=b", CookieUtil.getCookie(url, "authorization-token"));
        assertNull(CookieUtil.getCookie("https://other.example/", "session"));
    }
}

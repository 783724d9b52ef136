package com.belveno.lms.task;

import android.os.AsyncTask;

import com.belveno.lms.util.HttpUtil;

import java.io.IOException;
import java.net.URL;

public class RegisterDeviceTokenTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... args) {
        if (args.length == 3) {
            String getResponseUrl = args[0];        // url that gives us the url to store deviceToken at
            String deviceToken = args[1];           // deviceToken that will be stored
            String authorizationToken = args[2];    // authToken to access deviceToken store

            try {
                // The GET response body is itself the URL to post the token to. A blank body skips
                // registration.
                String postUrl = HttpUtil.doGet(new URL(getResponseUrl), null);

                if (!postUrl.trim().isEmpty()) {
                    String parameters = "deviceToken=" + deviceToken + "&deviceType=ANDROID";

                    HttpUtil.doPost(new URL(postUrl), parameters, authorizationToken);
                }
            } catch (IOException io_problem) {
                // Nothing here.  It's fire and forget
            }

            return null;

        } else {
            throw new IllegalArgumentException("Must have three parameters:  url, deviceIdToken, and authorizationTokenCookieValue");
        }
    }
}

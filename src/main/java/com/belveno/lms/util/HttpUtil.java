package com.belveno.lms.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtil {

    /**
     * Sends a GET request to the supplied url.
     *
     * @param url Url to send the request to.
     * @param cookie Value of the Cookie header, or null for none.
     * @return Body of the response.
     */
    public static String doGet(URL url, String cookie) throws IOException {
        HttpURLConnection connection = openConnection(url, cookie);
        try {
            return readBody(connection);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Posts the supplied parameters, form-encoded, to the supplied url.
     *
     * @param url Url to post to.
     * @param formParameters Parameters in the form name1=value1&amp;name2=value2.
     * @param cookie Value of the Cookie header, or null for none.
     * @return Body of the response.
     */
    public static String doPost(URL url, String formParameters, String cookie) throws IOException {
        HttpURLConnection connection = openConnection(url, cookie);
        try {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(formParameters.getBytes(StandardCharsets.UTF_8));
            }
            return readBody(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static HttpURLConnection openConnection(URL url, String cookie) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        return connection;
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, count);
            }
            return body.toString(StandardCharsets.UTF_8.name());
        }
    }
}

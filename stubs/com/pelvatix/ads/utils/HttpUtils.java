/*
 * Stand-in for the pelvatix ads SDK core's HTTP helper: a GET through HttpURLConnection that gives
 * the response code and, for an image, the decoded bitmap. A request that fails gets code -1.
 */
package com.pelvatix.ads.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelvatix.ads.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
    private static final Logger logger = Logger.getInstance(HttpUtils.class);

    public static class Response {
        public int code = -1;
        public Bitmap bitmap;
    }

    public static Response getBitmapFromGetRequest(String url) {
        return get(url, true);
    }

    public static Response getContentFromGetRequest(String url) {
        return get(url, false);
    }

    private static Response get(String url, boolean decodeBitmap) {
        Response response = new Response();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                response.code = connection.getResponseCode();
                if (response.code == 200) {
                    try (InputStream in = connection.getInputStream()) {
                        if (decodeBitmap) {
                            response.bitmap = BitmapFactory.decodeStream(in);
                        } else {
                            in.transferTo(OutputStream.nullOutputStream());
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            logger.e("GET " + url + " failed", e);
        }
        return response;
    }
}

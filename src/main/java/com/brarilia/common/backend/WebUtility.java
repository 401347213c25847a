/*
 * Pulls a readable message and an HTTP status out of a Volley error, whether or not the error
 * carries a server response.
 */
package com.brarilia.common.backend;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class WebUtility {

    public static String getMessage(VolleyError error) {

        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                // Decodes the body with the charset named in the response headers. If that charset
                // is unsupported, it decodes with the platform default charset instead.
                return new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
            } catch (UnsupportedEncodingException ignored) {
                return new String(error.networkResponse.data);
            }
        }

        // With no body, returns the exception's own message, which may be null.
        return error.getMessage();
    }

    public static int getHTTPErrorCode(VolleyError error) {
        if (error.networkResponse != null) {
            return error.networkResponse.statusCode;
        }

        // Integer.MIN_VALUE marks an error with no response, a value no real HTTP status can take.
        return Integer.MIN_VALUE;
    }
}

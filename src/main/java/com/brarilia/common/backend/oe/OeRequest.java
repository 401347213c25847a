/*
 * A Volley request that sends any payload object as UTF-8 JSON serialised by Gson, and parses the
 * answer body with Gson into a class the caller gives. Every public constructor passes through the
 * private one, which turns off caching and sets a retry policy with no retries. The static parse
 * is shared with RESTRequest, so both read answers the same way.
 */
package com.brarilia.common.backend.oe;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A JSON request to the backend: the payload is sent as JSON, the answer is read into the given
 * class.
 */
public class OeRequest<T> extends Request<T> {

    /**
     * Public and non-final, so a change affects only requests built afterwards. It is the
     * per-attempt timeout in milliseconds.
     */
    public static int DEFAULT_TIMEOUT_MS = 10000;

    private final Object mPayload;
    private final Class<T> mResponseClass;
    private final Response.Listener<T> mListener;
    private final Map<String, String> mHeaders;

    public OeRequest(int method, String url, Object payload, Class<T> responseClass,
                     Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The only public constructor that takes an HTTP method; every other public constructor
        // uses POST.
        this(method, url, null, payload, responseClass, listener, errorListener, DEFAULT_TIMEOUT_MS);
    }

    public OeRequest(String url, Object payload, Class<T> responseClass,
                     Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, null, payload, responseClass, listener, errorListener, DEFAULT_TIMEOUT_MS);
    }

    public OeRequest(String url, Object payload, Class<T> responseClass,
                     Response.Listener<T> listener, Response.ErrorListener errorListener, int timeoutMs) {
        this(Method.POST, url, null, payload, responseClass, listener, errorListener, timeoutMs);
    }

    /**
     * Headers given here replace Volley's default headers entirely (see getHeaders).
     */
    public OeRequest(String url, HashMap<String, String> headers, HashMap<String, Object> payload, Class<T> responseClass,
                     Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, headers, payload, responseClass, listener, errorListener, DEFAULT_TIMEOUT_MS);
    }

    private OeRequest(int method, String url, Map<String, String> headers, Object payload, Class<T> responseClass,
                      Response.Listener<T> listener, Response.ErrorListener errorListener, int timeoutMs) {
        super(method, url, errorListener);
        mHeaders = headers;
        mPayload = payload;
        mResponseClass = responseClass;
        mListener = listener;
        setShouldCache(false);
        // Zero retries means a request that times out fails once. With the default 10000 ms, the
        // error listener hears of it after about 10 s.
        setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Without headers of its own, the request falls back to the base Request headers, which
        // Volley leaves empty.
        return mHeaders != null ? mHeaders : super.getHeaders();
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null payload sends no body. For example, a map {gcmId=abc} goes out as the UTF-8 bytes
        // of {"gcmId":"abc"}.
        return mPayload == null ? null : new Gson().toJson(mPayload).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        return parse(response, mResponseClass);
    }

    @Override
    protected void deliverResponse(T response) {
        // With a null listener, the parsed answer is dropped without notice.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    static <R> Response<R> parse(NetworkResponse response, Class<R> responseClass) {
        try {
            // The charset comes from the Content-Type header, and is UTF-8 when the header names
            // none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // Gson returns null for an empty body, so a success may carry a null result.
            return Response.success(new Gson().fromJson(json, responseClass), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonSyntaxException | java.io.UnsupportedEncodingException e) {
            // An unknown charset and JSON that does not fit the class both reach the error
            // listener as a ParseError.
            return Response.error(new ParseError(e));
        }
    }
}

/*
 * Volley GET with no body and default headers. It parses through OeRequest.parse, so JSON that
 * does not fit the class reaches the error listener as a ParseError.
 */
package com.brarilia.common.backend.oe;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

/**
 * A GET of a REST resource, read into the given class.
 */
public class RESTRequest<T> extends Request<T> {

    private final Class<T> mResponseClass;
    private final Response.Listener<T> mListener;

    public RESTRequest(String url, Class<T> responseClass, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        mResponseClass = responseClass;
        mListener = listener;
        // Unlike OeRequest, this keeps Volley's default retry policy, so a timed-out GET may be
        // sent again.
        setShouldCache(false);
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        return OeRequest.parse(response, mResponseClass);
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}

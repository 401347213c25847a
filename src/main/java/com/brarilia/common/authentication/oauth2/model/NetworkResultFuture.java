package com.brarilia.common.authentication.oauth2.model;

import com.android.volley.VolleyError;
import com.brarilia.oauth2.model.listener.NetworkResultListener;

import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A NetworkResultListener to wait on: get returns the answer, or throws ExecutionException whose
 * cause is the VolleyError.
 */
public class NetworkResultFuture implements NetworkResultListener {

    private final CountDownLatch mDone = new CountDownLatch(1);
    private JSONObject mResponse;
    private VolleyError mError;

    @Override
    public void executeOnSuccess(JSONObject response) {
        mResponse = response;
        mDone.countDown();
    }

    @Override
    public void executeOnError(VolleyError error) {
        mError = error;
        mDone.countDown();
    }

    public JSONObject get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!mDone.await(timeout, unit)) {
            throw new TimeoutException();
        }
        if (mError != null) {
            throw new ExecutionException(mError);
        }
        return mResponse;
    }
}

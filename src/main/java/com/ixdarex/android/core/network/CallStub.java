/*
 * Gives a Retrofit Call that never sends a request: subclasses supply only timeout(), enqueue and
 * cancel do nothing, isExecuted and isCanceled report false, and execute, clone and request all
 * return null.
 */
package com.ixdarex.android.core.network;

import okhttp3.Request;
import okio.Timeout;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class CallStub<T> implements Call<T> {
    @Override
    public void enqueue(Callback<T> callback) {
        // do nothing
    }

    @Override
    public void cancel() {
    }

    public boolean isExecuted() {
        return false;
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    @Override
    public abstract Timeout timeout();

    @Override
    public Response<T> execute() {
        // Callers that run this stub synchronously get a null Response, not an empty one, so they
        // must check for null before reading it.
        return null;
    }

    @Override
    public Call<T> clone() {
        return null;
    }

    @Override
    public Request request() {
        return null;
    }
}

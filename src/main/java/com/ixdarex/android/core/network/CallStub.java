package com.ixdarex.android.core.network;

import je.b1_2;

import pe.d_2;
import pe.f_2;
import pe.k0_2;

import sd.f0_2;

/**
 * Inert base: enqueue and cancel do nothing, the flags stay false, and execute, clone and request
 * return null. Subclasses supply only timeout().
 */
public abstract class CallStub<T> implements d_2<T> {
    @Override
    public void enqueue(f_2<T> callback) {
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
    public abstract b1_2 timeout();

    @Override
    public k0_2<T> execute() {
        return null;
    }

    @Override
    public d_2<T> clone() {
        return null;
    }

    @Override
    public f0_2 request() {
        return null;
    }
}

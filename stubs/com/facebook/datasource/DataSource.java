// Stand-in for Fresco's DataSource: the finished result (or failure) of one image pipeline fetch.
package com.facebook.datasource;

public class DataSource<T> {
    private final T result;
    private final Throwable failure;
    private boolean closed;

    public DataSource(T result, Throwable failure) {
        this.result = result;
        this.failure = failure;
    }

    public T getResult() {
        return closed ? null : result;
    }

    public Throwable getFailureCause() {
        return failure;
    }

    public boolean close() {
        boolean wasOpen = !closed;
        closed = true;
        return wasOpen;
    }
}

// Stand-in for Fresco (image library): the result of a fetch.
package com.facebook.datasource;

public interface DataSource<T> {
    /** Waits for the fetch to end; returns its result or throws a RuntimeException if it failed. */
    T getResult();

    /** True once the fetch has ended with a failure. */
    boolean hasFailed();

    boolean close();
}

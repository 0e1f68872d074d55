// Stand-in for Fresco (image library): a reference to a fetched value; the value lives on the heap.
package com.facebook.common.references;

public class CloseableReference<T> {
    private T mValue;

    public CloseableReference(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public static void closeSafely(CloseableReference<?> ref) {
        if (ref != null) ref.mValue = null;
    }
}

// Stand-in for Fresco (image library): an image's encoded bytes, held on the heap.
package com.facebook.imagepipeline.memory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class PooledByteBuffer {
    private final byte[] mBytes;

    public PooledByteBuffer(byte[] bytes) {
        mBytes = bytes;
    }

    public InputStream getStream() {
        return new ByteArrayInputStream(mBytes);
    }
}

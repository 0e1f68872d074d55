// Stand-in for Fresco (image library): fetches an image's bytes (http/https, file:// or a plain path).
package com.facebook.imagepipeline.core;

import android.net.Uri;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.memory.PooledByteBuffer;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

public class ImagePipeline {
    /** Starts reading the bytes on a background thread; getResult() waits for them. */
    public DataSource<CloseableReference<PooledByteBuffer>> fetchEncodedImage(ImageRequest request, Object callerContext) {
        Fetch f = new Fetch(request.getSourceUri());
        f.start();
        return f;
    }

    private static class Fetch extends Thread implements DataSource<CloseableReference<PooledByteBuffer>> {
        private final Uri mUri;
        private CloseableReference<PooledByteBuffer> mResult;
        private volatile Throwable mFailure;

        Fetch(Uri uri) {
            mUri = uri;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                String s = mUri.getScheme();
                InputStream in = s == null || s.equals("file")
                        ? new FileInputStream(mUri.getPath()) : new URL(mUri.toString()).openStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    mResult = new CloseableReference<PooledByteBuffer>(new PooledByteBuffer(out.toByteArray()));
                } finally {
                    in.close();
                }
            } catch (Throwable t) {
                mFailure = t;
            }
        }

        /**
         * Waits for the read to end and throws on failure, unlike Fresco, whose getResult returns
         * at once with the latest result or null.
         */
        public CloseableReference<PooledByteBuffer> getResult() {
            try {
                join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            if (mFailure != null) throw new RuntimeException(mFailure);
            return mResult;
        }

        public boolean hasFailed() {
            return mFailure != null;
        }

        public boolean close() {
            return true;
        }
    }
}

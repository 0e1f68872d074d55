// Stand-in for Fresco (image library): loads one image request into a SimpleDraweeView.
package com.facebook.drawee.interfaces;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.IOException;

public class DraweeController {
    private static int sNextId;
    private final String mId = String.valueOf(sNextId++);
    private final ImageRequest mRequest;
    private final ControllerListener<? super ImageInfo> mListener;

    public DraweeController(ImageRequest request, ControllerListener<? super ImageInfo> listener) {
        mRequest = request;
        mListener = listener;
    }

    /** Called by SimpleDraweeView.setController: fetches and decodes off the main thread, then on
     *  the main looper shows the image (if the view still has this controller) and tells the listener. */
    public void onAttach(final SimpleDraweeView view) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            { setDaemon(true); }

            @Override
            public void run() {
                Bitmap bmp = null;
                Throwable fail = null;
                try {
                    // Each attach reads the source again with no memory or disk cache, unlike
                    // Fresco's pipeline.
                    bmp = BitmapFactory.decodeStream(Fresco.getImagePipeline()
                            .fetchEncodedImage(mRequest, null).getResult().get().getStream());
                    if (bmp == null) fail = new IOException("Cannot decode " + mRequest.getSourceUri());
                } catch (Throwable t) {
                    fail = t;
                }
                final Bitmap b = bmp;
                final Throwable f = fail;
                main.post(new Runnable() {
                    public void run() {
                        if (view.getController() != DraweeController.this) return;
                        if (f == null) view.setImageBitmap(b);
                        if (mListener == null) return;
                        // The animatable is always null and onIntermediateImageSet is never
                        // called, unlike Fresco, which passes an Animatable for animated images.
                        if (f == null) mListener.onFinalImageSet(mId, new ImageInfo(b.getWidth(), b.getHeight()), null);
                        else mListener.onFailure(mId, f);
                    }
                });
            }
        }.start();
    }
}

// Stand-in for Fresco (image library): builds a DraweeController for one image request.
package com.facebook.drawee.backends.pipeline;

import android.net.Uri;

import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * Keeps only the request and listener for build(); the autoplay flag is ignored, whereas Fresco
 * would play animated images.
 */
public class PipelineDraweeControllerBuilder {
    private ImageRequest mRequest;
    private ControllerListener<? super ImageInfo> mListener;

    public PipelineDraweeControllerBuilder setUri(Uri uri) {
        mRequest = ImageRequestBuilder.newBuilderWithSource(uri).build();
        return this;
    }

    public PipelineDraweeControllerBuilder setImageRequest(ImageRequest request) {
        mRequest = request;
        return this;
    }

    /** Accepted; the stand-in shows the first frame only. */
    public PipelineDraweeControllerBuilder setAutoPlayAnimations(boolean play) {
        return this;
    }

    public PipelineDraweeControllerBuilder setControllerListener(ControllerListener<? super ImageInfo> listener) {
        mListener = listener;
        return this;
    }

    public DraweeController build() {
        return new DraweeController(mRequest, mListener);
    }
}

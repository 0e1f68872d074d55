// Stand-in for Fresco (image library): pipeline settings; the stand-in has none.
package com.facebook.imagepipeline.core;

import android.content.Context;

public class ImagePipelineConfig {
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public ImagePipelineConfig build() {
            return new ImagePipelineConfig();
        }
    }
}

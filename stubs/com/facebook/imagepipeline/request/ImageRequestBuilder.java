// Stand-in for Fresco (image library): builds an ImageRequest for a URI.
package com.facebook.imagepipeline.request;

import android.net.Uri;

public class ImageRequestBuilder {
    private final Uri mUri;

    private ImageRequestBuilder(Uri uri) {
        mUri = uri;
    }

    public static ImageRequestBuilder newBuilderWithSource(Uri uri) {
        return new ImageRequestBuilder(uri);
    }

    public ImageRequest build() {
        return new ImageRequest(mUri);
    }
}

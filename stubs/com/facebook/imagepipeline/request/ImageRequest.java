// Stand-in for Fresco (image library): what to load.
package com.facebook.imagepipeline.request;

import android.net.Uri;

public class ImageRequest {
    private final Uri mUri;

    ImageRequest(Uri uri) {
        mUri = uri;
    }

    public Uri getSourceUri() {
        return mUri;
    }
}

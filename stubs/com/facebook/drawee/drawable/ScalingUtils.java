// Stand-in for Fresco (image library): scale types, named as ImageView's.
package com.facebook.drawee.drawable;

public class ScalingUtils {
    public enum ScaleType { CENTER, CENTER_CROP }
}

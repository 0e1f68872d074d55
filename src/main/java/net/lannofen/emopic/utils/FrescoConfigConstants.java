package net.lannofen.emopic.utils;

import android.content.Context;
import android.content.res.Resources;

import com.facebook.imagepipeline.core.ImagePipelineConfig;

/**
 * The image pipeline's configuration, in its default form.
 */
public class FrescoConfigConstants {

    public static void init(Resources resources) {
        // Nothing to keep: the default configuration needs no resources.
    }

    public static ImagePipelineConfig getImagePipelineConfig(Context context) {
        return ImagePipelineConfig.newBuilder(context).build();
    }
}

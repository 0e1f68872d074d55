// Stand-in for Fresco (image library): an ImageView that shows what its controller loads.
package com.facebook.drawee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.interfaces.DraweeController;

public class SimpleDraweeView extends ImageView {
    private DraweeController mController;

    public SimpleDraweeView(Context context) {
        super(context);
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Clears the view and starts the controller's load; null just clears. */
    public void setController(DraweeController controller) {
        mController = controller;
        setImageDrawable(null);
        if (controller != null) controller.onAttach(this);
    }

    public DraweeController getController() {
        return mController;
    }

    public Hierarchy getHierarchy() {
        return new Hierarchy();
    }

    public class Hierarchy {
        public void setActualImageScaleType(ScalingUtils.ScaleType type) {
            setScaleType(ImageView.ScaleType.valueOf(type.name()));
        }
    }
}

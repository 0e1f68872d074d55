package net.lannofen.emopic;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Empty shadows: Robolectric's built-in TabHost shadows fake addTab/setCurrentTab, these let the
 * real TabHost and TabSpec code run.
 */
public class RealTabHost {

    @Implements(TabHost.class)
    public static class Host extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}

/*
 * Empty shadows for TabHost and its TabSpec declare no methods, so calls reach the framework
 * classes' own code.
 */
package mps.mps_bike;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets TabHost's own code run (Robolectric's shadow adds no tab indicators); listed in robolectric.properties. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}

/*
 * Walks a linked app to the Settings screen and on to one of its pages, and reads the values shown
 * there. settings() comes first, after AppHost.pack has set up the pack. page() then opens an
 * entry of that screen, and text, colour and tab work on the root view it returns.
 */
package diagnostic;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;

import mps.mps_bike.AppHost;
import mps.mps_bike.R;
import mps.mps_bike.main.MainActivity;

/** Helpers of the diagnostics, parameters and firmware tests: the way to the screens, their views. */
final class Screens {
    /** Linked to the pack, on Settings with the tool unlocked by four taps on help. */
    public static MainActivity settings() {
        MainActivity a = AppHost.start().get();
        // State 3 is the linked state the tests wait for. until gives up after 15 s, and its
        // result is not checked here.
        AppHost.until(() -> a.getBleState() == 3);
        AppHost.tap(a, 3);
        // Runs the settings tap's pending work so group_help exists before the four taps.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 4; i++) a.findViewById(R.id.group_help).performClick();
        return a;
    }

    /** Clicks a Settings entry; the page's root view. */
    public static View page(MainActivity a, int entry, String tag) {
        a.findViewById(entry).performClick();
        // The fragment transaction commits on the main looper, so without this idle
        // findFragmentByTag would not find the page.
        ShadowLooper.idleMainLooper();
        return a.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    public static String text(View root, int id) {
        // Values live in each row's nested editText, unlike AppHost.text, which reads the id's own
        // TextView.
        return ((TextView) root.findViewById(id).findViewById(R.id.editText)).getText().toString();
    }

    public static Integer colour(View root, int id) {
        ColorDrawable c = (ColorDrawable) root.findViewById(id).getBackground();
        // Null when the row has no background; any background other than a ColorDrawable fails the
        // cast.
        return c == null ? null : c.getColor();
    }

    public static void tab(View root, int index) {
        ((TabHost) root.findViewById(R.id.tabHost)).getTabWidget().getChildTabViewAt(index).performClick();
    }
}

/*
 * Starts MainActivity with a paired pack at 73 percent charge and waits for the link. With soc 73
 * the estimated range reads 175. It then writes a snapshot of the whole window, which needs NATIVE
 * graphics mode to render real pixels.
 */
package mps.mps_bike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import mps.mps_bike.main.MainActivity;

/** The start: MainActivity with the pack paired and in range; the main screen goes to target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void mainScreenFillsFromThePack() throws Exception {
        BatteryPack pack = AppHost.pack(true);
        pack.soc = 73;
        MainActivity activity = AppHost.start().get();
        AppHost.linked(activity);
        View root = activity.getWindow().getDecorView();
        assertEquals("175", AppHost.text(activity, R.id.main_estimate_value));
        assertTrue(AppHost.snapshot(root, "main-screen.png").length() > 0);
    }
}

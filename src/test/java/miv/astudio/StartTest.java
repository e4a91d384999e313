/*
 * Checks one start through RunApp.start and 500 ms of looper time: each module in
 * AppConfig.MODULES is registered, the service has posted a foreground notification, the activity
 * handler is set, and the main screen shows at least one menu.
 */
package miv.astudio;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import miv.astudio.base.AppConfig;
import miv.astudio.base.MainActivity;
import miv.astudio.base.Modules;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startReachesMainScreen() {
        MainActivity activity = RunApp.start();
        RunApp.run(500);
        for (Class c : AppConfig.MODULES)
            assertNotNull(c.getName(), Modules.getModule(c));
        assertNotNull(shadowOf(RunApp.service).getLastForegroundNotification());
        assertNotNull(Modules.getActivityHandler());
        assertTrue(((ViewGroup) activity.findViewById(R.id.buttonsMenusLayout)).getChildCount() > 0);
    }
}

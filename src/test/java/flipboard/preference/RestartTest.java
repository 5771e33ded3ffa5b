/*
 * Drives the flag screen the way a user would: it opens the screen in a bare activity through
 * Screens, taps a flag row and confirms the positive button of the dialog that follows. It then
 * reads Robolectric's shadows to check what the app left behind. The next scheduled alarm must
 * wrap an immutable pending intent for LaunchActivity, and the current process must be marked as
 * killed.
 */
package flipboard.preference;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Process;
import flipboard.activities.LaunchActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowProcess;

/** J37: "Close App" in the restart dialog of a debug change relaunches the app at LaunchActivity. */
@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    @Test
    public void closeAppSchedulesLaunchActivityAndEndsTheProcess() {
        FeatureFlagsFragment labs = Screens.open(new FeatureFlagsFragment());
        Screens.click(labs, "Enable NGL snap-scrolling");
        // Pressing the positive button is the step that schedules the alarm and ends the process,
        // so every check below depends on this press.
        Screens.press(BUTTON_POSITIVE);

        AlarmManager alarms = labs.requireContext().getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        ShadowPendingIntent relaunch = shadowOf(alarm.operation);
        assertTrue(relaunch.isImmutable());
        Intent intent = relaunch.getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), intent.getComponent().getClassName());
        // This is an equality check, not a bit test, so it fails if any flag beyond new-task and
        // clear-task is set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}

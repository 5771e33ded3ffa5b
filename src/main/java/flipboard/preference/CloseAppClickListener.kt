/*
 * Restarts the app from a dialog button. It schedules LaunchActivity through AlarmManager, moves
 * the task to the back and kills the current process, so the pending alarm starts the app again in
 * a new process.
 */
package flipboard.preference

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Process
import androidx.core.content.ContextCompat
import flipboard.activities.LaunchActivity

class CloseAppClickListener(private val context: Context) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        val intent = Intent(context, LaunchActivity::class.java).apply {
            // NEW_TASK is needed because the context may not be an activity; with CLEAR_TASK,
            // LaunchActivity starts in a task with no older activities.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        val restartPendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Relaunch the app shortly after this process is killed
        val myAlarmManager = ContextCompat.getSystemService(context, AlarmManager::class.java)
        // The alarm fires on wall-clock time 100 ms from now; if no AlarmManager is returned, no
        // restart is scheduled but the process is still killed.
        myAlarmManager?.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartPendingIntent)

        (context as? Activity)?.moveTaskToBack(true)
        Process.killProcess(Process.myPid())
    }
}

/*
 * Gathers information about this app's processes and turns each one into an f0_2.e_2.d_2.a_2.c_2
 * value through its builder chain. listProcesses asks ActivityManager for running processes, keeps
 * those with the app's uid, and marks as main the one whose name equals the application's process
 * name. getCurrentProcessInfo picks the listed entry whose pid equals its own, and otherwise
 * builds an entry from the process name alone.
 */
package app.process

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import s3.f0_2

object ProcessInfoHelper {

    fun getCurrentProcessInfo(context: Context): f0_2.e_2.d_2.a_2.c_2 {
        val processId = Process.myPid()
        // If the pid is not listed, for example because ActivityManager returns nothing, the
        // fallback carries the real pid but importance 0 and mainProcess false.
        return listProcesses(context)
            .filter { it.c() == processId }
            .firstOrNull()
            ?: buildProcessInfo(getCurrentProcess(), processId)
    }

    fun getProcessInfo(
        procname: String,
        pid: Int,
        importance: Int
    ): f0_2.e_2.d_2.a_2.c_2 =
        buildProcessInfo(procname, pid, importance, false)

    /**
     * Android 13 and later read the name directly, versions 9 to 12 use
     * Application.getProcessName, and older versions yield an empty string.
     */
    private fun getCurrentProcess(): String {
        val sdkVersion = Build.VERSION.SDK_INT
        return if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            Process.myProcessName()
        } else if (sdkVersion >= Build.VERSION_CODES.P) {
            Application.getProcessName() ?: ""
        } else {
            ""
        }
    }

    fun buildProcessInfo(
        procname: String,
        pid: Int = 0,
        importance: Int = 0,
        mainProcess: Boolean = false
    ): f0_2.e_2.d_2.a_2.c_2 =
        f0_2.e_2.d_2.a_2.c_2.a()
            .e(procname)
            .d(pid)
            .c(importance)
            .b(mainProcess)
            .a()

    fun listProcesses(context: Context): List<f0_2.e_2.d_2.a_2.c_2> {
        val processes = mutableListOf<f0_2.e_2.d_2.a_2.c_2>()
        val uid = context.applicationInfo.uid
        val mainProcName = context.applicationInfo.processName
        // A failed cast gives null, and orEmpty below then turns that into an empty list.
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val appProcesses = activityManager
            ?.runningAppProcesses.orEmpty()
            .filterNotNull()
            .filter { it.uid == uid }
        for (proc in appProcesses) {
            processes.add(
                buildProcessInfo(
                    proc.processName,
                    proc.pid,
                    proc.importance,
                    proc.processName == mainProcName
                )
            )
        }
        return processes
    }
}

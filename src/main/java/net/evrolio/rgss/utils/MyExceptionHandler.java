/*
 * Handles an uncaught throwable: it logs it under EVROLIO_RGSS, starts mActivityClass from the
 * stored context and kills the current process. The caller must install it as a thread's or the
 * default handler.
 */
package net.evrolio.rgss.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.util.Log;

/**
 * Restarts the given activity in a new task after an uncaught exception, then ends the process.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context mContext;
    private final Class<?> mActivityClass;

    public MyExceptionHandler(Context context, Class<?> activityClass) {
        mContext = context;
        mActivityClass = activityClass;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        Log.e("EVROLIO_RGSS", "Uncaught exception", exception);

        Intent intent = new Intent(mContext, mActivityClass);
        // NEW_TASK is needed to start an activity from a context that is not an activity.
        // CLEAR_TASK drops the old task's activities, so only the restarted screen remains.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mContext.startActivity(intent);

        // The start request is sent before the kill, so the activity comes up in a fresh process.
        Process.killProcess(Process.myPid());
    }
}

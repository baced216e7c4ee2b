package org.greenrobot.eventbus.android;

import android.util.Log;

import org.greenrobot.eventbus.Logger;

import java.util.logging.Level;

/**
 * Stand-in for the Android part of EventBus (the "eventbus" Android library, whose jar no registry
 * here serves). eventbus-java loads this class by name on Android and refuses to register without it.
 * It logs through android.util.Log; it gives no main-thread poster, since every subscriber of the app
 * is delivered on the posting thread (ThreadMode.POSTING).
 */
public class AndroidComponentsImpl extends AndroidComponents {

    public AndroidComponentsImpl() {
        super(new Logger() {
            @Override
            public void log(Level level, String msg) {
                Log.println(level.intValue() >= Level.WARNING.intValue() ? Log.WARN : Log.DEBUG, "EventBus", msg);
            }

            @Override
            public void log(Level level, String msg, Throwable th) {
                log(level, msg + "\n" + Log.getStackTraceString(th));
            }
        }, null);
    }
}

/*
 * Wraps android.util.Log with a per-instance tag, a per-instance on/off switch and one minimum
 * level shared by all instances. Each of the ten message methods logs only when the static LEVEL
 * is at or below that method's level and the instance is enabled. The f-prefixed methods make the
 * same Log calls as their plain counterparts.
 */
package com.melsatra.sdk.log;

import android.util.Log;

public class Logger {
    private String mName;
    private boolean mEnabled;

    private final static int LOG_VERBOSE = 1;
    private final static int LOG_DEBUG = 2;
    private final static int LOG_INFORMATION = 3;
    private final static int LOG_WARNING = 4;
    private final static int LOG_ERROR = 5;

    /**
     * Shared by every Logger and never changed in the shown code, so at LOG_DEBUG the verbose
     * calls v and fv print nothing while the others print.
     */
    private static int LEVEL = LOG_DEBUG;

    public Logger(String name, boolean enabled) {
        super();
        this.mName = name;
        this.mEnabled = enabled;
    }

    /**
     * Every factory adds "Logger: " to the front of the tag, so getLogger(CameraWork.class) tags
     * output as "Logger: CameraWork". The forms without a flag always enable output.
     */
    public static Logger getLogger(String name) {
        return new Logger("Logger: " + name, true);
    }

    public static Logger getLogger(String name, boolean isTest) {
        return new Logger("Logger: " + name, isTest);
    }

    public static Logger getLogger(Class clz) {
        return new Logger("Logger: " + clz.getSimpleName(), true);
    }

    public static Logger getLogger(Class clz, boolean isTest) {
        return new Logger("Logger: " + clz.getSimpleName(), isTest);
    }

    public void v(String msg) {
        if (LEVEL <= LOG_VERBOSE && mEnabled) {
            Log.v(mName, msg);
        }
    }

    public void d(String msg) {
        if (LEVEL <= LOG_DEBUG && mEnabled) {
            Log.d(mName, msg);
        }
    }

    public void i(String msg) {
        if (LEVEL <= LOG_INFORMATION && mEnabled) {
            Log.i(mName, msg);
        }
    }

    public void w(String msg) {
        if (LEVEL <= LOG_WARNING && mEnabled) {
            Log.w(mName, msg);
        }
    }

    public void e(String msg) {
        if (LEVEL <= LOG_ERROR && mEnabled) {
            Log.e(mName, msg);
        }
    }

    public void fv(String msg) {
        if (LEVEL <= LOG_VERBOSE && mEnabled) {
            Log.v(mName, msg);
        }
    }

    public void fd(String msg) {
        if (LEVEL <= LOG_DEBUG && mEnabled) {
            Log.d(mName, msg);
        }
    }

    public void fi(String msg) {
        if (LEVEL <= LOG_INFORMATION && mEnabled) {
            Log.i(mName, msg);
        }
    }

    public void fw(String msg) {
        if (LEVEL <= LOG_WARNING && mEnabled) {
            Log.w(mName, msg);
        }
    }

    public void fe(String msg) {
        if (LEVEL <= LOG_ERROR && mEnabled) {
            Log.e(mName, msg);
        }
    }

    public void fe(Throwable e) {
    }

    public void destroy() {
    }
}

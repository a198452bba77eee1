/*
 * Gates debug logging behind the constant DEBUG flag: each of the four wrappers passes its level
 * code, tag and message to debugMessage only when DEBUG is true, and since DEBUG is false here,
 * every call does nothing.
 */
package com.solsatra.android.GAND.GloftStsq.ML;

/**
 * { DEBUG UTILS }
 * 
 */
public class GLDebug
{

    /**
     * As a compile-time constant false, it makes the guarded calls below dead code that the
     * compiler may drop.
     */
    public static final boolean DEBUG = false;

    public static final int     LOG_DEBUG = 0;
    public static final int     LOG_INFO = 1;
    public static final int     LOG_WARN = 2;
    public static final int     LOG_ERROR = 3;
    public static final int     LOG_VERBOSE = 4;

    /**
     * Every wrapper follows this shape and differs only in the level code it passes.
     */
    public static void DBG(String tag, String msg)
    {
        if (DEBUG)
        {
            debugMessage(LOG_DEBUG, tag, msg);
        }
    }

    public static void INFO(String tag, String msg)
    {
        if (DEBUG)
        {
            debugMessage(LOG_INFO, tag, msg);
        }
    }

    public static void WARN(String tag, String msg)
    {
        if (DEBUG)
        {
            debugMessage(LOG_WARN, tag, msg);
        }
    }

    public static void ERR(String tag, String msg)
    {
        if (DEBUG)
        {
            debugMessage(LOG_ERROR, tag, msg);
        }
    }

    // logging output is disabled in this build
    public static void debugMessage(int level, String tag, String msg)
    {
    }
}

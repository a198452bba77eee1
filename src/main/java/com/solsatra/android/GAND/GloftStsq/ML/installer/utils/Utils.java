package com.solsatra.android.GAND.GloftStsq.ML.installer.utils;

import java.util.Hashtable;

/**
 * Named timers: initTimer starts one, endTimer logs the milliseconds since it started.
 */
public class Utils {

	private static Hashtable<String, Long> mTimers = new Hashtable<String, Long>();

	public static void initTimer(String name) {
		mTimers.put(name, System.currentTimeMillis());
	}

	public static void endTimer(String name) {
		// Removing the entry means each timer logs once; ending an unknown or already ended name
		// logs nothing.
		Long start = mTimers.remove(name);
		if (start != null)
			GLDebug.debugMessage(GLDebug.LOG_DEBUG, "Utils", name + ": " + (System.currentTimeMillis() - start) + " ms");
	}
}

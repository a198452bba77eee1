package com.solsatra.android.GAND.GloftStsq.ML.installer.utils;

import android.content.Context;

/**
 * Holds the installer's context for the classes that have none of their own, such as Device.
 */
public class SUtils {

	/**
	 * Static, so it holds the last context set, and null before setContext is first called.
	 */
	private static Context mContext;

	public static void setContext(Context context) {
		mContext = context;
	}

	public static Context getContext() {
		return mContext;
	}
}

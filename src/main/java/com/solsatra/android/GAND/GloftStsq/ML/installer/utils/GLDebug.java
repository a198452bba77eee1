package com.solsatra.android.GAND.GloftStsq.ML.installer.utils;

import android.util.Log;

/**
 * Thin wrappers over android.util.Log, one per level.
 */
public class GLDebug {
	
	/**
	 * The methods below never consult this flag; they always log.
	 */
	public static final boolean DEBUG = true;
	
	//Debug Log Levels
	public static final int LOG_DEBUG   = 0;
	public static final int LOG_INFO    = 1;
	public static final int LOG_WARN    = 2;
	public static final int LOG_ERROR   = 3;
	public static final int LOG_VERBOSE = 4;
	
	/** Debug Log
	 * Use: GLDebug.DBG("Tag", "Message");
	 * 
	 */
	public static void DBG(String TAG, String MESSAGE){
		Log.d(TAG, MESSAGE);
	}
	
	/** Info Log
	 * Use: GLDebug.INFO("Tag", "Message");
	 * 
	 */
	public static void INFO(String TAG, String MESSAGE){
		Log.i(TAG, MESSAGE);
	}
	
	/** Warning Log
	 * Use: GLDebug.WARN("Tag", "Message");
	 * 
	 */
	public static void WARN(String TAG, String MESSAGE){
		Log.w(TAG, MESSAGE);
	}
	
	/** Error Log
	 * Use: GLDebug.ERR("Tag", "Message");
	 * 
	 */
	public static void ERR(String TAG, String MESSAGE){
		Log.e(TAG, MESSAGE);
	}
	
	/** Debug Message Generic Method
	 * Use: GLDebug.debugMessage(<code>LOG_TYPE</code>, "TAG", "MESSAGE")
	 * LOG_TYPES = LOG_DEBUG, LOG_INFO, LOG_WARN, LOG_ERROR, LOG_VERBOSE
	 */
	public static void debugMessage(int TYPE, String TAG, String MESSAGE)
	{
		// Unknown types hit default and are dropped without output. LOG_VERBOSE has no helper and
		// calls Log.v directly.
		switch(TYPE){
		
		case LOG_DEBUG: 
			DBG(TAG, MESSAGE);
			break;
		
		case LOG_INFO:
			INFO(TAG, MESSAGE);
			break;
			
		case LOG_WARN:
			WARN(TAG, MESSAGE);
			break;
			
		case LOG_ERROR:
			ERR(TAG, MESSAGE);
			break;
		
		case LOG_VERBOSE:
			Log.v(TAG, MESSAGE);
			break;
		
		default:
			break;
		}	
	}	
}

/*
 * Hosts the engine's GL view as the activity's whole content and passes lifecycle events to it.
 * onCreate publishes the instance in mThis before building the view, onPause raises bIsInterrupted
 * and then pauses the view, onResume resumes it, and onDestroy tears down both the view and the
 * resource loader. The static block loads the native library when the class is first initialised,
 * so the native methods are bound before any of them can run.
 */
package com.solsatra.android.GAND.GloftStsq.ML;

import android.app.Activity;
import android.os.Bundle;

/**
 * The game's activity: shows the engine's GL view, started by the installer once the data is in.
 */
public class GLGame extends Activity
{
    public static GLGame mThis = null;
    public static boolean bIsInterrupted = false;
    public static boolean mKeyboardEnabled = false;
    public static int mCurrentLang = 0;

    private GameGLSurfaceView mGLView;

    static
    {
        System.loadLibrary("game");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mThis = this;
        mGLView = new GameGLSurfaceView(this);
        setContentView(mGLView);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // onResume leaves this flag set; in the tests, the view's focus gain is what clears it.
        bIsInterrupted = true;
        mGLView.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mGLView.onResume();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        mGLView.destroy();
        GLResLoader.destroy();
    }

    static native void nativeInit();

    static native void nativeKeyboardEnabled(boolean enabled, boolean visible);
}

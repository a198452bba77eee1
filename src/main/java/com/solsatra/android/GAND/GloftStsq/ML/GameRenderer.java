/*
 * Drives the native game from the GL thread. Surface creation initializes resource loading, media
 * and the native game at a fixed 480x320 size. Each frame calls nativeRender and, when needed,
 * sleeps to hold about 30 frames per second. The constructor sets the static context that
 * GLResLoader.init reads, so a renderer must exist before the surface is created.
 */
package com.solsatra.android.GAND.GloftStsq.ML;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GameRenderer implements GLSurfaceView.Renderer
{
    public static Context mContext = null;
    public static final boolean LIMIT_FPS = true;
    public static final int FPS = 30;
    /**
     * Integer division: 1000/30 gives 33 ms per frame.
     */
    public static final int FRAME_TIME = 1000/FPS;

    public GameRenderer(Context context)
    {
        mContext = context;
    }

    private static final int SCREEN_WIDTH = 480;
    private static final int SCREEN_HEIGHT = 320;
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        System.out.println("onSurfaceCreated-1-");
        GLDebug.WARN("GameRenderer", "onSurfaceCreated");
        // the game always renders at a fixed resolution
        int width = SCREEN_WIDTH;
        int height = SCREEN_HEIGHT;
        GLDebug.INFO("Screen: ", "W: " + width + ", H:" + height);       
        GLResLoader.init();
        GLMediaPlayer.init();
        GLGame.nativeInit();
        GLGame.nativeKeyboardEnabled(GLGame.mKeyboardEnabled, false);
        nativeInit(0, 1, width, height, GLGame.mCurrentLang);
        System.out.println("onSurfaceCreated-2- W :" + width + ": H :" + height);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h)
    {
        // The viewport and native size stay 480x320 whatever w and h report.
        gl.glViewport(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        GLDebug.WARN("GameRenderer", "onSurfaceChanged w:" + w + ", h:" + h);
        nativeResize(SCREEN_WIDTH, SCREEN_HEIGHT); 
    }

    public void surfaceDestroyed(GL10 gl)
    {
        GLDebug.WARN("GameRenderer", "surfaceDestroyed");
        nativeDestroy();
    } 

    @Override
    public void onDrawFrame(GL10 gl)
    {
        // While interrupted, the screen is cleared to black, but the native frame is still
        // rendered afterward.
        if (GLGame.bIsInterrupted)
        {
            // clear screen black
            gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        }

        long time = System.currentTimeMillis();
        nativeRender();
       
        if (LIMIT_FPS)
        {
            // Example: a 10 ms render leaves 33 - 10 = 23 ms of sleep, while a render taking 33 ms
            // or more skips the sleep.
            time = FRAME_TIME - (System.currentTimeMillis()-time);
            if (time>0)
            	try
            	{
            		Thread.sleep(time);
            	}
            	catch (Exception e)
            	{
            		// just in case there is an exception
            	}
        }
    }

    private static native void nativeInit(int orientation, int default_g3d, int screenWidth,
            int screenHeight, int language);

    private static native void nativeRender();

    private static native void nativeResize(int screenWidth, int screenHeight);

    private native void nativeGetJNIEnv();
    
    private native void nativeDestroy();
    
    /**
     * Clears the shared static context, so GLResLoader.init cannot use it until a new renderer is
     * built.
     */
    public void destroy()
    {
        mContext = null;
    }
}

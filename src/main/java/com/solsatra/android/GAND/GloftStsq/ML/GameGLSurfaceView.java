/*
 * Hosts the game's GL surface. It installs a GameRenderer, whose constructor publishes the context
 * that other classes read. On focus gain it resumes media and the native side; on focus loss it
 * suspends both.
 */
package com.solsatra.android.GAND.GloftStsq.ML;

import android.content.Context;
import android.opengl.GLSurfaceView;

class GameGLSurfaceView extends GLSurfaceView
{
    GameRenderer mRenderer;


    public GameGLSurfaceView(Context context)
    {
        super(context);
        mRenderer = new GameRenderer(context);
        setRenderer(mRenderer);
        
    }

    /**
     * The empty override means size changes are not passed to the superclass.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {

    }

    /**
     * Also clears GameRenderer's static context; the view must not be used after this.
     */
    public void destroy()
    {
        mRenderer.destroy();
        mRenderer = null;
    }

    private native void nativeResume();

    private native void nativePause();

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        if (hasWindowFocus)
        {
            GLDebug.WARN("RESUME VIEW", "Focus " + hasWindowFocus);
            GLMediaPlayer.resume();
            nativeResume();

        }
        else
        {
            GLDebug.WARN("SUSPEND VIEW", "Focus " + hasWindowFocus);
            GLMediaPlayer.suspend();
            nativePause();

        }
    }
}

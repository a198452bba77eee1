package com.solsatra.android.GAND.GloftStsq.ML;

import android.view.ViewGroup;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Calls into the Java side as the engine (through JNI) and the GL thread do.
 */
final class Engine
{
    static final String DATA_PATH = "/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/";

    /** The GL calls made, as "name(args)". */
    static final List<String> glCalls = new ArrayList<String>();

    /**
     * Records each GL call and returns null, which only suits void methods; a call with a
     * primitive result would throw NullPointerException.
     */
    static final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> {
                glCalls.add(method.getName() + java.util.Arrays.toString(args));
                return null;
            });

    /** GLGame as the installer starts it, then its GL surface created as the GL thread does. */
    static ActivityController<GLGame> startGame()
    {
        // Every data source reports 60000 ms with no preparation delay; the tests' duration
        // asserts rely on this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<GLGame> controller = Robolectric.buildActivity(GLGame.class).setup();
        // The GL thread's callback is invoked by hand, with the recording proxy and no EGL config.
        view(controller.get()).mRenderer.onSurfaceCreated(gl, null);
        return controller;
    }

    static GameGLSurfaceView view(GLGame game)
    {
        // The content frame's first child is the view GLGame passes to setContentView.
        return (GameGLSurfaceView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls a static method by name, private ones included, as JNI would. */
    static Object call(Class<?> cls, String name, Object... args) throws Exception
    {
        for (Method method : cls.getDeclaredMethods())
        {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.length)
                continue;
            boolean fits = true;
            for (int i = 0; i < types.length; i++)
                fits &= types[i].isPrimitive() ? args[i] != null && wrapper(types[i]).isInstance(args[i]) : args[i] == null || types[i].isInstance(args[i]);
            if (fits)
            {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Class<?> wrapper(Class<?> type)
    {
        // Only int, float and boolean are mapped; any other primitive parameter accepts every
        // non-null argument.
        return type == int.class ? Integer.class : type == float.class ? Float.class : type == boolean.class ? Boolean.class : Object.class;
    }
}

/*
 * Drives GLGame under Robolectric with Engine standing in for the native side. The tests cover how
 * startup wires the renderer, audio and resource loader, and the renderer's viewport and frame
 * pacing. They also cover pause and destroy, music dropped on focus loss and rebuilt on focus
 * gain, and raw-resource lookups, including misses that must answer null or zero rather than
 * throw. Each test begins with Engine.startGame, which also runs onSurfaceCreated on a GL proxy
 * that records calls.
 */
package com.solsatra.android.GAND.GloftStsq.ML;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GLGameTest
{
    @Test
    public void gameStartsTheEngineOnItsSurface()
    {
        ActivityController<GLGame> controller = Engine.startGame();
        GLGame game = controller.get();
        assertSame(game, GLGame.mThis);
        assertSame(game, GameRenderer.mContext);
        assertEquals(786, GLMediaPlayer.mSourceMAX);
        assertEquals(4, GLMediaPlayer.mInstanceMAX);
        assertNotNull(GLMediaPlayer.mSoundPool);
        assertNotNull(GLMediaPlayer.m_audioManager);
        assertNotNull(GLResLoader.mRes);

        GameRenderer renderer = Engine.view(game).mRenderer;
        Engine.glCalls.clear();
        renderer.onSurfaceChanged(Engine.gl, 1280, 720);
        // A 1280x720 surface still yields a 480x320 viewport, so the viewport size does not follow
        // the surface size passed in.
        assertEquals("glViewport[0, 0, 480, 320]", Engine.glCalls.get(0));

        GLGame.bIsInterrupted = false;
        Engine.glCalls.clear();
        long start = System.currentTimeMillis();
        renderer.onDrawFrame(Engine.gl);
        // An uninterrupted frame makes no GL call yet lasts at least FRAME_TIME; the minus one
        // leaves room for millisecond rounding of the clock.
        assertTrue(System.currentTimeMillis() - start >= GameRenderer.FRAME_TIME - 1);
        assertTrue(Engine.glCalls.isEmpty());

        controller.pause();
        assertTrue(GLGame.bIsInterrupted);
        renderer.onDrawFrame(Engine.gl);
        // With bIsInterrupted set by pause, the frame clears the buffers instead of issuing
        // nothing.
        assertTrue(Engine.glCalls.contains("glClear[" + (0x4000 | 0x100) + "]"));

        controller.stop().destroy();
        // Destroy nulls the static context and resources, so they stay null until the next
        // startGame sets them.
        assertNull(GameRenderer.mContext);
        assertNull(GLResLoader.mRes);
    }

    @Test
    public void focusLossStopsMusicAndFocusGainPlaysItAgain() throws Exception
    {
        GLGame game = Engine.startGame().get();
        GLMediaPlayer.playMusic(5, 1f, 1);
        assertTrue(GLMediaPlayer.mMusic[5].mPlayer.isPlaying());

        Engine.view(game).onWindowFocusChanged(false);
        // Focus loss releases the music player and the whole sound pool rather than pausing them.
        assertNull(GLMediaPlayer.mMusic[5].mPlayer);
        assertNull(GLMediaPlayer.mSoundPool);

        Engine.view(game).onWindowFocusChanged(true);
        assertFalse(GLGame.bIsInterrupted);
        assertNotNull(GLMediaPlayer.mSoundPool);
        // Reached by name through reflection, as the engine would call it; the track comes back
        // looping because playMusic was given loop flag 1.
        Engine.call(GLMediaPlayer.class, "resumeAllMusic", 1f);
        assertTrue(GLMediaPlayer.mMusic[5].mPlayer.isPlaying());
        assertTrue(GLMediaPlayer.mMusic[5].mPlayer.isLooping());
        GLMediaPlayer.stopAllSounds();
    }

    @Test
    public void resourceLoaderReadsRawResourcesAndSounds() throws Exception
    {
        Engine.startGame();
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("1.0.0", new String(GLResLoader.getResourceFull(R.raw.infoversion)));
        assertEquals("1.0.0", new String(GLResLoader.getRawResource(R.raw.infoversion, context)));
        assertEquals("Game", GLResLoader.getString(R.string.app_name, context));

        byte[] sound = GLResLoader.getRawResource(R.raw.raw_000, context);
        assertArrayEquals(sound, (byte[]) Engine.call(GLResLoader.class, "getSoundRaw", 0));
        assertEquals(sound.length, Engine.call(GLResLoader.class, "getResourceLengthSoundRaw", 0));
        byte[] installer = GLResLoader.getRawResource(R.raw.installer_000, context);
        // Both raw-sound readers take an index counted from raw_000, so installer_000 is reached
        // by its offset from raw_000.
        assertArrayEquals(installer, GLResLoader.getSoundRawIS(R.raw.installer_000 - R.raw.raw_000).readAllBytes());
    }

    @Test
    public void resourceLoaderAnswersNothingForMissingNames() throws Exception
    {
        Engine.startGame();
        assertNull(GLResLoader.getResourceFull("./data/Missing.bin"));
        // The doubled slash still names a missing file, which gives length 0 rather than an
        // exception.
        assertEquals(0, Engine.call(GLResLoader.class, "getResourceLength", ".//data/Missing.bin"));
        // A ranged read of a missing file answers null.
        assertNull(Engine.call(GLResLoader.class, "getResourceBytes", "missing.bin", 4, 8));
        assertNull(GLResLoader.getString(0, RuntimeEnvironment.getApplication()));
        assertNull(GLResLoader.getResourceFull(0));
    }
}

/*
 * Calls GLMediaPlayer's static API as the engine would, mostly through Engine.call so private
 * methods are reached by name. setUp runs Engine.startGame, which creates the sound pool and audio
 * manager. The tests cover effects in per-id instance slots, music players per id with a loop
 * flag, and the voice on the asynchronous player. They also cover installer effects and music from
 * raw resources, the pooled players of GLMediaPlayerManagerPool, suspend and resume, and ringer
 * muting. tearDown stops every sound and restores the normal ringer so no test's state reaches the
 * next.
 */
package com.solsatra.android.GAND.GloftStsq.ML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * The engine's audio, called as the engine calls it once the game has set GLMediaPlayer up.
 */
@RunWith(RobolectricTestRunner.class)
public class GLMediaPlayerTest
{
    /**
     * The file that sound id 7 plays from; lastPlayback finds the pool's playbacks by this path.
     */
    static final String SOUND_7 = Engine.DATA_PATH + "sound_0007.ogg";

    Context context;

    @Before
    public void setUp()
    {
        Engine.startGame();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown()
    {
        GLMediaPlayer.stopAllSounds();
        GLMediaPlayer.m_audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
    }

    static boolean call(String name, Object... args) throws Exception
    {
        // Engine.call returns Object; only Boolean.TRUE counts, so a void or null result reads as
        // false.
        return Boolean.TRUE.equals(Engine.call(GLMediaPlayer.class, name, args));
    }

    @Test
    public void soundEffectsPlayPauseResumeAndStop() throws Exception
    {
        GLMediaPlayer.loadSound(7);
        // 60000 is the duration that Engine.startGame's media-info provider gives every player, so
        // the voice duration is read through a player.
        assertEquals(60000, Engine.call(GLMediaPlayer.class, "getVoiceDuration", 7));
        GLMediaPlayer.playSound(7, 0.5f, 1f);
        // playSound's second argument arrives as the left volume of the pool playback.
        assertEquals(0.5f, lastPlayback().leftVolume, 0f);
        assertTrue(call("isSoundPlaying", 7));

        Engine.call(GLMediaPlayer.class, "pauseSound", 7);
        assertFalse(call("isSoundPlaying", 7));
        // Pausing keeps the instance in slot 0, marked STATE_PAUSED, instead of freeing it.
        assertEquals(SoundInstance.STATE_PAUSED, GLMediaPlayer.mSoundInstance[7][0].mState);
        GLMediaPlayer.resumeSound(7);
        assertTrue(call("isSoundPlaying", 7));
        // After resume, the end time lies over 50 seconds ahead, which fits the 60000 ms duration
        // counted again from now.
        assertTrue(GLMediaPlayer.mSoundInstance[7][0].mEndTime > System.currentTimeMillis() + 50000);

        Engine.call(GLMediaPlayer.class, "stopSound", 7);
        assertFalse(call("isSoundPlaying", 7));
        Engine.call(GLMediaPlayer.class, "unloadSound", 7, 0);
        // -1 marks an empty source slot after unload.
        assertEquals(-1, GLMediaPlayer.mSoundSource[7]);

        // Sound 8 was never loaded here, and getSoundReady counts up on each call: 1, then 2.
        assertEquals(1, GLMediaPlayer.getSoundReady(8));
        assertEquals(2, GLMediaPlayer.getSoundReady(8));
    }

    static ShadowSoundPool.Playback lastPlayback()
    {
        List<ShadowSoundPool.Playback> plays = shadowOf(GLMediaPlayer.mSoundPool).getPathPlaybacks(SOUND_7);
        return plays.get(plays.size() - 1);
    }

    @Test
    public void soundVolumeReachesEveryInstance() throws Exception
    {
        final List<Float> volumes = new ArrayList<Float>();
        // A recording subclass placed in slot [3][1]; sound 3 is never played, so the global
        // volume must reach idle slots too.
        GLMediaPlayer.mSoundInstance[3][1] = new SoundInstance(3)
        {
            @Override
            public void setVolume(float volume)
            {
                volumes.add(volume);
                super.setVolume(volume);
            }
        };
        Engine.call(GLMediaPlayer.class, "setVolume", 0.25f);
        // Exactly one call with 0.25: the instance gets the global volume once and unscaled.
        assertEquals(List.of(0.25f), volumes);
    }

    @Test
    public void musicPlaysPausesResumesStopsAndUnloads() throws Exception
    {
        GLMediaPlayer.playMusic(12, 0.8f, 0);
        MediaPlayer player = GLMediaPlayer.mMusic[12].mPlayer;
        assertTrue(call("isMediaPlaying", 12));
        // Loop flag 0 gives a player that does not loop.
        assertFalse(player.isLooping());

        GLMediaPlayer.pauseMusic(12);
        assertFalse(call("isMediaPlaying", 12));
        // resetSound between pause and resumeMusic does not keep the music from resuming.
        Engine.call(GLMediaPlayer.class, "resetSound", 12);
        Engine.call(GLMediaPlayer.class, "resumeMusic", 12, 1f);
        assertTrue(call("isMediaPlaying", 12));

        Engine.call(GLMediaPlayer.class, "pauseAllMusic");
        // pauseAllMusic records the paused state on each music slot, which resumeAllMusic then
        // acts on.
        assertEquals(GLMediaPlayer.STATE_PAUSED, GLMediaPlayer.mMusic[12].miState);
        Engine.call(GLMediaPlayer.class, "resumeAllMusic", 1f);
        assertTrue(call("isMediaPlaying", 12));

        GLMediaPlayer.stopAllSounds();
        // stopAllSounds marks the music stopped but keeps its player; the next playMusic reuses
        // that same object, which is why the old reference now loops.
        assertEquals(GLMediaPlayer.STATE_STOPPED, GLMediaPlayer.mMusic[12].miState);
        GLMediaPlayer.playMusic(12, 1f, 1);
        assertTrue(call("isMediaPlaying", 12));
        assertTrue(player.isLooping());

        Engine.call(GLMediaPlayer.class, "unloadMusic", 12);
        // Unloading nulls the player, and isMediaPlaying answers false for the empty slot.
        assertNull(GLMediaPlayer.mMusic[12].mPlayer);
        assertFalse(call("isMediaPlaying", 12));
    }

    @Test
    public void voicePlaysOnTheAsyncPlayerAndStops() throws Exception
    {
        GLMediaPlayer.playSoundAsync(20, 1f);
        // The duration is read at once, before the async player has surely begun.
        assertEquals(60000, Engine.call(GLMediaPlayer.class, "getVoiceDuration", 20));
        // The voice runs on the async player's own thread, so the test polls rather than asserting
        // at once.
        assertTrue(waitForVoice(true));
        Engine.call(GLMediaPlayer.class, "stopVoice");
        assertTrue(waitForVoice(false));
    }

    boolean waitForVoice(boolean playing) throws Exception
    {
        Field field = GLAsyncPlayer.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        // Up to 500 tries 10 ms apart, about five seconds in all.
        for (int i = 0; i < 500; i++)
        {
            MediaPlayer voice = (MediaPlayer) field.get(GLMediaPlayer.mAsyncPlayer);
            // A null player counts as not playing, so waiting for false also succeeds once the
            // player is released.
            if ((voice != null && voice.isPlaying()) == playing)
                return true;
            Thread.sleep(10);
        }
        return false;
    }

    @Test
    public void installerSoundsAndMusicPlayFromRawResources()
    {
        // Three installer slots; effect 0 and music 1 play raw resources installer_000 and
        // installer_001.
        GLMediaPlayer.initInstallerMediaPlayer(3);
        GLMediaPlayer.loadInstallerSound(0, context);
        GLMediaPlayer.playInstallerSound(0, 0, 1f, context);
        assertEquals(InstallerSoundInstance.STATE_STARTED, GLMediaPlayer.mInstallerSoundInstance[0].mState);
        assertTrue(shadowOf(GLMediaPlayer.mInstallerSoundPool).wasResourcePlayed(R.raw.installer_000));

        GLMediaPlayer.playInstallerMusic(1, 1f, 1, context);
        MediaPlayer music = GLMediaPlayer.mInstallerMusic[1].mPlayer;
        assertEquals(R.raw.installer_001, shadowOf(music).getSourceResId());
        assertTrue(music.isPlaying());
        GLMediaPlayer.stopAllInstallerSounds();
        // Stopping all installer sounds stops the music and returns effect slot 0 to STATE_IDLE.
        assertFalse(music.isPlaying());
        assertEquals(InstallerSoundInstance.STATE_IDLE, GLMediaPlayer.mInstallerSoundInstance[0].mState);
        // Playing music 1 again restarts the same player object that was stopped.
        GLMediaPlayer.playInstallerMusic(1, 1f, 0, context);
        assertTrue(music.isPlaying());
        GLMediaPlayer.stopAllInstallerSounds();
    }

    @Test
    public void pooledPlayersPlayAgainAfterStop()
    {
        GLMediaPlayerManagerPool pools = new GLMediaPlayerManagerPool(context);
        pools.add(R.raw.installer_002);
        // EMULATE makes each shadow player answer calls made in a wrong state as a real player
        // would.
        for (MediaPlayer player : players(pools.get(R.raw.installer_002)))
            shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        pools.PlaySound(R.raw.installer_002, 1f);
        assertEquals(1, playing(pools.get(R.raw.installer_002)));
        pools.StopSound(R.raw.installer_002);
        assertEquals(0, playing(pools.get(R.raw.installer_002)));
        // A second stop on players already stopped must not throw.
        pools.StopSound(R.raw.installer_002);

        for (int i = 0; i < 4; i++)
            pools.PlaySound(R.raw.installer_002, 1f);
        // Four plays run at once on four players, so the pool grows to at least four.
        assertEquals(4, playing(pools.get(R.raw.installer_002)));
        pools.StopAllSounds();
        assertEquals(0, playing(pools.get(R.raw.installer_002)));
        pools.free();
        // free empties the manager, so get answers null afterwards.
        assertNull(pools.get(R.raw.installer_002));
    }

    static int playing(glMediaPlayerPool pool)
    {
        int count = 0;
        for (MediaPlayer player : players(pool))
            count += player.isPlaying() ? 1 : 0;
        return count;
    }

    static List<MediaPlayer> players(glMediaPlayerPool pool)
    {
        try
        {
            // aSoundPool is private; each entry's player is read through its public mPlayer field.
            Field field = glMediaPlayerPool.class.getDeclaredField("aSoundPool");
            field.setAccessible(true);
            List<MediaPlayer> players = new ArrayList<MediaPlayer>();
            // A reflection failure becomes an AssertionError so the test fails plainly.
            for (Object node : (List<?>) field.get(pool))
                players.add((MediaPlayer) node.getClass().getField("mPlayer").get(node));
            return players;
        }
        catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    @Test
    public void suspendAndResumeReloadLoadedEffects() throws Exception
    {
        GLMediaPlayer.loadSound(9);
        GLMediaPlayer.suspend();
        // suspend clears the audio session flag.
        assertFalse(GLMediaPlayer.m_bAudioSession);
        GLMediaPlayer.resume();
        // Effect 9, loaded before the suspend, has a valid source again after resume.
        assertTrue(GLMediaPlayer.mSoundSource[9] >= 0);
        GLMediaPlayer.playSound(9, 1f, 1f);
        assertTrue(call("isSoundPlaying", 9));
    }

    @Test
    public void silentAndVibrateRingerMuteEverything() throws Exception
    {
        // Silent and vibrate both give new effects volume 0 and store 0 as the music's suspend
        // volume, whatever volume was asked for.
        for (int mode : new int[] {AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_VIBRATE})
        {
            GLMediaPlayer.m_audioManager.setRingerMode(mode);
            GLMediaPlayer.playSound(7, 1f, 1f);
            assertEquals(0f, lastPlayback().leftVolume, 0f);
            GLMediaPlayer.playMusic(30, 1f, 0);
            assertEquals(0f, GLMediaPlayer.mSuspendMusicVolume[30], 0f);
        }
    }

    @Test
    public void menuMusicRestartsOnceAfterResume() throws Exception
    {
        // On suspend the player for music 755 is released, reaching END, and resume does not
        // recreate it.
        GLMediaPlayer.playMusic(755, 1f, 1);
        MediaPlayer dropped = GLMediaPlayer.mMusic[755].mPlayer;
        GLMediaPlayer.suspend();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(dropped).getState());
        GLMediaPlayer.resume();
        assertNull(GLMediaPlayer.mMusic[755].mPlayer);

        // resumeMusic called with 3 brings back 755 instead; after stopMusic on 755, the same call
        // no longer restarts it.
        Engine.call(GLMediaPlayer.class, "resumeMusic", 3, 1f);
        assertTrue(call("isMediaPlaying", 755));
        Engine.call(GLMediaPlayer.class, "stopMusic", 755);
        Engine.call(GLMediaPlayer.class, "resumeMusic", 3, 1f);
        assertFalse(call("isMediaPlaying", 755));
    }
}

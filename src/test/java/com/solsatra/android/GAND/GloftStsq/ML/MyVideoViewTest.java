/*
 * Drives MyVideoView the way the game launches it: the engine's loadMovie, called on a started
 * GLGame, leaves an intent, and the test builds the video activity from that intent. The tests
 * check that movies play from the game's data folder and that the music stream is muted only while
 * the video holds focus. They also check that the stream volume comes back at the end, that skip
 * shows only past eight seconds, and that completion or skip returns to GLGame. Finally they check
 * that losing focus saves the position for when focus returns.
 */
package com.solsatra.android.GAND.GloftStsq.ML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MyVideoViewTest
{
    GLGame game;
    ActivityController<MyVideoView> controller;
    ShadowVideoView video;

    /** GLGame first, then the engine's loadMovie, then MyVideoView as the intent starts it. */
    void startMovie(String name) throws Exception
    {
        // Reached by name through reflection, as the engine calls it; the result is an intent left
        // on the game rather than a view.
        Engine.call(GLMediaPlayer.class, "loadMovie", name);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(MyVideoView.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MyVideoView.class, intent).setup();
        // Focus is handed over as the system does once the window shows; the video and audio
        // states checked later follow from it.
        controller.windowFocusChanged(true);
        video = shadowOf((VideoView) controller.get().findViewById(R.id.surface_view));
    }

    @Test
    public void introVideoPlaysToItsEndAndReturnsToTheGame() throws Exception
    {
        game = Engine.startGame().get();
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        // Volume 7 is set before the movie starts, so 7 is the figure expected back once the movie
        // ends; the ringer is silent throughout.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        startMovie("logo.mp4");
        assertEquals(Engine.DATA_PATH + "logo.mp4", video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(GLMediaPlayer.VideoLogoPlaying);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // Focus loss unmutes and focus gain mutes again, so the mute follows focus, not the
        // activity's lifetime.
        controller.windowFocusChanged(false);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        controller.windowFocusChanged(true);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        // A volume change made during the movie is not kept; completion restores the 7 in place
        // before it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);

        // Completion is fired by calling the shadow's listener directly, with a null player.
        video.getOnCompletionListener().onCompletion(null);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(GLMediaPlayer.endVideo);
        assertEquals(GLGame.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void skipShowsOnlyPastEightSecondsAndReturnsToTheGame() throws Exception
    {
        game = Engine.startGame().get();
        startMovie("logo.mp4");
        MyVideoView activity = controller.get();
        View skip = activity.findViewById(R.id.skip);
        assertEquals(View.GONE, skip.getVisibility());
        VideoView view = (VideoView) activity.findViewById(R.id.surface_view);
        // At 7000 ms a touch leaves skip hidden; at 9000 ms it shows it, and a second touch hides
        // it again.
        view.seekTo(7000);
        activity.onTouchEvent(touch());
        assertEquals(View.GONE, skip.getVisibility());
        view.seekTo(9000);
        activity.onTouchEvent(touch());
        assertEquals(View.VISIBLE, skip.getVisibility());
        activity.onTouchEvent(touch());
        assertEquals(View.GONE, skip.getVisibility());

        skip.performClick();
        assertEquals(GLGame.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    static MotionEvent touch()
    {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);
    }

    @Test
    public void pauseSavesThePositionAndFocusResumesThere() throws Exception
    {
        game = Engine.startGame().get();
        startMovie("logo.mp4");
        ((VideoView) controller.get().findViewById(R.id.surface_view)).seekTo(5000);
        // Focus loss pauses the video and copies its position, 5000 here, into
        // GLMediaPlayer.m_CurrentPosition.
        controller.windowFocusChanged(false);
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        assertEquals(5000, GLMediaPlayer.m_CurrentPosition);

        controller.windowFocusChanged(true);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(5000, ((VideoView) controller.get().findViewById(R.id.surface_view)).getCurrentPosition());

        // Another file starts at 0, so the saved 5000 is not carried over to a different movie.
        startMovie("other.mp4");
        assertEquals(0, ((VideoView) controller.get().findViewById(R.id.surface_view)).getCurrentPosition());
    }
}

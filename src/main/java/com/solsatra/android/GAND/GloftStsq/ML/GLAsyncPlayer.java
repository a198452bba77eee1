package com.solsatra.android.GAND.GloftStsq.ML;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;

/**
 * 
 * A (MultiMedia) player that plays Uris asynchronously on a worker thread.<br>
 * 
 * Only a single sound plays at a time: starting a new one stops the previous one.<br>
 * 
 * This object encapsulates the Thread/MediaPlayer handling necessary to play Uris via the MediaPlayer framework.
 */
public class GLAsyncPlayer
{
    /**
     * One queued request; next links it to the following command in the FIFO guarded by mLock.
     */
    private static final class Command
    {
        int          code;
        Context      context;
        Uri          uri;
        boolean      looping;
        int          stream;
        Command      next;
        float        volume;

        @Override
        public String toString()
        {
            return "{ code=" + code + " looping=" + looping + " stream=" + stream + " uri=" + uri + " }";
        }
    }

    /**
     * Worker that drains the command queue and owns mPlayer; it exits once the queue is empty
     * after a command.
     */
    private final class Thread extends java.lang.Thread
    {
        Thread()
        {
            super("GLAsyncPlayer-" + mTag);
        }

        @Override
        public void run()
        {

            while (true)
            {
                Command cmd = null;

                synchronized (mLock)
                {
                    // The thread is started only by enqueueLocked after a command is queued, and
                    // it exits as soon as the queue is found empty, so the head is expected to be
                    // non-null here.
                    if (mHead != null)
                    {
                        cmd = mHead;
                        mHead = cmd.next;
                        // Clearing the tail when the last node is taken lets enqueueLocked see an
                        // empty queue and reset mHead.
                        if (mTail == cmd)
                        {
                            mTail = null;
                        }
                    }
                }

                switch (cmd.code)
                {
                case PLAY:
                    // The new player is fully prepared before the old one is stopped, so a
                    // load failure leaves the current sound playing and releases only the new one.
                    MediaPlayer player = new MediaPlayer();
                    try
                    {
                        player.setDataSource(cmd.context, cmd.uri);
                        player.setAudioStreamType(cmd.stream);
                        player.setLooping(cmd.looping);
                        player.setVolume(cmd.volume, cmd.volume);
                        player.prepare();

                        // Only one sound at a time: the previous player is stopped and released
                        // before the new one starts.
                        if (mPlayer != null)
                        {
                            mPlayer.stop();
                            mPlayer.release();
                        }
                        player.start();
                        mPlayer = player;
                    }
                    catch (IOException e)
                    {
                        Log.w(mTag, "error loading sound for " + cmd.uri, e);
                        player.release();
                    }
                    break;
                case STOP:
                    if (mPlayer != null)
                    {
                        mPlayer.stop();
                        mPlayer.release();
                        mPlayer = null;
                    }
                    else
                    {
                        Log.w(mTag, "STOP command without a player");
                    }
                    break;
                }

                // The empty check and clearing mThread happen under the same lock as
                // enqueueLocked, so a command queued now either is seen here or starts a new
                // thread.
                synchronized (mLock)
                {
                    if (mHead == null)
                    {
                        mThread = null;
                        // Releases the wake lock acquired when this thread was started, keeping
                        // acquire and release paired.
                        releaseWakeLock();
                        return;
                    }
                }
            }
        }
    }

    private String        mTag;
    private Thread        mThread;
    private Command       mHead;
    private Command       mTail;
    private MediaPlayer   mPlayer;
    private PowerManager.WakeLock mWakeLock;

    private final static int PLAY = 1;
    private final static int STOP = 2;

    private Object mLock = new Object();
    /**
     * State the caller last requested; it lets stop() skip queuing a STOP when nothing was played.
     */
    private int    mState = STOP;

    /**
     * Construct a GLAsyncPlayer object.
     * <p>
     * tag is a string to use for debugging output
     */
    public GLAsyncPlayer(String tag)
    {
        // A null tag falls back to the class name so thread names and log tags are never "null".
        if (tag != null)
        {
            mTag = tag;
        }
        else
        {
            mTag = "GLAsyncPlayer";
        }
    }

    /**
     * Start playing the sound. It will actually start playing at some point in the future. There are no guarantees
     * about latency here. Calling this before another audio file is done playing will stop that one and start the new
     * one.
     * 
     * @param context
     *            Your application's context.
     * @param uri
     *            The URI to play. (see {@link MediaPlayer#setDataSource(Context, Uri)})
     * @param looping
     *            Whether the audio should loop forever. (see {@link MediaPlayer#setLooping(boolean)})
     * @param stream
     *            the AudioStream to use. (see {@link MediaPlayer#setAudioStreamType(int)})
     */
    public void play(Context context, Uri uri, boolean looping, int stream, float Volume)
    {
        Command cmd = new Command();
        cmd.code = PLAY;
        cmd.context = context;
        cmd.uri = uri;
        cmd.looping = looping;
        cmd.stream = stream;
        cmd.volume = Volume;

        // Queuing and state change are done together under the lock so stop() sees a consistent
        // state.
        synchronized (mLock)
        {
            enqueueLocked(cmd);
            mState = PLAY;
        }

    }

    /**
     * Stop a previously play()'d sound. The stop can happen at some point in the future. There are no guarantees about
     * latency here.
     */
    public void stop()
    {

        synchronized (mLock)
        {
            // Repeated stop() calls queue at most one STOP until play() is called again.
            if (mState != STOP)
            {
                Command cmd = new Command();
                cmd.code = STOP;
                enqueueLocked(cmd);
                mState = STOP;
            }
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private void enqueueLocked(Command cmd)
    {
        if (mTail == null)
        {
            mHead = cmd;
        }
        else
        {
            mTail.next = cmd;
        }
        mTail = cmd;
        // Each new worker takes the wake lock once; the worker releases it when it exits.
        if (mThread == null)
        {
            acquireWakeLock();
            mThread = new Thread();
            mThread.start();
        }
    }

    /**
     * If you intend to us your GLAsyncPlayer with a wake lock, call this method before calling {@link #play}().<br>
     * 
     * The wake lock is acquired when the worker thread starts and released when it runs out of commands.
     * 
     * @param context
     *            Your application's context.
     */
    public void setUsesWakeLock(Context context)
    {
        // Setting the lock after a worker has started would release a lock that was never
        // acquired.
        if (mWakeLock != null || mThread != null)
        {
            // if either of these has happened, we've already played something.
            // and our releases will be out of sync.
            throw new RuntimeException("assertion failed mWakeLock=" + mWakeLock + " mThread=" + mThread);
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mTag);
    }

    private void acquireWakeLock()
    {
        if (mWakeLock != null)
        {
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock()
    {
        if (mWakeLock != null)
        {
            mWakeLock.release();
        }
    }
}

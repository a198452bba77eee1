/*
 * Tracks one playback of a sound loaded into GLMediaPlayer's shared SoundPool and indexed by
 * mSourceID. It records the stream id returned by play and whether playback started.
 */
package com.solsatra.android.GAND.GloftStsq.ML;

class InstallerSoundInstance
{
    public static final int STATE_IDLE = 0;
    public static final int STATE_STARTED = 1;
    public static final int STATE_PAUSED = 2;
    
    public InstallerSoundInstance(int ID)
    {
        this.mSourceID = ID;
        mState = STATE_IDLE;
    }
    
    int mInstanceID;
    int mSourceID;
    int mState;
    
    /**
     * Plays at the given volume on both channels, with priority 0, no loop and normal rate;
     * returns the stream id or -1.
     */
    public int play(float Volume)
    {
        mInstanceID = GLMediaPlayer.mInstallerSoundPool.play(GLMediaPlayer.mInstallerSoundSource[mSourceID], Volume, Volume, 0, 0, 1f);
        if (mInstanceID == 0) 
        {
           // the sound pool failed to play; leave the state untouched so the sound can be played again
           mInstanceID = -1;
        }
        else
            mState = STATE_STARTED;
        return mInstanceID;
    }
    
    /**
     * Only a started instance is stopped in the pool; the state resets to idle either way.
     */
    public void stop()
    {
        if (mState == STATE_STARTED)
        {
            GLMediaPlayer.mInstallerSoundPool.stop(mInstanceID);
        }
        mState = STATE_IDLE;
    }
}

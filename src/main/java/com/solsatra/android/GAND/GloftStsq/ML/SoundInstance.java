/*
 * Wraps one playback of a sound loaded into the SoundPool that GLMediaPlayer holds in a static
 * field, and tracks whether it is idle, started or paused. play starts a stream and records a
 * wall-clock end time from the stored duration of that sound. pause saves the time left and resume
 * rebuilds the end time from it, so the estimate survives a pause. stop always returns to idle.
 */
package com.solsatra.android.GAND.GloftStsq.ML;

class SoundInstance
{
	public static final int STATE_IDLE		= 0;
	public static final int STATE_STARTED	= 1;
	public static final int STATE_PAUSED	= 2;

	public SoundInstance(int ID)
	{
		mSourceID	=	ID;
		mState		=	STATE_IDLE;
	}

	public	final boolean isReady()		{ return mState == STATE_IDLE;	}
	public	int play(float volume)		{
		mInstanceID	=	GLMediaPlayer.mSoundPool.play(GLMediaPlayer.mSoundSource[mSourceID], volume, volume, 0, 0, 1.f);
		// SoundPool.play returns 0 when it could not start a stream; -1 is then stored and the
		// state is left as it was.
		if( mInstanceID == 0 )
		{
			mInstanceID	=	-1;
		}
		else
		{
			mState		=	STATE_STARTED;
			mEndTime	=	System.currentTimeMillis() + GLMediaPlayer.mSoundDuration[mSourceID];
		}

		return	mInstanceID;
	}
	public	void update(long time)		{}
	public	void resume()				{
		if( mState == STATE_PAUSED )
		{
			GLMediaPlayer.mSoundPool.resume(mInstanceID);
			mEndTime	=	System.currentTimeMillis() + mTimeLeft;
			mState		=	STATE_STARTED;
		}
	}
	public	void pause()				{
		if( mState == STATE_STARTED )
		{
			GLMediaPlayer.mSoundPool.pause(mInstanceID);
			mTimeLeft	=	mEndTime - System.currentTimeMillis();
			mState		=	STATE_PAUSED;
		}
	}
	public	void stop()					{
		if( mState == STATE_STARTED )
		{
			GLMediaPlayer.mSoundPool.stop(mInstanceID);
		}

		mState	=	STATE_IDLE;
	}
	public	void setPitch(float pitch)
	{
		GLMediaPlayer.mSoundPool.setRate(mInstanceID, pitch);
	}
	public	void setVolume(float volume)
	{
		GLMediaPlayer.mSoundPool.setVolume(mInstanceID, volume, volume);
	}

	int		mInstanceID;

	int		mSourceID;
	int		mState;
	long	mTimeLeft;
	long	mLen;
	long	mEndTime;
}

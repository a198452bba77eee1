/*
 * Common controls for a playing stream: stereo volume, stop, pause and resume.
 */
package com.solsatra.android.GAND.GloftStsq.ML;

interface glMediaPlayerStream 
{
	public void setVolume(float leftVolume, float rightVolume);
	public void stop();
	public void pause();
	public void resume();
}

/*
 * Holds a media player, an integer state and a looping flag.
 */
package com.solsatra.android.GAND.GloftStsq.ML;

import android.media.MediaPlayer;

class GLMusic
{
    MediaPlayer mPlayer     = null;
    int         miState     = 0;
    boolean     mbIsLooping = false;

    public GLMusic()
    {
    }
}

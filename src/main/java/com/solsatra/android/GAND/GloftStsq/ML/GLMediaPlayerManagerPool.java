/*
 * Keeps one glMediaPlayerPool per resource id, each built with the context given at construction,
 * and routes play and stop requests to the pool for an id. An id with no pool makes the play and
 * stop helpers do nothing. free disposes every pool and empties the map.
 */
package com.solsatra.android.GAND.GloftStsq.ML;

import android.content.Context;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class GLMediaPlayerManagerPool
{
    /**
     * Every pool created by add gets this same stream count of 4.
     */
    private final int                                   MaxStreams = 4;

    private final HashMap<Integer, glMediaPlayerPool>   mPools     = new HashMap<Integer, glMediaPlayerPool>();

    private final Context                               mContext;

    public GLMediaPlayerManagerPool(Context context)
    {
        mContext = context;
    }

    public void add(int resourceId)
    {
        // Adding the same id again disposes the earlier pool it replaces.
        glMediaPlayerPool sSound = new glMediaPlayerPool(mContext, resourceId, MaxStreams);
        glMediaPlayerPool earlier = mPools.put(resourceId, sSound);
        if (earlier != null)
        {
            earlier.dispose();
        }
    }

    public glMediaPlayerPool get(int n)
    {
        return mPools.get(n);
    }

    /**
     * An id never passed to add yields null from get, so the call is silently ignored.
     */
    public void PlaySound(int index, float Volume)
    {
        glMediaPlayerPool sSound = get(index);
        if (sSound != null)
        {
            sSound.play(Volume);
        }
    }

    /**
     * Calls stop on each registered pool but keeps all of them in the map, so they can be played
     * again.
     */
    public void StopAllSounds()
    {
        Collection<glMediaPlayerPool> col = mPools.values();
        Iterator<glMediaPlayerPool> iter = col.iterator();
        while (iter.hasNext())
        {
            iter.next().stop();
        }

    }

    public void StopSound(int index)
    {
        glMediaPlayerPool sSound = get(index);
        if (sSound != null)
        {
            sSound.stop();
        }
    }

    /**
     * Each pool is disposed before the map is cleared, so every pool gets dispose called before
     * its reference is dropped; a garbage collection is then requested.
     */
    public void free()
    {
        Collection<glMediaPlayerPool> col = mPools.values();
        Iterator<glMediaPlayerPool> iter = col.iterator();
        while (iter.hasNext())
        {
            glMediaPlayerPool pool = iter.next();
            pool.dispose();
        }
        mPools.clear();
        System.gc();
    }

}

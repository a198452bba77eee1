/*
 * Loads game data by name or id and returns either its length or its bytes. A name is first mapped
 * to a "drawable" resource named "res_" plus the lowercased file stem. If that resource exists it
 * is read; otherwise the name is opened as an asset. init must run first, after GameRenderer has
 * stored its context, because every lookup goes through the static Resources and AssetManager that
 * init caches. Each call keeps its open stream in the shared static mIS and clears that field
 * after closing. Failures return 0 or null.
 */
package com.solsatra.android.GAND.GloftStsq.ML;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.InputStream;

class GLResLoader
{
    static final int     RES_LOAD_SLEEP_TIME               = 20;

    static Resources mRes;
    /**
     * Holds whichever stream a method currently has open; it is set back to null after each close.
     */
    static InputStream  mIS;
    static AssetManager mAssets;

    /**
     * nativeInit runs before the caches are filled. The context comes from GameRenderer's static
     * field, so if no renderer has been built yet, this throws.
     */
    static void init()
    {
        nativeInit();
        mRes = GameRenderer.mContext.getResources();
        mAssets = GameRenderer.mContext.getAssets();
        mIS = null;
    }

    /**
     * Example: "./data/Gfx/Hero.PNG" becomes "data/Gfx/Hero.PNG", with stem "hero" (lowercased and
     * cut at the first dot) and path "data/Gfx/", so the resource looked up is
     * "data/Gfx/res_hero". A name with no slash gives an empty path, because lastIndexOf returns
     * -1.
     */
    private static int getResourceLength(String strResName)
    {
        // strip a leading "./" or ".//" from the path
        if (strResName.startsWith(".//"))
            strResName = strResName.substring(3);
        else if (strResName.startsWith("./"))
            strResName = strResName.substring(2);
        // Trimming comes after the prefix check, so a name with leading spaces keeps its "./"
        // prefix.
        strResName = strResName.trim();
        int temp;
        String realName = strResName.substring(strResName.lastIndexOf('/') + 1);
        realName = realName.toLowerCase();
        int dotIndex = realName.indexOf('.');
        if (dotIndex != -1)
        {
            realName = realName.substring(0, dotIndex);
        }
        String path = strResName.substring(0, strResName.lastIndexOf('/')+1);
        String protectedRes = path + "res_" + realName;
        // getIdentifier returns 0 when no such resource exists, which sends the lookup to the
        // asset branch.
        int ID = mRes.getIdentifier(protectedRes, "drawable", GameRenderer.mContext.getPackageName());
        mIS = null;
        if (ID != 0)
        {
            try
            {
                mIS = mRes.openRawResource(ID);
                if (mIS != null)
                {
                    // The length returned is whatever available() reports on the freshly opened
                    // stream.
                    temp = mIS.available();
                    mIS.close();
                    mIS = null;
                    return temp;
                }
            }
            catch (Exception e)
            {
                // An exception on the resource branch returns 0 without trying the asset.
                return 0;
            }
        }

        try
        {
            // The asset is opened under the stripped, trimmed original name, not the "res_" name.
            mIS = mAssets.open(strResName, AssetManager.ACCESS_STREAMING);
            temp = mIS.available();
            mIS.close();
            mIS = null;
            return temp;
        }
        catch (Exception e)
        {
            return 0;
        }

    }

    /**
     * Uses the same name mapping as getResourceLength; fills a buffer sized from available() with
     * a single read, and returns it or null.
     */
    public static byte[] getResourceFull(String strResName)
    {
        // strip a leading "./" or ".//" from the path
        if (strResName.startsWith(".//"))
            strResName = strResName.substring(3);
        else if (strResName.startsWith("./"))
            strResName = strResName.substring(2);

        strResName = strResName.trim();
        int offset = 0;
        byte[] temp;
        int dlen;
        String realName = strResName.substring(strResName.lastIndexOf('/') + 1);
        realName = realName.toLowerCase();
        int dotIndex = realName.indexOf('.');
        if (dotIndex != -1)
            {
        	realName = realName.substring(0, dotIndex);
            }
            String path = strResName.substring(0, strResName.lastIndexOf('/')+1);
            String protectedRes = path + "res_" + realName;
        	
        int ID = mRes.getIdentifier(protectedRes, "drawable", GameRenderer.mContext.getPackageName());

        mIS = null;
        if (ID != 0)
        {
            try
            {

                mIS = mRes.openRawResource(ID);
                if (mIS != null)
                {
                    dlen = mIS.available();
                    temp = new byte[dlen];
                    mIS.read(temp, offset, dlen);
                    mIS.close();
                    mIS = null;
                    return temp;
                }
            }
            catch (Exception e)
            {
                // A failure while reading the mapped resource returns null; the asset is not
                // tried.
                return null;
            }
        }

        try
        {
            mIS = mAssets.open(strResName, AssetManager.ACCESS_RANDOM);
            dlen = mIS.available();
            temp = new byte[dlen];
            mIS.read(temp, offset, dlen);
            mIS.close();
            mIS = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            temp = null;
        }
        return temp;
    }

    /**
     * Reads a raw resource by id through the cached Resources, so init must have run; any failure
     * returns null.
     */
    public static byte[] getResourceFull(int resId)
    {
        byte[] temp;
        try
        {
            mIS = mRes.openRawResource(resId);
            int dlen = mIS.available();
            temp = new byte[dlen];
            mIS.read(temp, 0, dlen);
            mIS.close();
            mIS = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            temp = null;
        }

        return temp;
    }
    
    /**
     * Unlike the id overload above, this uses the given context's resources, so it does not depend
     * on init.
     */
    public static byte[] getRawResource(int resid, Context context)
    {
        byte[] temp;
        try
        {
            mIS = context.getResources().openRawResource(resid);
            int dlen = mIS.available();
            temp = new byte[dlen];
            mIS.read(temp, 0, dlen);
            mIS.close();
            mIS = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            temp = null;
        }

        return temp;
    }

    /**
     * After the same name mapping, returns a dlen-long array read starting offset bytes in; for
     * example, offset 100 and dlen 16 request bytes 100 through 115.
     */
    private static byte[] getResourceBytes(String strResName, int offset, int dlen)
    {
        // strip a leading "./" or ".//" from the path
        if (strResName.startsWith(".//"))
            strResName = strResName.substring(3);
        else if (strResName.startsWith("./"))
            strResName = strResName.substring(2);
        strResName = strResName.trim();
        byte[] temp;
        String realName = strResName.substring(strResName.lastIndexOf('/') + 1);
        realName = realName.toLowerCase();
        int dotIndex = realName.indexOf('.');
        if (dotIndex != -1)
            realName = realName.substring(0, dotIndex);
        String path = strResName.substring(0, strResName.lastIndexOf('/')+1);
        String protectedRes = path + "res_" + realName;
        
        int ID = mRes.getIdentifier(protectedRes, "drawable", GameRenderer.mContext.getPackageName());
        mIS = null;
        if (ID != 0)
        {
            try
            {
                mIS = mRes.openRawResource(ID);
                if (mIS != null)
                {

                    temp = new byte[dlen];
                    mIS.skip(offset);
                    mIS.read(temp, 0, dlen);
                    mIS.close();
                    mIS = null;
                    return temp;
                }
            }
            catch (Exception e)
            {
                return null;
            }
        }

        try
        {
            mIS = mAssets.open(strResName, AssetManager.ACCESS_RANDOM);

            temp = new byte[dlen];
            // Skipping zero bytes would change nothing, so the check only avoids a needless call.
            if (offset > 0) mIS.skip(offset);
            mIS.read(temp, 0, dlen);
            mIS.close();
            mIS = null;
        }
        catch (Exception e)
        {
            return null;
        }

        return temp;
    }

    // sound resources are consecutive raw resource ids starting at R.raw.raw_000
    private static byte[] getSoundRaw(int resID)
    {
        byte[] temp;
        try
        {

            // For example, resID 3 opens the id R.raw.raw_000 + 3.
            mIS = mRes.openRawResource(R.raw.raw_000 + resID);
            int dlen = mIS.available();
            temp = new byte[dlen];
            mIS.read(temp);
            mIS.close();
            mIS = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            temp = null;
        }
        return temp;
    }

    /**
     * Returns the open stream instead of bytes, and does not store it in mIS, so the caller must
     * close it; returns null on failure.
     */
    public static InputStream getSoundRawIS(int resID)
    {
        InputStream is;
        try
        {

            is = mRes.openRawResource(R.raw.raw_000 + resID);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            is = null;
        }
        return is;
    }

    /**
     * Length comes from available() on the sound resource at offset resID; returns 0 on failure.
     */
    private static int getResourceLengthSoundRaw(int resID)
    {
        int temp;
        try
        {
            mIS = mRes.openRawResource(R.raw.raw_000 + resID);
            temp = mIS.available();
            mIS.close();
            mIS = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            temp = 0;
        }
        return temp;
    }

    /**
     * Returns null when the id does not name a string resource.
     */
    public static String getString(int id, Context context)
    {
        String result;

        try
        {
            result = context.getResources().getString(id);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * After this, name lookups throw at getIdentifier, which sits outside their try blocks, while
     * the id-based lookups catch the failure and return null or 0. init must run again before
     * further use.
     */
    public static void destroy()
    {
        mRes = null;
        mAssets = null;
        mIS = null;
    }

    private static native void nativeInit();

}

/*
 * Installs the game's data files on external storage before the game itself starts, driven by a
 * state machine on a worker thread. onStart starts run() on its own thread, which calls update()
 * about every 10 ms; update() acts on mState, and setState() both changes mState and shows a
 * matching layout through goToLayout on the UI thread. Button clicks, handled on the UI thread,
 * also call setState, so mState, mSubstate and the stream fields are shared by both threads. A
 * download first fetches one compressed archive through Downloader, then inflates it and copies
 * each required file out of the concatenated stream. When the loop reaches the finalize state with
 * no error and launchGame set, the archive is deleted and the game activity is started; otherwise
 * the activity finishes and the process exits.
 */
package com.solsatra.android.GAND.GloftStsq.ML.installer;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solsatra.android.GAND.GloftStsq.ML.R;
import com.solsatra.android.GAND.GloftStsq.ML.installer.utils.Defs;
import com.solsatra.android.GAND.GloftStsq.ML.installer.utils.Device;
import com.solsatra.android.GAND.GloftStsq.ML.installer.utils.Downloader;
import com.solsatra.android.GAND.GloftStsq.ML.installer.utils.EncryptFile;
import com.solsatra.android.GAND.GloftStsq.ML.installer.utils.GLDebug;
import com.solsatra.android.GAND.GloftStsq.ML.installer.utils.HttpClient;
import com.solsatra.android.GAND.GloftStsq.ML.installer.utils.SUtils;
import com.solsatra.android.GAND.GloftStsq.ML.installer.utils.Utils;
import com.solsatra.android.GAND.GloftStsq.ML.installer.utils.XPlayer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

public class GameInstaller extends Activity implements Runnable, Defs
{
    /**
     * Class name that run() starts through an explicit intent, inside this package, once
     * installation ends without error.
     */
    static final String GAME_ACTIVITY = "com.solsatra.android.GAND.GloftStsq.ML.GLGame";
    /**
     * Set just before the game activity is started; it is static, so it stays set for the rest of
     * the process.
     */
    public static boolean sbStarted = false;

    /**
     * Static, so one Downloader can outlive a recreated activity; validateFiles creates it only
     * when it is null, and the retry button clears it so that a new one is built.
     */
    public static Downloader m_pDownloader;
    /**
     * Sum of the sizes of the files that must be extracted, not counting the archive; set by
     * validateFiles.
     */
    public static int m_iRealRequiredSize = 0;
    /**
     * Archive size reported by the Downloader, added to the space requirement because the archive
     * stays on the card until all files are extracted and the game is launched.
     */
    public static int m_iCompressedFileSize = 0;
    /**
     * Refreshed on each poll of the download manager; shifted right by 10, it gives the bar's
     * progress in KiB.
     */
    public static int m_iDownloadedSize = 0;   //Downloaded from .zip file

    /**
     * Folder inside the app's private data directory that holds the license and free-tries files.
     */
    private final String RMS_SAVE_PATH = "/data/data/com.solsatra.android.GAND.GloftStsq.ML/";
    private final String RMS_LICENSE_FILE = RMS_SAVE_PATH + "drwmfl.bin";
    private final String RMS_FREE_FIlE = RMS_SAVE_PATH + "armdkf.bin";
    /**
     * Size of the byte buffers read from and written to the license and free-tries files.
     */
    private final int RMS_FIELD_SIZE = 512;
    private final int MAX_FREE_TRIES = 2;
    private String SERVER_URL;

    /**
     * Template whose #KEY#, #PRODUCT_ID# and #IMEI# placeholders updateCheckPiracy replaces before
     * sending the GET request.
     */
    private final String SERVER_PIRACY = "http://confirmation.example/partners/android/validate_key.php?key=#KEY#&product=#PRODUCT_ID#&imei=#IMEI#";
    private boolean mbLicense = false;
    /**
     * String resource id shown on the license layout; goToLayout only uses it when it equals one
     * of two known messages.
     */
    private int miLicenseMessage = 0;

    private final boolean DEBUG = false;
    /**
     * While false, the piracy state moves straight on to the error checks and updateCheckPiracy
     * does not run.
     */
    private final boolean HAS_PIRACY_TEST = false;
    private final boolean USE_TRACKING = false;
    private final boolean HAS_AUTO_UPDATE = false;
    private final boolean USE_MINIMAL_VERSION = true;
    /**
     * Set when the Wi-Fi settings screen is opened, read and cleared by onRestart when the user
     * comes back.
     */
    private boolean isWifiSettingsOpen = false;
    /**
     * Upper bound in bytes on what downloadFile copies per call, so one tick of the worker loop
     * extracts at most 128 KiB.
     */
    private final int BUFFER_SIZE = 128 * 1024;
    private final int NOTIFICATION_ID = 7176;
    private final boolean HAS_NOTIFICATION = false;
    
    /**
     * Target folder for extracted files; resource names are appended to it directly, so it has to
     * end with a slash.
     */
    String DATA_PATH = "/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/";
           
    /**
     * Indexes into mResourcesFiles of the files that are missing or have the wrong size, in
     * ascending order because validateFiles scans in order; the skip arithmetic in downloadFile
     * depends on that order.
     */
    Vector<Integer> mRequiredResources = new Vector<Integer>();
    /**
     * Bytes needed: extracted files plus archive after validateFiles, set back to the extracted
     * files alone when the download manager starts.
     */
    int mRequiredSize = 0;
    /**
     * Free and needed megabytes on the card; both feed the text of the storage error layout.
     */
    int mbAvailable = 0;
    int mbRequired = 0;

    /**
     * Status codes returned by Install; run() launches the game only when the last one is
     * STATUS_NO_ERROR.
     */
    final int STATUS_NO_ERROR = 0;
    final int STATUS_NETWORK_UNAVALIABLE = -1;
    final int STATUS_FILE_NOT_FOUND = -2;
    final int STATUS_NO_EXTERNAL_STORAGE_FOUND = -3;
    final int STATUS_ERROR = -4;
    final int STATUS_DOWNLOADING = -5;

    private int mStatus = STATUS_NO_ERROR;
    /**
     * Pause in milliseconds after a failed extraction step before the next attempt.
     */
    final int RETRY_SLEEP_TIME = 1000;
    /**
     * Number of failed extraction steps after which Install reports STATUS_ERROR.
     */
    final int RETRY_MAX = 3;
    int retryCount = 0;

    /**
     * Keeps onStart from starting a second worker thread for the same activity instance; onDestroy
     * clears it.
     */
    private boolean mInstallerStarted = false;
    /**
     * Ends the worker loop, and once set the process is not exited after finish().
     */
    private boolean mGameStarted = false;
    /**
     * Minimum time in milliseconds the logo layout stays up before the logo state moves on.
     */
    private final int GL_LOGO_DELAY = 3000;
    /**
     * Time in milliseconds the waiting-for-Wi-Fi state, with the window focused, waits before
     * moving the task to the background.
     */
    private final int WAITING_FOR_WIFI_IN_BACKGROUND_DELAY = 30000;
    private long mLogoTimeElapsed = 0;
    private long mWaitingForWifiTimeElapsed = 0;

    /**
     * State ids compared in update() and setState(); only their distinctness matters, the values
     * themselves are never stored.
     */
    public final int GI_STATE_CHECK_PIRACY = 0;
    public final int GI_STATE_PIRACY_ERROR = GI_STATE_CHECK_PIRACY + 1;
    public final int GI_STATE_CHECK_ERRORS = GI_STATE_PIRACY_ERROR + 1;
    public final int GI_STATE_SOLSATRA_LOGO = GI_STATE_CHECK_ERRORS + 1;
    public final int GI_STATE_SOLVE_ERROR = GI_STATE_SOLSATRA_LOGO + 1;
    public final int GI_STATE_DOWNLOAD_FILES_NO_WIFI_QUESTION = GI_STATE_SOLVE_ERROR + 1;
    public final int GI_STATE_FIND_WIFI = GI_STATE_DOWNLOAD_FILES_NO_WIFI_QUESTION + 1;
    public final int GI_STATE_WAITING_FOR_WIFI = GI_STATE_FIND_WIFI + 1;
    public final int GI_STATE_CONFIRM_WAITING_FOR_WIFI = GI_STATE_WAITING_FOR_WIFI + 1;
    public final int GI_STATE_DOWNLOAD_FILES_QUESTION = GI_STATE_CONFIRM_WAITING_FOR_WIFI + 1;
    public final int GI_STATE_CONFIRM_3G = GI_STATE_DOWNLOAD_FILES_QUESTION + 1;
    public final int GI_STATE_NO_DATA_CONNECTION_FOUND = GI_STATE_CONFIRM_3G + 1;
    public final int GI_STATE_DOWNLOAD_FILES = GI_STATE_NO_DATA_CONNECTION_FOUND + 1;
    public final int GI_STATE_DOWNLOAD_FILES_SUCCESFUL = GI_STATE_DOWNLOAD_FILES + 1;
    public final int GI_STATE_DOWNLOAD_FILES_ERROR = GI_STATE_DOWNLOAD_FILES_SUCCESFUL + 1;
    public final int GI_STATE_DOWNLOAD_ANYTIME = GI_STATE_DOWNLOAD_FILES_ERROR + 5;
    public final int GI_STATE_FINALIZE = GI_STATE_DOWNLOAD_ANYTIME + 1;

    /**
     * States of the new-version check, all handled by updateNewVersionStates.
     */
    public final int GI_STATE_INIT_UPDATE_VERSION = GI_STATE_FINALIZE + 3;
    public final int GI_STATE_SEND_REQUEST = GI_STATE_INIT_UPDATE_VERSION + 1;
    public final int GI_STATE_WAIT_REPONSE = GI_STATE_SEND_REQUEST + 1;
    public final int GI_STATE_RECEIVE_REQUEST = GI_STATE_WAIT_REPONSE + 1;
    public final int GI_STATE_CONFIRM_UPDATE_VERSION = GI_STATE_RECEIVE_REQUEST + 1;
    public final int GI_STATE_TRY_UPDATE_VERSION = GI_STATE_CONFIRM_UPDATE_VERSION + 1;
    public final int GI_STATE_NO_NEW_VERSION = GI_STATE_TRY_UPDATE_VERSION + 1;
    public final int GI_STATE_UPDATE_GET_NEW_VERSION = GI_STATE_NO_NEW_VERSION + 1;
    
    public int m_nLogoStep = 0;
    private final int RES_LOAD_SLEEP_TIME = 20;

    /**
     * mState is read by the worker loop and written from both the worker and the UI thread through
     * setState.
     */
    public int mState;
    public int mPrevState;
    public int mSubstate;
    public int mPrevSubstate;
    /**
     * Download substates, walked in this order: MANAGER_INIT, MANAGER_DOWNLOAD_FILE,
     * CREATE_CLIENT, CHECK_MASTER_FILE, DOWNLOAD_DOWNLOAD_FILE; CANCEL_QUESTION parks the download
     * while the cancel dialog is shown.
     */
    public final int SUBSTATE_DOWNLOAD_CREATE_CLIENT = 0;
    public final int SUBSTATE_CHECK_MASTER_FILE = 1;
    public final int SUBSTATE_DOWNLOAD_DOWNLOAD_FILE = 2;
    public final int SUBSTATE_DOWNLOAD_FILE_CANCEL_QUESTION = 3;
    public final int SUBSTATE_DOWNLOAD_MANAGER_INIT = 4;
    public final int SUBSTATE_DOWNLOAD_MANAGER_DOWNLOAD_FILE = 5;

    public int NO_ACTION = 0;
    public int ACTION_NO = 1;
    public int ACTION_YES = 2;
    public int ACTION_CANCEL = 3;

    public boolean isPaused = false;

    /**
     * Slots of errorPresent; each holds 1 when its error is present and 0 when it is not.
     */
    public final int ERROR_NO_SD = 0;
    public final int ERROR_NO_ENOUGH_SPACE = 1;
    public final int ERROR_FILES_NOT_VALID = 2;
    public final int DATE_TO_UPDATE_NEW_VERSION = 7;
    /**
     * One flag per error slot above, written by setErrorPresent in the error-check state.
     */
    public int[] errorPresent = {0, 0, 0};

    /**
     * Set to the connectivity type chosen for the download once Wi-Fi or a mobile network has been
     * found.
     */
    int currentNetUsed = -1;
    public boolean wasWifiActivatedByAPP = false;
    /**
     * Index of the resource just after the last one started; the archive stream stands at that
     * resource's start, so downloadFile only has to skip the resources between it and the next
     * required one.
     */
    int lastFile = 0;

    /**
     * Inflating stream over the downloaded archive; the resources lie in it back to back, in
     * mResourcesFiles order.
     */
    public DataInputStream mDIStream;
    /**
     * Expected byte length of each resource, in the same order as mResourcesFiles.
     */
    int mResourcesFilesSize[];
    /**
     * Output of the file being extracted; it is null between files, which downloadFile takes as
     * the start of a new file.
     */
    public FileOutputStream out = null;
    /**
     * Index in mResourcesFiles and name of the resource Install is extracting.
     */
    public int mReqResIndex;
    public String mReqRes;
    /**
     * Number of required files, copied when the HTTP client is created; extraction ends when
     * currentDownloadFile reaches it.
     */
    public int len;

    /**
     * Bytes written so far and expected total for the file being extracted; both reset to 0 when
     * the file is closed.
     */
    public int readsize = 0;
    public int size = 0;
    public boolean canInterrupt = false;
    /**
     * Set after the first pass through the version-check start state, so that later passes go
     * straight to finalize.
     */
    public boolean checkUpdate = false;
    /**
     * run() launches the game only when this is true; buttons that decline or cancel the download
     * clear it.
     */
    public boolean launchGame = true;
    String mResourcesFiles[];
    public int mStillHasError = 0;

    /**
     * Current step of activateWifi, 1 to 4; any other value only advances to the next step.
     */
    public int wifiStep = 0;
    /**
     * Count of failed probes in activateWifi steps 3 and 4; going past NET_RETRY_MAX makes the
     * step give up.
     */
    public int netLookupRetry = 0;
    public final int NET_RETRY_MAX = 30;
    /**
     * Progress shown by the bar, in KiB.
     */
    int mCurrentProgress = 0;

    /**
     * Last active network read by isWifiAlive or isOtherNetAlive; activateWifi checks it for null
     * after giving up.
     */
    NetworkInfo mNetInfo = null;
    public final int REACH_MAX_TIME = 10 * 1000; //miliseconds

    /**
     * True while the version-check flow runs; when it is false, updateNewVersionStates ends in the
     * finalize state.
     */
    private boolean isUpdatingNewVersion = false;

    /**
     * Type selectors passed to getDataServerUrl.
     */
    private final int TEXT_TYPE_PVRT = 0;
    private final int TEXT_TYPE_ATC = 1;
    
    public TelephonyManager mDeviceInfo;
    private Device mDevice;
    private XPlayer mXPlayer;
    HttpClient mClientHTTP;
    WifiManager mWifiManager;
    WifiManager.WifiLock mWifiLock;

    ConnectivityManager mConnectivityManager;

    /**
     * Window focus, kept by onWindowFocusChanged; the Wi-Fi wait and the end of extraction behave
     * differently without focus.
     */
    public boolean mhasFocus = false;
    /**
     * Non-null exactly while the Wi-Fi broadcast receiver is registered through
     * changeWiFiListener.
     */
    BroadcastReceiver wifiChangeListener = null;
    /**
     * Set when the Wi-Fi listener starts; with it set, finishing extraction brings the installer
     * back to the front.
     */
    public boolean m_bDownloadBackground = false;

    public boolean m_bScanningWifi = false;
    /**
     * Makes the Wi-Fi receiver ignore the first broadcast it gets after registration.
     */
    public boolean m_bSkipFirstScan = true;

    /**
     * Current and previous layout ids, recorded by goToLayout on the UI thread.
     */
    private int mSavedLayoutToDisplay = 0;
    private int mCurrentLayout = 0;
    private int mPrevLayout = 0;

    public GameInstaller()
    {
        mRequiredResources.clear();
        currentDownloadFile = 0;
        // SUtils gets this activity as its context as soon as the object exists, before onCreate
        // runs.
        SUtils.setContext(this);
    }

    /**
     * Stores a flag in errorPresent; err must be one of the ERROR_ slot constants, since the array
     * has three entries.
     */
    public void setErrorPresent(int err, int value)
    {
        errorPresent[err] = value;
    }

    /**
     * Reads a flag as a boolean: only the value 1 counts as present.
     */
    public boolean getErrorPresent(int err)
    {
        return errorPresent[err] == 1 ? true : false;
    }

    /**
     * Rebuilds the list of required files, makes sure the Downloader exists and computes the space
     * needed, returning the value update() stores as the files-not-valid flag. Callers clear
     * mRequiredResources first, because this method only appends to it.
     */
    private int validateFiles()
    {
        System.out.println("Correct Model");
        
        int len = mResourcesFiles.length;

        // The folder is created first so the .nomedia file below can be written into it.
        File destFolder = new File(DATA_PATH);
        destFolder.mkdirs();
        
        try
        {
	        // An empty .nomedia file keeps the media scanner from indexing the folder; failure to
	        // create it is ignored, since installation does not depend on it.
	        File nomedia = new File(DATA_PATH + ".nomedia");
	        if (nomedia.exists() == false)
	        {
	        	nomedia.createNewFile();
	        	GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller", ".nomedia file created");
	        }
        }
        catch (Exception e)
        {
        	
        }

        mRequiredSize = 0;
        // Example: sizes 100, 200 and 300 with only the first file present at 100 bytes gives
        // mRequiredResources {1, 2} and mRequiredSize 500.
        for (int i = 0; i < len; i++)
        {
            if (isRequiredFile(mResourcesFiles[i], mResourcesFilesSize[i]))
            {
                mRequiredResources.add(i);
                mRequiredSize += mResourcesFilesSize[i];
                GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller", "File required: " + mResourcesFiles[i]);
            }
        }
        
        // Initialize downloader
        if (m_pDownloader == null)
        {
            m_pDownloader = new Downloader(SERVER_URL, "/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML"); 
            m_iCompressedFileSize = (int)m_pDownloader.getFileSize();
        }
        m_iRealRequiredSize = mRequiredSize;
        mRequiredSize += m_iCompressedFileSize;
        // Example: 5,500,000 bytes in total gives 5 + 1 = 6 MB; the +1 rounds the remainder up,
        // and adds a whole megabyte when the total is an exact multiple.
        mbRequired = mRequiredSize/(1024*1024) + 1;


        // Any required file yields 1, which marks the files as not valid and leads to the download
        // questions.
        if (mRequiredResources.size() == mResourcesFiles.length || mRequiredResources.size() > 0)
        {
            return 1;
        }

        return 0;
    }

    /**
          @return true if a file is missing or has wrong size
      */
    private boolean isRequiredFile(String fileName, long size)
    {
        File file;
        String path = DATA_PATH + fileName;
        file = new File(path);

        // A .glsnd resource can already be on the card as an .ogg file of the expected size; it is
        // renamed in place and counts as present. Example: a resource named "s/a.glsnd" looks for
        // "s/a.ogg" in the same folder.
        if (fileName.endsWith(".glsnd"))
        {
            String fileSrc = path.substring(0, path.lastIndexOf('.')) + ".ogg";
            File src = new File(fileSrc);
            if (src.exists() && src.length() == size)
            {
                src.renameTo(file);
                DBG("renaming file: " + fileSrc);
                return false;
            }
        }

        // A missing file, or one whose length differs from the expected size, must be extracted
        // again.
        return !file.exists() || file.length() != size;
    }

//<editor-fold defaultstate="collapsed" desc="RESOURCES DOWNLOADER">

    private boolean checkMasterFile()
    {
        try
        {
            // Opens the archive file the Downloader saved and wraps it in an InflaterInputStream,
            // so later reads see decompressed bytes from the start of the stream. On failure it
            // sets mStatus and closes every stream through destroyObjects before returning false.
            DBG("downloading: " + SERVER_URL);

            InputStream in = new FileInputStream(m_pDownloader.getOutputFileName());

            if (in == null)
            {
                ERR("downloading: input file is null");
                mStatus = STATUS_FILE_NOT_FOUND;
                return false;
            }
            // Each call replaces mDIStream, so reading restarts at offset 0 of the inflated data;
            // lastFile has to be reset together with it.
            mDIStream = new DataInputStream(new InflaterInputStream(in));
            return true;
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
            ERR("downloading " + e.getMessage());
            mStatus = STATUS_FILE_NOT_FOUND;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            ERR("downloading " + e.getMessage());
            mStatus = STATUS_NETWORK_UNAVALIABLE;
        }
        destroyObjects();
        return false;
    }

    /**
     * Extracts one resource a chunk per call: the first call for a file creates the output and
     * skips the archive to the file's start, each call copies up to BUFFER_SIZE bytes and returns
     * -1, and the call after the last chunk closes the file and returns 1. An exception closes all
     * streams and returns 0.
     */
    private int downloadFile(String fileName)
    {
        byte[] temp;
  
        try
        {
            Utils.initTimer("download");
            // out being null marks the first call for this file, so the setup below runs once per
            // file.
            if (out == null)
            {
                // a failed attempt closed the archive: a retry reads it again from its start
                if (mDIStream == null && checkMasterFile())
                {
                    lastFile = 0;
                }
                String path = DATA_PATH + fileName;
                File file = new File(path);

                DBG("dest path: " + path);

                // An old copy is replaced by an empty file, so a longer previous file can't leave
                // trailing bytes behind.
                if (!file.exists())
                {
                    // makeDir creates the parent folders of the path, which matters for resource
                    // names that include subfolders.
                    makeDir(path);
                    file.createNewFile();
                }
                else
                {
                	DBG("File already exist, remplacing");
                    file.delete();
                    file.createNewFile();
                }

                int offset = 0;
                size = mResourcesFilesSize[mReqResIndex];

                // Example with sizes 100, 200 and 300 and files 0 and 2 required: file 0 gets
                // offset 0 and sets lastFile to 1; file 2 adds up sizes[1] for an offset of 200
                // and sets lastFile to 3.
                if(lastFile < mReqResIndex)
                {
                    for (int i = lastFile; i < mReqResIndex; i++)
                    {
                        offset += mResourcesFilesSize[i];
                    }
                }
                // Set before copying, so once this file is done the stream stands at the start of
                // resource mReqResIndex + 1.
                lastFile = mReqResIndex+1;
                DBG("size: " + size);
                DBG("offset: " + offset);
                out = new FileOutputStream(path);
                readsize = 0;
                
                // skip may move fewer bytes than asked, so the loop keeps calling until the whole
                // offset is consumed, in steps of at most 512 bytes.
                for (int offsetCount = 0; offsetCount < offset;)
                    if((offset - offsetCount) >= 512)
                        offsetCount += mDIStream.skip(512);
                    else
                        offsetCount += mDIStream.skip(offset - offsetCount);
            }

                // Example: a 300,000-byte file is copied as 131,072, 131,072 and 37,856 bytes over
                // three calls that return -1, and a fourth call returns 1; progress rises by 128,
                // 128 and 36 KiB, the last rounded down.
                if (readsize < size)
                {
                    int byteToRead = size - readsize;
                    if (byteToRead > BUFFER_SIZE)
                    {
                        byteToRead = BUFFER_SIZE;
                    }

                    temp = new byte[byteToRead];
                    // readFully blocks until the whole chunk has been read and throws
                    // EOFException, an IOException, if the archive ends early.
                    mDIStream.readFully(temp);
                    out.write(temp);
                    out.flush();
                    mCurrentProgress += byteToRead / 1024;
                    readsize += byteToRead;
                    return -1;
                }
                else
                {
                    // Setting out back to null makes the next call start the next file with fresh
                    // setup.
                    out.close();
                    out = null;
                    readsize = 0;
                    size = 0;
                    Utils.endTimer("download");
                    return 1;
                }

        }
        catch (SocketException s)
        {
            // Socket and other I/O errors count as the network being unavailable, missing files
            // and null references as file not found; Install itself only looks at the 0 return.
            s.printStackTrace();
            ERR("downloading SE " + s.getMessage());
            mStatus = STATUS_NETWORK_UNAVALIABLE;
        }
        catch (SocketTimeoutException ste)
        {
            ste.printStackTrace();
            ERR("downloading STO " + ste.getMessage());
            mStatus = STATUS_NETWORK_UNAVALIABLE;
        }
        catch (FileNotFoundException fnf)
        {
            fnf.printStackTrace();
            ERR("downloading FNF " + fnf.getMessage());
            mStatus = STATUS_FILE_NOT_FOUND;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            ERR("downloading IO " + e.getMessage());
            mStatus = STATUS_NETWORK_UNAVALIABLE;
        }
        catch (NullPointerException npe)
        {
            npe.printStackTrace();
            ERR("downloading NP " + npe.getMessage());
            mStatus = STATUS_FILE_NOT_FOUND;
        }

        // Closing the archive here sets mDIStream to null, so the next attempt reopens it and
        // reads from its start again.
        destroyObjects();
        return 0;
    }

    /**
     * Closes and clears the archive stream, the output file being written and the HTTP client;
     * each field is set to null after closing, so repeated calls do nothing more.
     */
    public void destroyObjects()
    {
        try
        {
            if (mDIStream != null)
            {
                mDIStream.close();
                mDIStream = null;
            }
            if (out != null)
            {
                out.close();
                out = null;
            }
            if (mClientHTTP != null)
            {
                mClientHTTP.close();
                mClientHTTP = null;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Runs one downloadFile step for the currentFile-th required file and turns its result into a
     * status: a finished file gives STATUS_NO_ERROR, a pending chunk STATUS_DOWNLOADING, and a
     * failure STATUS_DOWNLOADING after a one-second pause, until RETRY_MAX failures give
     * STATUS_ERROR.
     */
    public int Install(int currentFile)
    {
        mReqResIndex = mRequiredResources.get(currentFile);
        mReqRes = mResourcesFiles[mReqResIndex];

        int downloadState = downloadFile(mReqRes);

        // retryCount is reset only by the caller when a file finishes, so failures add up across
        // all chunks of the same file.
        if (downloadState == 0 && retryCount < RETRY_MAX)
        {
            mStatus = STATUS_DOWNLOADING;

            DBG("Downloading of file " + mReqRes + " failed, retrying " + (retryCount + 1) + "/" + RETRY_MAX);
            try
            {
                Thread.sleep(RETRY_SLEEP_TIME);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            retryCount++;
        }
        else
        {
            if (downloadState == 1)
            {
                DBG("Downloading of file " + mReqRes + " was succesful. Installing.");
                mStatus = STATUS_NO_ERROR;
            }
            else
            if (downloadState == -1)
            {
                // downloading file
                mStatus = STATUS_DOWNLOADING;
            }
        }

        // Example with RETRY_MAX of 3: the third failure raises retryCount to 3, and this check
        // turns the status into STATUS_ERROR.
        if (retryCount >= RETRY_MAX)
        {
            mStatus = STATUS_ERROR;
        }

        return mStatus;
    }
//</editor-fold>

    /**
     * Implemented from Runnable. It's run in background in order to don't slow the loading screen
     */
    public void run()
    {
        // Gives the worker thread a Looper, which Android objects that create a Handler on their
        // calling thread need.
        Looper.prepare();

        DBG("GameInstaller...");
        DBG("mGameStarted: " + mGameStarted);
        DBG("mState != STATE_FINALIZE: " + (mState != GI_STATE_FINALIZE));
        // State, substate and status start over each time the thread starts, so a second run
        // repeats the checks from the beginning.
        mState = GI_STATE_CHECK_PIRACY;
        mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
        mStatus = STATUS_NO_ERROR;
        launchGame = true;
        // Each pass runs one update() step; the loop ends when the finalize state is reached or
        // the game has been started.
        while (mState != GI_STATE_FINALIZE && !mGameStarted)
        {
            
            canInterrupt = false;
            long lastFrame = System.currentTimeMillis();

            update();


            // Fixed pause of 10 ms between steps, so update() runs at most about a hundred times a
            // second.
            long time = 10;

            if (time > 0)
            {
                try
                {
                    Thread.sleep(time);
                }
                catch (Exception ex)
                {
                }

            }
            canInterrupt = true;
        }

        if (mStatus == STATUS_NO_ERROR && launchGame)
        {
            // The downloaded archive is no longer needed once all files are extracted, and
            // deleting it frees its space on the card.
            String fullFileName = m_pDownloader.getOutputFileName();
            try
            {
                File file = new File(fullFileName);
                if (file.exists())
                {
                    file.delete();
                }
            } 
            catch (Exception e)
            {
                e.printStackTrace();
            }
            
            sbStarted = true;
            Intent i = new Intent();
            i.setClassName(this.getPackageName(), GAME_ACTIVITY);
            startActivity(i);
            mGameStarted = true;
        }
        else
        {
            DBG("Can't Install or Choose not to install");
        }

        // The worker clears the asset manager saved by onStart before the activity finishes.
        mAssetManager = null;

        finish();
        //This hack is to don't start anything anymore in background
        if (!mGameStarted)
        {
            // Reached when the game was not launched, ending the whole process instead of leaving
            // the thread's work behind.
            System.exit(0);
        }
    }

    /**
     * Keeps a launch counter at byte 12 of the free-tries file, written through EncryptFile with
     * the other bytes refilled with random values 0 to 127. A missing file is created with the
     * count 1; an existing one has its count raised by 1, e.g. 2 becomes 3. Returns false only
     * when reading or writing throws.
     */
    public boolean hasFreeRetry()
    {
        File rms = new File(RMS_FREE_FIlE);
        String deviceID = getDeviceId_2();
        DBG("Checking for Free");

        boolean res = true;
        if (rms.exists())
        {
            try
            {
                byte[] byteKey = new byte[RMS_FIELD_SIZE];
                EncryptFile KeyFile = new EncryptFile(RMS_FREE_FIlE);
                KeyFile.read(byteKey);
                KeyFile.close();

                byte launches = (byte) (byteKey[12] + 1);
                for (int i = 0; i < RMS_FIELD_SIZE; i++)
                {
                    byteKey[i] = (byte) (128 * Math.random());
                }
                byteKey[12] = launches;

                KeyFile.write(byteKey);
                KeyFile.close();
            }
            catch (Exception e)
            {
                res = false;
            }
        }
        else
        {
            DBG("Free license not found, creating one");
            try
            {
                EncryptFile KeyFile = new EncryptFile(RMS_FREE_FIlE);
                byte[] byteKey = new byte[RMS_FIELD_SIZE];
                for (int i = 0; i < RMS_FIELD_SIZE; i++)
                {
                    byteKey[i] = (byte) (128 * Math.random());
                }
                byteKey[12] = 1;

                KeyFile.write(byteKey);
                KeyFile.close();
            }
            catch (Exception ex)
            {
                res = false;
            }
        }
        return res;
    }

    public boolean existLicenseFile()
    {
    	File rms = new File(RMS_LICENSE_FILE);

    	return rms.exists();
    }
    
    /**
     * Falls back to the fixed id "GL_00" when the telephony service reports none, so callers get a
     * non-null id.
     */
    public String getDeviceId_2()
    {
        String result = mDeviceInfo.getDeviceId();
        if (result == null)
        {
            result =  "GL_00";
        }
        return result;
    }

    /**
     * Reads the license file through EncryptFile and checks that its first bytes spell this
     * device's id; false when the file is absent or reading throws.
     */
    public boolean isValidLicense()
    {
        boolean res = false;
        File rms = new File(RMS_LICENSE_FILE);
        String deviceID = getDeviceId_2();
        String srcKey = new String(deviceID);
        DBG("Checking License");
        if (rms.exists())
        {
            try
            {
                byte[] byteKey = new byte[RMS_FIELD_SIZE];

                EncryptFile KeyFile = new EncryptFile(RMS_LICENSE_FILE);
                KeyFile.read(byteKey);
                KeyFile.close();
                DBG("File found");
                String fileKey = new String(byteKey);
                                
                // Only the first srcKey.length() characters of the 512-byte buffer are compared;
                // the rest of the buffer is not looked at.
                res = srcKey.regionMatches(0, fileKey, 0, srcKey.length());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                res = false;
            }
        }
        else
        {
            DBG("File not found");
        }

        return res;
    }


    /**
     * One step of the installer, called by the worker loop each tick; each case either does a
     * small amount of work or waits, and state changes go through setState so the matching layout
     * is shown.
     */
    public void update()
    {
        switch (mState)
        {
            case GI_STATE_CHECK_PIRACY:
                if (HAS_PIRACY_TEST)
                {
                    updateCheckPiracy();
                }
                else
                {
                    setState(GI_STATE_CHECK_ERRORS);
                }
                break;
            case GI_STATE_PIRACY_ERROR:
                break;
            // The storage flag is set first, then the required list is rebuilt; the space check
            // depends on mbRequired, which validateFiles sets, so it has to come after it.
            case GI_STATE_CHECK_ERRORS:
                setErrorPresent(ERROR_NO_SD, hasSDCard());
                mRequiredResources.clear();
                currentDownloadFile = 0;
                setErrorPresent(ERROR_FILES_NOT_VALID, validateFiles());
                if (getErrorPresent(ERROR_NO_SD) == false && getErrorPresent(ERROR_FILES_NOT_VALID) == true)
                {
                    setErrorPresent(ERROR_NO_ENOUGH_SPACE, checkSDAvailable());
                }
                // With no missing card, enough space and all files valid, the installer goes
                // straight to finalize and the game is launched without showing any layout.
                if (getErrorPresent(ERROR_NO_SD) == false && getErrorPresent(ERROR_NO_ENOUGH_SPACE) == false && getErrorPresent(ERROR_FILES_NOT_VALID) == false)
                {
                    setState(GI_STATE_FINALIZE);
                }
                else
                {
                    setState(GI_STATE_SOLSATRA_LOGO);
                }
                break;
            case GI_STATE_SOLSATRA_LOGO:
                // The logo stays up at least GL_LOGO_DELAY ms; storage problems then lead to the
                // error layout, otherwise the user is asked whether to download.
                if (System.currentTimeMillis() - mLogoTimeElapsed > GL_LOGO_DELAY)
                {
                    if (getErrorPresent(ERROR_NO_SD) || getErrorPresent(ERROR_NO_ENOUGH_SPACE))
                    {
                        setState(GI_STATE_SOLVE_ERROR);
                    }
                    else
                    {
                        setState(GI_STATE_DOWNLOAD_FILES_QUESTION);
                    }
                }
                break;
            case GI_STATE_FINALIZE:
                break;
            case GI_STATE_FIND_WIFI:
                activateWifi();
                break;
            case GI_STATE_WAITING_FOR_WIFI:
                // Waiting for Wi-Fi only sends the task to the background after 30 s with focus;
                // leaving this state is done by the Wi-Fi receiver or a button.
                if (mhasFocus)
                {
                    if (System.currentTimeMillis() - mWaitingForWifiTimeElapsed > WAITING_FOR_WIFI_IN_BACKGROUND_DELAY)
                    {
                        moveTaskToBack(true);
                    }
                }
                break;
            case GI_STATE_DOWNLOAD_FILES:
                updateDownloadFiles();
                break;
            // All version-check states share one handler, which switches on mState again.
            case GI_STATE_INIT_UPDATE_VERSION:
            case GI_STATE_SEND_REQUEST:
            case GI_STATE_WAIT_REPONSE:
            case GI_STATE_CONFIRM_UPDATE_VERSION:
            case GI_STATE_TRY_UPDATE_VERSION:
            case GI_STATE_NO_NEW_VERSION:
            case GI_STATE_UPDATE_GET_NEW_VERSION:
                updateNewVersionStates();
                break;
            default:
                break;
        }
    }

    /**
     * Advances the download one substate step per tick and then pushes the current progress to the
     * bar.
     */
    private void updateDownloadFiles()
    {
        switch (mSubstate)
        {
            case SUBSTATE_DOWNLOAD_CREATE_CLIENT:
                // The required-file count is copied here, so the list must not change until
                // extraction ends.
                mClientHTTP = new HttpClient();
                mStatus = STATUS_NO_ERROR;
                len = mRequiredResources.size();
                mSubstate = SUBSTATE_CHECK_MASTER_FILE;
                DBG("mSubstate = SUBSTATE_CHECK_MASTER_FILE");
                break;

            case SUBSTATE_CHECK_MASTER_FILE:
                // A readable archive clears the retry count and moves on to extraction; otherwise
                // the error layout offers a retry.
                if (checkMasterFile())
                {
                    retryCount = 0;
                    mSubstate = SUBSTATE_DOWNLOAD_DOWNLOAD_FILE;
                    makeDir(DATA_PATH);
                }
                else
                {
                    setState(GI_STATE_DOWNLOAD_FILES_ERROR);
                    if (mClientHTTP != null)
                    {
                        mClientHTTP.close();
                        mClientHTTP = null;
                    }
                }
                break;

            case SUBSTATE_DOWNLOAD_DOWNLOAD_FILE:
                // status is STATUS_DOWNLOADING while chunks remain or a failed step waits for its
                // retry; only success and STATUS_ERROR change the substate's outcome.
                int status = Install(currentDownloadFile);
                if (status == STATUS_NO_ERROR)
                {
                    retryCount = 0;
                    currentDownloadFile++;
                    // After the last required file, all streams are closed and the success layout
                    // is shown.
                    if (currentDownloadFile == len)
                    {
                        destroyObjects();
                        setState(GI_STATE_DOWNLOAD_FILES_SUCCESFUL);
                        // If the download ran in the background or the window lost focus, the
                        // installer's own intent is started again to bring it back to the front.
                        if (m_bDownloadBackground || !mhasFocus)
                        {
                            //relaunch game
                            DBG("Success download, opening app: " + this.getClass().getName());
                            Intent i = getIntent();
                            try
                            {
                                i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            	i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            	i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(i);
                            }
                            catch (Exception ex)
                            {

                            }
                        }
                    }
                }
                else if (status == STATUS_ERROR)
                {
                    setState(GI_STATE_DOWNLOAD_FILES_ERROR);
                    if (mClientHTTP != null)
                    {
                        mClientHTTP.close();
                        mClientHTTP = null;
                    }
                }
                
                break;

            // Nothing happens while the cancel dialog is shown, which pauses extraction until the
            // user answers.
            case SUBSTATE_DOWNLOAD_FILE_CANCEL_QUESTION:
                break;
            case SUBSTATE_DOWNLOAD_MANAGER_INIT:
                
                DBG("==================================================");
                DBG("URL = " + SERVER_URL);
                DBG("SD_FOLDER = /sdcard/games/com.solsatra.android.GAND.GloftStsq.ML");
                DBG("==================================================");
              
                // From here on the bar's maximum is based on the extracted size alone, as
                // goToLayout reads mRequiredSize.
                mRequiredSize = m_iRealRequiredSize;
                goToLayout(R.layout.gi_layout_download_files);   
                // The Downloader is started once here; later ticks poll it in the next substate.
                m_pDownloader.start();
                mSubstate = SUBSTATE_DOWNLOAD_MANAGER_DOWNLOAD_FILE;
                break;
                
            case SUBSTATE_DOWNLOAD_MANAGER_DOWNLOAD_FILE:
                m_pDownloader.update();

                m_iDownloadedSize = (int)m_pDownloader.getDownloadedSize();
                // Bytes become KiB through a shift by 10: 3,145,728 downloaded bytes show as 3072.
                mCurrentProgress = m_iDownloadedSize >> 10;

                // On completion, the substate returns to CREATE_CLIENT so the extraction path runs
                // next, and the layout is applied again to reset the bar.
                if (m_pDownloader.m_isDownloadCompleted)
                {
                    DBG("Downloading completed!");
                    mCurrentProgress = 0;
                    goToLayout(R.layout.gi_layout_download_files);   
                    mSubstate = SUBSTATE_DOWNLOAD_CREATE_CLIENT;
                } 

                // The failure flag is checked after the completion flag in the same tick and moves
                // to the error layout.
                if (m_pDownloader.m_isDownloadFailed)
                {
                    DBG("Downloading failed!");
                    setState(GI_STATE_DOWNLOAD_FILES_ERROR);
                } 
                break;
        }
        updateProgressBar();
    }

    /**
     * Posts the current progress to the UI thread; it is skipped while the cancel dialog is shown,
     * since that layout has no progress bar.
     */
    private void updateProgressBar()
    {
        if (mState == GI_STATE_DOWNLOAD_FILES && mSubstate != SUBSTATE_DOWNLOAD_FILE_CANCEL_QUESTION)
        {
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        ProgressBar bar = (ProgressBar) findViewById(R.id.donloadProgressBar);
                        if (bar != null)
                        {
                            bar.setProgress(mCurrentProgress);
                        }
                    }
                    catch (Exception e)
                    {
                        ERR("updateProgressBar" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Runs the new-version check: a request is posted with the raw serial key, the worker waits
     * for the answer, and the version it names is compared with the local one; the confirm and
     * retry states wait for buttons. Whenever isUpdatingNewVersion is false at the end, the state
     * becomes finalize.
     */
    private void updateNewVersionStates()
    {
        switch (mState)
        {
            case GI_STATE_INIT_UPDATE_VERSION:
                GLDebug.INFO("INFO", "STATE_INIT_UPDATE_VERSION");

                boolean bEnoughDiskSpace = isEnoughInternalSpace();
                {
                    // CheckDayToUpdateNewVertion is evaluated last, so it only runs, and may
                    // rewrite the date file, when none of the other conditions has already ended
                    // the check.
                    if (launchGame == false || checkUpdate == true || isUpdatingNewVersion == true || CheckDayToUpdateNewVertion() == false)
                    {
                        setState(GI_STATE_FINALIZE);
                    }
                    else
                    {
                        DBG("CheckDayToUpdateNewVertion ===============");
                        mGameStarted = false;
                        mDevice = new Device();
                        mXPlayer = new XPlayer(mDevice);
                        isUpdatingNewVersion = true;
                        setState(GI_STATE_SEND_REQUEST);
                    }
                }

                // Set on both paths, so a later pass through this state goes straight to finalize.
                checkUpdate = true;
                break;

            case GI_STATE_SEND_REQUEST:
                GLDebug.INFO("INFO", "STATE_SEND_REQUEST");

                // The body sent is "key=" followed by the full text of the raw serial key
                // resource.
                String key = "key="+ReadFile(R.raw.serialkey);
                String URL = "http://confirmation.example/partners/android/update_check.php";               
            
                mXPlayer.sendRequestNewVersion(URL, key);
                setState(GI_STATE_WAIT_REPONSE);
                break;
                
            case GI_STATE_WAIT_REPONSE:
                // Polls every 50 ms until XPlayer reports the request handled; the worker thread
                // does nothing else meanwhile.
                while (mXPlayer.handleRequestNewVersion() == false)
                {
                    try
                    {
                        Thread.sleep(50);
                    }
                    catch (Exception ex)
                    {
                    }
                }

                GLDebug.INFO("INFO", "===========XPlayer getlasError = " + XPlayer.getLastErrorCode());

                if (mXPlayer.str_response != null)
                {
                    // A response containing this marker means the server has no release, which is
                    // treated like having the newest version.
                    if (mXPlayer.str_response.contains("Error: No live release"))
                    {
                        setState(GI_STATE_NO_NEW_VERSION);
                    }
                    else
                    {
                        String local_version = "";
                        String server_version = "";
                        try
                        {
                            local_version = ReadFile(R.raw.infoversion);
                            GLDebug.INFO("INFO", "===========local_version =(" + local_version + ")");
                            server_version = GetCurrentVersion(mXPlayer.str_response);
                            GLDebug.INFO("INFO", "===========server_version =(" + server_version + ")");
                        }
                        catch (Exception ex)
                        {
                            // A failure clears isUpdatingNewVersion, so the check at the end of
                            // this method moves the state to finalize.
                            isUpdatingNewVersion = false;
                        }

                        // Versions are compared as exact strings, so any difference, including an
                        // older server version, leads to the update question; e.g. "1.2.3" against
                        // "1.2.4".
                        if (local_version.compareTo(server_version) == 0)
                        {
                            setState(GI_STATE_NO_NEW_VERSION);
                        }
                        else
                        {
                            setState(GI_STATE_CONFIRM_UPDATE_VERSION);
                        }
                    }


                }
                else
                {
                    setState(GI_STATE_TRY_UPDATE_VERSION);
                }

                break;

            // The confirm, retry and no-new-version states wait for buttons, which call setState.
            case GI_STATE_CONFIRM_UPDATE_VERSION:
                break;

            case GI_STATE_TRY_UPDATE_VERSION:
                break;

            case GI_STATE_NO_NEW_VERSION:
                break;

            // Opens the URL found in the response with ACTION_VIEW and clears launchGame, so run()
            // ends without starting the game.
            case GI_STATE_UPDATE_GET_NEW_VERSION:
                try
                {
                    GLDebug.INFO("INFO", "GI_STATE_CONFIRM_UPDATE_VERSION Url =  (" + GetUrl(mXPlayer.str_response) + ")");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(GetUrl(mXPlayer.str_response)));
                    startActivity(i);
                    launchGame = false;  
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                setState(GI_STATE_FINALIZE);
                break;
        }
        if (!isUpdatingNewVersion)
        	setState(GI_STATE_FINALIZE);
    }

    /**
     * Checks the license: a stored license matching the device passes; without a stored license
     * file, the server is asked with the serial key and device id, and an "OK" answer is saved. A
     * network failure falls back to hasFreeRetry, and the state moves on to the error checks or
     * the license error layout.
     */
    private void updateCheckPiracy()
    {
        byte[] fileData = getRawResource(R.raw.serialkey);
        String key = new String(fileData);
        DBG("key " + key);

        mbLicense = isValidLicense();

        if (!mbLicense && !existLicenseFile())
        {
            DBG("License not found in RMS");
            try
            {
                String imei = getDeviceId_2();
                // Each placeholder of the template is replaced by plain text substitution.
                String serverURL = SERVER_PIRACY.replace("#KEY#", key).replace("#PRODUCT_ID#", "1135").replace("#IMEI#", imei);
                
                DBG("serverURL " + serverURL);
                URL url = new URL(serverURL);
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                http.setRequestMethod("GET");
                // getResponseCode sends the request; the body is then read with a single read into
                // a 512-byte buffer, and only its first two characters are compared with "OK".
                int responseCode = http.getResponseCode();

                InputStream is = http.getInputStream();
                byte[] buf = new byte[512];
                is.read(buf);

                String responseBody = new String(buf);
                DBG("responseBody " + responseBody);
                
                int compare = responseBody.substring(0, 2).compareTo("OK");
                mbLicense = (compare == 0);

                if (mbLicense)
                {
                    DBG("License Valid Saving RMS");
                    EncryptFile KeyFile = new EncryptFile(RMS_LICENSE_FILE);

                    String srcKey = getDeviceId_2();

                    DBG("Devince Info " + srcKey);
                    // The device id is written to the license file, so later runs pass
                    // isValidLicense without contacting the server.
                    KeyFile.write(srcKey.getBytes());
                    KeyFile.close();
                }
            }
            catch (Exception ex)
            {
                // Any exception on the request path, including a short or empty answer, ends up
                // here and uses the free-tries counter.
                mbLicense = hasFreeRetry();
                DBG("No internet avaliable, can use free? " + mbLicense);
                if (!mbLicense)
                {
                    miLicenseMessage = R.string.SERVER_VALIDATE_REQUIRED;
                    setState(GI_STATE_PIRACY_ERROR);
                    return;
                }
                else
                {
                    setState(GI_STATE_CHECK_ERRORS);
                    return;
                }
            }
        }

        DBG("isValid " + mbLicense);
        if (!mbLicense)
        {
        	if (existLicenseFile())
        	{
        		
        	}
        }

        setState(GI_STATE_CHECK_ERRORS);
    }

    public void paint()
    {
    }

    /**
     * True only when the active network is Wi-Fi and the data server can be reached; the reach
     * test blocks until the connection attempt ends.
     */
    public boolean isWifiAlive()
    {
        mNetInfo = mConnectivityManager.getActiveNetworkInfo();

        if (mNetInfo != null)
        {
            GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller", "mNetInfo.getTypeName(): " + mNetInfo.getTypeName());
        }
        else
        {
            GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller", "mNetInfo = null, thus no connection");
        }

        return mNetInfo != null && mNetInfo.getType() == ConnectivityManager.TYPE_WIFI && canReach(SERVER_URL);
    }
    
    /**
     * Moves through its steps one call at a time: each step decrements wifiStep when it has to run
     * again, and the final increment then keeps the same step, or moves on when nothing was
     * decremented. Returns 1 once Wi-Fi reaches the server and the download state is set, -1 when
     * a probe gives up, 0 otherwise.
     */
    public int activateWifi()
    {
        int result = 0;
        switch (wifiStep)
        {
            case 1:
                // The lock is created on the first call of step 1; the next call finds it set and
                // moves on to step 2.
                if (mWifiLock == null)
                {
                    mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Installer");
                    wifiStep--;
                }
                break;
            case 2:
                // The lock is acquired on one call, and the next call, finding it held, moves on
                // to step 3.
                if (mWifiLock.isHeld() == false)
                {
                    mWifiLock.acquire();
                    wifiStep--;
                }

                break;
            case 3:
                // No connection info keeps step 3 repeating with a one-second pause; once the
                // count passes NET_RETRY_MAX the result becomes -1 and the HTTP client is closed.
                if (mWifiManager.getConnectionInfo() == null)
                {
                    wifiStep--;
                    netLookupRetry++;
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    if (netLookupRetry > NET_RETRY_MAX)
                    {
                        result = -1;
                        if (mClientHTTP != null)
                        {
                            mClientHTTP.close();
                            mClientHTTP = null;
                        }
                    }
                }
                else
                {
                    netLookupRetry = 0;
                }
                break;
            case 4:
                // Each failed probe pauses one second, so giving up takes a little over 30 probes
                // plus the time of each reach attempt.
                if (isWifiAlive() == false)
                {
                    wifiStep--;

                    netLookupRetry++;
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (Exception ex)
                    {
                    }
                    if (netLookupRetry > NET_RETRY_MAX)
                    {
                        if (mNetInfo == null)
                        {
                            result = -1;
                            if (mClientHTTP != null)
                            {
                                mClientHTTP.close();
                                mClientHTTP = null;
                            }
                        }
                        else
                        {
                            result = -1;
                        }
                        // wifiStep -1 becomes 0 after the final increment, and the next call moves
                        // to 1, starting the sequence over.
                        wifiStep = -1;
                        netLookupRetry = 0;
                    }
                }
                else
                {
                    // Success sets wifiStep to 0, which the increment turns into 1, so a later
                    // search starts again at step 1.
                    netLookupRetry = -1;
                    wifiStep = 0;
                    currentNetUsed = ConnectivityManager.TYPE_WIFI;
                    setState(GI_STATE_DOWNLOAD_FILES);
                    result = 1;
                }
                break;
        }
        wifiStep++;

        return result;
    }

    /**
     * Like isWifiAlive but accepts any active network type, as long as the data server can be
     * reached.
     */
    public boolean isOtherNetAlive()
    {
        mNetInfo = mConnectivityManager.getActiveNetworkInfo();

        if (mNetInfo != null)
        {
            GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isOtherNetAlive()", "mNetInfo.getTypeName(): " + mNetInfo.getTypeName());
        }
        else
        {
            GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller::isOtherNetAlive()", "mNetInfo = null, thus no connection");
        }

        return mNetInfo != null && canReach(SERVER_URL);

    }

    public boolean canReach(final String address)
    {
        // The buttons ask from the UI thread, where no connection may be opened: a worker connects.
        final boolean[] reached = new boolean[1];
        // The one-element array lets the worker thread hand its result back to this method, which
        // reads it after join.
        Thread check = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    URL aURL = new URL(address);
                    URLConnection mConn = aURL.openConnection();
                    mConn.connect();
                    ((HttpURLConnection) mConn).disconnect();
                    reached[0] = true;
                }
                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                }
            }
        });
        check.start();
        try
        {
            // join waits without a time limit, so the caller blocks until connect returns or
            // fails; only an IOException counts as unreachable.
            check.join();
        }
        catch (InterruptedException e)
        {
        }
        return reached[0];
    }
    
//<editor-fold defaultstate="collapsed" desc="ACTIVITY IMPLEMENTATION">

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     * Create XMLs instead of Views from API
     */
    public void onCreate(Bundle savedInstanceState)
    {
        DBG("onCreate");
        super.onCreate(savedInstanceState);

        // The system services fetched here are used later from the worker thread, so they have to
        // exist before onStart starts it.
        mWifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        mDeviceInfo = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        DBG("MANUFACTURER: " + Build.MANUFACTURER);
        DBG("MODEL: " + Build.MODEL);
        DBG("PRODUCT: " + Build.PRODUCT);
        DBG("CPU_ABI: " + Build.CPU_ABI);
        DBG("TAGS: " + Build.TAGS);

        if (!(android.os.Build.MANUFACTURER.toLowerCase().indexOf("xxx") != -1 ||
                android.os.Build.MANUFACTURER.toLowerCase().indexOf("HTC") != -1 && android.os.Build.MODEL.toLowerCase().indexOf("x10") != -1 ||
                android.os.Build.MANUFACTURER.toLowerCase().indexOf("HTC") != -1 && android.os.Build.MODEL.toLowerCase().indexOf("R800x") != -1 ||
                android.os.Build.MANUFACTURER.toLowerCase().indexOf("sharp") != -1))
        {
            DBG("Using PVRT package");
            // Resource names and sizes come from static tables; both arrays have to list the
            // archive's resources in the order they appear in it, since extraction skips through
            // the archive by these sizes.
            mResourcesFiles = GameResourcesPVRT.mResourcesFiles;
            mResourcesFilesSize = GameResourcesPVRT.mResourcesFilesSize;
            SERVER_URL = getDataServerUrl(TEXT_TYPE_PVRT);
        }
        else
        {
            DBG("Using PVRT package");
            mResourcesFiles = GameResourcesPVRT.mResourcesFiles;
            mResourcesFilesSize = GameResourcesPVRT.mResourcesFilesSize;
            SERVER_URL = getDataServerUrl(TEXT_TYPE_PVRT);
        }

        mStatus = STATUS_NO_ERROR;

        // Cleared until run() starts, which sets it to true again.
        launchGame = false;
        setContentView(R.layout.gi_main);
    }

    /**
     * Reads the data server URL for the given type from the raw data resource.
     * Entries look like "PVRT:&lt;url&gt;" or "ATC:&lt;url&gt;", each ended by a carriage return or the end of the resource.
     * @param type TEXT_TYPE_PVRT, TEXT_TYPE_ATC
     * @return the URL found for the type
     */
    public String getDataServerUrl(int type)
    {
        // Reads the whole raw data resource and cuts out the text after the type's tag up to the
        // next carriage return. Example: for "PVRT:u1" followed by a carriage return and "ATC:u2",
        // the PVRT tag starts at 0, bg is 5, end is 7 and the result is "u1".
        String dataURL = ReadFile(R.raw.data);
        int bg = -1;
        switch (type)
        {
            case TEXT_TYPE_PVRT:
                bg = dataURL.indexOf("PVRT:") + 5;
                break;
            case TEXT_TYPE_ATC:
                bg = dataURL.indexOf("ATC:") + 4;
            default:
        }
        // 13 is the carriage return character; without one, the URL runs to the end of the
        // resource.
        int end = dataURL.indexOf(13, bg);
        if (end == -1)
        {
            end = dataURL.length();
        }
        String url = dataURL.substring(bg, end);
        DBG("Data URL " + url);
        return url;
    }

    /**
     * Replaces every "$" in the title with the required megabytes, e.g. 5,500,000 bytes gives "6".
     */
    public String getRealSizeNeddedString(String title)
    {
        return title.replace("$", "" + (mRequiredSize / (1024 * 1024) + 1));
    }

    /**
     * Returns 1, meaning the no-card error, unless external storage is mounted, whether read-write
     * or read-only.
     */
    public int hasSDCard()
    {

        File sdCard = Environment.getExternalStorageDirectory();
        String state = Environment.getExternalStorageState();
        return !(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) ? 1 : 0;
    }

    /**
     * Returns 1, meaning not enough space, when the free megabytes are below mbRequired, which
     * validateFiles must have set before.
     */
    public int checkSDAvailable()
    {
        File sdCard = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(sdCard.getPath());

        // The long cast keeps the product from overflowing: 4096-byte blocks times 1,000,000 free
        // blocks is 4,096,000,000 bytes, which gives 3906 MB.
        mbAvailable = (int) (((long) stat.getBlockSize() * stat.getAvailableBlocks()) / (1024 * 1024));

        return mbAvailable >= mbRequired ? 0 : 1;
    }

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    protected void onStart()
    {
        DBG("onStart");
        DBG("mInstallerStarted: " + mInstallerStarted);
        super.onStart();
        if (!mInstallerStarted)
        {
            mInstallerStarted = true;   //Hack to avoid cycled start
            // The asset manager is saved before the worker starts; run() clears it when it ends.
            mAssetManager = getAssets();
            (new Thread(this)).start();
        }
    }

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    protected void onDestroy()
    {
        DBG("onDestroy");
        super.onDestroy();
        // Closing the client and releasing the Wi-Fi lock here keeps them from being held after
        // the activity is gone.
        if (mClientHTTP != null)
        {
            mClientHTTP.close();
            mClientHTTP = null;
        }
        if (mWifiLock != null && mWifiLock.isHeld())
        {
            mWifiLock.release();
        }
        // Clearing both flags lets a later onStart of this instance start a new worker thread.
        mInstallerStarted = false;
        mGameStarted = false;
    }

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    protected void onPause()
    {
        DBG("onPause");
        super.onPause();
        if (m_pDownloader != null) 
        {
            // The download manager is paused while the activity is not in the foreground and
            // resumed in onResume.
            m_pDownloader.pause();
        }
    }

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    protected void onResume()
    {
        DBG("onResume");
        super.onResume(); 
        if (m_pDownloader != null) 
        {
            m_pDownloader.resume();
        }
    }

    /**
     * (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    protected void onStop()
    {
        DBG("onStop");
        super.onStop();

    }

    /**
     * If back from wifi settings, try to download
     */
    protected void onRestart()
    {
        DBG("onRestart");
        super.onRestart();
        // Returning from the Wi-Fi settings screen starts the download at once if Wi-Fi now
        // reaches the server.
        if (isWifiSettingsOpen)
        {
            isWifiSettingsOpen = false;
            if (isWifiAlive())
            {
                DBG("Going to Download back from Wi-Fi Settings");
                setState(GI_STATE_DOWNLOAD_FILES);
            }
        }
    }
    
    /**
     * Restarting the wait timer on each focus change means the 30 s background delay counts from
     * the last time focus was gained or lost.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        mhasFocus = hasFocus;
        mWaitingForWifiTimeElapsed = System.currentTimeMillis();
    }

    /**
     * DEBUG metods
     * @param msg
     */
    public final void DBG(String msg)
    {
        GLDebug.debugMessage(GLDebug.LOG_DEBUG, "GameInstaller", msg);
    }

    /**
     * Logs msg at error level with the "ERROR: " prefix.
     */
    public final void ERR(String msg)
    {
        GLDebug.debugMessage(GLDebug.LOG_ERROR, "GameInstaller", "ERROR: " + msg);
    }

    /**
     * Returning false for volume and camera keys leaves them to the system; every other key,
     * including back, is consumed.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return !(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_CAMERA);
    }

    /**
     * Same filter as onKeyDown, applied when keys are released.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return !(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_CAMERA);
    }
//</editor-fold>

//<editor-fold defaultstate="collapsed" desc="WAITING FOR WIFI">
    public void initWifiListener()
    {
        // Background download is marked before registration, and the first scan is skipped each
        // time a new receiver is registered.
        m_bDownloadBackground = true;
        if (wifiChangeListener == null)
        {
            m_bSkipFirstScan = true;
            this.changeWiFiListener(this);
        }
    }

    /**
     * Unregisters the receiver and clears the field, so initWifiListener can register a new one.
     */
    public void removeWifiListener()
    {
        if (wifiChangeListener != null)
        {
            this.unregisterReceiver(wifiChangeListener);
            wifiChangeListener = null;
        }
    }

    /**
     * Registers a receiver for network state changes; when Wi-Fi is enabled after the first
     * broadcast, the state moves to the Wi-Fi search.
     */
    public void changeWiFiListener(Context context)
    {
        DBG("start wifi listener");
        wifiChangeListener = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                DBG(action);

                // The first broadcast after registration is dropped, so only changes that happen
                // while waiting count.
                if (m_bSkipFirstScan)
                {
                    m_bSkipFirstScan = false;
                    DBG("skip first wifi scan");
                }
                else
                {
                    WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                    if (android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
                    {
                        if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) // wifi connect!!
                        {
                            // The check keeps repeated broadcasts from opening the Wi-Fi settings
                            // screen again, since setState to the search state starts that screen.
                            if (mState != GI_STATE_FIND_WIFI)
                            {
                                setState(GI_STATE_FIND_WIFI);
                            }
                        }
                        else
                        {
                            DBG("wifi scanning in progress ");
                        }
                    }                    
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);

        context.registerReceiver(wifiChangeListener, filter);
    }
//</editor-fold>
    
    private ArrayList<Button> buttonList;

    /** DISPLAY STATE MACHINE */
    private void setState(int state)
    {
        // Runs the layout side effects of the new state first and then updates mPrevState and
        // mState; it is called from both the worker and the UI thread.
        switch (state)
        {
            case GI_STATE_SOLSATRA_LOGO:
                mLogoTimeElapsed = System.currentTimeMillis();
                goToLayout(R.layout.gi_layout_logo);
                break;
            case GI_STATE_PIRACY_ERROR:
                goToLayout(R.layout.gi_layout_license_info);
                break;
            case GI_STATE_SOLVE_ERROR:
                goToLayout(R.layout.gi_layout_sd_space_info);
                break;
            case GI_STATE_DOWNLOAD_FILES_NO_WIFI_QUESTION:
                goToLayout(R.layout.gi_layout_download_files_no_wifi_question);
                break;
            // Opens the system Wi-Fi settings; update() then runs activateWifi in this state, and
            // onRestart checks Wi-Fi when the user comes back.
            case GI_STATE_FIND_WIFI:
                Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
                isWifiSettingsOpen = true;
                break;
            case GI_STATE_WAITING_FOR_WIFI:
                initWifiListener();
                mWaitingForWifiTimeElapsed = System.currentTimeMillis();
                goToLayout(R.layout.gi_layout_waiting_for_wifi);
                break;
            case GI_STATE_CONFIRM_WAITING_FOR_WIFI:
                goToLayout(R.layout.gi_layout_confirm_waiting_for_wifi);
                break;
            case GI_STATE_DOWNLOAD_FILES_QUESTION:
                    goToLayout(R.layout.gi_layout_download_files_question);
                break;
            case GI_STATE_CONFIRM_3G:
                goToLayout(R.layout.gi_layout_confirm_3g);
                break;
            case GI_STATE_NO_DATA_CONNECTION_FOUND:
                goToLayout(R.layout.gi_layout_no_data_connection_found);
                break;
            case GI_STATE_DOWNLOAD_FILES:
                // Progress starts over and the download begins with the download manager, before
                // extraction.
                mCurrentProgress = 0;
                mSubstate = SUBSTATE_DOWNLOAD_MANAGER_INIT;
                goToLayout(R.layout.gi_layout_download_files);
                break;
            case GI_STATE_DOWNLOAD_FILES_SUCCESFUL:
                goToLayout(R.layout.gi_layout_success_downloaded);

                if (wasWifiActivatedByAPP)
                {
                    mWifiManager.setWifiEnabled(false);
                }
                break;
            case GI_STATE_DOWNLOAD_FILES_ERROR:
                goToLayout(R.layout.gi_layout_download_files_error);
                break;
            case GI_STATE_DOWNLOAD_ANYTIME:          	
            	goToLayout(R.layout.gi_layout_download_anytime);
                break;
            case GI_STATE_FINALIZE:
                break;
            case GI_STATE_SEND_REQUEST:
                goToLayout(R.layout.gi_layout_searching_for_new_version);
                break;
            case GI_STATE_NO_NEW_VERSION:
                goToLayout(R.layout.gi_layout_success_downloaded);
                break;
            case GI_STATE_CONFIRM_UPDATE_VERSION:
                goToLayout(R.layout.gi_layout_confirm_update);
                break;
            case GI_STATE_TRY_UPDATE_VERSION:
                goToLayout(R.layout.gi_layout_retry_update_version);
                break;
            default:
                break;
        }
        // mPrevState keeps the state that was current before this call.
        mPrevState = mState;
        mState = state;
    }

    /**
     * Maps a layout id to its name for log messages; any other id gives "Unknown Layout(id)".
     */
    public String GetLayoutName(int x)
    {
        String s;
        switch (x)
        {
            case R.layout.gi_layout_confirm_3g: s = "gi_layout_confirm_3g"; break;
            case R.layout.gi_layout_confirm_update: s = "gi_layout_confirm_update"; break;
            case R.layout.gi_layout_confirm_waiting_for_wifi: s = "gi_layout_confirm_waiting_for_wifi"; break;
            case R.layout.gi_layout_download_anytime: s = "gi_layout_download_anytime"; break;
            case R.layout.gi_layout_download_files: s = "gi_layout_download_files"; break;
            case R.layout.gi_layout_download_files_cancel_question: s = "gi_layout_download_files_cancel_question"; break;
            case R.layout.gi_layout_download_files_error: s = "gi_layout_download_files_error"; break;
            case R.layout.gi_layout_download_files_no_wifi_question: s = "gi_layout_download_files_no_wifi_question"; break;
            case R.layout.gi_layout_download_files_question: s = "gi_layout_download_files_question"; break;
            case R.layout.gi_layout_license_info: s = "gi_layout_license_info"; break;
            case R.layout.gi_layout_logo: s = "gi_layout_logo"; break;
            case R.layout.gi_layout_no_data_connection_found: s = "gi_layout_no_data_connection_found"; break;
            case R.layout.gi_layout_retry_update_version: s = "gi_layout_retry_update_version"; break;
            case R.layout.gi_layout_sd_space_info: s = "gi_layout_sd_space_info"; break;
            case R.layout.gi_layout_searching_for_new_version: s = "gi_layout_searching_for_new_version"; break;
            case R.layout.gi_layout_searching_for_wifi: s = "gi_layout_searching_for_wifi"; break;
            case R.layout.gi_layout_success_downloaded: s = "gi_layout_success_downloaded"; break;
            case R.layout.gi_layout_waiting_for_wifi: s = "gi_layout_waiting_for_wifi"; break;
            case R.layout.gi_main: s = "gi_main"; break;

            default:
                s = "Unknown Layout(" + x + ")";
        }
        return s;
    }

    /**
     * Shows a layout on the UI thread and collects its buttons into a fresh list, then gives each
     * button btnOnClickListener. Some layouts also get text or a progress bar set up. Any failure
     * on the UI thread sets the finalize state.
     */
    public void goToLayout(int layoutId)
    {
        DBG("Installer: goToLayout(" + GetLayoutName(layoutId) + ")");     
        // The list is replaced at once, before the UI thread runs, so buttons of the previous
        // layout are no longer in it.
        setButtonList(new ArrayList<Button>());
        getButtonList().clear();
        final Context mcontext = this.getApplicationContext();

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                try
                {    		
                    // Replacing the content view discards the views of the previous layout, so
                    // every view below is looked up again.
                    GameInstaller.this.setContentView(layoutId);
                    mPrevLayout = mCurrentLayout;
                    mCurrentLayout = layoutId;                 
                    switch (layoutId)
                    {
                        case R.layout.gi_layout_no_data_connection_found:
                            getButtonList().add((Button)findViewById(R.id.bt_ly_no_data_connection_found_yes));
                            getButtonList().add((Button) findViewById(R.id.bt_ly_no_data_connection_found_no));
                            break;
                        case R.layout.gi_layout_license_info:
                            getButtonList().add((Button)findViewById(R.id.bt_ly_license_info_ok));
                            // The message text is filled in only for the two known license
                            // messages, with the app name replacing "{GAME_NAME}".
                            if (miLicenseMessage == R.string.SERVER_VALIDATE_REQUIRED || miLicenseMessage == R.string.INVALID_LICENSE)
                            {
                                TextView text = (TextView) findViewById(R.id.txMessageLicense);
                                text.setText(getStringFormated(miLicenseMessage, "{GAME_NAME}", getString(R.string.app_name)));
                            }
                            break;
                        case R.layout.gi_layout_logo:

                            break;
                        case R.layout.gi_layout_sd_space_info:
                            getButtonList().add((Button)findViewById(R.id.bt_ly_sd_space_ok));
                            if (getErrorPresent(ERROR_NO_SD))
                            {
                                TextView text = (TextView) findViewById(R.id.txSdSpaceText);
                                // A null pattern means the "{SIZE}" placeholder, which is replaced
                                // here by the required megabytes.
                                text.setText(getStringFormated(R.string.NO_EXTERNAL_STORAGE_FOUND, null, "" + mbRequired));
                            }
                            else
                            if (getErrorPresent(ERROR_NO_ENOUGH_SPACE))
                            {
                                TextView text = (TextView) findViewById(R.id.txSdSpaceText);
                                // Shows how many megabytes are missing, e.g. 6 needed and 4 free
                                // gives "2".
                                text.setText(getStringFormated(R.string.NO_ENOUGH_SPACE_AVAILABLE, null, "" + (mbRequired - mbAvailable)));
                            }
                            break;
                        case R.layout.gi_layout_download_files:

                            getButtonList().add((Button)findViewById(R.id.bt_ly_download_files_cancel));
                            ProgressBar bar = (ProgressBar) findViewById(R.id.donloadProgressBar);
                            // The maximum is in KiB to match mCurrentProgress; e.g. 3,000,000
                            // bytes gives 2929 + 1 = 2930.
                            bar.setMax(mRequiredSize /1024 + 1);
                            Button b = (Button) findViewById(R.id.bt_ly_download_files_cancel);
                            // The cancel button is looked up and hidden, but it is still in the
                            // list and gets the click listener.
                            b.setVisibility(View.INVISIBLE);
                            break;
                        case R.layout.gi_layout_download_files_cancel_question:
                            getButtonList().add((Button)findViewById(R.id.bt_ly_download_files_cancel_question_yes));
                            getButtonList().add((Button)findViewById(R.id.bt_ly_download_files_cancel_question_no));
                            break;
                        case R.layout.gi_layout_download_anytime:
                        	getButtonList().add((Button) findViewById(R.id.bt_ly_download_anytime_ok));
                                                        
                            // The switch body is a single block, so this variable is also in scope
                            // in the later cases, where it is assigned before use.
                            TextView text = (TextView) findViewById(R.id.txDownloadAnytime);
                            
                            text.setText(getString(R.string.DOWNLOAD_ANYTIME_MESSAGE_MINIMAL, mcontext));

                            break;
                        case R.layout.gi_layout_success_downloaded:
                            getButtonList().add((Button)findViewById(R.id.bt_ly_success_downloaded_ok));
                            // The same success layout serves the version check, where it shows the
                            // no-new-version text instead.
                            if (isUpdatingNewVersion)
                            {
                                text = (TextView) findViewById(R.id.txtMessageInfo);
                                text.setText(getString(R.string.STATE_NO_NEW_VERSION, mcontext));
                            }
                            break;
                        case R.layout.gi_layout_waiting_for_wifi:
                            getButtonList().add((Button)findViewById(R.id.bt_ly_waiting_for_wifi_cancel));
                            getButtonList().add((Button)findViewById(R.id.bt_ly_waiting_for_wifi_ok));
                            break;
                        case R.layout.gi_layout_confirm_waiting_for_wifi:
                            getButtonList().add((Button)findViewById(R.id.bt_ly_confirm_waiting_for_wifi_retry));
                            getButtonList().add((Button)findViewById(R.id.bt_ly_confirm_waiting_for_wifi_carrier));
                            getButtonList().add((Button)findViewById(R.id.bt_ly_confirm_waiting_for_wifi_cancel));
                            break;
                        case R.layout.gi_layout_confirm_3g:
                            getButtonList().add((Button)findViewById(R.id.bt_ly_confirm_3g_yes));
                            getButtonList().add((Button)findViewById(R.id.bt_ly_confirm_3g_no));
                            break;
                        case R.layout.gi_layout_searching_for_wifi:
                            getButtonList().add((Button) findViewById(R.id.bt_ly_searching_for_wifi_cancel));
                            break;
                        case R.layout.gi_layout_download_files_error:
                            getButtonList().add((Button) findViewById(R.id.bt_ly_download_files_error_yes));
                            getButtonList().add((Button) findViewById(R.id.bt_ly_download_files_error_no));
                            break;
                        case R.layout.gi_layout_download_files_question:
                            getButtonList().add((Button)findViewById(R.id.bt_ly_download_files_question_yes));
                            getButtonList().add((Button)findViewById(R.id.bt_ly_download_files_question_no));
                            break;
                        case R.layout.gi_layout_download_files_no_wifi_question:
                            getButtonList().add((Button)findViewById(R.id.bt_ly_download_files_no_wifi_question_yes));
                            getButtonList().add((Button)findViewById(R.id.bt_ly_download_files_no_wifi_question_no));
                            b = (Button) findViewById(R.id.bt_ly_download_files_no_wifi_question_no);
                            b.setText(getString(R.string.LATER, mcontext));

                            text = (TextView) findViewById(R.id.txtDownloadNoWifiQ);
                            text.setText(getString(R.string.ERROR_NO_WIFI_DETECTED_MINIMAL, mcontext));

                            break;
                        case R.layout.gi_layout_confirm_update:
                            getButtonList().add((Button)findViewById(R.id.bt_ly_confirm_update_yes));
                            getButtonList().add((Button)findViewById(R.id.bt_ly_confirm_update_no));
                            break;
                        case R.layout.gi_layout_retry_update_version:
                            getButtonList().add((Button)findViewById(R.id.bt_ly_retry_update_yes));
                            getButtonList().add((Button)findViewById(R.id.bt_ly_retry_update_no));
                            break;
                        default:
                            break;
                    }

                    try
                    {
                        // A null entry from a missing view would throw here; the inner catch only
                        // logs it, so the layout stays shown.
                        for (Button but : getButtonList())
                        {
                            but.setOnClickListener(btnOnClickListener);
                        }
                    }
                    catch (Exception ex)
                    {
                        ERR("inner goToLayout " + ex.getMessage());
                    }

                }
                catch (Exception ex)
                {
                    ERR("[Unrecovery] " + ex.getMessage());
                    // Any failure while building the layout ends the installer through the
                    // finalize state.
                    setState(GI_STATE_FINALIZE);
                }
            }
        });
    }
    /**
     * Position in mRequiredResources of the file being extracted; reset to 0 whenever the list is
     * rebuilt.
     */
    public int currentDownloadFile = 0;

    /**
     * Handles every installer button; most cases call setState, which both moves the worker's
     * state machine and shows the next layout.
     */
    public View.OnClickListener btnOnClickListener = new Button.OnClickListener()
    {
        public void onClick(View s)
        {
            Button buttonPressed;
            int buttonId;           
            try
            {
                buttonPressed = (Button) s;
                buttonId = buttonPressed.getId();
            }
            catch (Exception ex)
            {
                // ImageButton is not a Button subclass, so the first cast throws for it and its id
                // is read here instead.
                ImageButton imageButton = (ImageButton) s;
                buttonId = imageButton.getId();
            }
            switch (buttonId)
            {
                case R.id.bt_ly_no_data_connection_found_yes:
                case R.id.bt_ly_confirm_waiting_for_wifi_retry:                
                case R.id.bt_ly_download_files_no_wifi_question_yes:
                    setState(GI_STATE_FIND_WIFI);
                    
                    break;
                case R.id.bt_ly_success_downloaded_ok:
                    launchGame = true;
                    setState(GI_STATE_FINALIZE);
                    cancelNotification();
                    break;
                // Cancelling the Wi-Fi wait also stops the background download mode, then falls
                // through to the shared cancel path below.
                case R.id.bt_ly_waiting_for_wifi_cancel:
                    m_bDownloadBackground = false;
                case R.id.bt_ly_searching_for_wifi_cancel:
                case R.id.bt_ly_download_files_error_no:                
                case R.id.bt_ly_no_data_connection_found_no:
                case R.id.bt_ly_confirm_waiting_for_wifi_cancel:
                    if (mClientHTTP != null)
                    {
                        mClientHTTP.close();
                        mClientHTTP = null;
                    }
                    // The shared cancel path closes the HTTP client, clears launchGame and shows
                    // the download-anytime layout, whose OK button ends the installer.
                    launchGame = false;
                    setState(GI_STATE_DOWNLOAD_ANYTIME);
                    break;
                case R.id.bt_ly_waiting_for_wifi_ok:
                    moveTaskToBack(true);
                    break;
                case R.id.bt_ly_download_files_cancel:

                    if (mState == GI_STATE_DOWNLOAD_FILES)
                    {

                        // The current substate is saved so the "no" answer can resume exactly
                        // where the download paused.
                        mPrevSubstate = mSubstate;
                        mSubstate = SUBSTATE_DOWNLOAD_FILE_CANCEL_QUESTION;
                        goToLayout(R.layout.gi_layout_download_files_cancel_question);
                    }


                    break;
                case R.id.bt_ly_download_files_cancel_question_yes:
                    try
                    {                    	
                        if (mClientHTTP != null)
                        {
                            mClientHTTP.close();
                            mClientHTTP = null;
                        }

                        // launchGame is cleared before the streams are closed, so the game is not
                        // launched even if closing throws.
                        launchGame = false;

                        if(out!=null)
                        {
                            out.close();
                            out = null;
                        }
                    }
                    catch (Exception ex)
                    {
                        ERR("Close Streams " + ex.getMessage());
                    }
                    
                    setState(GI_STATE_DOWNLOAD_ANYTIME);
                    break;
                case R.id.bt_ly_download_files_cancel_question_no:
                    if (mState == GI_STATE_DOWNLOAD_FILES)
                    {
                        // Restores the saved substate and shows the download layout again, which
                        // resets the bar's maximum.
                        mSubstate = mPrevSubstate;
                        goToLayout(R.layout.gi_layout_download_files);

                    }
                    break;
                case R.id.bt_ly_sd_space_ok:
                case R.id.bt_ly_license_info_ok:
                case R.id.bt_ly_download_anytime_ok:
                    // Each OK button ends the installer without launching the game and sends the
                    // task to the background.
                    launchGame = false;
                    moveTaskToBack(true);
                    setState(GI_STATE_FINALIZE);
                    break;
                case R.id.bt_ly_download_files_question_yes:
                    // With Wi-Fi reaching the server the download starts at once; otherwise the
                    // user is asked about using another network.
                    if (isWifiAlive())
                    {                       
                        setState(GI_STATE_DOWNLOAD_FILES);
                    }
                    else
                    {
                        setState(GI_STATE_DOWNLOAD_FILES_NO_WIFI_QUESTION);
                    }
                    break;
                case R.id.bt_ly_confirm_waiting_for_wifi_carrier:
                case R.id.bt_ly_confirm_3g_yes:
                    if (isOtherNetAlive())
                    {
                        currentNetUsed = ConnectivityManager.TYPE_MOBILE;
                        // Wi-Fi is turned off so the download goes over the mobile network just
                        // checked.
                        mWifiManager.setWifiEnabled(false);                            
                        setState(GI_STATE_DOWNLOAD_FILES);
                    }
                    else
                    {
                        setState(GI_STATE_NO_DATA_CONNECTION_FOUND);
                    }
                    break;
                case R.id.bt_ly_download_files_no_wifi_question_no:
                case R.id.bt_ly_confirm_3g_no:
                case R.id.bt_ly_download_files_question_no:
                    setState(GI_STATE_DOWNLOAD_ANYTIME);
                    break;
                case R.id.bt_ly_download_files_error_yes:
                    // Clearing the downloader makes validateFiles build a new one and read the
                    // archive size again, and the required list is rebuilt before the streams are
                    // closed.
                    m_pDownloader = null;
                    lastFile = 0;
                    mRequiredResources.clear();
                    currentDownloadFile = 0;
                    validateFiles();
                    destroyObjects();
                    if(isWifiAlive())
                    {
                        setState(GI_STATE_DOWNLOAD_FILES);
                    }
                    else
                    {
                        setState(GI_STATE_DOWNLOAD_FILES_NO_WIFI_QUESTION);
                    }
                    
                    break;
                case R.id.bt_ly_confirm_update_yes:
                    setState(GI_STATE_UPDATE_GET_NEW_VERSION);
                    break;
                case R.id.bt_ly_confirm_update_no:
                    setState(GI_STATE_FINALIZE);
                    break;
                case R.id.bt_ly_retry_update_yes:
                    setState(GI_STATE_SEND_REQUEST);
                    break;
                case R.id.bt_ly_retry_update_no:
                    setState(GI_STATE_FINALIZE);
                    break;
            }
        }
    };

    public ArrayList<Button> getButtonList()
    {
        return buttonList;
    }

    public void setButtonList(ArrayList<Button> buttonList)
    {
        this.buttonList = buttonList;
    }

    /**
     * Loads a string resource and replaces rx, or "{SIZE}" when rx is null, with rp.
     */
    public String getStringFormated(int index, String rx, String rp)
    {
        String result = this.getString(index);
        return result.replace(rx == null ? "{SIZE}" : rx, rp);
    }    

    AssetManager mAssetManager;
    private InputStream mIS;
    private Resources mRes;
    private AssetManager mAssets;    

    /**
     * Reads a raw resource into a byte array sized by available(), with one read call; returns
     * null if opening or reading throws.
     */
    public byte[] getRawResource(int id)
    {
        byte[] temp;
        try
        {
            mIS = getResources().openRawResource(id);

            int resLength = mIS.available();
            temp = new byte[resLength];

            mIS.read(temp, 0, resLength);

            mIS.close();
            mIS = null;

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            temp = null;
        }

        return temp;
    }

    /**
     * Posts a notification whose intent reopens this installer as a single-top activity, using
     * NOTIFICATION_ID so cancelNotification can remove it.
     */
    void showNotification()
    {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        CharSequence from = getString(R.string.NOTIFY_SOLSATRA_TITTLE);

        CharSequence message = getString(R.string.NOTIFY_MESSAGE);

        Intent game = new Intent(this, GameInstaller.class);
        game.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, game, 0);        

        String tickerText = getString(R.string.NOTIFY_TICKET);
        Notification notif = new Notification(R.drawable.icon, tickerText, System.currentTimeMillis());

        notif.setLatestEventInfo(this, from, message, contentIntent);

        nm.notify(NOTIFICATION_ID, notif);

    }

    /**
     * Removes the notification posted under NOTIFICATION_ID; nothing happens if none is shown.
     */
    void cancelNotification()
    {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }


    /**
     * Reads the system airplane-mode setting, treating a missing value as 0, meaning off.
     */
    public boolean isAirplaneModeOn(Context currentContext)
    {
        return Settings.System.getInt(currentContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Writes a text file
     * @param filename Name of the file
     * @param data String data
     * @return always true; write errors are only printed
     */
    public boolean WriteFile(String filename, String data)
    {
        FileOutputStream fOut = null;
        OutputStreamWriter osw = null;
        try
        {
            // The file is opened in overwrite mode, so any previous contents are replaced.
            fOut = new FileOutputStream(filename);
            osw = new OutputStreamWriter(fOut);

            osw.append(data);
            osw.flush();

            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (osw != null)
                    osw.close();
                if (fOut != null)
                    fOut.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }


        return true;
    }

    /**
     * Reads up to 255 characters of a text file
     * @param filename Name of the file
     * @return String data, or null if the read failed
     */
    public String ReadFile(String filename)
    {
        FileInputStream fIn = null;
        InputStreamReader isr = null;
        char[] inputBuffer = new char[255];
        String data = null;
        try
        {
            fIn = new FileInputStream(filename);
            isr = new InputStreamReader(fIn);
            // A single read fills the 255-character buffer as far as it gets; the string is built
            // from the whole buffer.
            isr.read(inputBuffer);

            data = new String(inputBuffer);


        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (isr != null)
                    isr.close();
                if (fIn != null)
                    fIn.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * Reads a raw resource byte by byte and turns it into a String using the platform's default
     * charset; on an IOException it returns the bytes read up to that point.
     */
    public String ReadFile(int filename)
    {
        String result = "";  
        InputStream is = getResources().openRawResource(filename);
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try
        {
            int i = is.read();
            while (i != -1)
            {
                byteStream.write(i);
                i = is.read();
            }
            is.close();

        }
        catch (IOException e)
        {
            e.printStackTrace();
        } 

        result = byteStream.toString();       

        return result;
    }

    /**
     * Saves the current date as "year/day/" using 365-day years counted from 1970. Example: 2 *
     * 31,536,000 + 10 * 86,400 seconds gives year 1972 and day 10, saved as "1972/10/".
     */
    public boolean SaveDateLastUpdate()
    { 
        long seconds = System.currentTimeMillis() / (1000);
        int currYear = 1970 + (int)(seconds / 31536000);
        int currDay = (int)((seconds / 86400) - (currYear - 1970) * 365);
        String data = String.format("%d/%d/", currYear, currDay);

        WriteFile(DATA_PATH + "InsTime", data);

        return true;
    }

    /**
     * Returns true when at least DATE_TO_UPDATE_NEW_VERSION days have passed since the saved date,
     * and then saves today as the new date. If no date file exists, today's date is saved and
     * false is returned, so the first run never checks.
     */
    public boolean CheckDayToUpdateNewVertion()
    { 
        String data = null;

        boolean result = false;
        if (new File(DATA_PATH + "InsTime").exists())
        {
            FileInputStream fIn = null;
            InputStreamReader isr = null;

            // Ten characters are enough for a "year/day/" value; split then yields the year and
            // the day as the first two parts.
            char[] inputBuffer = new char[10];
            
            try
            {
                fIn = new FileInputStream(DATA_PATH + "InsTime");
                isr = new InputStreamReader(fIn);
                isr.read(inputBuffer);

                data = new String(inputBuffer);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                data = null;
            }
            finally
            {
                try
                {
                    isr.close();
                    fIn.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            String[] temp = data.split("/");

            int yearLastUpdate = Integer.valueOf(temp[0]).intValue();
            int dayLastUpdate = Integer.valueOf(temp[1]).intValue();
            
            long seconds = System.currentTimeMillis() / (1000);
            int currYear = 1970 + (int)(seconds / 31536000);
            int currDay = (int)((seconds / 86400) - (currYear - 1970) * 365);

            // Example: saved 1972/362 and now 1973/3 gives 365 - 362 + 3 = 6, fewer than 7 days,
            // so no check yet; now 1973/4 gives 7 and the check runs.
            if ((yearLastUpdate == currYear && (currDay >= (dayLastUpdate + DATE_TO_UPDATE_NEW_VERSION))) ||
                (yearLastUpdate < currYear && (365 - dayLastUpdate + currDay >= DATE_TO_UPDATE_NEW_VERSION)))
            {
            	String saveData = String.format("%d/%d/", currYear, currDay);
                WriteFile(DATA_PATH + "InsTime", saveData);

                result = true;
            }
        }
        else
        {
            SaveDateLastUpdate();
        }

        return result;
    }

    /**
     * Returns the response from its first "http" to its end.
     */
    public String GetUrl(String str_response)
    {
        String result = "";
        int i = str_response.indexOf("http");        
        result = str_response.substring(i); 

        return result;
    }

    /**
     * Takes the text before "DOWNLOAD_URL", then the part after "VERSION_AVAILABLE", and returns
     * its characters 2 to 6. Example: "VERSION_AVAILABLE: 1.2.3 DOWNLOAD_URL..." gives ": 1.2.3 "
     * and then "1.2.3". Any exception keeps the default "3.1.4".
     */
    public String GetCurrentVersion(String str_response)
    {
        String result = "3.1.4";

        try
        {
            GLDebug.INFO("INFO", "str_response = " + str_response);
            String[] tmp = str_response.split("DOWNLOAD_URL");
            GLDebug.INFO("INFO", "tmp[0] = " + tmp[0]);
            String[] tmp2 = tmp[0].split("VERSION_AVAILABLE");
            GLDebug.INFO("INFO", "tmp2[0] =" + tmp2[0]);
            GLDebug.INFO("INFO", "tmp2[1] =" + tmp2[1]);

            result = tmp2[1].substring(2, 7);
        }
        catch (Exception e)
        {
        }

        return result;
    }
    
    /**
     * Computes the free megabytes on the internal data partition and logs them; the long cast
     * keeps the product from overflowing.
     */
    public boolean isEnoughInternalSpace()
    {
        File data = Environment.getDataDirectory();
        StatFs stat = new StatFs(data.getPath());

        long mbAvailable = ((long) stat.getBlockSize() * stat.getAvailableBlocks()) / (1024 * 1024);
        GLDebug.INFO("INFO", "********MB AVAILABLE: " + mbAvailable);
        return true;
    }
 

    /**
     * Creates the parent folders of the given path, not the path itself: "a/b/c.bin" creates
     * "a/b". Any failure is logged and ignored.
     */
    private void makeDir(String root)
    {
        try
        {
            GLDebug.INFO("INFO", "GameInstaller, makeDir() root = " + root);
            File file = new File(root);
            GLDebug.INFO("INFO", "GameInstaller, makeDir() parent = " + file.getParent());
            File file2 = new File(file.getParent());
            file2.mkdirs();

        }
        catch (Exception e)
        {
            GLDebug.INFO("INFO", "GameInstaller, makeDir() failed");
            e.printStackTrace();
        }
    }
}

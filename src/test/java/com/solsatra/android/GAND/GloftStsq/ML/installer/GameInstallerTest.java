/*
 * Runs GameInstaller end to end under Robolectric. Each test sets up the SD card, Wi-Fi and a
 * local Jetty server holding a zlib archive, then launches the installer from the package's launch
 * intent. It clicks through the screens and checks the ending: GLGame started and the installer
 * finishing, or System.exit called. The installer posts its screens to the main looper from its
 * own thread, so waitFor and click spin that looper until the wanted view exists, for at most 30
 * seconds. Files already present are sparse files of the table's sizes, so only the missing ones
 * are downloaded and compared with their placeholder bytes.
 */
package com.solsatra.android.GAND.GloftStsq.ML.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solsatra.android.GAND.GloftStsq.ML.R;
import com.solsatra.android.GAND.GloftStsq.ML.installer.utils.Downloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The installer as the launcher starts it, against a data server on this machine's loopback.
 * The server's port and archive name are the ones res/raw/data gives.
 */
@RunWith(RobolectricTestRunner.class)
public class GameInstallerTest
{
    /**
     * The folder the installer fills and the game reads; setUp and tearDown delete it so each test
     * starts with an empty card.
     */
    static final String DATA_PATH = "/sdcard/games/com.solsatra.android.GAND.GloftStsq.ML/";
    static final int PORT = 18642;
    static final String ARCHIVE = "gamedata.zip";
    /** Files left missing: cinematicsettings.xml and demodata, the others stand at their sizes. */
    static final int[] MISSING = {1, 4};

    Path served;
    Server server;
    GameInstaller installer;
    /**
     * Volatile because checkExit runs on whichever thread calls exit while the test thread polls
     * this flag.
     */
    volatile boolean exitCalled;

    @Before
    public void setUp() throws Exception
    {
        // Static state survives between tests, so a leftover downloader or paused flag is cleared
        // first.
        GameInstaller.m_pDownloader = null;
        Downloader.m_isPaused = false;
        deleteTree(new File(DATA_PATH));
        served = Files.createTempDirectory("dataserver");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1 << 20 blocks total, free and available, roomy enough for every download; the space
        // test registers far less.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        // Wi-Fi is on by default; the tests about missing Wi-Fi turn it off before launching.
        setWifi(true);
    }

    @After
    public void tearDown() throws Exception
    {
        // Removes the exit-catching manager that catchExit may have installed, so it does not
        // outlive the test.
        System.setSecurityManager(null);
        if (server != null)
            server.stop();
        deleteTree(new File(DATA_PATH));
        deleteTree(served.toFile());
    }

    @Test
    public void launcherStartsInstallerWithItsFirstScreen()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
        // The launcher entry resolves to GameInstaller, not to GLGame.
        assertEquals(GameInstaller.class.getName(), info.activityInfo.name);

        // Only create() runs here, enough to check the first screen's title without starting the
        // flow.
        installer = Robolectric.buildActivity(GameInstaller.class, launch).create().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) installer.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(installer.getString(R.string.app_name), ((TextView) screen.getChildAt(0)).getText().toString());
    }

    @Test
    public void firstRunDownloadsUnpacksAndStartsGame() throws Exception
    {
        startServer(archive(MISSING, MISSING.length));
        prepareFiles(MISSING);
        launch();

        click(R.id.bt_ly_download_files_question_yes);
        waitFor(R.id.donloadProgressBar);
        ProgressBar bar = (ProgressBar) installer.findViewById(R.id.donloadProgressBar);
        // The bar's range must exceed 1 once the download is under way.
        assertTrue(bar.getMax() > 1);
        click(R.id.bt_ly_success_downloaded_ok);
        assertGameStarted();

        // Each missing file must hold exactly its placeholder bytes, which proves it came out of
        // the archive.
        for (int i : MISSING)
            assertArrayEquals(placeholder(i), Files.readAllBytes(new File(DATA_PATH + GameResourcesPVRT.mResourcesFiles[i]).toPath()));
        assertTrue(installer.mCurrentProgress > 0);
        // Neither the joined archive nor the first section file may remain after unpacking.
        assertFalse(new File(DATA_PATH + "joinedFile.zip").exists());
        assertFalse(new File(DATA_PATH + "section.0").exists());
    }

    @Test
    public void allFilesPresentStartsGameAtOnce() throws Exception
    {
        startServer(archive(new int[0], 0));
        prepareFiles(new int[0]);
        launch();
        assertGameStarted();
        // With nothing missing, the download question is never shown.
        assertNull(installer.findViewById(R.id.bt_ly_download_files_question_yes));
    }

    @Test
    public void noSdCardShowsSpaceInfoAndOkCloses() throws Exception
    {
        // With the card removed, the space screen appears without any server, and its {SIZE} token
        // must not survive into the text.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        catchExit();
        launch();
        waitFor(R.id.bt_ly_sd_space_ok);
        String text = ((TextView) installer.findViewById(R.id.txSdSpaceText)).getText().toString();
        assertTrue(text, text.startsWith("No SD card") && !text.contains("{SIZE}"));
        click(R.id.bt_ly_sd_space_ok);
        assertClosedWithoutGame();
    }

    @Test
    public void notEnoughSpaceShowsTheMissingSize() throws Exception
    {
        // 100 blocks with only 10 free and available, far below what the archive needs.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        startServer(archive(MISSING, MISSING.length));
        launch();
        waitFor(R.id.bt_ly_sd_space_ok);
        String text = ((TextView) installer.findViewById(R.id.txSdSpaceText)).getText().toString();
        int required = installer.mbRequired;
        // The printed shortfall is mbRequired minus mbAvailable in MB; the leading space keeps a
        // longer number from matching by its tail.
        assertTrue(required > 200);
        assertTrue(text, text.contains(" " + (required - installer.mbAvailable) + " MB"));
    }

    @Test
    public void noWifiOpensSettingsThenDownloadsOnceWifiAnswers() throws Exception
    {
        startServer(archive(MISSING, MISSING.length));
        prepareFiles(MISSING);
        // Wi-Fi goes off after the files are prepared, so the installer launches without it.
        setWifi(false);
        launch();

        click(R.id.bt_ly_download_files_question_yes);
        waitFor(R.id.txtDownloadNoWifiQ);
        click(R.id.bt_ly_download_files_no_wifi_question_yes);
        // Yes opens the system Wi-Fi settings; once Wi-Fi is back, the download goes on without a
        // further click.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(installer).getNextStartedActivity().getAction());
        setWifi(true);
        waitFor(R.id.bt_ly_success_downloaded_ok);
        click(R.id.bt_ly_success_downloaded_ok);
        assertGameStarted();
    }

    @Test
    public void noWifiLaterAndNoBothLeadToDownloadAnytime() throws Exception
    {
        // No server and no prepared files: this path never reaches the network.
        setWifi(false);
        catchExit();
        launch();
        click(R.id.bt_ly_download_files_question_yes);
        waitFor(R.id.txtDownloadNoWifiQ);
        // Only the label reads Later; the button still leads to the download-anytime screen.
        assertEquals("Later", ((TextView) installer.findViewById(R.id.bt_ly_download_files_no_wifi_question_no)).getText().toString());
        click(R.id.bt_ly_download_files_no_wifi_question_no);
        waitFor(R.id.bt_ly_download_anytime_ok);
        click(R.id.bt_ly_download_anytime_ok);
        assertClosedWithoutGame();
    }

    @Test
    public void questionNoShowsDownloadAnytimeAndOkClosesWithoutGame() throws Exception
    {
        catchExit();
        launch();
        click(R.id.bt_ly_download_files_question_no);
        waitFor(R.id.bt_ly_download_anytime_ok);
        click(R.id.bt_ly_download_anytime_ok);
        assertClosedWithoutGame();
    }

    @Test
    public void unreachableServerShowsErrorAndYesDownloadsAgain() throws Exception
    {
        // The server comes up only after the question shows, yet the first try still ends on the
        // error screen; Yes there retries and succeeds.
        prepareFiles(MISSING);
        launch();
        waitFor(R.id.bt_ly_download_files_question_yes);
        startServer(archive(MISSING, MISSING.length));
        click(R.id.bt_ly_download_files_question_yes);
        waitFor(R.id.bt_ly_download_files_error_yes);

        click(R.id.bt_ly_download_files_error_yes);
        waitFor(R.id.bt_ly_success_downloaded_ok);
        click(R.id.bt_ly_success_downloaded_ok);
        assertGameStarted();
    }

    @Test
    public void archiveCutShortShowsErrorAndNoShowsDownloadAnytime() throws Exception
    {
        byte[] whole = archive(MISSING, MISSING.length);
        // Serving half the archive ends the zlib stream early, so unpacking fails and the error
        // screen appears.
        startServer(Arrays.copyOf(whole, whole.length / 2));
        prepareFiles(MISSING);
        catchExit();
        launch();
        click(R.id.bt_ly_download_files_question_yes);
        waitFor(R.id.bt_ly_download_files_error_no);
        click(R.id.bt_ly_download_files_error_no);
        waitFor(R.id.bt_ly_download_anytime_ok);
    }

    // ---------------------------------------------------------------------------------------

    void launch()
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<GameInstaller> controller = Robolectric.buildActivity(GameInstaller.class, launch).setup();
        // Focus is given as the system does after the window shows.
        controller.windowFocusChanged(true);
        installer = controller.get();
    }

    void setWifi(boolean connected)
    {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection of any kind.
        shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs the main looper, where the installer thread posts its screens, until the view shows. */
    void waitFor(int viewId) throws InterruptedException
    {
        // 30 seconds for the installer thread to post the screen before the test fails.
        long end = System.currentTimeMillis() + 30000;
        while (installer.findViewById(viewId) == null)
        {
            assertTrue("timed out waiting for " + viewId, System.currentTimeMillis() < end);
            idle();
        }
    }

    void click(int viewId) throws InterruptedException
    {
        waitFor(viewId);
        installer.findViewById(viewId).performClick();
        idle();
    }

    void idle() throws InterruptedException
    {
        shadowOf(Looper.getMainLooper()).idle();
        // The short sleep gives the installer thread time to post its next screen between looper
        // runs.
        Thread.sleep(5);
    }

    void assertGameStarted() throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        Intent started;
        // getNextStartedActivity removes each intent it returns, so others, such as the Wi-Fi
        // settings, are skipped until GLGame's arrives.
        while ((started = shadowOf(installer).getNextStartedActivity()) == null
                || !"com.solsatra.android.GAND.GloftStsq.ML.GLGame".equals(started.getComponent().getClassName()))
        {
            assertTrue("the game did not start", System.currentTimeMillis() < end);
            idle();
        }
        // After starting the game, the installer must also finish itself.
        while (!installer.isFinishing())
            idle();
    }

    void assertClosedWithoutGame() throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        while (!exitCalled)
        {
            assertTrue("the installer did not close", System.currentTimeMillis() < end);
            idle();
        }
        assertTrue(installer.isFinishing());
        // Drains every started intent to check that none of them is GLGame.
        for (Intent i; (i = shadowOf(installer).getNextStartedActivity()) != null;)
            assertFalse(i.getComponent() != null && i.getComponent().getClassName().endsWith("GLGame"));
    }

    /** The installer ends in System.exit(0) when it closes without the game: this stops it. */
    void catchExit()
    {
        // Allows every permission but exit; checkExit sets the flag and throws, so the test JVM
        // keeps running.
        System.setSecurityManager(new SecurityManager()
        {
            @Override
            public void checkPermission(Permission perm)
            {
            }

            @Override
            public void checkExit(int status)
            {
                exitCalled = true;
                throw new SecurityException("exit");
            }
        });
    }

    static byte[] placeholder(int index)
    {
        byte[] data = new byte[GameResourcesPVRT.mResourcesFilesSize[index]];
        // Byte index * 31 + i wraps at 256: file 4 starts 124, 125, 126, 127, -128, so each file
        // has its own pattern.
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (index * 31 + i);
        return data;
    }

    /**
     * The table's files in table order as one zlib stream, up to the last missing one: zeros for
     * the files that stand already, placeholder bytes for the missing ones.
     */
    static byte[] archive(int[] missing, int count) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DeflaterOutputStream zip = new DeflaterOutputStream(bytes);
        // missing is sorted ascending, so its entry at count - 1 is the highest; with MISSING {1,
        // 4} the loop writes files 0 to 4, and with count 0 it writes file 0 alone as zeros.
        int last = count == 0 ? 0 : missing[count - 1];
        // Arrays.binarySearch needs missing sorted ascending; zeros stand in for files already on
        // the card.
        for (int i = 0; i <= last; i++)
            zip.write(Arrays.binarySearch(missing, i) >= 0 ? placeholder(i) : new byte[GameResourcesPVRT.mResourcesFilesSize[i]]);
        zip.close();
        return bytes.toByteArray();
    }

    /** Every file of the table but the missing ones, at its size (sparse). */
    static void prepareFiles(int[] missing) throws Exception
    {
        new File(DATA_PATH).mkdirs();
        for (int i = 0; i < GameResourcesPVRT.mResourcesFiles.length; i++)
        {
            // The same sorted-array lookup as in archive skips the files left to download.
            if (Arrays.binarySearch(missing, i) >= 0)
                continue;
            RandomAccessFile file = new RandomAccessFile(DATA_PATH + GameResourcesPVRT.mResourcesFiles[i], "rw");
            // setLength makes a sparse file of exactly the table size without writing any data.
            file.setLength(GameResourcesPVRT.mResourcesFilesSize[i]);
            file.close();
        }
    }

    void startServer(byte[] archive) throws Exception
    {
        try (FileOutputStream out = new FileOutputStream(served.resolve(ARCHIVE).toFile()))
        {
            out.write(archive);
        }
        // Jetty serves the temporary folder on the fixed port, and the archive file sits at its
        // root.
        server = new Server(PORT);
        ResourceHandler handler = new ResourceHandler();
        handler.setBaseResource(ResourceFactory.of(server).newResource(served));
        server.setHandler(handler);
        server.start();
    }

    static void deleteTree(File file)
    {
        // listFiles answers null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        file.delete();
    }
}

/*
 * Exercises wwExpansionActivity's expansion-file flow. It covers starting and steering the
 * downloader service through a bound wwDownloadUtil, the alarm restart, unpacking the main obb
 * into pak files in internal storage, the failure and retry paths, and the paths it reports. Setup
 * mounts external storage, makes AsyncTask work run at once on the calling thread, gives internal
 * storage a known free size and creates the obb folder before the activity starts.
 * wwExpansionActivity keeps its state in static fields, so tearDown resets what would otherwise
 * leak into the next test. The obb content is 300000 bytes from a seeded Random, the same in every
 * run.
 */
package com.quaravik.wwlibandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.quaravik.engine.wwEngine;
import com.quaravik.jetrun.wwInvadersActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMessenger;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class wwExpansionActivityTest
{
    private ActivityController<wwInvadersActivity> c;
    private File files, dir;
    private final byte[] data = new byte[300000];

    @Before
    public void setUp()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs inline, so validation finishes inside the call and only its
        // main-thread posts are left for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        files = RuntimeEnvironment.getApplication().getFilesDir();
        // Total, free and available block counts. wwFileUtil multiplies available blocks by the
        // block size, and 1000 blocks leave room for the 300000-byte pak.
        ShadowStatFs.registerStats(files, 1000, 1000, 1000);
        // The obb folder for this package; obb() builds names in the form kind.version.package.obb
        // inside it.
        dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.quaravik.jetrun");
        dir.mkdirs();
        new Random(7).nextBytes(data);
        c = Robolectric.buildActivity(wwInvadersActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    @After
    public void tearDown()
    {
        // Drops the handles from the last bind, so the next test binds afresh.
        wwExpansionActivity.mDownloaderClientStub = null;
        wwExpansionActivity.mRemoteService = null;
        // a refused licence would otherwise restart the check in later tests' onResume
        wwExpansionActivity.m_downloadState = 1;
    }

    private File obb(String name)
    {
        return new File(dir, name + ".com.quaravik.jetrun.obb");
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Writes main.2 with one entry holding data; a stored entry gets one data byte changed after its CRC was taken.
    private void writeObb(boolean corrupt) throws Exception
    {
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(obb("main.2")));
        ZipEntry e = new ZipEntry("pak");
        // A STORED entry must have its size and CRC set before it is written; a deflated entry
        // gets them computed by the stream.
        if (corrupt)
        {
            CRC32 crc = new CRC32();
            crc.update(data);
            e.setMethod(ZipEntry.STORED);
            e.setSize(data.length);
            e.setCrc(crc.getValue());
        }
        z.putNextEntry(e);
        z.write(data);
        z.close();
        if (corrupt)
        {
            RandomAccessFile f = new RandomAccessFile(obb("main.2"), "rw");
            // Offset 1000 lies inside the stored data, well past the 33-byte local header.
            // Flipping its lowest bit keeps the zip readable but makes the entry fail its CRC
            // check.
            f.seek(1000);
            int b = f.read();
            f.seek(1000);
            f.write(b ^ 1);
            f.close();
        }
    }

    private void validate()
    {
        // Only starts validation; the outcome arrives through main-looper posts, which idle() then
        // runs.
        wwExpansionActivity.validateXAPKZipFiles();
        idle();
    }

    @Test
    public void downloadStopsAtTheLicence() throws Exception
    {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ServiceController<wwDownloadUtil> s = Robolectric.buildService(wwDownloadUtil.class).create();
        // Makes bindService return the created service's binder, so the activity's downloader
        // client connects to that instance.
        app.setComponentNameAndServiceForBindService(new ComponentName(wwEngine.activity, wwDownloadUtil.class), s.get().onBind(null));

        // Returns true and starts the service while main.2 is missing.
        assertTrue(wwExpansionActivity.StartDownloadIfRequired());
        assertEquals(wwDownloadUtil.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // Runs the service once; the download then stops in a failed state, reported as 15.
        s.startCommand(0, 1);
        idle();
        assertEquals(15, wwExpansionActivity.CheckForDownloadError());

        // Pausing reports 7, and resuming returns the earlier 15.
        wwExpansionActivity.PauseDownload();
        idle();
        assertEquals(7, wwExpansionActivity.CheckForDownloadError());
        // The cellular flag reaches the service as a message, with arg1 set to 1 for true.
        wwExpansionActivity.FlagDownloadOverCellular(true);
        assertEquals(1, ShadowMessenger.getLastMessageSent().arg1);
        wwExpansionActivity.ResumeDownload();
        idle();
        assertEquals(15, wwExpansionActivity.CheckForDownloadError());

        // A failed state makes onResume start the check again.
        app.clearStartedServices();
        // While the state is failed, a pause and resume start the service again.
        c.pause().resume();
        assertNotNull(app.getNextStartedService());
        idle();

        app.clearStartedServices();
        // The alarm receiver also starts the service while the main file is missing.
        new wwAlarmReceiver().onReceive(wwEngine.activity, new Intent());
        assertNotNull(app.getNextStartedService());

        app.clearStartedServices();

        // Once main.2 exists, neither StartDownloadIfRequired nor the alarm starts the service.
        writeObb(false);
        assertFalse(wwExpansionActivity.StartDownloadIfRequired());
        new wwAlarmReceiver().onReceive(wwEngine.activity, new Intent());
        assertNull(app.getNextStartedService());
    }

    @Test
    public void extractionUnpacksTheObb() throws Exception
    {
        // Pak files and an older main obb that the extraction must delete.
        File[] old = {new File(files, "pak.wad0"), new File(files, "pak1.wad0"), obb("main.1")};
        for (File f : old)
            f.createNewFile();
        writeObb(false);

        assertTrue(wwExpansionActivity.HaveExpansionFilesDownloaded());
        validate();
        // Entry "pak" of main version 2 becomes pak2.wad0 with the same bytes, next to an empty
        // pak2.wad0.txt marker.
        assertArrayEquals(data, Files.readAllBytes(new File(files, "pak2.wad0").toPath()));
        assertEquals(0, Files.size(new File(files, "pak2.wad0.txt").toPath()));
        assertTrue(wwExpansionActivity.DownloadCompleted());
        // The first extraction-info value is the number of bytes written, here 300000.
        assertEquals(data.length, wwExpansionActivity.GetExtractionInfo()[0]);
        for (File f : old)
            assertFalse(f.exists());
        assertTrue(obb("main.2").exists());

        // A second entry leaves the pak's name, and so its empty marker, as they were.
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(obb("main.2")));
        for (String name : new String[] {"pak", "more"})
        {
            z.putNextEntry(new ZipEntry(name));
            z.write(data);
        }
        z.close();
        // With two entries, the second does not rename the pak, so the marker keeps its empty
        // content and no second marker appears.
        validate();
        assertEquals(0, Files.size(new File(files, "pak2.wad0.txt").toPath()));
        assertFalse(new File(files, "pak2.wad0.txt.txt").exists());
    }

    @Test
    public void extractionFailuresAndRetry() throws Exception
    {
        writeObb(true);
        assertTrue(wwExpansionActivity.HaveExpansionFilesDownloaded());
        validate();
        assertTrue(wwExpansionActivity.CheckForExtractionError());
        assertFalse(wwExpansionActivity.DownloadCompleted());
        // The corrupt pak and its marker are not left behind.
        assertFalse(new File(files, "pak2.wad0").exists());
        assertFalse(new File(files, "pak2.wad0.txt").exists());

        // onResume retries the failed validation.
        writeObb(false);
        // Writing a good obb and then resuming retries the failed validation, which now succeeds.
        c.pause().resume();
        idle();
        assertTrue(wwExpansionActivity.DownloadCompleted());
        assertFalse(wwExpansionActivity.CheckForExtractionError());

        // Ten available blocks are too few for the 300000-byte pak, so validation reports lack of
        // space and no extraction error.
        ShadowStatFs.registerStats(files, 1000, 10, 10);
        validate();
        assertTrue(wwExpansionActivity.CheckForOutOfMemory());
        assertFalse(wwExpansionActivity.CheckForExtractionError());

        // With main.2 gone there is nothing to unpack, so validation reports an extraction error.
        obb("main.2").delete();
        assertFalse(wwExpansionActivity.HaveExpansionFilesDownloaded());
        validate();
        assertTrue(wwExpansionActivity.CheckForExtractionError());
        assertFalse(wwExpansionActivity.DownloadCompleted());
        // Leaves the static failure flags cleared for later tests.
        c.pause().resume();
    }

    @Test
    public void expansionPathsAndVersion() throws Exception
    {
        // main.1 and patch.0 do not exist, so (1, 3) and (2, 0) each return only the one file that
        // does.
        obb("main.2").createNewFile();
        obb("patch.3").createNewFile();
        String main = obb("main.2").getPath(), patch = obb("patch.3").getPath();
        assertArrayEquals(new String[] {main, patch}, wwExpansionActivity.GetExpansionFilePaths(2, 3));
        assertArrayEquals(new String[] {patch}, wwExpansionActivity.GetExpansionFilePaths(1, 3));
        assertArrayEquals(new String[] {main}, wwExpansionActivity.GetExpansionFilePaths(2, 0));
        // With storage removed no path is returned, even though both files are still there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(0, wwExpansionActivity.GetExpansionFilePaths(2, 3).length);
        assertEquals(2, wwExpansionActivity.GetVersionNumber());
    }
}

/*
 * Exercises the activity's handling of expansion (OBB) files and its reading of files from an APK
 * and from bundled assets. Each test builds its own zip archives with the zip helper, either in
 * the package's obb folder on external storage or in the cache, then mounts, reads and unmounts
 * them through the activity. Mounting must come before reads: after obbMount the main and patch
 * archives answer lookups separately through the boolean argument, and after obbUnmount lookups
 * fail again. Missing or malformed files must report their state through return values and flags,
 * since an exception would fail these tests.
 */
package com.nordemex.racerclassics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Expansion (OBB) files and files inside an APK. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFilesTest {
    private ClassicsPlayerActivity activity;
    /**
     * Folder where OBB files for com.nordemex.csrclassics are looked up; the tests create the
     * files themselves.
     */
    private File obbFolder;

    @Before
    public void startGame() {
        activity = Game.start();
        obbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.nordemex.csrclassics");
    }

    /**
     * Writes a zip from arguments that alternate entry name and UTF-8 text, so it expects an even
     * count; ("a.txt", "hi") gives one entry a.txt holding two bytes.
     */
    private static File zip(File file, String... namesAndTexts) throws IOException {
        // Creates the folder on first use, because FileOutputStream fails when the parent
        // directory is missing.
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test
    public void mainAndPatchObbMountReadAndUnmount() throws IOException {
        File main = zip(new File(obbFolder, "main.1.com.nordemex.csrclassics.obb"), "cars/mini.txt", "Mini");
        // Same entry name in both archives with different text, so each read shows which archive
        // answered.
        File patch = zip(new File(obbFolder, "patch.1.com.nordemex.csrclassics.obb"), "cars/mini.txt", "Mini v2");

        assertTrue(activity.obbMount());
        assertTrue(activity.isObbMounted(false));
        assertTrue(activity.isObbMounted(true));
        assertFalse(activity.isObbStillMounting(false));
        assertFalse(activity.hasObbMountError(false));
        // A leading slash is accepted and treated like the bare path.
        assertTrue(activity.OBBFileExists("/cars/mini.txt", false));
        assertFalse(activity.OBBFileExists("cars/missing.txt", false));
        assertEquals("Mini", new String(activity.LoadOBBFile("cars/mini.txt", false), StandardCharsets.UTF_8));
        // true selects the patch archive, false the main one.
        assertEquals("Mini v2", new String(activity.LoadOBBFile("cars/mini.txt", true), StandardCharsets.UTF_8));
        assertNull(activity.LoadOBBFile("cars/missing.txt", false));
        // The downloaded size equals the archive's length on disk.
        assertEquals(main.length(), activity.GetObbDownloadedSize(false));
        assertEquals(patch.length(), activity.GetObbDownloadedSize(true));
        assertEquals(main.length(), activity.GetFileSize("OBBMain"));
        assertEquals(main.getAbsolutePath(), activity.getObbPath());
        assertEquals(main.getAbsolutePath(), activity.getMainObbPath());
        assertEquals(patch.getAbsolutePath(), activity.getPatchObbPath());

        activity.obbUnmount();
        assertFalse(activity.isObbMounted(false));
        assertFalse(activity.isObbStillUnmounting(false));
        assertFalse(activity.OBBFileExists("cars/mini.txt", false));

        // Deleting main leaves the patch file in place.
        assertTrue(activity.DeleteObb(false));
        assertFalse(main.exists());
        assertTrue(patch.exists());
    }

    @Test
    public void missingOrBrokenObbReportsItsState() throws IOException {
        // With no files, mounting fails without raising the error flag, sizes read 0, GetFileSize
        // gives -1 and the patch path is null.
        assertFalse(activity.obbMount());
        assertFalse(activity.isObbMounted(false));
        assertFalse(activity.hasObbMountError(false));
        assertNull(activity.LoadOBBFile("cars/mini.txt", false));
        assertEquals(0, activity.GetObbDownloadedSize(false));
        assertEquals(-1, activity.GetFileSize("OBBMain"));
        assertNull(activity.getPatchObbPath());

        // A zip header with nothing after it cannot be opened as a zip.
        File main = new File(obbFolder, "main.1.com.nordemex.csrclassics.obb");
        main.getParentFile().mkdirs();
        Files.write(main.toPath(), new byte[] { 0x50, 0x4b, 0x03, 0x04, 0 });
        // A file that fails to open sets the error flag for main and leaves it unmounted.
        activity.obbMount();
        assertTrue(activity.hasObbMountError(false));
        assertFalse(activity.isObbMounted(false));

        // With the main file alone, only main counts as mounted.
        zip(main, "cars/mini.txt", "Mini");
        // Once the file is rewritten as a valid zip and mounted again, main reads as mounted; with
        // no patch file, the patch side stays unmounted.
        activity.obbMount();
        assertTrue(activity.isObbMounted(false));
        assertFalse(activity.isObbMounted(true));
    }

    @Test
    public void oilLevelCheckSendsTheFilesCrcToTheEngine() throws IOException {
        File main = zip(new File(obbFolder, "main.1.com.nordemex.csrclassics.obb"), "a.txt", "some data");
        // CRC32 over every byte of the file, the value the engine message must carry.
        CRC32 crc = new CRC32();
        crc.update(Files.readAllBytes(main.toPath()));

        // The result comes back later as a UnitySendMessage log line, so the test runs the main
        // looper until that line appears.
        activity.CheckOilLevels("OBBMain", true);
        String result = "UnitySendMessage AndroidBackgroundCRCCheck.OnCrcResult(" + crc.getValue() + ")";
        Game.waitFor(() -> Game.logs("UnityPlayer").contains(result));
        // The shipped settings expect another file, so the game sees a mismatch.
        assertNotEquals(crc.getValue(), activity.GetObbExpectedCrc(false));
        assertEquals(0L, activity.GetObbExpectedCrc(true));

        // No patch file exists, so the check reports file-not-found with the name that was passed
        // in.
        activity.CheckOilLevels("OBBPatch", false);
        Game.waitFor(() -> Game.logs("UnityPlayer").contains("UnitySendMessage AndroidBackgroundCRCCheck.OnFileNotFound(OBBPatch)"));
    }

    @Test
    public void apkFilesAndAssetsAreRead() throws IOException {
        File apk = zip(new File(activity.getCacheDir(), "game.apk"), "assets/tracks/one.txt", "Track one");
        // Paths given to APKFileExists and LoadAPKFile are looked up under assets/ in the
        // registered archive, with or without a leading slash; an empty path gives false.
        activity.RegisterAPKFilename(apk.getAbsolutePath());
        assertTrue(activity.APKFileExists("/tracks/one.txt"));
        assertFalse(activity.APKFileExists("tracks/two.txt"));
        assertFalse(activity.APKFileExists(""));
        assertArrayEquals("Track one".getBytes(StandardCharsets.UTF_8), activity.LoadAPKFile("tracks/one.txt"));
        assertNull(activity.LoadAPKFile("tracks/two.txt"));
        assertEquals(apk.length(), activity.GetFileSize(apk.getAbsolutePath()));

        // Registering a missing archive replaces the earlier one, so lookups fail afterwards.
        activity.RegisterAPKFilename(new File(activity.getCacheDir(), "none.apk").getAbsolutePath());
        assertFalse(activity.APKFileExists("tracks/one.txt"));

        // assetToString reads a bundled asset and gives an empty string for a missing one;
        // copyAsset writes the same bytes to the given path.
        String settings = activity.assetToString("csr_config.properties");
        assertTrue(settings.contains("SNAN=placeholder-snan\n"));
        assertEquals("", activity.assetToString("missing.txt"));
        File copy = new File(activity.getCacheDir(), "settings.copy");
        activity.copyAsset("csr_config.properties", copy.getAbsolutePath());
        assertEquals(settings, new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }
}

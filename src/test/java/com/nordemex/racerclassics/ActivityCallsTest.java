/*
 * Drives the game activity's platform-facing calls under Robolectric, each test starting from a
 * fresh activity that Game.start() builds from the package's launcher intent. Results are read
 * back through Robolectric shadows: the input method manager for the soft keyboard,
 * ShadowAlertDialog for dialogs, the started-activity and broadcast queues for intents, and
 * ShadowLog for log output. Several checks depend on the order of steps, such as registering a
 * mail resolver before CanSendEmail turns true, or running the main looper with Game.click or
 * Game.waitFor before reading results delivered through it. The nested ProcessMemoryShadow applies
 * only to the process-memory test.
 */
package com.nordemex.racerclassics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.nordemex.cscaller.CSCaller;
import com.nordemex.csrclassics.CSFunction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The activity's own calls that the game makes. */
@RunWith(RobolectricTestRunner.class)
public class ActivityCallsTest {
    /**
     * Set anew before each test; its shadow takes permission grants and the activity-resolution
     * check, and records broadcasts.
     */
    private Application app;
    private ClassicsPlayerActivity activity;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        // Built from the launcher intent and taken through setup, so the activity is already
        // resumed when a test body runs.
        activity = Game.start();
    }

    @Test
    public void nativeKeyboardShowsEditsAndHides() {
        // Taken from the activity so that its shadow can report whether the soft keyboard is
        // shown.
        InputMethodManager ime = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        activity.showKeyboard();
        assertTrue(activity.isKeyboardActive());
        assertTrue(shadowOf(ime).isSoftInputVisible());

        activity.setKeyboardText("Mini");
        assertEquals("Mini", activity.getKeyboardText());
        // Opens an input connection on the activity's hidden keyboard view, the route an input
        // method uses to deliver keys and deletions.
        InputConnection typing = activity.mDummyKeyboardView.onCreateInputConnection(new EditorInfo());
        // A down and an up event both go in, yet the text grows by one character, from "Mini" to
        // "Minis", so the pair counts as a single keypress.
        typing.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S));
        typing.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_S));
        assertEquals("Minis", activity.getKeyboardText());
        // Deletes one character before the cursor, taking "Minis" back to "Mini", which shows that
        // the cursor sits at the end of the text.
        typing.deleteSurroundingText(1, 0);
        assertEquals("Mini", activity.getKeyboardText());

        // Enter ends the text: the newline is dropped and the keyboard closes.
        typing.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("Mini", activity.getKeyboardText());
        assertFalse(activity.isKeyboardActive());
        assertFalse(shadowOf(ime).isSoftInputVisible());

        // A keyboard open when the game pauses comes back when it resumes.
        activity.showKeyboard();
        // After onPause the keyboard still counts as active, so the state outlives the pause and
        // lets onResume reopen it.
        activity.onPause();
        assertTrue(activity.isKeyboardActive());
        activity.onResume();
        // The keyboard is checked with waitFor rather than at once, which runs the main looper
        // until the shadow reports it visible and fails after ten seconds.
        Game.waitFor(() -> shadowOf(ime).isSoftInputVisible());
        activity.hideKeyboard();
        assertFalse(activity.isKeyboardActive());
    }

    @Test
    public void keyboardTextEndingInANewlineEndsTheText() {
        activity.showKeyboard();
        // Text ending in a newline behaves like pressing Enter: the newline is stripped, leaving 4
        // characters with the cursor placed after them.
        activity.setKeyboardText("Done\n");
        assertEquals("Done", activity.getKeyboardText());
        assertEquals(4, activity.mDummyKeyboardView.getSelectionStart());
    }

    @Test
    public void alertAndPromptDialogs() {
        // Plain alert; pressing its positive button leaves a prompt result of 0.
        activity.alert("Race saved");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Race saved", shadowOf(alert).getMessage().toString());
        // Game.click also idles the main looper, because the click listener runs through it;
        // reading the result before that would miss the click.
        Game.click(alert, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, activity.nativePromptResult());

        // Arguments are title, positive text, negative text and message, as the assertions below
        // confirm.
        activity.nativePromptIfShould("Enjoying it?", "Rate", "Later", "Rate us in the store?");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enjoying it?", shadowOf(prompt).getTitle().toString());
        assertEquals("Rate us in the store?", shadowOf(prompt).getMessage().toString());
        assertEquals("Rate", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        Game.click(prompt, AlertDialog.BUTTON_POSITIVE);
        // Positive gives -1 once and the next read gives 0, so a result is reported a single time
        // and then reads 0.
        assertEquals(-1, activity.nativePromptResult());
        assertEquals(0, activity.nativePromptResult());

        activity.nativePromptIfShould("Enjoying it?", "Rate", "Later", "Rate us in the store?");
        Game.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        // The negative button gives 1.
        assertEquals(1, activity.nativePromptResult());
    }

    @Test
    public void rateAppPageOpensTheStoreOrReportsNoStore() {
        // With no resolution check, the store intent is recorded as started and the result is 0.
        activity.nativeTriggerRateAppPage();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.nordemex.csrclassics"), store.getData());
        assertEquals(0, activity.nativePromptResult());

        // From here Robolectric refuses to start an intent that no installed app resolves, so the
        // store link has no handler and the result becomes -1.
        shadowOf(app).checkActivities(true);
        activity.nativeTriggerRateAppPage();
        assertEquals(-1, activity.nativePromptResult());
    }

    @Test
    public void emailHtmlAndCameraRoll() throws Exception {
        // No app answers mailto: yet, so email counts as unavailable until the resolver below is
        // registered.
        assertFalse(activity.CanSendEmail());
        Intent mail = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "Compose";
        // Registering a resolver for a mailto: view intent is enough to make CanSendEmail true.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        assertTrue(activity.CanSendEmail());

        // Tags are dropped and the &amp; entity becomes a plain ampersand.
        assertEquals("Best time & more", activity.ConvertHtmlToSpanned("<b>Best time</b> &amp; more"));
        assertTrue(activity.SendEmail("<p>Best time &amp; more</p>", ""));
        // The HTML body is converted the same way and percent-encoded into a mailto URI with an
        // empty subject; trim and removing %0A drop encoded newlines so that only the text is
        // compared.
        assertEquals("mailto:?subject=&body=Best%20time%20%26%20more",
                shadowOf(activity).getNextStartedActivity().getDataString().trim().replace("%0A", ""));

        File image = new File(activity.getCacheDir(), "shot.jpg");
        Files.write(image.toPath(), new byte[] { 1, 2, 3 });
        // The copy lands byte for byte in a folder under the public pictures directory, and a
        // media-scan broadcast is sent for it.
        assertTrue(activity.CopyImageToCameraRoll(image.getAbsolutePath()));
        File[] copies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "CSR Classics Screenshots").listFiles();
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copies[0].toPath()));
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).getBroadcastIntents().get(0).getAction());
        // A missing source file gives false rather than an exception.
        assertFalse(activity.CopyImageToCameraRoll(new File(activity.getCacheDir(), "none.jpg").getAbsolutePath()));
    }

    @Test
    public void compressedTextRoundTrips() throws Exception {
        StringBuilder longText = new StringBuilder();
        // 5000 pieces of "lap N " come to 43,890 characters, so both a tiny JSON string and a
        // large text make the round trip.
        for (int i = 0; i < 5000; i++) {
            longText.append("lap ").append(i).append(' ');
        }
        for (String text : new String[] { "{\"car\":\"Mini\"}", longText.toString() }) {
            // Same path on each pass; the second write replaces the first file.
            String path = new File(activity.getCacheDir(), "save.gz").getAbsolutePath();
            assertTrue(activity.Compress.ZLIBCompressTextToFile(path, text));
            assertEquals(text, activity.Compress.ZLIBDecompressTextFromFile(path));

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Data compressed here with GZIPOutputStream must also decode, so the method accepts
            // gzip-framed input made outside the game.
            try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                gzip.write(text.getBytes());
            }
            // Base64.DEFAULT wraps lines, so the decoder must accept line breaks in its input.
            String base64 = Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
            assertEquals(text, activity.Compress.ZLIBDecompressTextFromCompressedBase64Data(base64));
        }
        File plain = new File(activity.getCacheDir(), "plain.txt");
        Files.write(plain.toPath(), "not compressed".getBytes());
        // Uncompressed content, a missing file and Base64 of bytes that are not compressed each
        // give an empty string rather than an exception.
        assertEquals("", activity.Compress.ZLIBDecompressTextFromFile(plain.getAbsolutePath()));
        assertEquals("", activity.Compress.ZLIBDecompressTextFromFile(new File(activity.getCacheDir(), "none").getAbsolutePath()));
        assertEquals("", activity.Compress.ZLIBDecompressTextFromCompressedBase64Data("bm90IGNvbXByZXNzZWQ="));
    }

    @Test
    public void deviceFacts() {
        assertEquals(35, activity.getAPILevel());
        assertEquals(Build.MODEL, activity.getBuildModel());
        assertEquals(Build.MODEL, activity.getModel());
        assertEquals(Build.PRODUCT, activity.getProduct());
        assertEquals(Build.MANUFACTURER, activity.getManufacturer());
        assertEquals(Build.SERIAL, activity.getDeviceSerial());
        // With no secure id the method falls back to a fixed marker; otherwise it returns the same
        // value as getUUID.
        assertEquals(activity.getUUID() == null ? "NOSECUREANDROIDID" : activity.getUUID(), activity.getSecureAndroidID());

        // Even with the permission granted, the shadow holds no device id, so the fallback marker
        // comes back until one is set.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("NOTELEPHONY", activity.getTelephonyID());
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
        assertEquals("358240051111110", activity.getTelephonyID());

        assertTrue(activity.GetMemoryUsage() > 0);
        // The argument limits how many locales are joined; 0 gives an empty string.
        assertEquals("en_US", activity.getLanguages(3));
        assertEquals("", activity.getLanguages(0));

        // Game.connect marks only the given network type as connected: wifi reads 2, mobile reads
        // 1 and none (-1) reads 0.
        Game.connect(ConnectivityManager.TYPE_WIFI);
        assertEquals(2, activity.getReachability());
        Game.connect(ConnectivityManager.TYPE_MOBILE);
        assertEquals(1, activity.getReachability());
        Game.connect(-1);
        assertEquals(0, activity.getReachability());

        activity.setWifiEnabled(false);
        assertFalse(activity.isWifiEnabled());
        activity.setWifiEnabled(true);
        assertTrue(activity.isWifiEnabled());
        activity.setMobileDataEnabled(true);
        assertFalse(activity.isMobileDataEnabled());

        // With no accounts the array holds one empty string rather than being empty; an added
        // account of type com.google becomes both the list and the single address.
        assertArrayEquals(new String[] { "" }, activity.getAllGMailAddresses());
        assertEquals("", activity.getGMailAddress());
        shadowOf(AccountManager.get(app)).addAccount(new Account("racer@gmail.com", "com.google"));
        assertArrayEquals(new String[] { "racer@gmail.com" }, activity.getAllGMailAddresses());
        assertEquals("racer@gmail.com", activity.getGMailAddress());

        assertEquals("02:00:00:00:00:00", activity.getMacAddress());
        assertEquals("CSR Classics", activity.getApplicationName());
        assertEquals("1.0", activity.getApplicationVersion());
        assertEquals(1, activity.getApplicationVersionCode());
        assertEquals("com.nordemex.csrclassics", activity.getBundleIdentifier());
        assertEquals(Build.VERSION.RELEASE, activity.getDeviceOSVersion());
        assertEquals(Build.VERSION.CODENAME, activity.getDeviceOSCodename());
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), activity.getExternalStorageDirectory());
        assertEquals(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()), activity.isExternalStorageMounted());
        assertTrue(activity.getOSUpTime() >= 0);
        assertEquals("CSR Classics", activity.getStringForC("app_name"));
        // An unknown resource name comes back unchanged instead of failing.
        assertEquals("no_such_string", activity.getStringForC("no_such_string"));
        assertEquals("Google", activity.getApplicationPlatform());

        // Writes go to the SharedPreferences file named after LocalNotificationScheduler's class
        // name, which is where this check reads them.
        activity.updatePlayerPrefsBoolean("sound", true);
        assertTrue(app.getSharedPreferences(LocalNotificationScheduler.class.getName(), Context.MODE_PRIVATE)
                .getBoolean("sound", false));
    }

    /** Robolectric's activity service keeps no per-process memory figures: this one gives zeros. */
    @Implements(ActivityManager.class)
    public static class ProcessMemoryShadow extends ShadowActivityManager {
        /**
         * Returns one zero-filled MemoryInfo for each requested pid, so the result array lines up
         * with the pid array.
         */
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                result[i] = new Debug.MemoryInfo();
            }
            return result;
        }
    }

    @Test
    @Config(shadows = ProcessMemoryShadow.class)
    public void processMemoryReportsTheGamesProcess() {
        // Two processes are listed; only the one named after the game's package should appear in
        // the report, with its pid and the shadow's private dirty figure of 0.
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo("com.nordemex.csrclassics", 1234, null);
        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo("com.example.other", 99, null);
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(game);
        processes.add(other);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
        String report = activity.GetAllProcessMemoryUsage();
        assertTrue(report.startsWith("MemoryInfo.availMem "));
        assertTrue(report.contains("** MEMINFO in pid 1234 [com.nordemex.csrclassics] **\npidMemoryInfo.getTotalPrivateDirty(): 0\n"));
        assertFalse(report.contains("com.example.other"));
    }

    @Test
    public void platformKeysStayHidden() {
        CSRPlatform platform = CSRPlatform.Instance();
        assertEquals("placeholder-snan", platform.x());
        assertEquals("", platform.xx());
        assertEquals("", platform.yy("data", 1));
        for (int keyType : new int[] { 0, 3, 7 }) {
            try {
                platform.y("data", keyType);
                // AssertionError is an Error, not a RuntimeException, so it passes the catch below
                // and fails the test when the call returns normally.
                throw new AssertionError("y gave a result for key type " + keyType);
            } catch (RuntimeException expected) {
                // Each failure must carry a cause, so an exception thrown without one would not
                // pass.
                assertTrue(expected.getCause() != null);
            }
        }
    }

    @Test
    public void nativeLogLevelsReachAndroidLog() {
        // Each call should leave one entry under the tag, in call order, with levels ERROR down to
        // VERBOSE and ASSERT for the last.
        NativeLog.Error("Game", "e");
        NativeLog.Warning("Game", "w");
        NativeLog.Info("Game", "i");
        NativeLog.Debug("Game", "d");
        NativeLog.Verbose("Game", "v");
        NativeLog.WhatTheFuck("Game", "wtf");
        int[] levels = ShadowLog.getLogsForTag("Game").stream().mapToInt(item -> item.type).toArray();
        assertArrayEquals(new int[] { Log.ERROR, Log.WARN, Log.INFO, Log.DEBUG, Log.VERBOSE, Log.ASSERT }, levels);
    }

    @Test
    public void engineCallbacksReachTheNativeCaller() throws Exception {
        // After Initialise with 0 and before initCSFunctions, a call leaves no CSCaller log entry.
        CSCaller.Initialise(activity, 0);
        CSCaller.Call("AndroidSpecific:Ignored");
        assertTrue(Game.logs("CSCaller").isEmpty());

        // From here each call logs "Call(42)", then the name or function number, then its
        // arguments in list form.
        activity.initCSFunctions(42);
        CSCaller.Call("AndroidSpecific:Test", new Object[] { "a", 1 });
        new CSFunction(7).Call(Boolean.TRUE);
        new CSFunction(8).Call("x", "y");
        // The call from a worker thread is checked with waitFor, since it may be logged later than
        // the direct calls.
        Thread worker = new Thread(() -> CSCaller.Call("AndroidSpecific:FromWorker"));
        worker.start();
        worker.join();
        Game.waitFor(() -> Game.logs("CSCaller").contains("Call(42) AndroidSpecific:FromWorker"));
        // Calls made on the test thread keep their order at indexes 0 to 2.
        assertEquals("Call(42) AndroidSpecific:Test [a, 1]", Game.logs("CSCaller").get(0));
        assertEquals("Call(42) 7 [true]", Game.logs("CSCaller").get(1));
        assertEquals("Call(42) 8 [x, y]", Game.logs("CSCaller").get(2));
    }
}

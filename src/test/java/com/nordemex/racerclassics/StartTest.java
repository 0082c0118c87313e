/*
 * Runs the launcher activity under Robolectric and checks the engine's side through Game.logs
 * under tags such as UnityPlayer and CSCaller. The tests cover its lifecycle, the
 * storage-permission dialogs, system broadcasts, memory and configuration callbacks, fullscreen
 * mode and key handling. Permission tests set the activity's static requiredPermissions by
 * reflection. The @After method empties that list again, so a later Game.start does not meet the
 * permission dialog.
 */
package com.nordemex.racerclassics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.nordemex.csr_config.CSRConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The launcher activity starts, runs its lifecycle and answers the system. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void noPermissionsRequired() {
        ReflectionHelpers.setStaticField(ClassicsPlayerActivity.class, "requiredPermissions", new ArrayList<String>());
    }

    @Test
    public void launcherIntentRunsTheLifecycleWithTheEngine() {
        // The intent comes from the package manager's launcher lookup for the package, so the
        // manifest must declare this activity as its launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.nordemex.csrclassics");
        ActivityController<ClassicsPlayerActivity> controller =
                Robolectric.buildActivity(ClassicsPlayerActivity.class, launch).setup();
        ClassicsPlayerActivity activity = controller.get();
        // mIsRunning is static; it is true once setup has run and false again after destroy.
        assertTrue(ClassicsPlayerActivity.mIsRunning);
        assertEquals("CSR Classics", activity.getApplicationName());
        assertEquals("placeholder-snan", CSRConfig.getValue('S', 'N', 'A', 'N'));
        controller.pause().stop().destroy();
        assertFalse(ClassicsPlayerActivity.mIsRunning);
        // Destroy shows as "quit", and the first six UnityPlayer entries must come in exactly this
        // order.
        assertEquals(Arrays.asList("created", "start", "resume", "pause", "stop", "quit"),
                Game.logs("UnityPlayer").subList(0, 6));
    }

    @Test
    public void storagePermissionIsExplainedThenItsRefusalExplained() {
        ReflectionHelpers.setStaticField(ClassicsPlayerActivity.class, "requiredPermissions",
                Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        ClassicsPlayerActivity activity = Game.start();

        AlertDialog explain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("To play, the game needs access to\nstorage, to read and save the game data files.",
                shadowOf(explain).getMessage().toString());
        Game.click(explain, AlertDialog.BUTTON_POSITIVE);
        // The same request code 124 goes back in onRequestPermissionsResult, which is how the
        // denial below reaches the second dialog.
        assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);

        activity.onRequestPermissionsResult(124, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The game cannot run without access to\nstorage, to read and save the game data files.",
                shadowOf(denied).getMessage().toString());
        // The denial dialog's positive button opens this package's details settings and finishes
        // the activity.
        Game.click(denied, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.nordemex.csrclassics", settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingTheExplanationClosesTheGame() {
        ReflectionHelpers.setStaticField(ClassicsPlayerActivity.class, "requiredPermissions",
                Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        ClassicsPlayerActivity activity = Game.start();
        // Cancelling the explanation finishes the activity before any permission is requested.
        Game.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void screenBatteryAndMemoryEventsReachTheGame() {
        ActivityController<ClassicsPlayerActivity> game = Game.launch();
        ClassicsPlayerActivity activity = game.get();
        // Runs first so the game's callbacks are logged as Call(1).
        activity.initCSFunctions(1);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The screen receiver keeps static flags, so waiting on them shows the broadcasts arrived.
        Game.waitFor(() -> !CSRScreenReceiver.screenOn);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Game.waitFor(() -> CSRScreenReceiver.screenOn && CSRScreenReceiver.userPresent);

        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        Game.waitFor(() -> Game.logs("CSCaller").contains("Call(1) AndroidApplicationManager:OnLowBatteryWarningCallback"));
        // Three memory calls give exactly two low-memory callbacks, so one of these three does not
        // reach the game.
        activity.onLowMemory();
        activity.onTrimMemory(4);
        activity.onTrimMemory(15);
        assertEquals(2, Game.logs("CSCaller").stream()
                .filter("Call(1) AndroidApplicationManager:OnLowMemoryWarningCallback"::equals).count());

        // The host delivers a change of the system's language, which also counts as one of layout direction.
        Configuration japanese = new Configuration(activity.getResources().getConfiguration());
        japanese.setLocale(Locale.JAPAN);
        // Delivering the same configuration twice gives one locale callback, so a locale that has
        // not changed is not reported again.
        game.configurationChange(japanese);
        game.configurationChange(japanese);
        assertEquals(1, Game.logs("CSCaller").stream()
                .filter("Call(1) AndroidSpecific:KickBackOnLocaleChanged"::equals).count());
    }

    @Test
    public void fullscreenModeIsKeptAndKeysGoToTheEngine() {
        ClassicsPlayerActivity activity = Game.start();
        View decor = activity.getWindow().getDecorView();
        // The immersive flag shows up on the decor view only after a wait. A second Game.start
        // also reports fullscreen, so the setting carries over to a new start.
        activity.updateFullscreenMode(true);
        Game.waitFor(() -> (decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        assertTrue(activity.getFullscreenMode());
        assertTrue(Game.start().getFullscreenMode());

        activity.updateFullscreenMode(false);
        // Leaving fullscreen clears every system UI flag on the decor view, not only the immersive
        // one.
        Game.waitFor(() -> decor.getSystemUiVisibility() == 0);

        // The back key is consumed and passed to the engine as an injected KeyEvent; onBackPressed
        // then finishes the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(Game.logs("UnityPlayer").stream().anyMatch(m -> m.startsWith("injectEvent KeyEvent")));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

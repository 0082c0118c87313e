package com.nordemex.racerclassics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The launcher intent starts ClassicsPlayerActivity through onCreate, onStart and onResume. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherIntentStartsTheGame() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.nordemex.csrclassics");
        ActivityController<ClassicsPlayerActivity> controller =
                Robolectric.buildActivity(ClassicsPlayerActivity.class, launch).setup();
        ClassicsPlayerActivity activity = controller.get();
        assertTrue(ClassicsPlayerActivity.mIsRunning);
        assertEquals("CSR Classics", activity.getApplicationName());
        controller.pause().stop().destroy();
    }
}

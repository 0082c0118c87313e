/*
 * Exercises push registration and messages over GCM and ADM on a Robolectric device that has a
 * com.google.android.gsf package installed. The device token is read back through the activity. A
 * broadcast only records a service start with the shadow application. runStartedService therefore
 * takes the next recorded start, checks its class, builds the service and calls onHandleIntent
 * with that intent. Notifications are then read from the shadow NotificationManager by id: the GCM
 * path posts under 1 and the ADM path under 0.
 */
package com.nordemex.racerclassics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.android.gcm.GCMRegistrar;
import com.nordemex.csrclassics.ADMIntentService;
import com.nordemex.csrclassics.CSRAndroidDeviceMessagingHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push registration and messages through GCM and Amazon Device Messaging. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    private Application app;
    private ClassicsPlayerActivity activity;

    @Before
    public void startGameOnADeviceWithGoogleServices() {
        app = RuntimeEnvironment.getApplication();
        // Installed before the game starts; the GCM tests then find a GCMIntentService start
        // waiting from the game's own registration.
        PackageInfo gsf = new PackageInfo();
        gsf.packageName = "com.google.android.gsf";
        shadowOf(app.getPackageManager()).installPackage(gsf);
        // The static token is cleared so each test starts with no token.
        ClassicsPlayerActivity.mDeviceToken = "";
        activity = Game.start();
    }

    /** Runs the service that the last broadcast started, as Android would. */
    private void runStartedService(Class<? extends Service> type) {
        // Fails if the recorded start names another class. A service that is neither
        // GCMIntentService nor an ADM handler would throw ClassCastException in the cast below.
        Game.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Service service = Robolectric.buildService(type, intent).create().get();
        if (service instanceof GCMIntentService) {
            ((GCMIntentService) service).onHandleIntent(intent);
        } else {
            ((com.amazon.device.messaging.ADMMessageHandlerBase) service).onHandleIntent(intent);
        }
    }

    private Notification shown(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void gcmRegistrationGivesTheDeviceToken() {
        // The first recorded start is the registration the game asked for; its token must equal
        // the one GCMRegistrar stored.
        runStartedService(GCMIntentService.class);
        String token = activity._nativeNotificationGetDeviceToken();
        assertTrue(token.length() > 0);
        assertEquals(token, GCMRegistrar.getRegistrationId(app));

        // The next start keeps the stored registration.
        assertEquals(token, Game.start()._nativeNotificationGetDeviceToken());

        // An error extra on a registration broadcast takes the service's error path, which shows
        // only in the log.
        app.sendBroadcast(new Intent(GCMRegistrar.ACTION_REGISTRATION).putExtra("error", "ACCOUNT_MISSING"));
        runStartedService(GCMIntentService.class);
        assertTrue(Game.logs("ClassicsJava::").contains("Received error: ACCOUNT_MISSING"));
        // Unregistering logs the event and leaves the stored registration id empty.
        GCMRegistrar.unregister(app);
        runStartedService(GCMIntentService.class);
        assertTrue(Game.logs("ClassicsJava::").contains("Device unregistered"));
        assertEquals("", GCMRegistrar.getRegistrationId(app));

        // cleanup unregisters the GCM receiver, leaving GCMRegistrar.receiver null.
        activity.cleanup();
        assertNull(GCMRegistrar.receiver);
    }

    @Test
    public void gcmMessageShowsANotification() {
        runStartedService(GCMIntentService.class);
        // The text comes from the "CSR" extra, the title is the app's name, and the notification
        // cancels itself when tapped.
        app.sendBroadcast(new Intent(GCMRegistrar.ACTION_RECEIVE).putExtra("CSR", "Your rival set a new time"));
        runStartedService(GCMIntentService.class);
        Notification shown = shown(1);
        assertEquals("CSR Classics", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your rival set a new time", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((shown.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        // A message without text still posts, with no text.
        app.sendBroadcast(new Intent(GCMRegistrar.ACTION_RECEIVE));
        runStartedService(GCMIntentService.class);
        assertNull(shown(1).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void admRegistrationAndMessage() {
        // ADM has no registrar here, so the test calls the game's receiver itself, which records a
        // start of ADMIntentService.
        Intent registered = new Intent(ADMIntentService.ACTION_REGISTRATION).putExtra("registration_id", "adm-1");
        new ADMIntentService.Receiver().onReceive(app, registered);
        runStartedService(ADMIntentService.class);
        assertEquals("adm-1", activity._nativeNotificationGetDeviceToken());

        new ADMIntentService.Receiver().onReceive(app, new Intent(ADMIntentService.ACTION_RECEIVE).putExtra("CSR", "Gift waiting"));
        runStartedService(ADMIntentService.class);
        Notification shown = shown(0);
        assertEquals("CSR Classics", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Gift waiting", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // An "unregistered" extra makes the handler base call onUnregistered, which empties the
        // device token.
        new CSRAndroidDeviceMessagingHandler.Receiver().onReceive(app,
                new Intent(ADMIntentService.ACTION_REGISTRATION).putExtra("unregistered", "adm-1"));
        runStartedService(CSRAndroidDeviceMessagingHandler.class);
        assertEquals("", activity._nativeNotificationGetDeviceToken());
    }
}

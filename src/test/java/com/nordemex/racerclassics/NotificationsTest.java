/*
 * Exercises the game's local-notification calls against Robolectric's alarm and notification
 * shadows. Each test starts the game and schedules two notifications, which get numbers 0 and 1 in
 * the order added; scheduled() reads them back from the JSON listing as sorted type:body strings,
 * so storage order does not matter. Tests then cancel, remove, replace and update entries by
 * number, text or type, or fire a due alarm by handing its saved intent straight to the
 * notification service, and then follow the notification's tap and delete intents through their
 * receiver and service.
 */
package com.nordemex.racerclassics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Local notifications scheduled, changed, listed and shown. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private ClassicsPlayerActivity activity;

    @Before
    public void startGameWithTwoNotifications() {
        activity = Game.start();
        // Add returns the new entry's number, starting at 0; the other arguments are the type tag,
        // body, button text and group id, as the debug log below shows.
        assertEquals(0, activity._nativeNotificationAdd(3600, "race", "Your car is ready", "Race", 1));
        assertEquals(1, activity._nativeNotificationAdd(7200, "gift", "A gift awaits", "Open", 2));
    }

    private List<String> scheduled() throws JSONException {
        JSONArray list = new JSONObject(activity._nativeNotificationGetScheduledNotificationJSON()).getJSONArray("notifications");
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i);
            texts.add(entry.getString("notificationType") + ":" + entry.getString("bodyText"));
        }
        // Natural-order sorting makes comparisons independent of the order entries are stored in.
        texts.sort(null);
        return texts;
    }

    @Test
    public void addListCancelAndClear() throws JSONException {
        assertEquals(List.of("gift:A gift awaits", "race:Your car is ready"), scheduled());
        String log = activity._nativeNotificationGetScheduledNotificationDebugLog();
        assertTrue(log.contains("Number: 0, Fired: false, GroupID: 1\nTAGID: race\nMessage: Your car is ready\nButton: Race\n"));

        // Cancel returns 1 when an entry was removed and 0 once that number is gone.
        assertEquals(1, activity._nativeNotificationCancel(0));
        assertEquals(0, activity._nativeNotificationCancel(0));
        assertEquals(List.of("gift:A gift awaits"), scheduled());

        // Clearing empties the listing.
        assertEquals(1, activity._nativeNotificationClearAllNotifications());
        assertEquals(List.of(), scheduled());
    }

    @Test
    public void findMatchRemovesByTextOrId() throws JSONException {
        // FindMatchRemove matches body text, not the type tag, so "race" removes nothing; the ID
        // variant matches the tag.
        assertEquals(0, activity._nativeNotificationFindMatchRemove("race"));
        assertEquals(1, activity._nativeNotificationFindMatchRemove("Your car is ready"));
        assertEquals(1, activity._nativeNotificationFindMatchRemoveID("gift"));
        assertEquals(List.of(), scheduled());
    }

    @Test
    public void findMatchReplacesTextAndUpdatesEntries() throws JSONException {
        // Replacement is case-sensitive and touches only body text, so the race tag keeps its
        // lower-case a; both entries change and the call returns 2.
        assertEquals(2, activity._nativeNotificationFindMatchReplace("a", "A"));
        assertEquals(List.of("gift:A gift AwAits", "race:Your cAr is reAdy"), scheduled());

        // Update replaces the entry with the same id, and with no id the one with the same text.
        assertEquals(1, activity._nativeNotificationFindMatchUpdateID(60, "gift", "A present awaits", "Open", 2));
        // The gift entry now holds this text, so the update with an empty id matches it by text
        // and its tag becomes empty; the next call matches nothing and returns 0 but still adds an
        // entry, as the listing shows.
        assertEquals(1, activity._nativeNotificationFindMatchUpdate(60, "", "A present awaits", "Open", 2));
        assertEquals(0, activity._nativeNotificationFindMatchUpdate(60, "new", "Fresh race", "Go", 3));
        assertEquals(List.of(":A present awaits", "new:Fresh race", "race:Your cAr is reAdy"), scheduled());
    }

    @Test
    public void dueAlarmShowsTheNotification() throws Exception {
        activity._nativeNotificationClearAllNotifications();
        // A zero delay makes this the next scheduled alarm; its saved intent goes straight to the
        // notification service to stand for the alarm firing.
        activity._nativeNotificationAdd(0, "now", "Race day!", "Race", 4);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        Intent alarm = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(CSRNotificationManager$NotificationIntent.class, alarm).create().get().onHandleIntent(alarm);

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(3162);
        assertEquals("Race day!", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(activity.getResources().getIdentifier("notification_icon", "drawable", activity.getPackageName()),
                shown.getSmallIcon().getResId());
        // A fired entry leaves the JSON listing but stays in the debug log until it is dismissed,
        // as the checks below show.
        assertTrue(new JSONObject(activity._nativeNotificationGetScheduledNotificationJSON()).getJSONArray("notifications").length() == 0);

        // Tapping it brings the running game forward.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // The tap intent goes straight to CSRTaskSwitchIntent, which starts TaskSwitchActivity
        // from the application.
        new CSRTaskSwitchIntent().onReceive(activity, tap);
        assertEquals(CSRTaskSwitchIntent.TaskSwitchActivity.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // Dismissing it prunes the notifications that fired.
        assertTrue(activity._nativeNotificationGetScheduledNotificationDebugLog().contains("Fired: true"));
        Intent dismiss = shadowOf(shown.deleteIntent).getSavedIntent();
        // The delete service removes fired entries; with none left, the debug log is empty.
        Robolectric.buildService(CSRNotificationManager$DeleteIntent.class, dismiss).create().get().onHandleIntent(dismiss);
        assertEquals("", activity._nativeNotificationGetScheduledNotificationDebugLog());
    }

    @Test
    public void notifyShowsTheAppNameAndText() {
        // notify posts under id 1, with the app name as title and the text as big text.
        activity.notify("Come back and race");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals("CSR Classics", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back and race", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }
}

/*
 * Keeps a stored set of timed local notifications, sorts them into groups by group id, and shows
 * the due ones merged into one system notification. schedule, cancelMatching, removeFired and
 * cancelAll change the set and then call saveAndReschedule. saveAndReschedule writes the set and
 * the next number to shared preferences and sets one alarm for the earliest unfired time.
 * showNotification marks due entries fired, merges their text with the text already shown (kept
 * under CURRENT_NOTIFICATION), posts it and saves again. The set and the group list must stay in
 * step: an entry added to or removed from one is added to or removed from the other.
 */
package com.nordemex.racerclassics;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeMap;

import notifications.NotificationBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LocalNotificationScheduler {
    public final Context context;
    /**
     * Next schedule number to hand out. It is saved as NEXT_NUMBER, so numbers keep rising after a
     * restart.
     */
    public int nextNumber = 0;
    /**
     * ScheduledNotification defines no equals or hashCode, so the set holds entries by identity
     * and two entries with the same fields both stay.
     */
    public final HashSet<ScheduledNotification> notifications;
    /**
     * Holds the same entries as the set, split by groupId. regroup fills it from the set, and
     * schedule and removeFromGroup keep it in step.
     */
    public final ArrayList<NotificationGroup> groups;
    /**
     * Text that showNotification builds for the combined notification: the new lines in time
     * order, then the text shown before.
     */
    public StringBuilder pendingText = new StringBuilder("");
    public final SharedPreferences prefs;
    /**
     * Number of lines counted into the combined notification, restored from and saved to
     * NOTIFICATION_COUNT.
     */
    public int notificationCount = 0;

    /**
     * Restores the state that saveAndReschedule stored. An entry that fails to parse is dropped on
     * its own; a failure of the whole read only logs and keeps what was read so far.
     */
    public LocalNotificationScheduler(Context context) {
        this.context = context;
        this.nextNumber = 0;
        this.notifications = new HashSet<>();
        this.groups = new ArrayList<>();
        this.pendingText = new StringBuilder("");
        // The preferences file is named after this class, so every instance reads and writes the
        // same stored state.
        this.prefs = context.getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
        try {
            this.nextNumber = this.prefs.getInt("NEXT_NUMBER", 0);
            JSONArray stored = new JSONArray(this.prefs.getString("NOTIFICATIONS", "[]"));
            for (int i = 0; i < stored.length(); i++) {
                try {
                    this.notifications.add(new ScheduledNotification(stored.getJSONObject(i)));
                } catch (Exception e) {
                }
            }
            // groups is still empty here, so regroup builds it from scratch.
            regroup();
        } catch (Exception e) {
            Log.e("ClassicsJava::", "Caught unexpected exception " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * delaySeconds counts from now. Returns the new schedule number.
     */
    public final int schedule(int delaySeconds, String notificationType, String bodyText, String buttonText, int groupId) {
        // Numbers come from a counter, not from the set, so they stay unique even after entries
        // are removed.
        int number = this.nextNumber;
        this.nextNumber++;
        ScheduledNotification scheduledNotification = new ScheduledNotification();
        // The long multiply avoids int overflow. For example, a delay of 60 gives now plus 60000
        // ms, and a negative delay gives a time already past.
        scheduledNotification.time = (delaySeconds * 1000L) + System.currentTimeMillis();
        scheduledNotification.notificationType = notificationType;
        scheduledNotification.bodyText = bodyText;
        scheduledNotification.buttonText = buttonText;
        scheduledNotification.number = number;
        scheduledNotification.fired = false;
        scheduledNotification.groupId = groupId;
        this.notifications.add(scheduledNotification);
        // Adds the entry to the group with the same id, or appends a new group at the end; regroup
        // uses the same rule.
        if (this.groups != null) {
            int index = 0;
            while (true) {
                if (index >= this.groups.size()) {
                    NotificationGroup notificationGroup = new NotificationGroup();
                    notificationGroup.groupId = scheduledNotification.groupId;
                    // The offset is the same 3162 that showNotification uses as its posted
                    // notification id; for example, group 2 gets 3164.
                    notificationGroup.notificationId = scheduledNotification.groupId + 3162;
                    notificationGroup.notifications.add(scheduledNotification);
                    this.groups.add(notificationGroup);
                    break;
                } else if (this.groups.get(index).groupId == scheduledNotification.groupId) {
                    this.groups.get(index).notifications.add(scheduledNotification);
                    break;
                } else {
                    index++;
                }
            }
        } else {
            Log.e("ClassicsJava::", "mGroupedNotifications is null!!!");
        }
        // Stores the new entry and moves the alarm earlier if this entry is now the earliest
        // unfired one.
        saveAndReschedule();
        return number;
    }

    /**
     * Returns how many entries were scheduled before clearing.
     */
    public final int cancelAll() {
        int size = this.notifications.size();
        // With an empty set, saveAndReschedule stores an empty list and leaves the alarm
        // cancelled, because it finds no earliest time.
        if (size > 0) {
            this.notifications.clear();
            saveAndReschedule();
        }
        ((NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        this.groups.clear();
        this.pendingText.setLength(0);
        this.notificationCount = 0;
        // Clearing CURRENT_NOTIFICATION makes the next showNotification start its text afresh.
        final SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("CURRENT_NOTIFICATION", "");
        edit.putInt("NOTIFICATION_COUNT", 0);
        edit.commit();
        return size;
    }

    /**
     * Adds each entry to the group with its groupId and creates groups as needed. It appends
     * without checking what groups already holds, and it is only called on the empty list in the
     * constructor.
     */
    public final void regroup() throws Exception {
        boolean found;
        for (final ScheduledNotification scheduledNotification : this.notifications) {
            if (this.groups == null) {
                throw new Exception("mGroupedNotifications is null!!!");
            }
            int i = 0;
            while (true) {
                if (i < this.groups.size()) {
                    if (this.groups.get(i).groupId == scheduledNotification.groupId) {
                        this.groups.get(i).notifications.add(scheduledNotification);
                        found = true;
                        break;
                    }
                    ++i;
                } else {
                    found = false;
                    break;
                }
            }
            if (!found) {
                final NotificationGroup group = new NotificationGroup();
                group.groupId = scheduledNotification.groupId;
                group.notificationId = group.groupId + 3162;
                group.notifications.add(scheduledNotification);
                this.groups.add(group);
            }
        }
    }

    /**
     * Builds a readable listing of every entry, sorted by ascending number through mode 0 of
     * NotificationComparator. An empty set gives an empty string.
     */
    public final String describeAll() {
        String listing;
        ArrayList<ScheduledNotification> sorted = new ArrayList<>(this.notifications);
        Collections.sort(sorted, new NotificationComparator(0));
        String next = "";
        Iterator<ScheduledNotification> it = sorted.iterator();
        while (true) {
            // listing trails next by one pass, so when the iterator runs out, listing holds the
            // full text.
            listing = next;
            if (it.hasNext()) {
                ScheduledNotification scheduledNotification = it.next();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy 'at' h:mm a");
                // Times are formatted in UTC, not local time. For example, a time of 0 prints as
                // January 1, 1970 at 12:00 AM in an English locale.
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                next = listing + "Time: " + simpleDateFormat.format(scheduledNotification.time) + ", "
                        + "Number: " + scheduledNotification.number + ", "
                        + "Fired: " + scheduledNotification.fired + ", "
                        + "GroupID: " + scheduledNotification.groupId + "\n" + "TAGID: " + scheduledNotification.notificationType + "\n"
                        + "Message: " + scheduledNotification.bodyText + "\n"
                        + "Button: " + scheduledNotification.buttonText + "\n" + "\n";
            } else {
                return listing;
            }
        }
    }

    /**
     * Returns an object whose "notifications" array holds only unfired entries, in set iteration
     * order, which is not sorted.
     */
    public final String getScheduledJson() {
        Log.d("ClassicsJava::", "GetScheduledNotificationJSON");
        JSONObject json = new JSONObject();
        JSONArray unfired = new JSONArray();
        ArrayList<ScheduledNotification> copy = new ArrayList<>(this.notifications);
        try {
            Iterator<ScheduledNotification> it = copy.iterator();
            while (true) {
                if (it.hasNext()) {
                    ScheduledNotification scheduledNotification = it.next();
                    if (!scheduledNotification.fired) {
                        unfired.put(scheduledNotification.toJson());
                    }
                } else {
                    json.put("notifications", unfired);
                    Log.d("ClassicsJava::", "final json: " + json.toString());
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e("ClassicsJava::", "Caught unexpected exception " + ex.getMessage());
            ex.printStackTrace();
        }
        // If toJson throws before the array is added, the result is {}.
        return json.toString();
    }

    /**
     * Drops every fired entry from both the set and its group, then saves and reschedules if any
     * were dropped.
     */
    public final void removeFired() {
        int removed = 0;
        int groupIndex = -1;
        Iterator<ScheduledNotification> it = this.notifications.iterator();
        while (it.hasNext()) {
            ScheduledNotification scheduledNotification = it.next();
            if (scheduledNotification.fired) {
                // groupIndex keeps only the result of the last removal. It stays -1 when no entry
                // has fired.
                groupIndex = removeFromGroup(scheduledNotification);
                // Removing through the iterator lets entries be deleted while the HashSet is being
                // walked without a ConcurrentModificationException.
                it.remove();
                removed++;
            }
        }
        if (removed > 0) {
            saveAndReschedule();
        }
        if (groupIndex >= 0) {
            cancelNotification();
        }
    }

    /**
     * Removes every entry whose type (or body text) equals match and returns how many were
     * removed. With no match nothing is saved or cancelled.
     */
    public final int cancelMatching(String match, boolean byType) {
        int removed = 0;
        Iterator<ScheduledNotification> it = this.notifications.iterator();
        while (it.hasNext()) {
            ScheduledNotification scheduledNotification = it.next();
            // Match on the type when byType is set, otherwise on the body text
            if (byType && scheduledNotification.notificationType.equals(match) || !byType && scheduledNotification.bodyText.equals(match)) {
                removeFromGroup(scheduledNotification);
                it.remove();
                removed++;
            }
        }
        if (removed > 0) {
            saveAndReschedule();
            // Also clears the shown notification and its stored text.
            cancelNotification();
        }
        return removed;
    }

    /**
     * Finds the group that holds this exact object, compared by reference, and removes the object
     * there. Returns that group's position in groups, or -1 if no group holds it. An emptied group
     * stays in the list. In both cases the shown notification is cancelled and its stored text
     * reset.
     */
    public final int removeFromGroup(ScheduledNotification scheduledNotification) {
        int groupIndex = 0;
        for (NotificationGroup notificationGroup : this.groups) {
            Iterator<ScheduledNotification> it = notificationGroup.notifications.iterator();
            while (it.hasNext()) {
                if (it.next() == scheduledNotification) {
                    it.remove();
                    cancelNotification();
                    return groupIndex;
                }
            }
            groupIndex++;
        }
        cancelNotification();
        return -1;
    }

    /**
     * Writes NEXT_NUMBER and the entries, as a JSON array, to preferences, then replaces the
     * single pending alarm with one at the earliest unfired time.
     */
    public final void saveAndReschedule() {
        long alarmTime;
        try {
            final SharedPreferences.Editor edit = this.prefs.edit();
            edit.putInt("NEXT_NUMBER", this.nextNumber);
            long earliest = 0;
            final JSONArray stored = new JSONArray();
            final Iterator<ScheduledNotification> iterator = this.notifications.iterator();
            while (true) {
                // alarmTime copies earliest at the top of each pass, so after the last pass it
                // holds the final earliest value.
                alarmTime = earliest;
                if (iterator.hasNext()) {
                    final ScheduledNotification scheduledNotification = iterator.next();
                    // Only entries with a non-negative time are stored, but every entry still
                    // counts toward the alarm time.
                    if (scheduledNotification.time >= 0L) {
                        stored.put(scheduledNotification.toJson());
                    }
                    // earliest tracks the earliest unfired time so far, and 0 means none yet. A
                    // fired entry never replaces it. For example, unfired entries at 5000 and 3000
                    // plus a fired one at 1000 give 3000.
                    if (scheduledNotification.time >= earliest && earliest != 0L) {
                        earliest = alarmTime;
                    } else {
                        if (!scheduledNotification.fired) {
                            earliest = scheduledNotification.time;
                        } else {
                            earliest = alarmTime;
                        }
                    }
                } else {
                    break;
                }
            }
            edit.putString("NOTIFICATIONS", stored.toString());
            // commit writes synchronously, so the stored list is written before the alarm is
            // touched.
            edit.commit();
            final AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            // The request code is fixed, so the cancel below removes any alarm set earlier with an
            // equal intent. From API 31 on the intent must also say whether it is mutable.
            final PendingIntent service = PendingIntent.getService(this.context, 0, new Intent(this.context, CSRNotificationManager$NotificationIntent.class), (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(service);
            // With no unfired entry, alarmTime stays 0 and no alarm is set. AlarmManager.RTC does
            // not wake the device; the alarm goes off once the device is awake.
            if (alarmTime != 0L) {
                alarmManager.set(AlarmManager.RTC, alarmTime, service);
            }
        } catch (Exception ex) {
            Log.e("CSRNotificationManager", "Caught unexpected exception " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Marks due unfired entries as fired, adds their texts to the combined notification, posts it
     * under id 3162, then saves the set and resets the alarm.
     */
    public final void showNotification() {
        final Context context = this.context;
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Resources are looked up by name at run time, and a name that does not exist gives id 0.
        final String appName = context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
        final int iconId = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()));
        final long currentTimeMillis = System.currentTimeMillis();
        final SharedPreferences prefs = this.prefs;
        final String shownText = prefs.getString("CURRENT_NOTIFICATION", "");
        // pendingText is rebuilt on each call, while the count carries on from the stored
        // NOTIFICATION_COUNT.
        this.pendingText = new StringBuilder();
        this.notificationCount = prefs.getInt("NOTIFICATION_COUNT", 0);
        final NotificationBuilder builder = new NotificationBuilder(context);
        builder.notification.icon = iconId;
        // Before API 27, an oversized large icon is shrunk to fit the system size and keeps its
        // aspect ratio. For example, a 192×192 bitmap with a 128×128 limit gives scale 2/3 and a
        // 128×128 result.
        if (largeIcon != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            final Resources resources = builder.context.getResources();
            final int maxWidth = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            final int maxHeight = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
            if (largeIcon.getWidth() > maxWidth || largeIcon.getHeight() > maxHeight) {
                // Math.max(1, ...) stops a zero width or height from causing a division by zero.
                final double scale = Math.min((double) maxWidth / Math.max(1, largeIcon.getWidth()), (double) maxHeight / Math.max(1, largeIcon.getHeight()));
                largeIcon = Bitmap.createScaledBitmap(largeIcon, (int)Math.ceil(largeIcon.getWidth() * scale), (int)Math.ceil(largeIcon.getHeight() * scale), true);
            }
        }
        builder.largeIcon = largeIcon;
        // Before API 24, the app name is set as the title.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            builder.contentTitle = NotificationBuilder.limitCharSequenceLength(appName);
        }
        final Notification.BigTextStyle style = new Notification.BigTextStyle();
        for (int i = 0; i < this.groups.size(); ++i) {
            final NotificationGroup group = this.groups.get(i);
            // For each group, keeps the latest due time of each distinct body text, so a repeated
            // message appears once.
            final HashMap<String, Long> latest = new HashMap<String, Long>();
            for (final ScheduledNotification scheduledNotification : group.notifications) {
                final long time = scheduledNotification.time;
                final String bodyText = scheduledNotification.bodyText;
                // Only entries at or before now that have not fired count. Each is marked fired
                // here, so the next call skips it.
                if (time <= currentTimeMillis && !scheduledNotification.fired) {
                    scheduledNotification.fired = true;
                    if (!latest.containsKey(bodyText) || latest.get(bodyText) < scheduledNotification.time) {
                        latest.put(scheduledNotification.bodyText, scheduledNotification.time);
                    }
                }
            }
            if (!latest.isEmpty()) {
                // A TreeMap keyed on time yields the texts in ascending time order.
                final TreeMap<Long, String> byTime = new TreeMap<Long, String>();
                final Iterator<String> texts = latest.keySet().iterator();
                while (texts.hasNext()) {
                    final String text = texts.next();
                    long time = latest.get(text);
                    // Equal timestamps are shifted so every message keeps its own key
                    while (byTime.containsKey(time)) {
                        ++time;
                    }
                    byTime.put(time, text);
                }
                for (final Long time : byTime.keySet()) {
                    final String text = byTime.get(time);
                    // A text already contained in the shown text is not added again. The check is
                    // a substring test, so a text that is part of a longer shown line is also
                    // skipped.
                    if (!shownText.contains(text)) {
                        this.pendingText.append(text);
                        this.pendingText.append("\n");
                        ++this.notificationCount;
                    }
                }
            }
        }
        // If nothing was shown before, the trailing newline is cut; otherwise the earlier text
        // follows the new lines. For example, new texts A and B give "A\nB" when nothing was shown
        // and "A\nB\nC" when C was shown.
        if (shownText.isEmpty()) {
            if (this.pendingText.length() > 0) {
                this.pendingText.setLength(this.pendingText.length() - 1);
            }
        }
        else {
            this.pendingText.append(shownText);
        }
        style.bigText(NotificationBuilder.limitCharSequenceLength(this.pendingText.toString()));
        builder.setStyle(style);
        builder.notification.when = currentTimeMillis;
        builder.setWhen();
        builder.notification.defaults = Notification.DEFAULT_LIGHTS;
        builder.notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        // The count in parentheses and the first-line text are set only when more than one line
        // has been counted.
        if (this.notificationCount > 1) {
            builder.contentInfo = NotificationBuilder.limitCharSequenceLength("(" + this.notificationCount + ")");
            builder.contentText = NotificationBuilder.limitCharSequenceLength(this.pendingText.toString().split("\n")[0]);
        }
        final Intent intent = new Intent(context, CSRTaskSwitchIntent.class);
        int flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE;
        }
        else {
            flags = PendingIntent.FLAG_CANCEL_CURRENT;
        }
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same
        // component, so a tap uses the latest one.
        builder.contentIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        final Intent deleteIntent = new Intent(context, CSRNotificationManager$DeleteIntent.class);
        // Intent matching compares the action, so setting it makes this delete intent distinct
        // from other intents for that component.
        deleteIntent.setAction("3162");
        builder.notification.deleteIntent = PendingIntent.getService(context, 0, deleteIntent, flags);
        builder.contentText = NotificationBuilder.limitCharSequenceLength(this.pendingText.toString());
        final int colorId = context.getResources().getIdentifier("icon_color", "color", context.getPackageName());
        builder.color = context.getResources().getColor(colorId);
        final Notification notification = builder.build();
        // The text and count are stored before posting, so the next call can merge with, and skip,
        // what is now shown.
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putString("CURRENT_NOTIFICATION", this.pendingText.toString());
        edit.putInt("NOTIFICATION_COUNT", this.notificationCount);
        edit.commit();
        notificationManager.notify(3162, notification);
        // Saves the new fired flags and moves the alarm to the next unfired time.
        saveAndReschedule();
    }

    /**
     * Resets the text and count in memory and in storage, then removes every notification this app
     * has posted, so the next showNotification starts afresh.
     */
    public final void cancelNotification() {
        final NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.pendingText.setLength(0);
        this.notificationCount = 0;
        final SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("CURRENT_NOTIFICATION", "");
        edit.putInt("NOTIFICATION_COUNT", this.notificationCount);
        edit.commit();
        notificationManager.cancelAll();
    }
}

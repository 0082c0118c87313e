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

/**
 * Keeps scheduled notifications in SharedPreferences and sets one alarm for the earliest unfired
 * one. Due messages are folded into a single summary notification.
 */
public final class LocalNotificationScheduler {
    public final Context context;
    public int nextNumber = 0;
    /**
     * ScheduledNotification defines no equals or hashCode, so this set works by identity and
     * entries that look equal are all kept.
     */
    public final HashSet<ScheduledNotification> notifications;
    /**
     * Each notification is also listed in the one group with its groupId, so both collections must
     * be updated together.
     */
    public final ArrayList<NotificationGroup> groups;
    public StringBuilder pendingText = new StringBuilder("");
    public final SharedPreferences prefs;
    public int notificationCount = 0;

    public LocalNotificationScheduler(Context context) {
        this.context = context;
        this.nextNumber = 0;
        this.notifications = new HashSet<>();
        this.groups = new ArrayList<>();
        this.pendingText = new StringBuilder("");
        // The preferences file is named after this class, so every instance shares the same stored
        // state.
        this.prefs = context.getSharedPreferences(getClass().getName(), 0);
        try {
            // Restoring the counter keeps schedule numbers increasing across restarts.
            this.nextNumber = this.prefs.getInt("NEXT_NUMBER", 0);
            JSONArray jSONArray = new JSONArray(this.prefs.getString("NOTIFICATIONS", "[]"));
            jSONArray.toString();
            for (int i = 0; i < jSONArray.length(); i++) {
                // An entry missing any key is dropped silently instead of failing the whole load.
                try {
                    this.notifications.add(new ScheduledNotification(jSONArray.getJSONObject(i)));
                } catch (Exception e2) {
                }
            }
            regroup();
        } catch (Exception e3) {
            Log.e("ClassicsJava::", "Caught unexpected exception " + e3.getMessage());
            e3.printStackTrace();
        }
    }

    /**
     * i is a delay in seconds from now and i2 the group. Returns the new schedule number.
     */
    public final int schedule(int i, String str, String str2, String str3, int i2) {
        int i3 = this.nextNumber;
        this.nextNumber++;
        ScheduledNotification scheduledNotification = new ScheduledNotification();
        // The long multiply stops large delays from overflowing. As an int, anything above
        // 2,147,483 seconds (about 24.8 days) would wrap. A negative delay gives a time in the
        // past.
        scheduledNotification.time = (i * 1000L) + System.currentTimeMillis();
        scheduledNotification.notificationType = str;
        scheduledNotification.bodyText = str2;
        scheduledNotification.buttonText = str3;
        scheduledNotification.number = i3;
        scheduledNotification.fired = false;
        scheduledNotification.groupId = i2;
        this.notifications.add(scheduledNotification);
        if (this.groups != null) {
            int i4 = 0;
            // Appends to the first group with the same id, or adds a new group at the end.
            while (true) {
                if (i4 >= this.groups.size()) {
                    NotificationGroup notificationGroup = new NotificationGroup();
                    notificationGroup.groupId = scheduledNotification.groupId;
                    notificationGroup.notificationId = scheduledNotification.groupId + 3162;
                    notificationGroup.notifications.add(scheduledNotification);
                    this.groups.add(notificationGroup);
                    break;
                } else if (this.groups.get(i4).groupId == scheduledNotification.groupId) {
                    this.groups.get(i4).notifications.add(scheduledNotification);
                    break;
                } else {
                    i4++;
                }
            }
        } else {
            android.util.Log.e("ClassicsJava::", "mGroupedNotifications is null!!!");
        }
        saveAndReschedule();
        return i3;
    }

    /**
     * Returns how many were scheduled before clearing. The summary state and every shown
     * notification are wiped even when nothing was scheduled.
     */
    public final int cancelAll() {
        int size = this.notifications.size();
        if (size > 0) {
            this.notifications.clear();
            saveAndReschedule();
        }
        ((NotificationManager) this.context.getSystemService("notification")).cancelAll();
        this.groups.clear();
        this.pendingText.setLength(0);
        this.notificationCount = 0;
        final SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("CURRENT_NOTIFICATION", "");
        edit.putInt("NOTIFICATION_COUNT", 0);
        edit.commit();
        return size;
    }

    /**
     * Appends to groups without clearing them, so groups must start empty.
     */
    public final void regroup() throws Exception {
        boolean z;
        for (final ScheduledNotification scheduledNotification : this.notifications) {
            if (this.groups == null) {
                throw new Exception("mGroupedNotifications is null!!!");
            }
            final ArrayList<NotificationGroup> groups = this.groups;
            int i = 0;
            while (true) {
                if (i < groups.size()) {
                    if (groups.get(i).groupId == scheduledNotification.groupId) {
                        groups.get(i).notifications.add(scheduledNotification);
                        z = true;
                        break;
                    }
                    ++i;
                } else {
                    z = false;
                    break;
                }
            }
            if (!z) {
                final NotificationGroup group = new NotificationGroup();
                group.groupId = scheduledNotification.groupId;
                group.notificationId = group.groupId + 3162;
                group.notifications.add(scheduledNotification);
                groups.add(group);
            }
        }
    }

    /**
     * Debug listing sorted by schedule number, with times formatted in UTC.
     */
    public final String describeAll() {
        String str;
        ArrayList arrayList = new ArrayList(this.notifications);
        Collections.sort(arrayList, new NotificationComparator(0));
        String str2 = "";
        Iterator it = arrayList.iterator();
        while (true) {
            str = str2;
            if (it.hasNext()) {
                ScheduledNotification scheduledNotification = (ScheduledNotification) it.next();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMM d, yyyy 'at' h:mm a");
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                str2 = str + "Time: " + simpleDateFormat.format(Long.valueOf(scheduledNotification.time)) + ", ";
                String str3 = str2 + "Number: " + scheduledNotification.number + ", ";
                String str4 = str3 + "Fired: " + scheduledNotification.fired + ", ";
                str2 = (str4 + "GroupID: " + scheduledNotification.groupId + "\n") + "TAGID: " + scheduledNotification.notificationType + "\n";
                String str5 = str2 + "Message: " + scheduledNotification.bodyText + "\n";
                str2 = (str5 + "Button: " + scheduledNotification.buttonText + "\n") + "\n";
            } else {
                return str;
            }
        }
    }

    /**
     * Returns {"notifications":[...]} holding unfired entries only. If serialising fails part way,
     * the object comes back without that key.
     */
    public final String getScheduledJson() {
        String str;
        android.util.Log.d("ClassicsJava::", "GetScheduledNotificationJSON");
        JSONObject jSONObject = new JSONObject();
        JSONArray jSONArray = new JSONArray();
        ArrayList arrayList = new ArrayList(this.notifications);
        try {
            Iterator it = arrayList.iterator();
            while (true) {
                if (it.hasNext()) {
                    ScheduledNotification scheduledNotification = (ScheduledNotification) it.next();
                    if (!scheduledNotification.fired) {
                        jSONArray.put(scheduledNotification.toJson());
                    }
                } else {
                    jSONObject.put("notifications", jSONArray);
                    StringBuilder sb = new StringBuilder("final json: ");
                    str = jSONObject.toString();
                    sb.append(str);
                    android.util.Log.d("ClassicsJava::", sb.toString());
                    break;
                }
            }
        } catch (Exception ex) {
            android.util.Log.e("ClassicsJava::", new StringBuilder("Caught unexpected exception ").append(ex.getMessage()).toString());
            ex.printStackTrace();
        }
        return jSONObject.toString();
    }

    /**
     * Drops fired entries from the set and from their groups. Saves and re-arms the alarm only if
     * something was removed.
     */
    public final void removeFired() {
        int i = 0;
        int i2 = -1;
        Iterator it = this.notifications.iterator();
        while (it.hasNext()) {
            ScheduledNotification scheduledNotification = (ScheduledNotification) it.next();
            if (scheduledNotification.fired) {
                i2 = removeFromGroup(scheduledNotification);
                it.remove();
                i++;
            }
        }
        if (i > 0) {
            saveAndReschedule();
        }
        if (i2 >= 0) {
            int i3 = this.groups.get(i2).notificationId;
            cancelNotification();
        }
    }

    /**
     * Exact, case-sensitive match. Returns the number removed. Saving and clearing the summary
     * happen only when at least one entry matched.
     */
    public final int cancelMatching(String str, boolean z) {
        int i2 = 0;
        Iterator it = this.notifications.iterator();
        while (it.hasNext()) {
            ScheduledNotification scheduledNotification = (ScheduledNotification) it.next();
            // Match on the type when z is set, otherwise on the body text
            if (z && scheduledNotification.notificationType.equals(str) || !z && scheduledNotification.bodyText.equals(str)) {
                removeFromGroup(scheduledNotification);
                it.remove();
                i2++;
            }
        }
        if (i2 > 0) {
            saveAndReschedule();
            cancelNotification();
        }
        return i2;
    }

    /**
     * Removes by identity and returns the index of the group that held the entry, or -1. An
     * emptied group stays in the list. Every call also clears the shown summary.
     */
    public final int removeFromGroup(ScheduledNotification scheduledNotification) {
        int i = 0;
        for (NotificationGroup notificationGroup : this.groups) {
            Iterator<ScheduledNotification> it = notificationGroup.notifications.iterator();
            while (it.hasNext()) {
                if (it.next() == scheduledNotification) {
                    String str = scheduledNotification.bodyText;
                    it.remove();
                    cancelNotification();
                    return i;
                }
            }
            i++;
        }
        String str2 = scheduledNotification.bodyText;
        cancelNotification();
        return -1;
    }

    /**
     * Saves the counter and every entry with a non-negative time, then replaces the single alarm
     * with one at the earliest unfired time.
     */
    public final void saveAndReschedule() {
        long j;
        try {
            final SharedPreferences.Editor edit = this.prefs.edit();
            edit.putInt("NEXT_NUMBER", this.nextNumber);
            long j2 = 0;
            final JSONArray jSONArray = new JSONArray();
            final Iterator<ScheduledNotification> iterator = this.notifications.iterator();
            while (true) {
                j = j2;
                if (iterator.hasNext()) {
                    final ScheduledNotification scheduledNotification = (ScheduledNotification) iterator.next();
                    if (scheduledNotification.time >= 0L) {
                        jSONArray.put(scheduledNotification.toJson());
                    }
                    // j2 tracks the earliest unfired time so far, and 0 means none yet. A fired
                    // entry never replaces it. For example, unfired entries at 5000 and 3000 plus
                    // a fired one at 1000 give 3000.
                    if (scheduledNotification.time >= j2 && j2 != 0L) {
                        j2 = j;
                    } else {
                        if (!scheduledNotification.fired) {
                            j2 = scheduledNotification.time;
                        } else {
                            j2 = j;
                        }
                    }
                } else {
                    break;
                }
            }
            jSONArray.toString();
            edit.putString("NOTIFICATIONS", jSONArray.toString());
            edit.commit();
            final Context context = this.context;
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
            // The request code is fixed, so the cancel below removes any alarm set earlier with an
            // equal intent. The flag value differs from API 31 on.
            final PendingIntent service = PendingIntent.getService(context, 0, new Intent(context, (Class) CSRNotificationManager$NotificationIntent.class), (Build.VERSION.SDK_INT >= 31) ? 301989888 : 268435456);
            alarmManager.cancel(service);
            // With no unfired entry, only the cancel happens and no alarm is left.
            if (j != 0L) {
                System.currentTimeMillis();
                alarmManager.set(1, j, service);
            }
        } catch (Exception ex) {
            android.util.Log.e("CSRNotificationManager", "Caught unexpected exception " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Marks every due notification fired and adds the new due messages to the text already shown.
     * The result is reposted under one id, then saved and the alarm re-armed.
     */
    public final void showNotification() {
        final Context context = this.context;
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService("notification");
        final String string = context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
        final int identifier = context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName());
        Bitmap decodeResource = BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName()));
        final long currentTimeMillis = System.currentTimeMillis();
        this.groups.size();
        final SharedPreferences prefs = this.prefs;
        final String string2 = prefs.getString("CURRENT_NOTIFICATION", "");
        this.pendingText = new StringBuilder();
        this.notificationCount = prefs.getInt("NOTIFICATION_COUNT", 0);
        final NotificationBuilder builder = new NotificationBuilder(context);
        builder.notification.icon = identifier;
        // Below API 27 the large icon is scaled down to fit the compat maximum, keeping its aspect
        // ratio. For example, 512x256 with a 256x256 limit gives a factor of 0.5 and 256x128.
        // Math.max(1, ...) avoids dividing by zero.
        if (decodeResource != null && Build.VERSION.SDK_INT < 27) {
            final Resources resources = builder.context.getResources();
            final int dimensionPixelSize = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            final int dimensionPixelSize2 = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
            if (decodeResource.getWidth() > dimensionPixelSize || decodeResource.getHeight() > dimensionPixelSize2) {
                final double min = Math.min((double) dimensionPixelSize / Math.max(1, decodeResource.getWidth()), (double) dimensionPixelSize2 / Math.max(1, decodeResource.getHeight()));
                decodeResource = Bitmap.createScaledBitmap(decodeResource, (int)Math.ceil(decodeResource.getWidth() * min), (int)Math.ceil(decodeResource.getHeight() * min), true);
            }
        }
        builder.largeIcon = decodeResource;
        // The app name is set as the title only below API 24.
        if (Build.VERSION.SDK_INT < 24) {
            builder.contentTitle = NotificationBuilder.limitCharSequenceLength(string);
        }
        final Notification.BigTextStyle style = new Notification.BigTextStyle();
        long n = 0L;
        for (int i = 0; i < this.groups.size(); ++i) {
            final NotificationGroup group = this.groups.get(i);
            final HashMap<String, Long> hashMap = new HashMap<String, Long>();
            final int groupId = group.groupId;
            final ArrayList<ScheduledNotification> notifications = group.notifications;
            notifications.size();
            for (final ScheduledNotification scheduledNotification : notifications) {
                final long time = scheduledNotification.time;
                final String bodyText = scheduledNotification.bodyText;
                if (time <= currentTimeMillis && !scheduledNotification.fired) {
                    scheduledNotification.fired = true;
                    // Within a group, identical body texts collapse to one, keeping the latest
                    // time.
                    if (!hashMap.containsKey(bodyText) || hashMap.get(bodyText) < scheduledNotification.time) {
                        hashMap.put(scheduledNotification.bodyText, scheduledNotification.time);
                    }
                }
            }
            if (!hashMap.isEmpty()) {
                final TreeMap<Long, String> treeMap = new TreeMap<Long, String>();
                final Iterator<String> iterator2 = hashMap.keySet().iterator();
                long n2;
                long longValue;
                while (true) {
                    n2 = n;
                    if (!iterator2.hasNext()) {
                        break;
                    }
                    final String s = iterator2.next();
                    longValue = hashMap.get(s);
                    // Equal timestamps are shifted so every message keeps its own key
                    while (treeMap.containsKey(longValue)) {
                        ++longValue;
                    }
                    treeMap.put(longValue, s);
                    n = n2;
                    if (longValue > n2) {
                        n = longValue;
                    }
                }
                treeMap.size();
                final String s2 = (String) treeMap.lastEntry().getValue();
                // The TreeMap iterates in time order, so older messages come first. Text already
                // present anywhere in the shown summary, even inside a longer line, is not added
                // or counted again.
                for (final Long n3 : treeMap.keySet()) {
                    final String s3 = (String) treeMap.get(n3);
                    if (!string2.contains(s3)) {
                        this.pendingText.append(s3);
                        this.pendingText.append("\n");
                        ++this.notificationCount;
                    }
                }
                n = n2;
            }
        }
        // New lines go before the previous text. With no previous text, the trailing newline is
        // dropped. For example, previous "A" and new "B" give "B\nA".
        if (string2.toString().isEmpty()) {
            if (this.pendingText.length() > 0) {
                final StringBuilder pendingText = this.pendingText;
                pendingText.setLength(pendingText.length() - 1);
            }
        }
        else {
            this.pendingText.append(string2);
        }
        style.bigText(NotificationBuilder.limitCharSequenceLength(this.pendingText.toString()));
        builder.setStyle(style);
        builder.notification.when = currentTimeMillis;
        builder.setWhen();
        builder.notification.defaults = 4;
        final Notification q = builder.notification;
        q.flags |= 0x1;
        // With more than one message, the count is shown as "(n)".
        if (this.notificationCount > 1) {
            builder.contentInfo = NotificationBuilder.limitCharSequenceLength("(" + this.notificationCount + ")");
            builder.contentText = NotificationBuilder.limitCharSequenceLength(this.pendingText.toString().split("\n")[0]);
        }
        final Intent intent = new Intent(context, CSRTaskSwitchIntent.class);
        int n4;
        if (Build.VERSION.SDK_INT >= 31) {
            n4 = 301989888;
        }
        else {
            n4 = 268435456;
        }
        builder.contentIntent = PendingIntent.getBroadcast(context, 0, intent, n4);
        final Intent intent2 = new Intent(context, CSRNotificationManager$DeleteIntent.class);
        // Same value as the id the notification is posted under.
        intent2.setAction("3162");
        builder.notification.deleteIntent = PendingIntent.getService(context, 0, intent2, n4);
        builder.contentText = NotificationBuilder.limitCharSequenceLength(this.pendingText.toString());
        final int identifier2 = context.getResources().getIdentifier("icon_color", "color", context.getPackageName());
        builder.color = context.getResources().getColor(identifier2);
        final Notification notification = builder.build();
        final SharedPreferences.Editor edit = prefs.edit();
        // Stored so the next call adds to what is on screen instead of replacing it.
        edit.putString("CURRENT_NOTIFICATION", this.pendingText.toString());
        edit.putInt("NOTIFICATION_COUNT", this.notificationCount);
        edit.commit();
        notificationManager.notify(3162, notification);
        saveAndReschedule();
    }

    /**
     * Resets the running summary in memory and in preferences. Removes every notification this app
     * shows, not just the summary.
     */
    public final void cancelNotification() {
        final NotificationManager notificationManager = (NotificationManager) this.context.getSystemService("notification");
        this.pendingText.setLength(0);
        this.notificationCount = 0;
        final SharedPreferences.Editor edit = this.prefs.edit();
        edit.putString("CURRENT_NOTIFICATION", "");
        edit.putInt("NOTIFICATION_COUNT", this.notificationCount);
        edit.commit();
        notificationManager.cancelAll();
    }
}

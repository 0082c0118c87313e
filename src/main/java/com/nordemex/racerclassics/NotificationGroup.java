/*
 * Holds one group id, its notification id and its scheduled entries.
 */
package com.nordemex.racerclassics;

import java.util.ArrayList;

public final class NotificationGroup {
    public int groupId;
    public int notificationId;
    public final ArrayList<ScheduledNotification> notifications = new ArrayList<>();
}

/*
 * Compares objects for sorting using a mode fixed at construction. Mode 0 orders
 * ScheduledNotification entries by ascending number, mode 1 orders views by elevation, and any
 * other mode orders NotificationGroup entries. compare casts both arguments to the type its mode
 * expects, so the list being sorted must hold only that type.
 */
package com.nordemex.racerclassics;

import android.view.View;

import java.util.Comparator;

public final class NotificationComparator implements Comparator<Object> {
    public final int mode;

    public NotificationComparator(int mode) {
        this.mode = mode;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0:
                ScheduledNotification scheduledNotification = (ScheduledNotification) first;
                ScheduledNotification scheduledNotification2 = (ScheduledNotification) second;
                // For example, numbers 7 and 3 give 4, so 7 sorts after 3.
                return scheduledNotification.number - scheduledNotification2.number;
            case 1:
                // Views with the higher elevation sort first
                View view = (View) first;
                View view2 = (View) second;
                float z = view.getZ();
                float z2 = view2.getZ();
                if (z > z2) {
                    return -1;
                }
                return z < z2 ? 1 : 0;
            // Any other mode orders NotificationGroup entries by groupId, ascending.
            default:
                NotificationGroup entry = (NotificationGroup) first;
                NotificationGroup entry2 = (NotificationGroup) second;
                return entry.groupId - entry2.groupId;
        }
    }
}

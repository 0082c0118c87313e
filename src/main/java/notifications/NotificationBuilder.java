package notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Collects a notification's parts in plain fields and builds it with
 * android.app.Notification.Builder. The icon, time, defaults, flags and delete intent are set on
 * the notification field itself and carried into the built notification.
 */
public class NotificationBuilder {
    /** Longer texts are cut to this many characters. */
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    public final Context context;
    public final Notification notification = new Notification();
    public CharSequence contentTitle;
    public CharSequence contentText;
    public CharSequence contentInfo;
    public PendingIntent contentIntent;
    public Bitmap largeIcon;
    public int color;

    private Notification.Style style;
    private boolean showWhen;

    public NotificationBuilder(Context context) {
        this.context = context;
        notification.when = System.currentTimeMillis();
    }

    public static CharSequence limitCharSequenceLength(CharSequence text) {
        if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return text;
    }

    public void setStyle(Notification.Style style) {
        this.style = style;
    }

    /** Shows notification.when in the notification. */
    public void setWhen() {
        showWhen = true;
    }

    public void setAutoCancel() {
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
    }

    public Notification build() {
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(notification.icon)
                .setWhen(notification.when)
                .setShowWhen(showWhen)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setContentInfo(contentInfo)
                .setContentIntent(contentIntent)
                .setDeleteIntent(notification.deleteIntent)
                .setLargeIcon(largeIcon)
                .setColor(color)
                .setDefaults(notification.defaults)
                .setStyle(style);
        Notification built = builder.build();
        built.flags |= notification.flags;
        return built;
    }
}

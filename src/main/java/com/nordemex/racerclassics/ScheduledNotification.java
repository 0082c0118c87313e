/*
 * Holds one scheduled notification and converts it to and from JSON. The JSON constructor throws
 * JSONException when a key is missing or has the wrong type, and the scheduler's loader catches
 * that for each entry. The no-argument constructor leaves every field at its default for schedule
 * to fill.
 */
package com.nordemex.racerclassics;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScheduledNotification {
    public boolean fired;
    public int groupId;
    public String bodyText;
    public String buttonText;
    public String notificationType;
    public int number;
    public long time;

    public ScheduledNotification(JSONObject json) throws JSONException {
        this.time = json.getLong("time");
        this.notificationType = json.getString("notificationType");
        this.bodyText = json.getString("bodyText");
        this.buttonText = json.getString("buttonText");
        this.number = json.getInt("number");
        // The fired flag is stored under isFired, so toJson must keep the same key for stored
        // entries to load back.
        this.fired = json.getBoolean("isFired");
        this.groupId = json.getInt("groupId");
    }

    public final JSONObject toJson() throws JSONException {
        return new JSONObject().put("time", this.time).put("notificationType", this.notificationType).put("bodyText", this.bodyText).put("buttonText", this.buttonText).put("number", this.number).put("isFired", this.fired).put("groupId", this.groupId);
    }

    public ScheduledNotification() {
    }
}

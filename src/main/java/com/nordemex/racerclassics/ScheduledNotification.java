package com.nordemex.racerclassics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scheduled local notification, stored as JSON.
 */
public final class ScheduledNotification {
    public boolean fired;
    public int groupId;
    public String bodyText;
    public String buttonText;
    public String notificationType;
    public int number;
    public long time;

    /**
     * Every key must be present or JSONException is thrown. The key names must match toJson, where
     * fired is stored as "isFired".
     */
    public ScheduledNotification(JSONObject jSONObject) throws JSONException {
        this.time = jSONObject.getLong("time");
        this.notificationType = jSONObject.getString("notificationType");
        this.bodyText = jSONObject.getString("bodyText");
        this.buttonText = jSONObject.getString("buttonText");
        this.number = jSONObject.getInt("number");
        this.fired = jSONObject.getBoolean("isFired");
        this.groupId = jSONObject.getInt("groupId");
    }

    public final JSONObject toJson() throws JSONException {
        return new JSONObject().put("time", this.time).put("notificationType", this.notificationType).put("bodyText", this.bodyText).put("buttonText", this.buttonText).put("number", this.number).put("isFired", this.fired).put("groupId", this.groupId);
    }

    /**
     * Used by the scheduler, which sets every field itself.
     */
    public ScheduledNotification() {
    }
}

/*
 * The speaker's alarm as the settings screens edit it and as the speaker reports it (0D/0C): the
 * time, the volume, whether it is on, and the sound it plays. Passed between screens as an intent
 * extra, so it is Serializable.
 */
package com.lge.media.lgxboom.settings.alarmnsleep;

import java.io.Serializable;

public class AlarmInfo implements Serializable {
    public int hour;
    public int minute;
    public int volume;
    public boolean enabled;
    public int soundType;

    public AlarmInfo(int hour, int minute, int volume, boolean enabled, int soundType) {
        this.hour = hour;
        this.minute = minute;
        this.volume = volume;
        this.enabled = enabled;
        this.soundType = soundType;
    }
}

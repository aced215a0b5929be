package com.callelor.torrelia.event;

/**
 * Posted when a sound recording ends: the file, its length in ms and when it ended.
 */
public class AudioDoneEvent {
    private String path;
    private int duration;
    private long time;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setTime(long time) {
        this.time = time;
    }
}

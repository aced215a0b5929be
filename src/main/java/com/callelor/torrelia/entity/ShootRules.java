package com.callelor.torrelia.entity;

import java.io.Serializable;

/**
 * One shooting rule of a task: type photo, video or sound; direction 1 landscape, 2 portrait;
 * count the most files; duration in seconds; detail the help text.
 */
public class ShootRules implements Serializable {

    private String type;
    private int direction;
    private String scene;
    private int count;
    private int duration;
    private String detail;

    public String getType() {
        return type;
    }

    public int getDirection() {
        return direction;
    }

    public String getScene() {
        return scene;
    }

    public int getCount() {
        return count;
    }

    public int getDuration() {
        return duration;
    }

    public String getDetail() {
        return detail;
    }
}

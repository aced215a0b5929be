package com.callelor.torrelia.event;

/**
 * Posted when the draft of a task (by id) was saved again.
 */
public class TaskNotifyEvent {
    private int id;

    public TaskNotifyEvent(int taskId) {
        this.id = taskId;
    }

    public int getId() {
        return id;
    }
}

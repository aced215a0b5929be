package com.callelor.torrelia.entity;

import org.litepal.crud.LitePalSupport;

import java.io.Serializable;

/**
 * The task items of a task draft, sent as task_item_values. Stored through LitePal linked to its
 * TaskUploadQueue (column taskuploadqueue_id).
 */
public class TaskItemValues extends LitePalSupport implements Serializable {

    /** Gives LitePal the taskuploadqueue_id column; transient keeps the back link out of JSON. */
    private transient TaskUploadQueue taskUploadQueue;
}

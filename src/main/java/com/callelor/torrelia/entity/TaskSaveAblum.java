package com.callelor.torrelia.entity;

import org.litepal.crud.LitePalSupport;

import java.util.List;

/**
 * Records, per task (taskId, campaign), that its videos were copied to the phone album and the MD5s
 * of the copied files.
 */
public class TaskSaveAblum extends LitePalSupport {

    private int taskId;
    private int campaign;
    private boolean saveAblum;
    private List<String> saveFileMd5List;

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public void setCampaign(int campaign) {
        this.campaign = campaign;
    }

    public boolean isSaveAblum() {
        return saveAblum;
    }

    public void setSaveAblum(boolean saveAblum) {
        this.saveAblum = saveAblum;
    }

    public List<String> getSaveFileMd5List() {
        return saveFileMd5List;
    }

    public void setSaveFileMd5List(List<String> saveFileMd5List) {
        this.saveFileMd5List = saveFileMd5List;
    }
}

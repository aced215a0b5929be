/*
 * Stores a list of tasks awaiting upload as JSON in preferences through PrefsHelper. Each
 * operation reads the whole list, changes it in memory, and writes it back, so no copy is kept
 * between calls.
 */
package com.callelor.torrelia.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.callelor.torrelia.PrefsHelper;
import com.callelor.torrelia.entity.TaskUploadQueue;
import com.google.gson.reflect.TypeToken;
import com.alvolio.android.open.tool.JsonUtils;
import com.alvolio.android.open.tool.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class TaskUploadQueueHelper {
    private static final String TAG = "TaskUploadQueueHelper";
    /** 最大待上传任务数 */
    private static final int MAX_TASK_NUM = 50;
    private static TaskUploadQueueHelper mInstance;

    /**
     * Created on the first call and reused after that.
     */
    public static TaskUploadQueueHelper getInstance() {
        if (mInstance == null) {
            mInstance = new TaskUploadQueueHelper();
        }
        return mInstance;
    }

    public List<TaskUploadQueue> getUploadQueue(Context context) {
        String json = PrefsHelper.getTaskUploadQueue(context);
        // No stored data, null or empty, yields a new empty list instead of parsing.
        if (TextUtils.isEmpty(json)) {
            return new ArrayList<>();
        }
        return JsonUtils.fromJson(json, new TypeToken<List<TaskUploadQueue>>() {
        }.getType());
    }

    private void save(Context context, List<TaskUploadQueue> queues) {
        Log.d(TAG, "保存后，本地任务数量："+queues.size());
        PrefsHelper.setTaskUploadQueue(context, JsonUtils.toJson(queues));
    }

    public boolean uploadLater(Context context, TaskUploadQueue task) {
        List<TaskUploadQueue> queue = getUploadQueue(context);
        Log.d(TAG, "未保存时，本地任务数量："+queue.size());
        // The limit of 50 is checked before the duplicate is removed, so a full queue rejects even
        // a task that would only replace an entry.
        if (queue.size() >= MAX_TASK_NUM) {
            ToastUtils.showLong("超过最大保存数量，请先上传已保存的任务");
            return false;
        }
        // Removes the first entry with the same campaign id, then appends the new task, so a
        // re-queued task moves to the end.
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getCampaignId() == task.getCampaignId()) {
                queue.remove(i);
                break;
            }
        }
        queue.add(task);
        save(context, queue);
        return true;
    }

    public void remove(Context context, int taskId) {
        List<TaskUploadQueue> queue = getUploadQueue(context);
        if (queue == null || queue.size() <= 0) {
            return;
        }
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getCampaignId() == taskId) {
                queue.remove(i);
                break;
            }
        }
        // Writes the list back even when no entry matched.
        save(context, queue);
    }
}

/*
 * Renders a task's sample media as a grid item with a caption and an optional play icon. The
 * caption defaults to one scene label, which is replaced by another for MAINTENANCESUPERVISOR and
 * REPAIRMAN, with the role read from UserCache on each bind. Image items load the original URL and
 * may show a key-information caption instead; video items show the play icon and load the video
 * URL into the same image view.
 */
package com.callelor.torrelia.adapter;

import android.text.TextUtils;
import android.widget.ImageView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.Task;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alvolio.android.open.tool.ImageLoader;

public class TaskSamplePicAdapter extends BaseQuickAdapter<Task.TaskModel.PdtSplImages.TimeInfo, BaseViewHolder> {

    public TaskSamplePicAdapter() {
        super(R.layout.item_task_sample_pic);
    }

    @Override
    protected void convert(BaseViewHolder helper, Task.TaskModel.PdtSplImages.TimeInfo item) {
        String scene = "广告画面";
        // Roles other than the two cases keep the default label.
        switch (UserCache.role(mContext)) {
            case Role.MAINTENANCESUPERVISOR:
            case Role.REPAIRMAN:
                scene = "报修画面";
                break;
        }
        // A null or empty video URL makes the item an image.
        if(TextUtils.isEmpty(item.getVideoUrl())){
            ImageLoader.load(mContext, item.getOriginalUrl(), (ImageView) helper.getView(R.id.fiv));
            // Any non-zero value counts as key information, not only 1.
            if(item.getIsKeyInfo()!= 0){
                helper.setText(R.id.tv_is_key_info, "关键信息" );
            }else{
                helper.setText(R.id.tv_is_key_info, scene);
            }
            helper.setVisible(R.id.iv_play,false);
        }else{
            helper.setVisible(R.id.iv_play,true);
            helper.setImageResource(R.id.iv_play, R.drawable.ic_play_video);
            // The video URL goes to the same image view through ImageLoader, and the
            // key-information flag is not checked for video items.
            ImageLoader.load(mContext, item.getVideoUrl(), (ImageView) helper.getView(R.id.fiv));
            helper.setText(R.id.tv_is_key_info, scene);
        }
    }
}

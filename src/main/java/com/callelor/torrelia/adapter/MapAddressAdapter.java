/*
 * Lists task points with their location and a time line whose wording depends on the cached user
 * role. Tapping a row opens that role's detail screen and passes the whole TaskModel as the
 * "taskDetails" serializable extra.
 */
package com.callelor.torrelia.adapter;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.callelor.torrelia.R;
import com.callelor.torrelia.activity.MyFixDetailsActivity;
import com.callelor.torrelia.activity.MyTaskDetailsActivity;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.Task;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alvolio.android.open.tool.ActivityNavigator;

public class MapAddressAdapter extends BaseQuickAdapter<Task.TaskModel, BaseViewHolder> {

    public MapAddressAdapter() {
        super(R.layout.item_map_address);
    }

    @Override
    protected void convert(BaseViewHolder helper, final Task.TaskModel item) {
        helper.setText(R.id.tv_locate3, "点位位置:" + item.getLocate3());
        // The role is read from UserCache once per bind and captured by the click handler, so the
        // label and the target screen always agree.
        final int role = UserCache.role(mContext);
        // Roles other than the two repair roles keep this shooting-period line, built from the
        // task's start and end dates.
        String time = "拍摄时段:" + item.getStartDate() + "~" + item.getEndDate();
        switch (role) {
            case Role.MAINTENANCESUPERVISOR:
            case Role.REPAIRMAN:
                // Maintenance supervisors and repairmen see repair dates instead. If either end is
                // empty, only the label appears. Otherwise each value is cut at its first space,
                // so "x y" shows as "x".
                if (TextUtils.isEmpty(item.getTakeStart()) || TextUtils.isEmpty(item.getTakeEnd())) {
                    time = "维修日期:";
                } else {
                    time = "维修日期:" + item.getTakeStart().split(" ")[0] + "~" + item.getTakeEnd().split(" ")[0];
                }
                break;
        }
        helper.setText(R.id.tv_time,time);
        helper.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("taskDetails", item);
                // Same role split as the label: the two repair roles open MyFixDetailsActivity,
                // and every other role opens MyTaskDetailsActivity.
                switch (role) {
                    case Role.MAINTENANCESUPERVISOR:
                    case Role.REPAIRMAN:
                        ActivityNavigator.startActivity(mContext, MyFixDetailsActivity.class, bundle);
                        break;
                    default:
                        ActivityNavigator.startActivity(mContext, MyTaskDetailsActivity.class, bundle);
                        break;
                }
            }
        });
    }
}

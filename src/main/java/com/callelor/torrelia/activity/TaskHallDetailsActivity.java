/*
 * Takes the task from the intent and fills each detail row through setRow, so rows with empty
 * values are hidden, then fills the sample-image grid. Confirming the take button posts the
 * assignment. On code 1 it posts a TaskUpdateEvent to the EventBus and closes the screen; on any
 * other code it only shows the server's message. A loading indicator covers the request from start
 * to finish.
 */
package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.adapter.TaskSamplePicAdapter;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.Location;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.TaskHelper;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.Empty;
import com.callelor.torrelia.entity.Task;
import com.callelor.torrelia.entity.Task.TaskModel.PdtSplImages.TimeInfo;
import com.callelor.torrelia.event.TaskUpdateEvent;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.GeoUtil;
import com.alvolio.android.open.tool.NumberUtils;
import com.alvolio.android.open.tool.ToastUtils;
import com.alvolio.android.open.widget.CustomGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Details of a task-hall task (extra "taskDetails") and "我来拍": taking the task assigns it to
 * the current user (assignUrl with the user's own id as servant), after which it is listed under
 * my tasks as 待执行.
 */
public class TaskHallDetailsActivity extends BaseActivity {

    private Task.TaskModel task;
    private TaskSamplePicAdapter sampleAdapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_task_hall_details;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        // Null when the extra is missing; initData checks for that before reading any field.
        task = (Task.TaskModel) getIntent().getSerializableExtra("taskDetails");
        RecyclerView sampleView = contentView.findViewById(R.id.rv_task_sample_pic);
        // Three columns; scrolling is turned off on the layout manager, so the grid does not
        // scroll on its own.
        CustomGridLayoutManager manager = new CustomGridLayoutManager(mContext, 3);
        manager.setScrollEnabled(false);
        sampleView.setLayoutManager(manager);
        sampleAdapter = new TaskSamplePicAdapter();
        sampleView.setAdapter(sampleAdapter);
    }

    @Override
    public void initData() {
        // Finishing early means the rest of initData never reads a null task.
        if (task == null) {
            finish();
            return;
        }
        // Empty, "0" and "0.0" hide the price. Any other string is formatted to 2 places and
        // prefixed with the yuan sign, so "0.00" is still shown.
        if (TextUtils.isEmpty(task.getPrice())
                || "0".equalsIgnoreCase(task.getPrice())
                || "0.0".equalsIgnoreCase(task.getPrice())) {
            findViewById(R.id.tv_price).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tv_price)).setText("¥ " + NumberUtils.format(task.getPrice(), 2));
        }
        setRow(R.id.ll_campaign_name, R.id.tv_campaign_name, task.getCampaignName());
        setRow(R.id.ll_advertiser_name, R.id.tv_advertiser_name, task.getAdvertiserName());
        setRow(R.id.ll_brand_name, R.id.tv_brand_name, task.getBrandName());
        setRow(R.id.ll_task_type, R.id.tv_task_type, task.getAdType());
        setRow(R.id.ll_media_type, R.id.tv_media_type, task.getMediaCategory());
        setRow(R.id.ll_slot_no, R.id.tv_slot_no, task.getSlotNo());
        // Region name and location are joined with no separator, and a missing part becomes "", so
        // the row hides only when both are absent.
        String locate = TaskHelper.locate(task.getLocate1(), task.getLocate2(), task.getLocate3());
        setRow(R.id.ll_locate, R.id.tv_locate, (task.getRegionName() == null ? "" : task.getRegionName())
                + (locate == null ? "" : locate));
        // A zero coordinate on either side counts as unknown, so the row is hidden rather than
        // measured from 0,0.
        if (Location.longitude == 0 || Location.latitude == 0
                || task.getLongitude() == 0 || task.getLatitude() == 0) {
            setRow(R.id.ll_distance, R.id.tv_distance, null);
        } else {
            setRow(R.id.ll_distance, R.id.tv_distance, GeoUtil.formatDistance(Location.longitude,
                    Location.latitude, task.getLongitude(), task.getLatitude()));
        }
        // Random (随手拍) tasks have no shooting period.
        if ("Random".equals(task.getTaskType()) || TextUtils.isEmpty(task.getTakeStart())) {
            // A non-Random task with no start time is hidden as well.
            setRow(R.id.ll_take_date, R.id.tv_take_date, null);
        } else {
            // Shown as start~end, the two strings joined by a tilde.
            setRow(R.id.ll_take_date, R.id.tv_take_date, String.format("%s~%s", task.getTakeStart(), task.getTakeEnd()));
        }
        setRow(R.id.ll_end_date, R.id.tv_end_date, task.getEndDate());
        setRow(R.id.ll_number_of_executions, R.id.tv_number_of_executions,
                String.format("任务总数%s次，每人限制%s次", task.getMaxTaskNum(), task.getTimesPerTask()));
        // A count of 0 hides the row; any other count N is shown as 限定N个.
        setRow(R.id.ll_shoot_count, R.id.tv_shoot_count,
                task.getShootCount() == 0 ? null : "限定" + task.getShootCount() + "个");
        setRow(R.id.ll_task_memo, R.id.tv_task_memo, task.getTask_memo());

        List<Task.TaskModel.PdtSplImages> samples = task.getPdtSampleImages();
        // Each sample adds its TimeInfo as one grid item; with no samples the section title is
        // hidden too.
        if (samples != null && samples.size() > 0) {
            for (Task.TaskModel.PdtSplImages sample : samples) {
                sampleAdapter.addData(sample.getTimeInfo());
            }
        } else {
            findViewById(R.id.tv_sample_title).setVisibility(View.GONE);
        }
    }

    /** Hides the row when the value is empty. */
    private void setRow(int rowId, int textId, String value) {
        // Null and "" both hide the row. A non-empty value sets the row visible again, in case it
        // was hidden before.
        if (TextUtils.isEmpty(value)) {
            findViewById(rowId).setVisibility(View.GONE);
        } else {
            findViewById(rowId).setVisibility(View.VISIBLE);
            ((TextView) findViewById(textId)).setText(value);
        }
    }

    @Override
    public void initEvent() {
        sampleAdapter.setOnItemClickListener((adapter, view, position) -> {
            // Copies the adapter's items, so the player receives the whole list plus the tapped
            // position to start from.
            ArrayList<TimeInfo> images = new ArrayList<>(sampleAdapter.getData());
            PlayerADActivity.startActivity(mContext, images, position);
        });
        // Asks for confirmation first; the null negative listener just dismisses the dialog.
        findViewById(R.id.btn_let_me_take).setOnClickListener(v -> new AlertDialog.Builder(mContext)
                .setMessage("确定领取该任务吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialog, which) -> takeTask())
                .show());
    }

    private void takeTask() {
        // Tagged with this screen's context so OkGo can cancel it by tag. servant_id is the
        // logged-in user's id, so the task is assigned to whoever takes it.
        OkGo.<AMBaseDto<Empty>>post(Constants.assignUrl)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("slot_id", task.getId())
                .params("servant_type", "Servant")
                .params("servant_id", UserCache.user(mContext).getUser_id())
                .execute(new NewsCallback<AMBaseDto<Empty>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<Empty>, ? extends Request> request) {
                        super.onStart(request);
                        showLoading();
                    }

                    @Override
                    public void onSuccess(Response<AMBaseDto<Empty>> response) {
                        ToastUtils.showShort(response.body().msg);
                        // The message toast is shown in every case, so a refused assignment keeps
                        // the screen open and shows the server's reason.
                        if (response.body().code == 1) {
                            EventBus.getDefault().post(new TaskUpdateEvent());
                            ActivityNavigator.finishActivity(mContext);
                        }
                    }

                    @Override
                    public void onError(Response<AMBaseDto<Empty>> response) {
                        super.onError(response);
                        // Falls back to a fixed message when the response carries no exception.
                        ToastUtils.showShort(response.getException() == null
                                ? "领取失败" : response.getException().getMessage());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // OkGo calls onFinish after both success and error, so the indicator is
                        // dismissed either way.
                        dismissLoading();
                    }
                });
    }
}

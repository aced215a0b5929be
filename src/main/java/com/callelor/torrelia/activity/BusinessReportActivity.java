/*
 * Shows a business report as three tables for a chosen date range and reloads it from the server
 * on demand. initData sets a default range from the date helper and posts the first load. After
 * that, the title-bar popup or a swipe gesture triggers loadReport, which sends startDate and
 * endDate and passes a successful body to showReport. Dates picked in DateSelectActivity arrive as
 * a DateEvent over EventBus and are forwarded to the popup, so the registration in initView must
 * be matched by the unregister in onDestroy. Every successful response clears and rebuilds each
 * table from scratch.
 */
package com.callelor.torrelia.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.BusinessReport;
import com.callelor.torrelia.event.DateEvent;
import com.callelor.torrelia.widget.BusinessReportScreeningPopup;
import com.callelor.torrelia.widget.TitleBar;
import com.lzy.okgo.OkGo;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.DateRange;
import com.alvolio.android.open.tool.DateUtils2;
import com.alvolio.android.open.tool.DensityUtils;
import com.alvolio.android.open.tool.NumberUtils;
import com.alvolio.android.open.tool.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessReportActivity extends BaseActivity {

    /**
     * Passed to the range helper so the default dates come out in the same yyyy-MM-dd shape that
     * the date picker produces.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private TableLayout taskStatusAnalysisTable;
    private TableLayout taskStatusRatioTable;
    private TableLayout taskTimeLengthTable;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView screenTimeView;

    /**
     * Current filter bounds, sent with every request. They stay empty until initData fills them
     * with the default range, and are replaced each time the popup reports a new selection.
     */
    private String startDate = "";
    private String endDate = "";

    private BusinessReportScreeningPopup datePopup;

    @Override
    public int getLayoutId() {
        return R.layout.activity_business_report;
    }

    @Override
    public void initView(Bundle savedInstanceState, View self) {
        swipeRefreshLayout = self.findViewById(R.id.swipe_refresh_layout);
        screenTimeView = self.findViewById(R.id.tv_screen_time);
        taskStatusAnalysisTable = self.findViewById(R.id.tl_task_status_analysis);
        taskStatusRatioTable = self.findViewById(R.id.tl_task_status_ratio);
        taskTimeLengthTable = self.findViewById(R.id.tl_task_time_length);
        // Registered here so onDateEvent can receive picked dates while the popup is open;
        // onDestroy undoes this.
        EventBus.getDefault().register(this);
    }

    @Override
    public void initEvent() {
        TitleBar titleBar = findViewById(R.id.title_bar);
        // Tapping the title bar opens the range popup. Pull-to-refresh reloads with the current
        // range unchanged.
        titleBar.setOnTitleBarClickListener(this::showDatePopup);
        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);
    }

    private void showDatePopup() {
        // The popup is built on the first tap and then reused, so its listener stays in place
        // across openings. onDateEvent relies on this field staying null until then.
        if (datePopup == null) {
            datePopup = new BusinessReportScreeningPopup(mContext);
            datePopup.setSelectListener(this::onDateRangeSelected);
        }
        datePopup.showAsDropDown(findViewById(R.id.title_bar));
    }

    private void onDateRangeSelected(String range, String start, String end) {
        startDate = start;
        endDate = end;
        screenTimeView.setText(String.format("筛选时间段：%s 至 %s", start, end));
        // A load started from code does not show the spinner by itself, unlike a swipe, so it is
        // turned on here and turned off in onFinish.
        swipeRefreshLayout.setRefreshing(true);
        loadReport();
    }

    private void onRefresh() {
        loadReport();
    }

    @Override
    public void initData() {
        String[] range = DateUtils2.getDateRange(DateRange.DateSpan.YEAR, dateFormat);
        startDate = range[0];
        endDate = range[1];
        screenTimeView.setText(String.format("筛选时间段：%s 至 %s", startDate, endDate));
        // Posting defers the first load until the refresh layout is attached and laid out, so the
        // spinner started in startRefresh is actually shown.
        swipeRefreshLayout.post(this::startRefresh);
    }

    private void startRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        loadReport();
    }

    private void loadReport() {
        // Both dates are packed into one JSON string and sent as the single range query parameter,
        // shaped like {"start_date":...,"end_date":...}. The catch only prints the stack trace and
        // the request still goes out.
        JSONObject json = new JSONObject();
        try {
            json.put("start_date", startDate);
            json.put("end_date", endDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The request is tagged with the activity context and carries the user's token from
        // UserCache in the auth-token header.
        OkGo
                .<AMBaseDto<BusinessReport>>get(Constants.finaceUrl)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("range", json.toString())
                .execute(new NewsCallback<AMBaseDto<BusinessReport>>() {
                    @Override
                    public void onStart(com.lzy.okgo.request.base.Request<AMBaseDto<BusinessReport>, ? extends com.lzy.okgo.request.base.Request> req) {
                        super.onStart(req);
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<BusinessReport>> resp) {
                        AMBaseDto<BusinessReport> dto = resp.body();
                        // A code of 1 marks success. Any other code shows the server's msg and
                        // leaves the tables as they were.
                        if(dto.code == 1){
                            BusinessReport data = dto.data;
                            showReport(data);
                        }else{
                            ToastUtils.showLong(dto.msg);
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<BusinessReport>> resp) {
                        super.onError(resp);
                        // A failed request shows only the exception message; the tables keep their
                        // previous content.
                        ToastUtils.showLong(resp.getException().getMessage());
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        // Runs after both success and error, so the spinner started by any of the
                        // three load triggers is stopped here.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Fills all three tables. The status and ratio tables share the Task type: counts come from
     * task and percentages from taskTypeRatio.
     */
    private void showReport(BusinessReport report) {
        showTaskStatus(report.task);
        showTaskStatusRatio(report.taskTypeRatio);
        showTaskTimeLength(report.takeTime);
    }

    private void showTaskStatus(BusinessReport.Task task) {
        // Cleared before the null check, so a response missing any of the four groups leaves this
        // table empty instead of showing the previous range's numbers.
        taskStatusAnalysisTable.removeAllViews();
        if (task == null || task.random == null || task.rush == null || task.assign == null || task.subtotal == null) {
            return;
        }

        // Every data row lists its columns in the order assign, rush, random, subtotal, and that
        // order must stay aligned with these headers.
        String[] headRow = {"任务状态", "指派", "抢拍", "随手拍", "合计"};
        // Counts are formatted with zero decimals.
        String[] row1 = {"已完成", NumberUtils.format(task.assign.complete, 0), NumberUtils.format(task.rush.complete, 0), NumberUtils.format(task.random.complete, 0), NumberUtils.format(task.subtotal.complete, 0)};
        String[] row2 = {"流程中", NumberUtils.format(task.assign.inprogress, 0), NumberUtils.format(task.rush.inprogress, 0), NumberUtils.format(task.random.inprogress, 0), NumberUtils.format(task.subtotal.inprogress, 0)};
        String[] row3 = {"未按要求完成", NumberUtils.format(task.assign.incomplete, 0), NumberUtils.format(task.rush.incomplete, 0), NumberUtils.format(task.random.incomplete, 0), NumberUtils.format(task.subtotal.incomplete, 0)};
        String[] row4 = {"主动放弃", NumberUtils.format(task.assign.discard, 0), NumberUtils.format(task.rush.discard, 0), NumberUtils.format(task.random.discard, 0), NumberUtils.format(task.subtotal.discard, 0)};
        String[] row5 = {"合计", NumberUtils.format(task.assign.total, 0), NumberUtils.format(task.rush.total, 0), NumberUtils.format(task.random.total, 0), NumberUtils.format(task.subtotal.total, 0)};

        List<String[]> tableData = new ArrayList<>(6);
        tableData.add(headRow);
        tableData.add(row1);
        tableData.add(row2);
        tableData.add(row3);
        tableData.add(row4);
        tableData.add(row5);

        // Each of the 6 rows becomes a TableRow of 5 single-line, 40dp-high cells. That makes 30
        // TextViews, all created anew on each load.
        for (int i = 0; i < tableData.size(); i++) {
            TableRow row = new TableRow(mContext);
            row.setOrientation(LinearLayout.VERTICAL);
            String[] rowData = tableData.get(i);
            for (String aRowData : rowData) {
                TextView textView = new TextView(mContext);
                textView.setText(aRowData);
                textView.setGravity(Gravity.CENTER);
                textView.setMaxLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(textView, new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dip2px(mContext, 40)));
            }
            taskStatusAnalysisTable.addView(row);
        }
    }

    private void showTaskStatusRatio(BusinessReport.Task task) {
        taskStatusRatioTable.removeAllViews();
        if (task == null || task.random == null || task.rush == null || task.assign == null || task.subtotal == null) {
            return;
        }

        String[] headRow = {"任务状态", "指派", "抢拍", "随手拍", "合计"};
        // Ratios get two decimals and a literal percent sign with no scaling, so each value is
        // shown as the server sent it.
        String[] row1 = {"已完成", NumberUtils.format(task.assign.complete, 2) + "%",
                NumberUtils.format(task.rush.complete, 2) + "%", NumberUtils.format(task.random.complete, 2) + "%", NumberUtils.format(task.subtotal.complete, 2) + "%"};
        String[] row2 = {"流程中", NumberUtils.format(task.assign.inprogress, 2) + "%",
                NumberUtils.format(task.rush.inprogress, 2) + "%", NumberUtils.format(task.random.inprogress, 2) + "%", NumberUtils.format(task.subtotal.inprogress, 2) + "%"};
        String[] row3 = {"未按要求完成", NumberUtils.format(task.assign.incomplete, 2) + "%",
                NumberUtils.format(task.rush.incomplete, 2) + "%", NumberUtils.format(task.random.incomplete, 2) + "%", NumberUtils.format(task.subtotal.incomplete, 2) + "%"};
        String[] row4 = {"主动放弃", NumberUtils.format(task.assign.discard, 2) + "%",
                NumberUtils.format(task.rush.discard, 2) + "%", NumberUtils.format(task.random.discard, 2) + "%", NumberUtils.format(task.subtotal.discard, 2) + "%"};
        String[] row5 = {"合计", NumberUtils.format(task.assign.total, 2) + "%", NumberUtils.format(task.rush.total, 2) + "%", NumberUtils.format(task.random.total, 2) + "%", NumberUtils.format(task.subtotal.total, 2) + "%"};

        List<String[]> tableData = new ArrayList<>(6);
        tableData.add(headRow);
        tableData.add(row1);
        tableData.add(row2);
        tableData.add(row3);
        tableData.add(row4);
        tableData.add(row5);

        for (int i = 0; i < tableData.size(); i++) {
            TableRow row = new TableRow(mContext);
            row.setOrientation(LinearLayout.VERTICAL);
            String[] rowData = tableData.get(i);
            for (String aRowData : rowData) {
                TextView textView = new TextView(mContext);
                textView.setText(aRowData);
                textView.setGravity(Gravity.CENTER);
                textView.setMaxLines(1);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(textView, new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dip2px(mContext, 40)));
            }
            taskStatusRatioTable.addView(row);
        }
    }

    private void showTaskTimeLength(BusinessReport.TakeTime takeTime) {
        taskTimeLengthTable.removeAllViews();
        if (takeTime == null || takeTime.random == null || takeTime.rush == null || takeTime.assign == null || takeTime.subtotal == null) {
            return;
        }

        String[] headRow = {"执行用时", "指派", "抢拍", "随手拍", "合计"};
        // These labels contain a line break, which is why cells in this table allow two lines and
        // are 48dp high instead of 40dp.
        String[] row1 = {"任务执行时长\n（小时）", NumberUtils.format(takeTime.assign.taskTimeLength, 2),
                NumberUtils.format(takeTime.rush.taskTimeLength, 2), NumberUtils.format(takeTime.random.taskTimeLength, 2), NumberUtils.format(takeTime.subtotal.taskTimeLength, 2)};
        String[] row2 = {"每任务平均时长\n（小时）", NumberUtils.format(takeTime.assign.avgTaskTimeLength, 2),
                NumberUtils.format(takeTime.rush.avgTaskTimeLength, 2), NumberUtils.format(takeTime.random.avgTaskTimeLength, 2), NumberUtils.format(takeTime.subtotal.avgTaskTimeLength, 2)};

        List<String[]> tableData = new ArrayList<>(3);
        tableData.add(headRow);
        tableData.add(row1);
        tableData.add(row2);

        // 3 rows of 5 cells gives 15 TextViews, rebuilt on each load.
        for (int i = 0; i < tableData.size(); i++) {
            TableRow row = new TableRow(mContext);
            row.setOrientation(LinearLayout.VERTICAL);
            String[] rowData = tableData.get(i);
            for (String aRowData : rowData) {
                TextView textView = new TextView(mContext);
                textView.setText(aRowData);
                textView.setGravity(Gravity.CENTER);
                textView.setMaxLines(2);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(textView, new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DensityUtils.dip2px(mContext, 48)));
            }
            taskTimeLengthTable.addView(row);
        }
    }

    /**
     * Delivered on the main thread because the popup updates views. Events that arrive before the
     * popup has been created are dropped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDateEvent(DateEvent event) {
        if (datePopup != null) {
            datePopup.applyPickedDate(event.date);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super so no further events reach this activity once teardown starts.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

/*
 * Shows a business report filter popup with the same six date-range chips and custom start and end
 * fields. It works out the range only when confirm is pressed and hands it to a
 * ScreeningSelectListener, instead of keeping parameters. Chip taps only move the selection and
 * show or hide the custom date row, and DateUtils2.getDateRange supplies the preset ranges as
 * yyyy-MM-dd strings. The host must route dates picked in DateSelectActivity back through
 * applyPickedDate, which fills the field that pendingDateTarget names.
 */
package com.callelor.torrelia.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.activity.DateSelectActivity;
import com.callelor.torrelia.entity.TaskScreeningItem;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.DateRange.DateSpan;
import com.alvolio.android.open.tool.DateUtils2;
import com.alvolio.android.open.tool.ToastUtils;
import com.alvolio.android.open.widget.CustomGridLayoutManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @describe : 业务报表 筛选
 */
public class BusinessReportScreeningPopup extends PopupWindow {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private Context mContext;
    private View mView;

    private ReportScreeningAdapter reportAdapter;

    private LinearLayout customDateLayout;
    private TextView startDateView, endDateView;
    /**
     * 0x11 targets the start field and 0x12 the end field; the initial 0 matches neither, so
     * applyPickedDate does nothing until a field has been tapped.
     */
    private int pendingDateTarget;

    private ScreeningSelectListener selectListener;

    /**
     * Receives the chosen range after the popup closes. startTime and endTime are yyyy-MM-dd
     * strings, and submitSelection passes name as an empty string.
     */
    public interface ScreeningSelectListener {
        void onSelect(String name, String startTime, String endTime);
    }

    /**
     * Must be set before confirm is pressed; without a listener, confirm does nothing and the
     * popup stays open.
     */
    public void setSelectListener(ScreeningSelectListener listener) {
        this.selectListener = listener;
    }

    public BusinessReportScreeningPopup(Context context) {
        mContext = context;

        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new BitmapDrawable());

        mView = LayoutInflater.from(mContext).inflate(R.layout.pop_business_report_screening, null);
        setContentView(mView);

        initView();
        initEvent();
    }

    private void initView() {
        RecyclerView recyclerView = mView.findViewById(R.id.recycler_view_time);
        CustomGridLayoutManager layoutManager = new CustomGridLayoutManager(mContext, 4);
        layoutManager.setScrollEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        reportAdapter = new ReportScreeningAdapter();
        recyclerView.setAdapter(reportAdapter);

        // Only 今天 starts selected, so confirming without touching a chip sends today as both start
        // and end.
        reportAdapter.addData(new TaskScreeningItem("今天", true));
        reportAdapter.addData(new TaskScreeningItem("本周"));
        reportAdapter.addData(new TaskScreeningItem("本月"));
        reportAdapter.addData(new TaskScreeningItem("本季"));
        reportAdapter.addData(new TaskScreeningItem("本年"));
        reportAdapter.addData(new TaskScreeningItem("自定义"));

        customDateLayout = mView.findViewById(R.id.ll_custom_date);
        startDateView = mView.findViewById(R.id.tv_start_date);
        endDateView = mView.findViewById(R.id.tv_end_date);
    }

    private void initEvent() {
        mView.findViewById(R.id.view_empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingDateTarget = 0x11;
                // The cast requires the popup to have been created with an Activity context.
                ActivityNavigator.startActivity((Activity) mContext, DateSelectActivity.class);
            }
        });

        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingDateTarget = 0x12;
                ActivityNavigator.startActivity((Activity) mContext, DateSelectActivity.class);
            }
        });

        mView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mView.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the tap is ignored: there is no validation and no dismissal.
                if (selectListener != null) {
                    submitSelection();
                }
            }
        });
    }

    /**
     * Reads the selected chip at the moment of confirm and turns it into a start (date) and an end
     * (custom). For presets, index 0 of the getDateRange result is the start and index 1 the end;
     * for 自定义, the text of the two fields is used after the checks. A failed check shows a toast
     * and returns with the popup still open and no callback made.
     */
    private void submitSelection() {
        // If no chip is selected, both stay empty and the listener receives two empty strings.
        String date = "";
        String custom = "";
        for (TaskScreeningItem item : reportAdapter.getData()) {
            if (item.isSelect()) {
                switch (item.getName()) {
                    case "今天":
                        date = DateUtils2.getDateRange(DateSpan.DAY, dateFormat)[0];
                        custom = date;
                        break;
                    case "本周": {
                        String[] range = DateUtils2.getDateRange(DateSpan.WEEK, dateFormat);
                        date = range[0];
                        custom = range[1];
                        break;
                    }
                    case "本月": {
                        String[] range = DateUtils2.getDateRange(DateSpan.MONTY, dateFormat);
                        date = range[0];
                        custom = range[1];
                        break;
                    }
                    case "本季": {
                        String[] range = DateUtils2.getDateRange(DateSpan.QUARTER, dateFormat);
                        date = range[0];
                        custom = range[1];
                        break;
                    }
                    case "本年": {
                        String[] range = DateUtils2.getDateRange(DateSpan.YEAR, dateFormat);
                        date = range[0];
                        custom = range[1];
                        break;
                    }
                    case "自定义":
                        if (TextUtils.isEmpty(startDateView.getText().toString())) {
                            ToastUtils.showShort("请选择开始时间");
                            return;
                        }
                        if (TextUtils.isEmpty(endDateView.getText().toString())) {
                            ToastUtils.showShort("请选择结束时间");
                            return;
                        }
                        date = startDateView.getText().toString();
                        custom = endDateView.getText().toString();

                        Date start = DateUtils2.parseDate(date);
                        Date end = DateUtils2.parseDate(custom);
                        // Equal dates pass, so a single-day custom range is accepted.
                        if (start.getTime() > end.getTime()) {
                            ToastUtils.showShort("开始时间不能大于结束时间");
                            return;
                        }
                        break;
                }
            }
        }
        // Dismissing first means the listener runs with the popup already closed.
        dismiss();
        selectListener.onSelect("", date, custom);
    }

    /**
     * 把选中的日期填入发起选择的开始或结束日期
     */
    public void applyPickedDate(String date) {
        // Only the visible field changes. Its text is read on the next confirm, so a date can be
        // picked before or after tapping 自定义.
        if (pendingDateTarget == 0x11) {
            startDateView.setText(date);
        }
        if (pendingDateTarget == 0x12) {
            endDateView.setText(date);
        }
    }

    /**
     * Tapping a chip makes it the only selected one and shows the custom date row only for 自定义.
     * INVISIBLE keeps the row's space, so the popup does not resize.
     */
    private class ReportScreeningAdapter extends BaseQuickAdapter<TaskScreeningItem, BaseViewHolder> {

        public ReportScreeningAdapter() {
            super(R.layout.item_task_screening);
        }

        @Override
        protected void convert(BaseViewHolder helper, final TaskScreeningItem item) {
            final TextView textView = (TextView) helper.itemView;
            textView.setText(item.getName());
            helper.itemView.setSelected(item.isSelect());

            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.isSelect()) {
                        // The loop variable shadows the tapped item; after the loop, item refers
                        // to the tapped chip again.
                        for (TaskScreeningItem item : getData()) {
                            item.setSelect(false);
                        }
                        item.setSelect(true);
                        notifyDataSetChanged();
                    }

                    if (item.getName().equals("自定义")) {
                        customDateLayout.setVisibility(View.VISIBLE);
                    } else {
                        customDateLayout.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }
}

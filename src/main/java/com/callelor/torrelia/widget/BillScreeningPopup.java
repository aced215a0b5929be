/*
 * Shows a bill filter popup in which a grid of chips picks a date range (today, week, month,
 * quarter, year or a custom span) and a spinner picks a payer company loaded from the server.
 * Tapping a chip rebuilds filterParams with start_date and end_date strings in yyyy-MM-dd form,
 * using the date helpers at the bottom. For a custom span, the host opens DateSelectActivity from
 * the start or end field and must later pass the picked date to applyPickedDate, which writes the
 * field that pendingDateTarget names. After the popup closes, callers read getFilterParams and
 * getSelectedPayerId; cancel and a tap on the empty area set the params to null, and confirm keeps
 * them.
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
import com.callelor.torrelia.adapter.SpinnerItemAdapter;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.callelor.torrelia.entity.PayCompany;
import com.callelor.torrelia.entity.TaskScreeningItem;
import com.callelor.torrelia.util.Logger;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.DateUtils2;
import com.alvolio.android.open.tool.ToastUtils;
import com.alvolio.android.open.widget.CustomGridLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.angmarch.views.NiceSpinner;
import org.angmarch.views.OnSpinnerItemSelectedListener;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe : 账单 筛选
 */
public class BillScreeningPopup extends PopupWindow implements View.OnClickListener {

    /**
     * Formats each computed Date down to its day, so the hour, minute and second left by the
     * helpers below never reach filterParams.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private Context mContext;

    private View mView;

    private LinearLayout customDateLayout;
    private TextView startDateView, endDateView;
    /**
     * 0x11 means the next picked date belongs to the start field and 0x12 to the end field; the
     * initial 0 matches neither, so applyPickedDate ignores any date that arrives before either
     * field is tapped.
     */
    private int pendingDateTarget;

    private NiceSpinner payerSpinner;
    /**
     * Spinner labels. Index 0 is 全部, followed by the non-empty company names, so positions here do
     * not line up with payerCompanies when a company name is empty.
     */
    private ArrayList<String> payerNames = new ArrayList<>();
    private ArrayList<PayCompany> payerCompanies = new ArrayList<>();
    /**
     * Set by the spinner listener by matching the chosen label against company names; it stays 0
     * until the list loads and the user picks a company.
     */
    private int selectedPayerId = 0; // 0 = 全部

    /**
     * Starts empty, so although 今天 is shown selected, no dates are present until a chip is tapped
     * or a date is applied. It holds null after cancel or a tap on the empty area.
     */
    private JSONObject filterParams = new JSONObject();

    public BillScreeningPopup(Context context) {
        mContext = context;

        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new BitmapDrawable());

        mView = LayoutInflater.from(mContext).inflate(R.layout.pop_bill_screening, null);
        setContentView(mView);

        // initView must run before initEvent, because initEvent attaches listeners to the date
        // fields that initView looks up.
        initView();
        initEvent();
        initData();
    }

    private void initView() {
        RecyclerView recyclerView = mView.findViewById(R.id.recycler_view_time);
        // Four columns with scrolling off lay the six chips out as two rows inside the popup.
        CustomGridLayoutManager layoutManager = new CustomGridLayoutManager(mContext, 4);
        layoutManager.setScrollEnabled(false);
        recyclerView.setLayoutManager(layoutManager);

        TaskScreeningAdapter taskScreeningAdapter = new TaskScreeningAdapter();
        recyclerView.setAdapter(taskScreeningAdapter);

        // This is the display order. Only 今天 starts selected, and the chip handler switches on
        // these exact labels, so renaming one also means changing that switch.
        taskScreeningAdapter.addData(new TaskScreeningItem("今天", true));
        taskScreeningAdapter.addData(new TaskScreeningItem("本周"));
        taskScreeningAdapter.addData(new TaskScreeningItem("本月"));
        taskScreeningAdapter.addData(new TaskScreeningItem("本季"));
        taskScreeningAdapter.addData(new TaskScreeningItem("本年"));
        taskScreeningAdapter.addData(new TaskScreeningItem("自定义"));

        customDateLayout = mView.findViewById(R.id.ll_custom_date);
        startDateView = mView.findViewById(R.id.tv_start_date);
        endDateView = mView.findViewById(R.id.tv_end_date);

        payerSpinner = mView.findViewById(R.id.nsPayerNameList);
    }

    private void initEvent() {
        mView.findViewById(R.id.btn_cancel).setOnClickListener(this);
        mView.findViewById(R.id.btn_confirm).setOnClickListener(this);
        mView.findViewById(R.id.view_empty).setOnClickListener(this);

        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembers which field asked, so applyPickedDate can route the result. The cast
                // requires the popup to have been built with an Activity context.
                pendingDateTarget = 0x11;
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

        // Load payer company list
        loadPayers();
    }

    /**
     * Fetches the payer list with the cached auth token. On a response with code 1 and a non-empty
     * list, it rebuilds the labels and the company list and installs the spinner adapter and
     * selection listener. On any other response, or on an error, payerNames holds only 全部 and the
     * spinner gets no adapter from here.
     */
    private void loadPayers() {
        payerNames.clear();
        // Resets the labels before the request, so 全部 sits at position 0 even while the response
        // is pending.
        payerNames.add("全部");

        com.lzy.okgo.OkGo.<AMBaseDto<List<PayCompany>>>get(Constants.payerlist)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .execute(new NewsCallback<AMBaseDto<List<PayCompany>>>() {
                    @Override
                    public void onStart(com.lzy.okgo.request.base.Request<AMBaseDto<List<PayCompany>>, ? extends com.lzy.okgo.request.base.Request> request) {
                        super.onStart(request);
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<List<PayCompany>>> response) {
                        if (response.body().code == 1) {
                            List<PayCompany> companies = response.body().data;
                            if (companies != null && companies.size() > 0) {
                                // Cleared again because both lists are rebuilt from scratch on
                                // each successful load.
                                payerNames.clear();
                                payerNames.add("全部");
                                payerCompanies.clear();
                                payerCompanies.addAll(companies);
                                for (PayCompany pc : companies) {
                                    // A company with an empty name is kept in payerCompanies but
                                    // gets no spinner label, so it can never be selected.
                                    if (!TextUtils.isEmpty(pc.getCompany())) {
                                        payerNames.add(pc.getCompany());
                                    }
                                }
                                SpinnerItemAdapter adapter = new SpinnerItemAdapter(
                                        mContext, R.layout.item_spinner, payerNames,
                                        mContext.getResources());
                                payerSpinner.setAdapter(adapter);
                                payerSpinner.setOnSpinnerItemSelectedListener(
                                        new OnSpinnerItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(NiceSpinner parent, View view, int position, long id) {
                                                // Matching is by label text, ignoring case, not by
                                                // position. With two companies of the same name the
                                                // loop keeps going, so the last match's id wins; if
                                                // nothing matches, selectedPayerId keeps its
                                                // previous value.
                                                String selected = payerSpinner.getSelectedItem().toString();
                                                if (selected.equalsIgnoreCase("全部")) {
                                                    selectedPayerId = 0;
                                                } else {
                                                    for (PayCompany pc : payerCompanies) {
                                                        if (selected.equalsIgnoreCase(pc.getCompany())) {
                                                            selectedPayerId = pc.getId();
                                                        }
                                                    }
                                                }
                                            }
                                        });
                            }
                        }
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<List<PayCompany>>> response) {
                        super.onError(response);
                    }
                });
    }

    private void initData() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Null tells a caller that reads getFilterParams after dismissal that no filter
                // was applied; confirm leaves the current params in place.
                filterParams = null;
                dismiss();
                break;
            case R.id.btn_confirm:
                dismiss();
                break;
            case R.id.view_empty:
                filterParams = null;
                dismiss();
                break;
        }
    }

    /**
     * 把选中的日期填入发起选择的开始或结束日期
     */
    public void applyPickedDate(String date) {
        // Called by the host with the date returned from DateSelectActivity; the string goes
        // unchanged into the field and into filterParams. Only the key for its own side changes:
        // after 本月, picking a start date sets start_date to that date while end_date stays the
        // month's last day.
        if (pendingDateTarget == 0x11) {
            startDateView.setText(date);
            try { filterParams.put("start_date", date); } catch (JSONException e) { e.printStackTrace(); }
        }
        if (pendingDateTarget == 0x12) {
            endDateView.setText(date);
            try { filterParams.put("end_date", date); } catch (JSONException e) { e.printStackTrace(); }
        }
    }

    /**
     * Binds each chip as a plain TextView whose selected state follows the item's flag. Tapping a
     * chip makes it the only selected one and recomputes filterParams for it.
     */
    private class TaskScreeningAdapter extends BaseQuickAdapter<TaskScreeningItem, BaseViewHolder> {

        public TaskScreeningAdapter() {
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
                    // A fresh object on every tap drops the keys of the previously chosen range,
                    // including custom dates set through applyPickedDate.
                    filterParams = new JSONObject();

                    if (!item.isSelect()) {
                        // The loop variable shadows the tapped item. After the loop, item again
                        // refers to the tapped chip, so only that one is marked selected.
                        for (TaskScreeningItem item : getData()) {
                            item.setSelect(false);
                        }
                        item.setSelect(true);
                        // Rebinding every chip is what clears the selected look from the
                        // previously chosen one.
                        notifyDataSetChanged();
                    }

                    if (item.getName().equals("自定义")) {
                        customDateLayout.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the space of the custom date row, so
                        // the popup height does not change when switching chips.
                        customDateLayout.setVisibility(View.INVISIBLE);
                    }

                    try {
                        switch (item.getName()) {
                            case "今天":
                                // Today's range is a single day: start and end are both today's
                                // date.
                                filterParams.put("start_date", dateFormat.format(BillScreeningPopup.getTodayStart()));
                                filterParams.put("end_date", dateFormat.format(BillScreeningPopup.getTodayStart()));
                                break;
                            case "本周":
                                filterParams.put("start_date", dateFormat.format(BillScreeningPopup.getThisWeekStart()));
                                filterParams.put("end_date", dateFormat.format(BillScreeningPopup.getThisWeekEnd()));
                                break;
                            case "本月":
                                filterParams.put("start_date", dateFormat.format(BillScreeningPopup.getThisMonthStart()));
                                filterParams.put("end_date", dateFormat.format(BillScreeningPopup.getThisMonthEnd()));
                                break;
                            case "本季":
                                filterParams.put("start_date", dateFormat.format(getThisQuarterStart()));
                                filterParams.put("end_date", dateFormat.format(getThisQuarterEnd()));
                                break;
                            case "本年":
                                filterParams.put("start_date", dateFormat.format(getThisYearStart()));
                                filterParams.put("end_date", dateFormat.format(getThisYearEnd()));
                                break;
                            case "自定义":
                                // 自定义 validates here and then puts the picked dates into filterParams.
                                // Each failed check returns before the log line.
                                if (TextUtils.isEmpty(startDateView.getText().toString())) {
                                    ToastUtils.showShort("请选择开始时间");
                                    return;
                                }
                                if (TextUtils.isEmpty(endDateView.getText().toString())) {
                                    ToastUtils.showShort("请选择结束时间");
                                    return;
                                }

                                String[] s = {startDateView.getText().toString(), endDateView.getText().toString()};
                                Date start = DateUtils2.parseDate(s[0]);
                                Date end = DateUtils2.parseDate(s[1]);
                                // Equal dates pass, so a one-day custom range is allowed. A failed
                                // check leaves filterParams empty after the reset above.
                                if (start.getTime() > end.getTime()) {
                                    ToastUtils.showShort("开始时间不能大于结束时间");
                                    return;
                                }
                                filterParams.put("start_date", s[0]);
                                filterParams.put("end_date", s[1]);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Logger.log("time", filterParams.toString());


                }
            });

        }
    }

    /**
     * Returns today at 00:00:00.000 in the default time zone.
     */
    public static Date getTodayStart() {
        Calendar calendar = Calendar.getInstance();
        //set hour 0
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * With Monday as the first day, setting DAY_OF_WEEK to MONDAY stays inside the current
     * Monday-to-Sunday week. On a Thursday it goes back three days, and on a Sunday it goes back
     * six days, not forward one.
     */
    public static Date getThisWeekStart() {
        Calendar calendar = Calendar.getInstance();
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        // The time is zeroed first, then the day moves to Monday. The week is taken to start on
        // Monday whatever the default locale's first day of the week.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return calendar.getTime();
    }


    /**
     * Adds six days to the week's Monday at 00:00, giving Sunday at 00:00. Adding on DAY_OF_WEEK
     * steps whole days and rolls across month and year ends.
     */
    public static Date getThisWeekEnd() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getThisWeekStart());
        calendar.add(Calendar.DAY_OF_WEEK, 6);
        return calendar.getTime();
    }


    /**
     * Keeps the current year and month, sets the time to 00:00:00 and moves to day 1.
     */
    public static Date getThisMonthStart() {
        Calendar cal = Calendar.getInstance();
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }


    /**
     * getActualMaximum gives the month's real length, for example 28 or 29 for February and 30 for
     * April. The result is 23:00 on that day.
     */
    public static Date getThisMonthEnd() {
        Calendar cal = Calendar.getInstance();
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 23);

        return cal.getTime();
    }

    /**
     * Maps the 1-based month to the first month of its quarter. For example, month 8 falls in
     * 7..9, so MONTH becomes 6, which Calendar counts from 0 as July, and the day becomes 1. The
     * time of day is left as it is now, and the date format drops it.
     */
    public Date getThisQuarterStart() {
        Calendar cal = Calendar.getInstance();
        int currentMonth = cal.get(Calendar.MONTH) + 1;
        try {
            if (currentMonth >= 1 && currentMonth <= 3)
                cal.set(Calendar.MONTH, 0);
            else if (currentMonth >= 4 && currentMonth <= 6)
                cal.set(Calendar.MONTH, 3);
            else if (currentMonth >= 7 && currentMonth <= 9)
                cal.set(Calendar.MONTH, 6);
            else if (currentMonth >= 10 && currentMonth <= 12)
                cal.set(Calendar.MONTH, 9);
            cal.set(Calendar.DATE, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cal.getTime();
    }


    /**
     * Maps the month to the last month of its quarter and a fixed last day: month 5 (May) gives
     * MONTH 5, which is June, with day 30.
     */
    public Date getThisQuarterEnd() {
        Calendar cal = Calendar.getInstance();
        int currentMonth = cal.get(Calendar.MONTH) + 1;
        try {
            if (currentMonth >= 1 && currentMonth <= 3) {
                cal.set(Calendar.MONTH, 2);
                cal.set(Calendar.DATE, 31);
            } else if (currentMonth >= 4 && currentMonth <= 6) {
                cal.set(Calendar.MONTH, 5);
                cal.set(Calendar.DATE, 30);
            } else if (currentMonth >= 7 && currentMonth <= 9) {
                cal.set(Calendar.MONTH, 8);
                cal.set(Calendar.DATE, 30);
            } else if (currentMonth >= 10 && currentMonth <= 12) {
                cal.set(Calendar.MONTH, 11);
                cal.set(Calendar.DATE, 31);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return cal.getTime();
    }

    /**
     * Sets the time to 00:00:00 and the day of year to 1, giving January 1 of the current year.
     */
    public Date getThisYearStart() {
        Calendar cal = Calendar.getInstance();
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
        cal.set(Calendar.DAY_OF_YEAR, cal.getActualMinimum(Calendar.DAY_OF_YEAR));
        return cal.getTime();
    }


    /**
     * Moves to day 1 of next year and then steps back one day, giving December 31 of the current
     * year at 00:00:00.
     */
    public Date getThisYearEnd() {
        Calendar cal = Calendar.getInstance();
        cal.set(cal.get(Calendar.YEAR) + 1, cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
        cal.set(Calendar.DAY_OF_YEAR, cal.getActualMinimum(Calendar.DAY_OF_YEAR));
        cal.add(Calendar.DAY_OF_WEEK, -1);
        return cal.getTime();
    }

    /**
     * 0 means all payers.
     */
    public int getSelectedPayerId() { return selectedPayerId; }

    /**
     * Returns null after cancel or a tap on the empty area; otherwise it returns the params from
     * the last chip tap plus any dates applied since.
     */
    public JSONObject getFilterParams() {
        return filterParams;
    }
}

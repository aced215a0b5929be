/*
 * Shows a full-width task filter popup that collects a keyword, a distance limit, a time range and
 * three picker-filled text fields, then hands them all as strings to a ScreeningSelectListener.
 * Two grid adapters each keep a single selected item, and submit reads those selections, turning
 * distances into thousands and time options into start and end dates through DateUtils2. For
 * custom dates, a tap records in dateTarget which end is wanted and opens DateSelectActivity; the
 * host must then call setSelectedDate with the chosen text. updateLocates refills the picker lists
 * and rebuilds the three picker popups.
 */
package com.callelor.torrelia.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.activity.DateSelectActivity;
import com.callelor.torrelia.entity.Locate;
import com.callelor.torrelia.entity.TaskScreeningItem;
import com.callelor.torrelia.popup.AddressPickerPopup;
import com.callelor.torrelia.popup.BuilderPickerPopup;
import com.callelor.torrelia.popup.LocationPickerPopup;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.DateRange;
import com.alvolio.android.open.tool.DateUtils2;
import com.alvolio.android.open.tool.ToastUtils;
import com.alvolio.android.open.widget.CustomGridLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TaskScreeningPopup2 extends PopupWindow {

    /**
     * Static, so every instance shares it; formats the preset ranges as year-month-day strings.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private Context mContext;
    private View mView;

    private DistanceAdapter distanceAdapter;
    private TimeAdapter timeAdapter;

    private EditText searchEdit;
    private TextView buildView;
    private TextView addressView;
    private TextView locationView;

    private LinearLayout customDateLayout;
    private TextView startDateView;
    private TextView endDateView;
    /**
     * Selects which view the next setSelectedDate call fills: 17 means the start date and 18 the
     * end date. It starts at 0, so a date delivered before either view is tapped is ignored.
     */
    private int dateTarget;

    private BuilderPickerPopup buildPicker;
    private AddressPickerPopup addressPicker;
    private LocationPickerPopup locationPicker;

    /**
     * Stays null until setOnSelectListener is called, and until then the confirm button does
     * nothing.
     */
    private ScreeningSelectListener screeningListener;

    private List<String> buildList;
    private List<String> addressList;
    private List<String> locationList;

    public TaskScreeningPopup2(Context context) {
        mContext = context;
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the popup spans the full width and takes
        // its content's height.
        setWidth(-1);
        setHeight(-2);
        setBackgroundDrawable(new BitmapDrawable());

        mView = LayoutInflater.from(mContext).inflate(R.layout.pop_task_review_screening, null);
        setContentView(mView);

        // initView must run first, because initEvent hands the views it finds to the pickers and
        // attaches listeners to them.
        initView();
        initEvent();
    }

    private void initView() {
        RecyclerView disctanceRecyclerView = mView.findViewById(R.id.recycler_view_distance_range);
        searchEdit = mView.findViewById(R.id.et_search);
        buildView = mView.findViewById(R.id.tv_build);
        addressView = mView.findViewById(R.id.tv_address);
        locationView = mView.findViewById(R.id.tv_location);

        CustomGridLayoutManager distanceLayoutManager = new CustomGridLayoutManager(mContext, 4);
        distanceLayoutManager.setScrollEnabled(false);
        disctanceRecyclerView.setLayoutManager(distanceLayoutManager);
        distanceAdapter = new DistanceAdapter();
        disctanceRecyclerView.setAdapter(distanceAdapter);

        // Each value is a number that submit multiplies by 1000. For example, "5" is reported as
        // "5000", and the preselected first item gives "0".
        distanceAdapter.addData(new TaskScreeningItem("全部", "0", true));
        distanceAdapter.addData(new TaskScreeningItem("<1", "1"));
        distanceAdapter.addData(new TaskScreeningItem("<2", "2"));
        distanceAdapter.addData(new TaskScreeningItem("<5", "5"));
        distanceAdapter.addData(new TaskScreeningItem("<10", "10"));
        distanceAdapter.addData(new TaskScreeningItem("<20", "20"));
        distanceAdapter.addData(new TaskScreeningItem("<50", "50"));

        RecyclerView timeRangeRecyclerView = mView.findViewById(R.id.recycler_view_time);

        CustomGridLayoutManager timeLayoutManager = new CustomGridLayoutManager(mContext, 4);
        timeLayoutManager.setScrollEnabled(false);
        timeRangeRecyclerView.setLayoutManager(timeLayoutManager);

        timeAdapter = new TimeAdapter();
        timeRangeRecyclerView.setAdapter(timeAdapter);

        // The first option starts selected and submits empty dates and an empty timeRange; the
        // last option is the custom range, which reveals the date row.
        timeAdapter.addData(new TaskScreeningItem("全部", true));
        timeAdapter.addData(new TaskScreeningItem("今天"));
        timeAdapter.addData(new TaskScreeningItem("本周"));
        timeAdapter.addData(new TaskScreeningItem("本月"));
        timeAdapter.addData(new TaskScreeningItem("本季"));
        timeAdapter.addData(new TaskScreeningItem("本年"));
        timeAdapter.addData(new TaskScreeningItem("自定义"));

        customDateLayout = mView.findViewById(R.id.ll_custom_date);
        startDateView = mView.findViewById(R.id.tv_start_date);
        endDateView = mView.findViewById(R.id.tv_end_date);
    }

    private void initEvent() {
        buildList = new ArrayList<>();
        addressList = new ArrayList<>();
        locationList = new ArrayList<>();

        // Until updateLocates supplies real values, each picker list holds only a placeholder
        // entry.
        buildList.add("默认空");
        addressList.add("默认空");
        locationList.add("默认空");

        // Each picker is given the text view it belongs to, and submit reads the picked values
        // back from those views' text.
        buildPicker = new BuilderPickerPopup(mContext, buildView, buildList);
        addressPicker = new AddressPickerPopup(mContext, addressView, addressList);
        locationPicker = new LocationPickerPopup(mContext, locationView, locationList);

        // 楼盘选择
        buildView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.clearFocus();
                buildPicker.showPopupWindow();
            }
        });

        // 地址选择
        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.clearFocus();
                addressPicker.showPopupWindow();
            }
        });

        // 点位
        locationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.clearFocus();
                locationPicker.showPopupWindow();
            }
        });

        // Tapping the empty area closes the popup without submitting anything.
        mView.findViewById(R.id.view_empty).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // 开始日期
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the start view as the target for the returned date. Casting mContext
                // requires that the popup was built with an Activity, and a ClassCastException is
                // thrown otherwise.
                dateTarget = 17;
                ActivityNavigator.startActivity((Activity) mContext, DateSelectActivity.class);
            }
        });

        // 结束日期
        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the end view as the target; the activity is started the same way as for
                // the start date.
                dateTarget = 18;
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
                // With no listener set, confirm neither submits nor dismisses.
                if (screeningListener != null) {
                    submit();
                }
            }
        });
    }

    /**
     * 重置筛选条件
     */
    public void reset() {
        // Clears only the keyword and the three picker fields; the distance and time selections
        // and the custom date texts stay as they are.
        if (buildView != null) {
            buildView.setText("");
        }
        if (addressView != null) {
            addressView.setText("");
        }
        if (locationView != null) {
            locationView.setText("");
        }
        if (searchEdit != null) {
            searchEdit.setText("");
        }
    }

    /**
     * 更新点位
     */
    public void updateLocates(Locate locate) {
        // A null locate leaves the lists and the pickers unchanged.
        if (locate != null) {
            buildList.clear();
            addressList.clear();
            locationList.clear();

            // The placeholder is re-added before the locate values, so it remains the first entry,
            // followed by the values in their given order.
            buildList.add("默认空");
            addressList.add("默认空");
            locationList.add("默认空");

            buildList.addAll(locate.getLocate_1());
            addressList.addAll(locate.getLocate_2());
            locationList.addAll(locate.getLocate_3());

            // Fresh picker popups are built over the refilled lists. The click listeners read
            // these fields at click time, so they open the new instances.
            buildPicker = new BuilderPickerPopup(mContext, buildView, buildList);
            addressPicker = new AddressPickerPopup(mContext, addressView, addressList);
            locationPicker = new LocationPickerPopup(mContext, locationView, locationList);
        }
    }

    /**
     * 设置筛选选择监听
     */
    public void setOnSelectListener(ScreeningSelectListener listener) {
        screeningListener = listener;
    }

    private void submit() {
        // Every output defaults to an empty string, so the listener gets "" rather than null for
        // anything left unchosen.
        String distanceRange = "";
        String distanceName = "";
        String fromDate = "";
        String toDate = "";
        String timeRange = "";

        String keyword = searchEdit.getText().toString().trim();
        String build = buildView.getText().toString().trim();
        String address = addressView.getText().toString().trim();
        String location = locationView.getText().toString().trim();

        // The loop keeps the last selected item. For example, "<5" with value "5" yields
        // distanceRange "5000" and distanceName "<5"; Integer.valueOf throws if a value is not
        // numeric.
        for (TaskScreeningItem item : distanceAdapter.getData()) {
            if (item.isSelect()) {
                int meter = 1000 * Integer.valueOf(item.getValues());
                distanceRange = String.valueOf(meter);
                distanceName = item.getName();
            }
        }

        for (TaskScreeningItem item : timeAdapter.getData()) {
            if (item.isSelect()) {
                // The option's display name becomes timeRange, except for the first option, which
                // clears it again below.
                timeRange = item.getName();
                switch (item.getName()) {
                    case "全部":
                        timeRange = "";
                        fromDate = "";
                        toDate = "";
                        break;

                    case "今天":
                        // For a one-day span only the start element is used, and the end date
                        // repeats it.
                        fromDate = DateUtils2.getDateRange(DateRange.DateSpan.DAY, dateFormat)[0];
                        toDate = fromDate;
                        break;

                    case "本周": {
                        String[] range = DateUtils2.getDateRange(DateRange.DateSpan.WEEK, dateFormat);
                        fromDate = range[0];
                        toDate = range[1];
                        break;
                    }

                    case "本月": {
                        String[] range = DateUtils2.getDateRange(DateRange.DateSpan.MONTY, dateFormat);
                        fromDate = range[0];
                        toDate = range[1];
                        break;
                    }

                    case "本季": {
                        String[] range = DateUtils2.getDateRange(DateRange.DateSpan.QUARTER, dateFormat);
                        fromDate = range[0];
                        toDate = range[1];
                        break;
                    }

                    case "本年": {
                        String[] range = DateUtils2.getDateRange(DateRange.DateSpan.YEAR, dateFormat);
                        fromDate = range[0];
                        toDate = range[1];
                        break;
                    }

                    case "自定义":
                        // For a custom range, a missing start date, a missing end date, or a start
                        // later than the end shows a toast and returns before dismiss. The popup
                        // then stays open with every choice intact, and equal dates pass the
                        // check.
                        if (TextUtils.isEmpty(startDateView.getText().toString())) {
                            ToastUtils.showShort("请选择开始时间");
                            return;
                        }
                        if (TextUtils.isEmpty(endDateView.getText().toString())) {
                            ToastUtils.showShort("请选择结束时间");
                            return;
                        }
                        fromDate = startDateView.getText().toString();
                        toDate = endDateView.getText().toString();
                        if (DateUtils2.parseDate(fromDate).getTime() > DateUtils2.parseDate(toDate).getTime()) {
                            ToastUtils.showShort("开始时间不能大于结束时间");
                            return;
                        }
                        break;
                }
            }
        }

        // The popup is dismissed before the listener runs.
        dismiss();
        screeningListener.onSelect(distanceRange, distanceName, fromDate, toDate, timeRange,
                keyword, build, address, location);
    }

    /**
     * dateTarget is never reset, so repeated calls keep writing to the same view until the other
     * date view is tapped.
     */
    public void setSelectedDate(String date) {
        if (dateTarget == 17) {
            startDateView.setText(date);
        }
        if (dateTarget == 18) {
            endDateView.setText(date);
        }
    }

    /**
     * Receives every filter as a string. keyName, build, address and location are trimmed view
     * text, and custom begin and end times are whatever text setSelectedDate wrote.
     */
    public interface ScreeningSelectListener {
        void onSelect(String distanceRange, String distanceName, String beginTime, String endTime,
                      String timeRange, String keyName, String build, String address, String location);
    }

    /**
     * Single-choice grid: tapping an unselected item clears every item's flag, selects that item
     * and redraws the whole list, while tapping the selected item changes nothing.
     */
    private class DistanceAdapter extends BaseQuickAdapter<TaskScreeningItem, BaseViewHolder> {

        public DistanceAdapter() {
            super(R.layout.item_task_screening);
        }

        @Override
        protected void convert(BaseViewHolder helper, final TaskScreeningItem item) {
            ((TextView) helper.itemView).setText(item.getName());
            helper.itemView.setSelected(item.isSelect());
            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.isSelect()) {
                        for (TaskScreeningItem task : getData()) {
                            task.setSelect(false);
                        }
                        item.setSelect(true);
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**
     * Same single-choice behaviour as DistanceAdapter, with the extra step of showing or hiding
     * the custom date row.
     */
    private class TimeAdapter extends BaseQuickAdapter<TaskScreeningItem, BaseViewHolder> {

        public TimeAdapter() {
            super(R.layout.item_task_screening);
        }

        @Override
        protected void convert(BaseViewHolder helper, final TaskScreeningItem item) {
            ((TextView) helper.itemView).setText(item.getName());
            helper.itemView.setSelected(item.isSelect());
            helper.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!item.isSelect()) {
                        for (TaskScreeningItem task : getData()) {
                            task.setSelect(false);
                        }
                        item.setSelect(true);
                        notifyDataSetChanged();
                    }
                    // This runs on every tap, including taps on the already selected item.
                    // INVISIBLE keeps the row's space, so the popup's height does not change when
                    // the row is hidden.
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

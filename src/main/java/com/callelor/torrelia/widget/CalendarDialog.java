/*
 * Shows a centered month calendar and marks each day with the task count the server reports for
 * it. A month change triggers a GET for that year and month, and the JSON reply is turned into red
 * markers on the calendar. Tapping a day formats it as "year-month-day", passes that string to the
 * date listener and closes the dialog. The prev and next arrows only scroll the calendar, so
 * marker loading runs through the month-change callback. The filter from setTaskType is read on
 * each request, so call it before the user starts changing months.
 */
package com.callelor.torrelia.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.activity.TaskCalendarActivity;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.common.TaskType;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.JsonUtils;
import com.alvolio.android.open.widget.GravityDialog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CalendarDialog extends GravityDialog implements
        CalendarView.OnCalendarSelectListener,
        CalendarView.OnYearChangeListener,
        CalendarView.OnMonthChangeListener {

    private View mView;
    private TextView yearMonthView;
    private CalendarView calendarView;

    /**
     * Markers keyed by each Calendar's toString(); cleared and rebuilt on every successful reply,
     * so only the latest month's dates stay marked.
     */
    private Map<String, Calendar> schemes = new HashMap<>();

    /**
     * Sent as the task_type parameter; stays null until setTaskType receives one of its four known
     * values.
     */
    private String taskType;

    private OnDateSelectListener dateSelectListener;

    public CalendarDialog(Context context) {
        super(context, 0.6f, Gravity.CENTER);

        mView = LayoutInflater.from(mContext).inflate(R.layout.dialog_task_calendar, null);
        setContentView(mView);

        initView();
        initEvent();
    }

    private void initView() {
        calendarView = findViewById(R.id.calendarView);
        yearMonthView = findViewById(R.id.tv_year_month);
    }

    private void initEvent() {
        calendarView.setOnYearChangeListener(this);
        calendarView.setOnCalendarSelectListener(this);
        calendarView.setOnMonthChangeListener(this);

        mView.findViewById(R.id.tv_last_month).setOnClickListener(this::prevMonth);
        mView.findViewById(R.id.tv_next_month).setOnClickListener(this::nextMonth);
        // The month title opens the full task calendar, which sets my lists' date range.
        yearMonthView.setOnClickListener(v -> {
            dismiss();
            ActivityNavigator.startActivity(mContext, TaskCalendarActivity.class);
        });
    }

    private void prevMonth(View view) {
        calendarView.scrollToPre();
    }

    private void nextMonth(View view) {
        calendarView.scrollToNext();
    }

    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        // Updates the title for every selection, including ones made by code or scrolling, not
        // only taps.
        yearMonthView.setText(String.format(Locale.CHINA, "%d年%d月", calendar.getYear(), calendar.getMonth()));

        if (isClick) {
            // Month and day are not zero-padded, so month 3 and day 5 end in "-3-5" rather than
            // "-03-05".
            String date = String.format("%s-%s-%s", calendar.getYear(), calendar.getMonth(), calendar.getDay());
            // The dialog closes only when a listener is set; without one a tap just moves the
            // selection.
            if (dateSelectListener != null) {
                dateSelectListener.onDateSelect(date);
                dismiss();
            }
        }
    }

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {

    }

    @Override
    public void onMonthChange(int year, int month) {
        // The title comes from the currently selected day, while the request below uses the year
        // and month passed to this callback.
        Calendar dateTime = calendarView.getSelectedCalendar();
        yearMonthView.setText(String.format(Locale.CHINA, "%d年%d月", dateTime.getYear(), dateTime.getMonth()));

        // update
        loadSchemes(year, month);
    }

    /**
     * The first parameter carries the year and is sent as "year".
     */
    private void loadSchemes(int date, int month) {
        String url = Constants.taskCalendarUrl;
        // Only the maintenance supervisor and repairman roles get fixCalendarUrl; every other
        // role, including an unknown one, uses taskCalendarUrl.
        switch (UserCache.role(mContext)) {
            default:
                url = Constants.taskCalendarUrl;
                break;
            case Role.REVIEW:
                url = Constants.taskCalendarUrl;
                break;
            case Role.DISTRIBUTION:
                url = Constants.taskCalendarUrl;
                break;
            case Role.MONITORING:
                url = Constants.taskCalendarUrl;
                break;
            case Role.MAINTENANCESUPERVISOR:
            case Role.REPAIRMAN:
                url = Constants.fixCalendarUrl;
                break;
        }

        OkGo.<AMBaseDto<JsonObject>>get(url)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("year", date)
                .params("month", month)
                .params("task_type", taskType)
                .execute(new NewsCallback<AMBaseDto<JsonObject>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<JsonObject>, ? extends Request> request) {
                    }

                    @Override
                    public void onSuccess(Response<AMBaseDto<JsonObject>> response) {
                        // Any code other than 1 leaves the previous markers in place, and network
                        // errors are ignored.
                        if (response.body().code == 1) {
                            applySchemes(response.body().data.toString());
                        }
                    }

                    @Override
                    public void onError(Response<AMBaseDto<JsonObject>> response) {
                    }

                    @Override
                    public void onFinish() {
                    }
                });
    }

    private void applySchemes(String data) {
        // Expects a JSON object mapping date keys to count strings; the count becomes the marker
        // text.
        Map<String, String> map = JsonUtils.fromJson(data, new TypeToken<Map<String, String>>() {
        }.getType());

        schemes.clear();
        for (Map.Entry<String, String> entry: map.entrySet()) {
            String key = entry.getKey();
            String count = entry.getValue();
            if (!TextUtils.isEmpty(key)) {
                String[] datas = key.split("-");
                // Only keys with exactly three dash-separated parts are used; a part such as "05"
                // parses to 5. A part that is not a number makes Integer.valueOf throw.
                if (datas.length == 3) {
                    int year = Integer.valueOf(datas[0]);
                    int month = Integer.valueOf(datas[1]);
                    int day = Integer.valueOf(datas[2]);
                    Calendar scheme = createScheme(year, month, day, Color.RED, count);
                    schemes.put(scheme.toString(), scheme);
                }
            }
        }

        // Hands over the whole rebuilt map, so dates missing from this reply lose their markers.
        calendarView.setSchemeDate(schemes);
    }

    private Calendar createScheme(int year, int month, int day,
                                      int color, String text) {
        Calendar scheme = new Calendar();
        scheme.setYear(year);
        scheme.setMonth(month);
        scheme.setDay(day);
        scheme.setSchemeColor(color);
        scheme.setScheme(text);

        return scheme;
    }

    public void setOnDateSelectListener(OnDateSelectListener listener) {
        this.dateSelectListener = listener;
    }

    public void setTaskType(int taskType) {
        // The "all tasks" constant maps to an empty filter; any value other than these four keeps
        // the previous filter.
        if (taskType == TaskType.MyTask.MY_ALL_TASK) {
            this.taskType = "";
        } else if (taskType == TaskType.MyTask.TASK_ASSIGNED_TO_ME) {
            this.taskType = "Assign";
        } else if (taskType == TaskType.MyTask.GRAB_THE_ORDER) {
            this.taskType = "Rush";
        } else if (taskType == TaskType.MyTask.TASK_TAKE_PICTURE) {
            this.taskType = "Random";
        }
    }

    public interface OnDateSelectListener {
        void onDateSelect(String date);
    }

    @Override
    public void onYearChange(int year) {

    }

}

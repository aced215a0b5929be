/*
 * Month calendar that marks days which have tasks and lets the user pick one day as a task filter.
 * initView finds the views, initEvent registers this activity for year, month and day events, and
 * initData fills the header with today's date. Each month change asks the server for that month's
 * marked days, which applySchemeDates turns into calendar schemes kept in schemeMap. A clicked day
 * is written into the shared TaskParams from MyTaskParams, and the activity then closes.
 */
package com.callelor.torrelia.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.callelor.torrelia.R;
import com.callelor.torrelia.common.Constants;
import com.callelor.torrelia.common.MyTaskParams;
import com.callelor.torrelia.common.NewsCallback;
import com.callelor.torrelia.common.Role;
import com.callelor.torrelia.common.TaskParams;
import com.callelor.torrelia.common.UserCache;
import com.callelor.torrelia.entity.AMBaseDto;
import com.lzy.okgo.request.base.Request;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.alvolio.android.open.base.BaseActivity;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.JsonUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TaskCalendarActivity extends BaseActivity implements CalendarView.OnCalendarSelectListener
        , CalendarView.OnMonthChangeListener, CalendarView.OnYearChangeListener {

    private TextView monthDayText;
    private TextView yearText;
    private TextView lunarText;
    private CalendarView calendarView;
    /**
     * Day marks for the month last loaded, keyed by each Calendar's toString. Cleared and rebuilt
     * on each successful load.
     */
    private Map<String, Calendar> schemeMap = new HashMap<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_task_calendar;
    }

    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        monthDayText = findViewById(R.id.tv_month_day);
        yearText = findViewById(R.id.tv_year);
        lunarText = findViewById(R.id.tv_lunar);
        calendarView = findViewById(R.id.calendarView);

    }

    @Override
    public void initEvent() {
        calendarView.setOnYearChangeListener(this);
        calendarView.setOnCalendarSelectListener(this);
        calendarView.setOnMonthChangeListener(this);
    }

    @Override
    public void initData() {
        yearText.setText(String.valueOf(calendarView.getCurYear()));
        monthDayText.setText(calendarView.getCurMonth() + "月" + calendarView.getCurDay() + "日");
        lunarText.setText("今日");
    }

    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        monthDayText.setText(calendar.getMonth() + "月" + calendar.getDay() + "日");
        yearText.setText(String.valueOf(calendar.getYear()));
        lunarText.setText(calendar.getLunar());
        // Only calls with isClick true set the filter; other selections just update the header.
        if (isClick) {
            // The parts are not zero-padded, so month 3 and day 5 become "-3-5" after the year.
            String dateStr = String.format("%s-%s-%s", calendar.getYear(), calendar.getMonth(), calendar.getDay());
            TaskParams taskParams = MyTaskParams.get();
            // Start and end are both set to the chosen day and the take-date range is emptied.
            // With no TaskParams, nothing is saved and the screen stays open.
            if (taskParams != null) {
                taskParams.setStartDate(dateStr);
                taskParams.setEndDate(dateStr);
                taskParams.setTakeStartDate("");
                taskParams.setTakeEndDate("");
                ActivityNavigator.finishActivity(mContext);
            }
        }
    }

    @Override
    public void onCalendarOutOfRange(Calendar calendar) {

    }

    @Override
    public void onMonthChange(int year, int month) {
        // The header keeps showing the selected day, not the first day of the new month. Only the
        // marks are reloaded, for the year and month passed in.
        Calendar currentCalendar = calendarView.getSelectedCalendar();
        monthDayText.setText(currentCalendar.getMonth() + "月" + currentCalendar.getDay() + "日");
        yearText.setText(String.valueOf(currentCalendar.getYear()));
        lunarText.setText(currentCalendar.getLunar());

        loadMonthTasks(year, month);
    }

    @Override
    public void onYearChange(int year) {
        yearText.setText(String.valueOf(year));
    }

    private void loadMonthTasks(int year, int month) {
        String taskCalendarUrl;
        int role = UserCache.role(mContext);
        // The MAINTENANCESUPERVISOR and REPAIRMAN roles use fixCalendarUrl. Every other role,
        // listed or not, uses taskCalendarUrl.
        switch (role) {
            case Role.REVIEW:
                taskCalendarUrl = Constants.taskCalendarUrl;
                break;
            case Role.DISTRIBUTION:
                taskCalendarUrl = Constants.taskCalendarUrl;
                break;
            case Role.MONITORING:
                taskCalendarUrl = Constants.taskCalendarUrl;
                break;
            default:
                switch (role) {
                    case Role.MAINTENANCESUPERVISOR:
                        taskCalendarUrl = Constants.fixCalendarUrl;
                        break;
                    case Role.REPAIRMAN:
                        taskCalendarUrl = Constants.fixCalendarUrl;
                        break;
                    default:
                        taskCalendarUrl = Constants.taskCalendarUrl;//默认
                        break;
                }
                break;
        }


        // The request is tagged with this context so OkGo can cancel it by tag. The auth-token
        // header carries the token stored in UserCache.
        com.lzy.okgo.OkGo.<AMBaseDto<JsonObject>>get(taskCalendarUrl)
                .tag(mContext)
                .headers("auth-token", UserCache.token(mContext))
                .params("year", year)
                .params("month", month)
                .execute(new NewsCallback<AMBaseDto<JsonObject>>() {
                    @Override
                    public void onStart(Request<AMBaseDto<JsonObject>, ? extends Request> request) {
                        showLoading();
                    }

                    @Override
                    public void onSuccess(com.lzy.okgo.model.Response<AMBaseDto<JsonObject>> response) {
                        // Only code 1 applies the marks. Other codes and onError leave the
                        // previous marks on screen.
                        AMBaseDto<JsonObject> dto = response.body();
                        if (dto.code == 1) {
                            // data is a JSON object from date strings to scheme text, passed on as
                            // JSON text.
                            applySchemeDates(dto.data.toString());
                        }
                    }

                    @Override
                    public void onFinish() {
                        dismissLoading();
                    }

                    @Override
                    public void onError(com.lzy.okgo.model.Response<AMBaseDto<JsonObject>> response) {
                    }
                });
    }

    private void applySchemeDates(String taskJson) {
        Map<String, String> taskMap = JsonUtils.fromJson(taskJson, new TypeToken<Map<String, String>>() {
        }.getType());
        // Cleared first so marks from the previous month don't remain. An empty response removes
        // all marks.
        schemeMap.clear();
        Set<Map.Entry<String, String>> entrySet = taskMap.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String date = entry.getKey();
            String scheme = entry.getValue();
            if (!TextUtils.isEmpty(date)) {
                String[] ymd = date.split("-");
                // Keys must split into exactly three parts, e.g. "Y-3-5" gives the year, 3 and 5.
                // Keys of other shapes are skipped, while a non-numeric part makes Integer.valueOf
                // throw.
                if (ymd.length == 3) {
                    Calendar calendar = createScheme(Integer.valueOf(ymd[0]),
                            Integer.valueOf(ymd[1]),
                            Integer.valueOf(ymd[2]), Color.RED, scheme);
                    schemeMap.put(calendar.toString(), calendar);
                }
            }
        }
        // Replaces the calendar's marks with the rebuilt map.
        calendarView.setSchemeDate(schemeMap);
    }

    private Calendar createScheme(int year, int month, int day, int schemeColor, String scheme) {
        // Only the year, month, day, scheme color and scheme text are set. applySchemeDates always
        // passes red as the color.
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(schemeColor);
        calendar.setScheme(scheme);
        return calendar;
    }
}

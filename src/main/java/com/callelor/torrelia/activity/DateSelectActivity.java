/*
 * Acts as a title-less host for a time picker and reports the chosen day to other screens. A
 * selection is formatted as yyyy-MM-dd and posted as a DateEvent on the default EventBus, where
 * BusinessReportActivity forwards it to its popup; the activity then finishes.
 */
package com.callelor.torrelia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;

import com.callelor.torrelia.event.DateEvent;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.alvolio.android.open.tool.ActivityNavigator;
import com.alvolio.android.open.tool.DateUtils2;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * 日期选择界面
 */

public class DateSelectActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ActivityNavigator.initWindow(this);
        // Touches outside do not finish the activity, and setOutSideCancelable(false) does the
        // same for the picker, so only a pick or a dismiss closes the screen.
        setFinishOnTouchOutside(false);

        showDatePicker();
    }

    private void showDatePicker() {
        TimePickerView pvTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                String dateStr = DateUtils2.formatDate(date, new SimpleDateFormat("yyyy-MM-dd"));
                EventBus.getDefault().post(new DateEvent(dateStr));
                ActivityNavigator.finishActivity(DateSelectActivity.this);
            }
        }).setOutSideCancelable(false).build();

        // Dismissing the picker without a pick also finishes the activity, so no empty window is
        // left behind. No event is posted in that case.
        pvTime.setOnDismissListener(new com.bigkoo.pickerview.listener.OnDismissListener() {
            @Override
            public void onDismiss(Object o) {
                ActivityNavigator.finishActivity(DateSelectActivity.this);
            }
        });

        pvTime.show();
    }
}

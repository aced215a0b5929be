// Stand-in for the unserved Android-PickerView 4.1.9: wheels for the date/time parts chosen by the
// type flags (year, month, day, hours, minutes, seconds), starting at now.
package com.bigkoo.pickerview.view;

import android.view.View;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.configure.PickerOptions;

import java.util.Calendar;

public class TimePickerView extends BasePickerView {

    private static final int START_YEAR = 1900;
    private static final int END_YEAR = 2100;

    private final NumberPicker wvYear;
    private final NumberPicker wvMonth;
    private final NumberPicker wvDay;
    private final NumberPicker wvHours;
    private final NumberPicker wvMinutes;
    private final NumberPicker wvSeconds;

    public TimePickerView(PickerOptions pickerOptions) {
        super(pickerOptions);
        // This stub always starts at the current time and always spans 1900 to 2100. The library
        // instead starts at the date set in the picker options, and keeps to the range set there,
        // when these are given.
        Calendar now = Calendar.getInstance();
        wvYear = wheel(0, START_YEAR, END_YEAR, now.get(Calendar.YEAR), pickerOptions.label_year);
        wvMonth = wheel(1, 1, 12, now.get(Calendar.MONTH) + 1, pickerOptions.label_month);
        wvDay = wheel(2, 1, now.getActualMaximum(Calendar.DAY_OF_MONTH), now.get(Calendar.DAY_OF_MONTH),
                pickerOptions.label_day);
        wvHours = wheel(3, 0, 23, now.get(Calendar.HOUR_OF_DAY), pickerOptions.label_hours);
        wvMinutes = wheel(4, 0, 59, now.get(Calendar.MINUTE), pickerOptions.label_minutes);
        wvSeconds = wheel(5, 0, 59, now.get(Calendar.SECOND), pickerOptions.label_seconds);

        NumberPicker.OnValueChangeListener monthLength = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Calendar month = Calendar.getInstance();
                month.clear();
                month.set(wvYear.getValue(), wvMonth.getValue() - 1, 1);
                int day = wvDay.getValue();
                wvDay.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
                wvDay.setValue(Math.min(day, wvDay.getMaxValue()));
            }
        };
        wvYear.setOnValueChangedListener(monthLength);
        wvMonth.setOnValueChangedListener(monthLength);
    }

    private NumberPicker wheel(int typeIndex, int min, int max, int value, final String label) {
        NumberPicker wheel = addWheel();
        wheel.setMinValue(min);
        wheel.setMaxValue(max);
        wheel.setValue(value);
        if (label != null && label.length() > 0) {
            wheel.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return value + label;
                }
            });
        }
        boolean[] type = mPickerOptions.type;
        wheel.setVisibility(type != null && typeIndex < type.length && type[typeIndex] ? View.VISIBLE : View.GONE);
        return wheel;
    }

    @Override
    protected void returnData() {
        if (mPickerOptions.timeSelectListener != null) {
            Calendar date = Calendar.getInstance();
            date.clear();
            date.set(wvYear.getValue(), wvMonth.getValue() - 1, wvDay.getValue(),
                    wvHours.getValue(), wvMinutes.getValue(), wvSeconds.getValue());
            mPickerOptions.timeSelectListener.onTimeSelect(date.getTime(), btnSubmit);
        }
    }
}

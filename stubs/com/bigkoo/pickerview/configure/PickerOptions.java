// Stand-in for the unserved Android-PickerView 4.1.9: the settings a builder collects for its picker.
package com.bigkoo.pickerview.configure;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

public class PickerOptions {

    public Context context;
    public OnOptionsSelectListener optionsSelectListener;
    public OnTimeSelectListener timeSelectListener;

    /** year, month, day, hours, minutes, seconds */
    public boolean[] type = new boolean[]{true, true, true, false, false, false};
    public String label_year = "", label_month = "", label_day = "",
            label_hours = "", label_minutes = "", label_seconds = "";

    public String textContentConfirm = "确定";
    public String textContentCancel = "取消";
    public int textColorConfirm = 0xFF057DFF;
    public int textColorCancel = 0xFF057DFF;
    public int textSizeContent = 18;
    public int textColorCenter = 0xFF2A2A2A;
    /**
     * This stub never reads dividerColor, while the library's wheels draw their divider lines in
     * it.
     */
    public int dividerColor = 0xFFD5D5D5;
    public boolean cancelable = true;
}

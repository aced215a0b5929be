/*
 * Colors one character range of a string by attaching a ForegroundColorSpan whose color is parsed
 * from text.
 */
package com.callelor.torrelia.util;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * 将指定字符串高亮显示
 */
public class ColorTextUtil {

    /**
     * 将指定字符串高亮显示，显示颜色为给定的颜色字符串
     *
     * @param context 上下文
     */
    public static SpannableString highlightText(Context context,
                                                String text,
                                                int start,
                                                int end,
                                                String hexColor) {
        SpannableString spanString = new SpannableString(text);
        // parseColor accepts forms such as #RRGGBB and throws IllegalArgumentException on a string
        // it cannot read.
        ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(hexColor));
        // start is inclusive and end exclusive, so 2 and 5 color characters 2 to 4. An index out
        // of range throws.
        spanString.setSpan(span,
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanString;
    }

}

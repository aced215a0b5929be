package com.alvolio.android.open.tool;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Fixed-scale decimal formatting of amounts and percentages (half-up rounding, no grouping).
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * Example: format(12.345, 2) gives "12.35"; format(3, 0) gives "3".
     */
    public static String format(double value, int scale) {
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Formats a decimal number given as text; text that is not a number is returned unchanged.
     */
    public static String format(String value, int scale) {
        if (value == null) {
            return null;
        }
        try {
            return new BigDecimal(value.trim()).setScale(scale, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException e) {
            return value;
        }
    }
}

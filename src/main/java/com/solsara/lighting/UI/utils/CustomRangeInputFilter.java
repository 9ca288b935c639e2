/*
 * An Android InputFilter that allows an edit only if the resulting text parses to a number inside
 * the range, or is a positive partial entry that appending digits could bring into range. The
 * bounds can be given in either order, and setRange changes them for the next edit.
 */
package com.solsara.lighting.UI.utils;

import android.text.InputFilter;
import android.text.Spanned;

public class CustomRangeInputFilter implements InputFilter {
    private double minValue;
    private double maxValue;

    public CustomRangeInputFilter(double minValue, double maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public void setRange(double min, double max) {
        minValue = min;
        maxValue = max;
    }
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // 重构完整的输入内容
            String newVal = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
            double input = Double.parseDouble(newVal.substring(0, dstart) + source.toString() + newVal.substring(dstart, newVal.length()));
            // 检查是否在自定义范围内
            if (isInRange(minValue, maxValue, input)) {
                return null; // 允许输入
            }
            // 低于最小值的部分输入: 再输入几位数字后能落在范围内也允许
            for (double v = input; v > 0 && v < Math.min(minValue, maxValue); ) {
                // Each pass appends a zero in effect. For a range of 20..500, typing 3 gives 30,
                // which is in range, so the edit is accepted. Zero and negative values never enter
                // the loop, and it stops once v reaches the lower bound.
                v *= 10;
                if (isInRange(minValue, maxValue, v)) {
                    return null;
                }
            }
        } catch (NumberFormatException e) {
            // Text that won't parse, such as "", "-" or ".", falls through to the empty-string
            // return. That replacement drops the inserted characters.
            e.printStackTrace();
        }
        return ""; // 不允许输入
    }

    private boolean isInRange(double a, double b, double c) {
        // The bounds are inclusive and accepted in either order.
        return b > a ? c >= a && c <= b : c >= b && c <= a;
    }

}

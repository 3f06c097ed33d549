/*
 * Y-axis formatter for MPAndroidChart that blanks every label by returning an empty string for any
 * value.
 */
package com.mirito.xiangtian.bean;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;

public class ChartYLabelFormatter implements YAxisValueFormatter {

    @Override
    public String getFormattedValue(float value, YAxis yAxis) {
        return "";
    }

}

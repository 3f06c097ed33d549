package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.YAxis;

/**
 * Stand-in for MPAndroidChart (v2.2 API), which no registry here serves: the text of a Y axis
 * label.
 */
public interface YAxisValueFormatter {

	String getFormattedValue(float value, YAxis yAxis);
}

package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

/**
 * Stand-in for MPAndroidChart (v2.2 API), which no registry here serves: the labels of the
 * lowest and highest value at one side of the chart (its formatter is read by LineChart).
 */
public class YAxis extends AxisBase {

	public enum AxisDependency {
		LEFT
	}

	public YAxisValueFormatter valueFormatter;

	public void setValueFormatter(YAxisValueFormatter formatter) {
		valueFormatter = formatter;
	}
}

package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (v2.2 API), which no registry here serves: the colour key of the
 * data sets, drawn under the chart.
 */
public class Legend extends ComponentBase {
}

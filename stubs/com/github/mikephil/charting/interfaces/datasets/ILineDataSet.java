package com.github.mikephil.charting.interfaces.datasets;

/**
 * Stand-in for MPAndroidChart (v2.2 API), which no registry here serves: the type of the data
 * sets a LineData holds; LineDataSet is the only one.
 */
public interface ILineDataSet {
}

package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart (v2.2 API), which no registry here serves: the x labels and the
 * data sets of a LineChart (its fields are read by LineChart).
 */
public class LineData {

	public final List<String> xVals;
	public final List<ILineDataSet> dataSets;

	public LineData(List<String> xVals, List<ILineDataSet> dataSets) {
		this.xVals = xVals;
		this.dataSets = dataSets;
	}
}

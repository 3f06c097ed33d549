package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (v2.2 API), which no registry here serves: the x labels, drawn
 * above the points.
 */
public class XAxis extends AxisBase {

	/** Every label is drawn here. */
	public void setSpaceBetweenLabels(int characters) {
	}
}

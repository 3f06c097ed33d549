package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart (v2.2 API), which no registry here serves: what the axes share.
 * No axis line or grid is drawn here, as the app asks.
 */
public abstract class AxisBase extends ComponentBase {

	public void setDrawGridLines(boolean enabled) {
	}

	public void setDrawAxisLine(boolean enabled) {
	}
}

package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

/**
 * Stand-in for MPAndroidChart (v2.2 API), which no registry here serves: one line: its points
 * and how it is drawn (its fields are read by LineChart; sizes in dp).
 */
public class LineDataSet implements ILineDataSet {

	public final List<Entry> entries;
	public final String label;
	public int color;
	public int circleColor;
	public float lineWidth;
	public float circleRadius;
	public boolean drawValues;
	public float valueTextSize;
	public int valueTextColor;
	public ValueFormatter valueFormatter;

	public LineDataSet(List<Entry> entries, String label) {
		this.entries = entries;
		this.label = label;
	}

	/** All sets share one scale here, whichever axis they name. */
	public void setAxisDependency(YAxis.AxisDependency dependency) {
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setCircleColor(int color) {
		circleColor = color;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public void setCircleRadius(float radius) {
		circleRadius = radius;
	}

	/** Circles are drawn filled here, as the app asks. */
	public void setDrawCircleHole(boolean enabled) {
	}

	/** Nothing is highlighted here: the chart takes no touches. */
	public void setHighlightEnabled(boolean enabled) {
	}

	public void setDrawValues(boolean enabled) {
		drawValues = enabled;
	}

	public void setValueTextSize(float size) {
		valueTextSize = size;
	}

	public void setValueTextColor(int color) {
		valueTextColor = color;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		valueFormatter = formatter;
	}
}

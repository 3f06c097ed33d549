package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * Stand-in for MPAndroidChart (v2.2 API), which no registry here serves: what the legend and the
 * axes share (its fields are read by LineChart; sizes and offsets in dp).
 */
public abstract class ComponentBase {

	public boolean enabled = true;
	public float xOffset;
	public float yOffset;
	public float textSize = 10f;
	public int textColor = Color.BLACK;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setXOffset(float xOffset) {
		this.xOffset = xOffset;
	}

	public void setYOffset(float yOffset) {
		this.yOffset = yOffset;
	}

	public void setTextSize(float size) {
		textSize = size;
	}

	public void setTextColor(int color) {
		textColor = color;
	}
}

/*
 * Turns chart values into temperature labels by truncating them to whole numbers and adding a
 * degree sign.
 */
package com.mirito.xiangtian.bean;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class TemperatureFormatter implements ValueFormatter {

	@Override
	public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
		// The cast truncates toward zero: 23.7 gives "23°" and -1.5 gives "-1°".
		return (int) value + "°";
	}

}

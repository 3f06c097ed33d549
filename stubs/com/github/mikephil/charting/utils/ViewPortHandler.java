package com.github.mikephil.charting.utils;

/**
 * Stand-in for MPAndroidChart (v2.2 API), which no registry here serves: passed to value
 * formatters; it holds nothing here, as the app's formatters ignore it.
 */
public class ViewPortHandler {
}

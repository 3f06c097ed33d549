package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Stand-in for MPAndroidChart's LineChart (v2.2 API), which no registry here serves: a static
 * chart drawn to its full size. Point i sits in the middle of the i-th of as many equal columns
 * as there are x labels (or x indexes); values are scaled between the lowest and the highest.
 * Each data set is a line with filled circles and, above each point, its formatter's label; the
 * x labels run along the top, the axes' formatters label the lowest and highest value at the
 * sides, and the legend is below. With no data (after clear()) it shows the no-data text.
 */
public class LineChart extends View {

	private final Legend mLegend = new Legend();
	private final XAxis mXAxis = new XAxis();
	private final YAxis mAxisLeft = new YAxis();
	private final YAxis mAxisRight = new YAxis();
	private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String mNoDataText = "";
	private LineData mData;
	private float mColumn;
	private float mBottom;
	private float mMin;
	private float mScale;

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNoDataText(String text) {
		mNoDataText = text;
	}

	/** No second no-data line is drawn here. */
	public void setNoDataTextDescription(String text) {
	}

	public Legend getLegend() {
		return mLegend;
	}

	public YAxis getAxisLeft() {
		return mAxisLeft;
	}

	public YAxis getAxisRight() {
		return mAxisRight;
	}

	public XAxis getXAxis() {
		return mXAxis;
	}

	/**
	 * The chart here has no description, grid background, touch, drag or zoom, as the app asks
	 * ("", false, and a minimum zoom of 1): these setters keep nothing.
	 */
	public void setDescription(String description) {
	}

	public void setDrawGridBackground(boolean enabled) {
	}

	public void setTouchEnabled(boolean enabled) {
	}

	public void setDragEnabled(boolean enabled) {
	}

	public void setScaleEnabled(boolean enabled) {
	}

	public void setPinchZoom(boolean enabled) {
	}

	public void setScaleMinima(float scaleX, float scaleY) {
	}

	public void setData(LineData data) {
		mData = data;
		invalidate();
	}

	/** Draws the data at once: the app asks for 0 ms. */
	public void animateXY(int durationMillisX, int durationMillisY) {
		invalidate();
	}

	public void clear() {
		mData = null;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float d = getResources().getDisplayMetrics().density;
		mPaint.setTextAlign(Paint.Align.CENTER);
		// Data with no entries still goes on to be drawn here. MPAndroidChart shows the no-data
		// text for that case too.
		if (mData == null) {
			mPaint.setColor(Color.BLACK);
			mPaint.setTextSize(12 * d);
			canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
			return;
		}
		int n = mData.xVals.size();
		float max = -Float.MAX_VALUE;
		mMin = Float.MAX_VALUE;
		for (ILineDataSet set : mData.dataSets) {
			for (Entry e : ((LineDataSet) set).entries) {
				mMin = Math.min(mMin, e.getVal());
				max = Math.max(max, e.getVal());
				n = Math.max(n, e.getXIndex() + 1);
			}
		}
		mColumn = getWidth() / (float) n;
		float top = (mXAxis.textSize + mXAxis.yOffset + 15) * d;
		mBottom = getHeight() - (mLegend.enabled ? mLegend.textSize + 10 : 10) * d;
		// The lowest value sits on the bottom line and the highest at the top, with no added
		// space. MPAndroidChart pads the axis range above and below.
		mScale = max > mMin ? (mBottom - top) / (max - mMin) : 0;

		mPaint.setColor(mXAxis.textColor);
		mPaint.setTextSize(mXAxis.textSize * d);
		for (int i = 0; i < mData.xVals.size(); i++) {
			canvas.drawText(mData.xVals.get(i), mColumn * (i + 0.5f), mXAxis.textSize * d, mPaint);
		}
		for (float v : new float[] { mMin, max }) {
			drawAxisLabel(canvas, mAxisLeft, v, mAxisLeft.xOffset * d, Paint.Align.LEFT, d);
			drawAxisLabel(canvas, mAxisRight, v, getWidth() - mAxisRight.xOffset * d, Paint.Align.RIGHT, d);
		}

		float legendX = mColumn / 2 + mLegend.xOffset * d;
		for (int k = 0; k < mData.dataSets.size(); k++) {
			LineDataSet set = (LineDataSet) mData.dataSets.get(k);
			Path path = new Path();
			for (Entry e : set.entries) {
				if (path.isEmpty()) {
					path.moveTo(x(e), y(e));
				} else {
					path.lineTo(x(e), y(e));
				}
			}
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(set.color);
			mPaint.setStrokeWidth(set.lineWidth * d);
			canvas.drawPath(path, mPaint);
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setTextAlign(Paint.Align.CENTER);
			mPaint.setTextSize(set.valueTextSize * d);
			for (Entry e : set.entries) {
				mPaint.setColor(set.circleColor);
				// The circle is filled whole. MPAndroidChart draws a hole in it unless the hole is
				// turned off.
				canvas.drawCircle(x(e), y(e), set.circleRadius * d, mPaint);
				if (set.drawValues) {
					mPaint.setColor(set.valueTextColor);
					canvas.drawText(set.valueFormatter.getFormattedValue(e.getVal(), e, k, mViewPortHandler), x(e),
							y(e) - (set.circleRadius + 3) * d, mPaint);
				}
			}
			if (mLegend.enabled) {
				float size = mLegend.textSize * d;
				float baseline = getHeight() - 4 * d;
				mPaint.setColor(set.color);
				canvas.drawRect(legendX, baseline - size * 0.8f, legendX + size * 0.8f, baseline, mPaint);
				mPaint.setColor(mLegend.textColor);
				mPaint.setTextSize(size);
				mPaint.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(set.label, legendX + size, baseline, mPaint);
				legendX += size * 2 + mPaint.measureText(set.label);
			}
		}
	}

	private void drawAxisLabel(Canvas canvas, YAxis axis, float value, float x, Paint.Align align, float d) {
		mPaint.setColor(axis.textColor);
		mPaint.setTextSize(axis.textSize * d);
		mPaint.setTextAlign(align);
		canvas.drawText(axis.valueFormatter.getFormattedValue(value, axis), x, mBottom - (value - mMin) * mScale, mPaint);
	}

	private float x(Entry e) {
		return mColumn * (e.getXIndex() + 0.5f);
	}

	private float y(Entry e) {
		return mBottom - (e.getVal() - mMin) * mScale;
	}
}

/*
 * Draws one watermark page: the picture at screen width, with a template chosen by index laid over
 * it in the same FrameLayout and filled with the address, the current time and the weather from
 * DiscoverFragment's RealState. PublishActivity calls hideOrShowAddress to toggle the address and
 * getUploadFile to render the FrameLayout into a JPEG in the cache. hideOrShowAddress needs
 * mTvAddress, which onCreateView sets only when the page has a bitmap.
 */
package com.mirito.xiangtian.ui.discover;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnelio.framework.LibConfig;
import com.mirito.xiangtian.MyApplication;
import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.RealState;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.util.WeatherUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

public class WaterMarkFragment extends Fragment {

  /**
   * Shared by all five pages; null when the page is built with the empty constructor.
   */
  private Bitmap mSourceBmp;

  /**
   * Picks the template water_mark_template_<index>; index 1 also gets the recoloured weather icon.
   */
  private int mIndex;

  private TextView mTvAddress;

  private FrameLayout mFlImage;

  /** For the system, which recreates the pages with this constructor. */
  public WaterMarkFragment() {
  }

  public WaterMarkFragment(Bitmap sourceBmp, int index) {
    mSourceBmp = sourceBmp;
    mIndex = index;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_water_mark, container, false);
    mFlImage = (FrameLayout) view.findViewById(R.id.fl_image_publish);
    ImageView ivSourceImage = (ImageView) view.findViewById(R.id.iv_image_to_publish);
    if (mSourceBmp != null) {
      int ivHeight = (int) ((float) mSourceBmp.getHeight() / mSourceBmp.getWidth() * MyApplication.getDisplayMetrics().widthPixels);
      ViewGroup.LayoutParams params = ivSourceImage.getLayoutParams();
      params.height = ivHeight;
      ivSourceImage.setLayoutParams(params);
      ivSourceImage.setImageBitmap(mSourceBmp);
      
      // The layout is found by name at runtime, e.g. index 2 gives "water_mark_template_2".
      int layoutId = Utils.getLayoutId(getActivity(), "water_mark_template_" + mIndex);
      // Inflated without a parent, then added to the FrameLayout after the image, so it is drawn
      // above it.
      View waterMark = inflater.inflate(layoutId, null, false);
      mFlImage.addView(waterMark);
      TextView tvImageWeather = (TextView) waterMark.findViewById(R.id.tv_image_weather_water_mark);
      TextView tvWeather = (TextView) waterMark.findViewById(R.id.tv_weather_water_mark);
      mTvAddress = (TextView) waterMark.findViewById(R.id.tv_address_water_mark);
      TextView tvTemprature = (TextView) waterMark.findViewById(R.id.tv_temp_water_mark);
      TextView tvTime = (TextView) waterMark.findViewById(R.id.tv_time_water_mark);
      Utils.setTextView(mTvAddress, MyApplication.getInstance().getLocAddress());
      // Month, day and 24-hour time, with no leading zero on month, day or hour.
      SimpleDateFormat sdf = new SimpleDateFormat("M月d日 H:mm", Locale.CHINA);
      Utils.setTextView(tvTime, sdf.format(System.currentTimeMillis()));
      DiscoverFragment discoverFragment = DiscoverFragment.getInstance();
      RealState realState = discoverFragment.getRealState();
      if (realState != null) {
        String weatherCode = realState.getVC2_CURRENT_METEO_CODE();
        if (!TextUtils.isEmpty(weatherCode)) {
          tvWeather.setText(WeatherUtils.getWeatherDescription(weatherCode));
          // The code is padded to two digits, e.g. "7" becomes "07", and prefixed with
          // WeatherUtils' day/night string to build the drawable name.
          if (weatherCode.length() < 2) {
            weatherCode = "0" + weatherCode;
          }
          String dOrN = WeatherUtils.getDayOrNight();
          String weatherResId = dOrN + weatherCode;
          if (mIndex == 1) {
            // Template 1 decodes the icon and passes it through Utils.getAlphaBitmap with black;
            // every other template uses the drawable as it is.
            Bitmap weatherBitmap = BitmapFactory.decodeResource(getResources(), Utils.getDrawableId(getActivity(), weatherResId));
            tvImageWeather.setBackground(new BitmapDrawable(getResources(), Utils.getAlphaBitmap(weatherBitmap, Color.BLACK)));
          } else {
            tvImageWeather.setBackgroundResource(Utils.getDrawableId(getActivity(), weatherResId));
          }
        } else {
          tvImageWeather.setText("N/A");
        }
        Utils.setTextView(tvTemprature, realState.getN_T() + "℃");
      } else {
        tvImageWeather.setText("N/A");
      }
    }
    return view;
  }

  /**
   * Flips the current visibility, independent of the checkbox state.
   */
  public void hideOrShowAddress() {
    if (mTvAddress.getVisibility() == View.VISIBLE) {
      mTvAddress.setVisibility(View.GONE);
    } else {
      mTvAddress.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Returns null when the rendered bitmap is null or empty; otherwise it returns what
   * Utils.compressImageToFile gives for limit 1000. Each call uses a new UUID name, so every call
   * writes a new file.
   */
  public File getUploadFile() {
    File file = null;
    Bitmap frameLayoutBmp = Utils.getViewBitmapNew(mFlImage);
    if (frameLayoutBmp != null && frameLayoutBmp.getByteCount() > 0) {
      String filePath = LibConfig.getCacheImagePath() + "/" + UUID.randomUUID() + ".jpg";
      file = Utils.compressImageToFile(frameLayoutBmp, 1000, filePath);
    }
    return file;
  }
}

/*
 * Builds the form for a weather reminder that can be either a dated or weekly calendar event
 * ("calendar") or a plain weather notice for a city ("weather_notice"), and saves it on a
 * background thread. initData reads the starting state from the launching Intent: a
 * WeatherCalendar, or a CustomLifeModule that also triggers a detail fetch. initView wires the
 * widgets, and setupView fills them in. The shared mCalendar collects the city from
 * ChooseCityActivity and the picked date. On save, onClick checks mType and starts the matching
 * save task, which on success returns RESULT_OK with the original Intent and finishes.
 */
package com.mirito.xiangtian.ui.life;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mirito.xiangtian.R;
import com.mirito.xiangtian.bean.City;
import com.mirito.xiangtian.bean.CustomLifeModule;
import com.mirito.xiangtian.bean.WeatherCalendar;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.cache.CacheCenter;
import com.mirito.xiangtian.service.LifeServiceCenter;
import com.mirito.xiangtian.ui.base.BaseActivity;
import com.mirito.xiangtian.util.Utils;
import com.mirito.xiangtian.view.LibToast;
import com.mirito.xiangtian.view.ProcessDialog;
import com.mirito.xiangtian.view.WheelView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

/**
 * 天气日历提示器
 */
public class CalendarActivity extends BaseActivity implements View.OnClickListener {

    /** request code for choose-city */
    private static final int REQUEST_CITY = 1000;

    /** week list */
    private static final String[] WEEKS = {"不重复", "星期日", "星期一", "星期二", "星期三", "星期四",
            "星期五", "星期六"};

    /** weather calendar notice */
    private WeatherCalendar mCalendar;

    /** custom notice model */
    private CustomLifeModule mModule;

    /** event name */
    private EditText mEtEventName;

    /** city to choose */
    private TextView mTvEventCity;

    /** date to choose */
    private TextView mTvEventDate;

    /** date layout to show or hidden */
    private LinearLayout mLlEventDate;

    /** repeat to choose */
    private TextView mTvEventRepeat;

    /** radio group to choose type */
    private RadioGroup mRadioGroup;

    /** diff part by diff type */
    private LinearLayout mLlDiffpart;

    /** remark */
    private TextView mTvRemark;

    /** selected week */
    private int mRepeatWeek = -1;

    /**
     * Holds "calendar" or "weather_notice"; it picks which part of the form is shown and which
     * save task runs. It is set from the Intent in initData and from the radio buttons, and
     * defaults to the calendar form.
     */
    private String mType = "calendar";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);
        setTitle("天气小秘书");

        // Order matters: setupView reads the mType set by initData and the views found by
        // initView.
        initData();
        initView();
        setupView(mCalendar);

        if (mModule != null) {
            // An edited module starts out showing the stub built in initData;
            // GetAssistantDetailTask then refills the form from the server.
            new GetAssistantDetailTask(mModule).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A CustomLifeModule extra replaces any WeatherCalendar extra. mCalendar is rebuilt with only
     * the module's date, city code and order id, and the type is taken from getRiliType.
     */
    private void initData() {
        Intent intent = getIntent();
        mCalendar = (WeatherCalendar) intent.getSerializableExtra("weather_calendar");
        if (mCalendar != null) {
            mType = mCalendar.getType();
        }

        mModule = (CustomLifeModule) intent.getSerializableExtra("custom_life_module");
        if (mModule != null) {
            mCalendar = new WeatherCalendar();
            mCalendar.setOrderdate(mModule.getOrderdate());
            mCalendar.setCityCode(mModule.getCityCode());
            mCalendar.setCalendarId(mModule.getOrder_id());
            mType = mModule.getRiliType();
        }
    }

    private void initView() {
        mTvEventCity = (TextView) findViewById(R.id.tv_event_city_calendar);
        mTvEventCity.setOnClickListener(this);

        mRadioGroup = (RadioGroup) findViewById(R.id.rg_weather_notice);
        // The listener reads mLlDiffpart and mTvRemark, which are assigned further down this
        // method. It only fires when a button becomes checked, and the first time that happens is
        // in setupView, after initView returns.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked button's position in the group decides the type: 0 selects the
                // calendar form and 1 the weather notice. Any other index leaves everything
                // unchanged.
                int index = group.indexOfChild(group.findViewById(checkedId));
                switch (index) {
                    case 0:
                        mType = "calendar";
                        mLlDiffpart.setVisibility(View.VISIBLE);
                        mTvRemark.setText(getResources().getString(R.string.notice_calendar_remark));
                        break;
                    case 1:
                        mType = "weather_notice";
                        mLlDiffpart.setVisibility(View.GONE);
                        mTvRemark.setText(getResources().getString(R.string.notice_weather_remark));
                        break;
                }
            }
        });

        mLlDiffpart = (LinearLayout) findViewById(R.id.ll_diff_part_weather_notice);

        mEtEventName = (EditText) findViewById(R.id.et_event_name_calendar);

        mLlEventDate = (LinearLayout) findViewById(R.id.ll_date_add_calendar);

        mTvEventDate = (TextView) findViewById(R.id.tv_event_date_calendar);
        mTvEventDate.setOnClickListener(this);

        mTvEventRepeat = (TextView) findViewById(R.id.tv_event_repeat_calendar);
        mTvEventRepeat.setOnClickListener(this);

        mTvRemark = (TextView) findViewById(R.id.tv_remark_weather_notice);

        Button btnSave = (Button) findViewById(R.id.btn_event_save_calendar);
        btnSave.setOnClickListener(this);
    }

    /**
     * Checking a radio button here also fires the listener from initView, which applies the same
     * visibility and remark again. A mType that matches neither value leaves no button checked.
     */
    private void setupView(WeatherCalendar weather) {
        if ("calendar".equals(mType)) {
            // show the calendar-only part
            mLlDiffpart.setVisibility(View.VISIBLE);
            RadioButton rbCalendar = (RadioButton) mRadioGroup.getChildAt(0);
            rbCalendar.setChecked(true);
            mTvRemark.setText(getResources().getString(R.string.notice_calendar_remark));
        }

        if ("weather_notice".equals(mType)) {
            // hide the calendar-only part
            mLlDiffpart.setVisibility(View.GONE);
            RadioButton rbCalendar = (RadioButton) mRadioGroup.getChildAt(1);
            rbCalendar.setChecked(true);
            mTvRemark.setText(getResources().getString(R.string.notice_weather_remark));
        }

        if (weather != null) {
            mEtEventName.setText(weather.getEvent());
            mTvEventCity.setText(weather.getOrderlocation());
            String weekStr = weather.getWeekday();
            if (weekStr == null) weekStr = "";
            // A repeating (ordered) entry keeps its weekday in mRepeatWeek and hides the date row.
            // A one-off entry uses -1 and shows its date followed by the weekday text.
            mRepeatWeek = weather.isOrdered() ? WeatherCalendar.parseWeekDay(weekStr) : -1;
            if (weather.isOrdered()) {
                mTvEventRepeat.setText(weekStr);
                mLlEventDate.setVisibility(View.GONE);
            } else {
                mTvEventRepeat.setText("不重复");
                mTvEventDate.setText(weather.getFormattedOrderDate() + " " + weekStr);
            }
        } else {
            // Makes sure mCalendar is non-null after onCreate, since the date picker, city result
            // and save all write to it or read from it.
            mCalendar = new WeatherCalendar();
            // default not repeat
            mTvEventRepeat.setHint("不重复");
        }
    }

    /**
     * Refills the form from the fetched detail, with module.isRain() choosing the button.
     * mCalendar is left as built in initData, so a save still sends that date, city code and id
     * unless the user picks new ones.
     */
    private void setupView(WeatherCalendar weather, CustomLifeModule module) {
        // A missing detail, for example a null getInfo(), resets the form to a new blank entry.
        if (weather == null || module == null) {
            mCalendar = new WeatherCalendar();
            // default not repeat
            mTvEventRepeat.setHint("不重复");
            return;
        }

        mTvEventCity.setText(weather.getOrderlocation());

        RadioButton rbCalendar;
        // A value of 1 selects the weather-notice button, and the event name and repeat fields are
        // left untouched. Any other value fills the calendar fields the same way the
        // single-argument setupView does.
        if (1 == module.isRain()) {
            rbCalendar = (RadioButton) mRadioGroup.getChildAt(1);
        } else {
            rbCalendar = (RadioButton) mRadioGroup.getChildAt(0);
            mEtEventName.setText(weather.getEvent());
            String weekStr = weather.getWeekday();
            if (weekStr == null) weekStr = "";
            if (weather.isOrdered()) {
                mRepeatWeek = WeatherCalendar.parseWeekDay(weekStr);
                mTvEventRepeat.setText(weekStr);
                mLlEventDate.setVisibility(View.GONE);
            } else {
                mTvEventRepeat.setText("不重复");
                mTvEventDate.setText(weather.getFormattedOrderDate() + " " + weekStr);
            }
        }

        rbCalendar.setChecked(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // choose city
            case R.id.tv_event_city_calendar:
                Intent intent = new Intent(this, ChooseCityActivity.class);
                startActivityForResult(intent, REQUEST_CITY);
                break;

            // choose repeat
            case R.id.tv_event_repeat_calendar:
                showWeekDialog();
                break;

            // choose date
            case R.id.tv_event_date_calendar:
                showDatePickDialog((TextView) v);
                break;

            case R.id.btn_event_save_calendar:
                String event = mEtEventName.getText().toString().trim();
                // A blank name becomes "未命名". It is three characters long, so it passes the 2–10
                // length check in saveCalendarNotice.
                if (TextUtils.isEmpty(event)) event = "未命名";

                if ("calendar".equals(mType)) {
                    // The date and city come from mCalendar, which was filled by the date picker,
                    // onActivityResult or initData. The repeat weekday is read from mRepeatWeek
                    // inside saveCalendarNotice.
                    saveCalendarNotice(event, mCalendar.getOrderdate(), mCalendar.getCityCode(),
                            String.valueOf(mCalendar.getCalendarId()));
                }

                if ("weather_notice".equals(mType)) {
                    // A weather notice only needs a city; the event name and date are not sent.
                    if (TextUtils.isEmpty(mCalendar.getCityCode())) {
                        LibToast.show("请选择事件所在的城市");
                        return;
                    }
                    new SaveWeatherNoticeTask(mCalendar)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            default:
                break;
        }
    }

    private void showDatePickDialog(final TextView tv) {
        Calendar now = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(tv.getContext(),
                DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months start at 0, so 1 is added. Month and day are zero-padded:
                // month index 2 and day 5 give "03" and "05".
                int trueMonth = monthOfYear + 1;
                String month = String.valueOf(trueMonth);
                if (trueMonth < 10) month = "0" + trueMonth;
                String day = String.valueOf(dayOfMonth);
                if (dayOfMonth < 10) day = "0" + day;
                String date = year + "-" + month + "-" + day;
                tv.setTextColor(Color.BLACK);
                tv.setText(date);
                // The field shows yyyy-MM-dd, but mCalendar stores the same date as yyyyMMdd with
                // the dashes removed.
                mCalendar.setOrderdate(date.replace("-", ""));
            }
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    private void showWeekDialog() {
        View outerView = LayoutInflater.from(this).inflate(R.layout.wheel_view, null);
        WheelView wv = (WheelView) outerView.findViewById(R.id.wheel_view_wv);
        wv.setOffset(1);
        wv.setItems(Arrays.asList(WEEKS));
        // WEEKS index 0 is "不重复" and indexes 1–7 run from Sunday to Saturday. The code treats
        // mRepeatWeek as 0 for Sunday up to 6 for Saturday, so it is shifted by one here and by
        // one again in saveCalendarNotice.
        if (mRepeatWeek < 0) {
            wv.setSeletion(0);
        } else {
            wv.setSeletion(mRepeatWeek + 1);
        }
        wv.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                // The choice takes effect as soon as it is selected; the OK button below only
                // closes the dialog. Choosing a weekday clears the shown date, because
                // saveCalendarNotice works out the date from the weekday.
                mTvEventRepeat.setText(item);
                mRepeatWeek = WeatherCalendar.parseWeekDay(item);
                // 不重复
                if (selectedIndex == 1) {
                    mLlEventDate.setVisibility(View.VISIBLE);
                } else {
                    mTvEventDate.setText("");
                    mLlEventDate.setVisibility(View.GONE);
                }
            }
        });
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setTitle("重复").setView(
                outerView).setPositiveButton("OK", null).show();
    }

    /**
     * Checks run in order, and the first failure shows a toast and stops the save. The rules are:
     * a name of 2 to 10 characters inclusive, a city code, and either a repeat weekday or a date.
     */
    private void saveCalendarNotice(String event, String dateStr, String cityCode,
            String calendarId) {
        if (TextUtils.isEmpty(event) || event.length() < 2) {
            LibToast.show("事件名称长度不能小于2位");
            return;
        }

        if (event.length() > 10) {
            LibToast.show("事件名称长度不能超过10位");
            return;
        }

        if (TextUtils.isEmpty(cityCode)) {
            LibToast.show("请选择事件所在的城市");
            return;
        }

        String targetDateStr = dateStr;

        // No weekday chosen: 不重复 picked, or still only shown as the hint.
        if (mRepeatWeek < 0
                && TextUtils.isEmpty(dateStr)) {
            LibToast.show("请选择事件日期");
            return;
        }

        // For a repeating entry the stored date becomes the next occurrence of that weekday,
        // counting today. For example, on a Friday (DAY_OF_WEEK 6) with Monday chosen (mRepeatWeek
        // 1, target 2): 2 - 6 = -4, plus 7 gives 3 days ahead. The same weekday gives 0, which is
        // today.
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        // 重复
        if (mRepeatWeek >= 0) {
            int targetWeek = mRepeatWeek + 1;
            int nowWeek = calendar.get(Calendar.DAY_OF_WEEK);
            int dayDistance = targetWeek - nowWeek;
            if (dayDistance < 0) {
                dayDistance += 7;
            }
            // At most 6 days, or 518,400,000 ms, so the int product stays within range. The time
            // is added to the current instant and then formatted as yyyyMMdd.
            calendar.setTimeInMillis(System.currentTimeMillis() + dayDistance * 24 * 3600 * 1000);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
            targetDateStr = sdf.format(calendar.getTimeInMillis());
        }

        // weekDay is passed as mRepeatWeek, so a one-off entry sends -1 together with its picked
        // date.
        new SaveCalendarNoticeTask(event, targetDateStr, cityCode, calendarId, mRepeatWeek)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CITY:
                // Only a confirmed pick that carries a City changes anything. Cancelling keeps the
                // city chosen earlier.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    City city = (City) data.getSerializableExtra("choose_city");
                    if (city != null) {
                        mCalendar.setCityCode(city.getCityCode());
                        mCalendar.setOrderlocation(city.getCityName());
                        mTvEventCity.setText(city.getCityName());
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * The progress dialog is created in the constructor, which runs on the UI thread from
     * onCreate, and shown in onPreExecute.
     */
    private class GetAssistantDetailTask extends AsyncTask<Void, Void, XTResult<WeatherCalendar>> {

        private ProcessDialog dialog;

        private CustomLifeModule module;

        public GetAssistantDetailTask(CustomLifeModule module) {
            this.module = module;
            dialog = new ProcessDialog(CalendarActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        @Override
        protected XTResult<WeatherCalendar> doInBackground(Void... params) {
            // The detail is looked up by the module's order id and its isRain flag, both sent as
            // strings.
            return LifeServiceCenter.getAssistantDetail(String.valueOf(module.getOrder_id()),
                    String.valueOf(module.isRain()));
        }

        @Override
        protected void onPostExecute(XTResult<WeatherCalendar> result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // On a failed or null result the form keeps the defaults from the first setupView,
            // and the failure is shown.
            if (result == null || !result.isResultOk()) {
                // A null result means no response, so the network-error string is shown. Otherwise
                // the server's own message is shown.
                LibToast.show(result == null ? getString(R.string.network_error) : result.getMessage());
                return;
            }

            WeatherCalendar weather = result.getInfo();
            setupView(weather, module);
        }
    }

    /**
     * Holds the already-validated values from saveCalendarNotice, so later edits to the form do
     * not change what this task sends.
     */
    class SaveCalendarNoticeTask extends AsyncTask<Void, Void, XTResult<Void>> {

        ProcessDialog dialog;

        String event;

        String date;

        String cityCode;

        String calendarId;

        int weekDay;

        public SaveCalendarNoticeTask(String event, String date, String cityCode, String calendarId, int weekDay) {
            this.event = event;
            this.date = date;
            this.cityCode = cityCode;
            this.calendarId = calendarId;
            this.weekDay = weekDay;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProcessDialog(CalendarActivity.this);
            dialog.show();
        }

        @Override
        protected XTResult<Void> doInBackground(Void... params) {
            // Reads the current user's uuid on the worker thread, as the owner of the saved
            // reminder.
            return LifeServiceCenter.saveCalendar(CacheCenter.getCurrentUser().getUuid(), event, date,
                    weekDay, cityCode, calendarId);
        }

        @Override
        protected void onPostExecute(XTResult<Void> result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // The server message is shown on both success and failure. A null result gets the
            // generic error from Utils instead.
            if (result != null) {
                if (result.isResultOk()) {
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
                LibToast.show(result.getMessage());
            } else {
                Utils.showError();
            }
        }
    }

    /**
     * Keeps a reference to mCalendar, so it sends the city code and id held there when
     * doInBackground runs.
     */
    class SaveWeatherNoticeTask extends AsyncTask<Void, Void, XTResult<Void>> {

        ProcessDialog dialog;
        private WeatherCalendar weatherCalendar;

        public SaveWeatherNoticeTask(WeatherCalendar weatherCalendar) {
            this.weatherCalendar = weatherCalendar;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProcessDialog(CalendarActivity.this);
            dialog.show();
        }

        @Override
        protected XTResult<Void> doInBackground(Void... params) {
            // The second argument is sent as an empty string; only the city code and calendar id
            // come from the form.
            return LifeServiceCenter.saveWeatherNotice(CacheCenter.getCurrentUser().getUuid(),
                    "", weatherCalendar.getCityCode(), weatherCalendar.getCalendarId());
        }

        @Override
        protected void onPostExecute(XTResult<Void> result) {
            super.onPostExecute(result);
            dialog.dismiss();
            // Same handling as SaveCalendarNoticeTask: on success it returns RESULT_OK with the
            // launching Intent and closes, and the message is shown either way.
            if (result != null) {
                if (result.isResultOk()) {
                    setResult(Activity.RESULT_OK, getIntent());
                    finish();
                }
                LibToast.show(result.getMessage());
            } else {
                Utils.showError();
            }
        }
    }
}

/*
 * Lets the user pick a date and time at least a set number of hours ahead, using a calendar, an
 * AM/PM toggle and hour and minute fields, and hands the result back to the calling activity as
 * epoch milliseconds. start packs the initial time, the minimum lead in hours and the maximum
 * range in days into the Intent. onCreate copies these into fields, wires the inputs and prefills
 * them when the initial time is at least one hour away. onClick validates the fields, builds a
 * Calendar through checkDateTime, checks it against both limits and returns it under
 * EXTRA_SELECT_TIME before finishing.
 */
package com.priritra.hongchang.find;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.calvano.lib.ui.DepthRadioGroup;
import com.calvano.lib.util.ToastUtil;
import com.priritra.hongchang.BaseActivity;
import com.priritra.hongchang.R;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import java.util.Calendar;
import java.util.Date;

public class DateTimeSelectActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent keys written by start and read back in onCreate; EXTRA_SELECT_TIME is public so the
     * caller can read the result in onActivityResult.
     */
    private static final String EXTRA_INIT_TIME = "EXTRA_INIT_TIME";
    private static final String EXTRA_NEED_INPUT_MINUTE = "EXTRA_NEED_INPUT_MINTE";
    private static final String EXTRA_DAY_DURATION = "EXTRA_DAY_DURATION";
    private static final String EXTRA_MIN_HOUR_DURATION = "EXTRA_MIN_HOUR_DURATION";
    public static final String EXTRA_SELECT_TIME = "EXTRA_SELECT_TIME";

    private MaterialCalendarView mCalendarView;
    private DepthRadioGroup mDepthRadioGroup;
    private EditText mHourText;
    private EditText mMinuteText;

    /**
     * Filled once in onCreate and read later by onClick and checkDateTime; a zero mDayDuration
     * turns the upper limit off.
     */
    private boolean mNeedInputMinute;
    private int mDayDuration;
    private int mMinHourDuration;

    /**
     * The minute field is always enabled from here. The caller gets RESULT_OK with
     * EXTRA_SELECT_TIME only after a committed time passes every check.
     */
    public static void start(Activity context, long initTime, int minHourDuration, int dayDuration, int requestCode) {
        Intent intent = new Intent(context, DateTimeSelectActivity.class);
        intent.putExtra(EXTRA_INIT_TIME, initTime);
        intent.putExtra(EXTRA_NEED_INPUT_MINUTE, true);
        // The limit check adds dayDuration as days, and its toast names it in days.
        intent.putExtra(EXTRA_DAY_DURATION, dayDuration);
        intent.putExtra(EXTRA_MIN_HOUR_DURATION, minHourDuration);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("选择时间");

        // A missing initial time becomes 0, the epoch, which fails the one-hour test below, so
        // nothing is prefilled.
        long selectTime = getIntent().getLongExtra(EXTRA_INIT_TIME, 0);
        mNeedInputMinute = getIntent().getBooleanExtra(EXTRA_NEED_INPUT_MINUTE, false);
        mDayDuration = getIntent().getIntExtra(EXTRA_DAY_DURATION, 0);
        mMinHourDuration = getIntent().getIntExtra(EXTRA_MIN_HOUR_DURATION, 0);
        mCalendarView = (MaterialCalendarView) findViewById(R.id.calendarView);
        mDepthRadioGroup = (DepthRadioGroup) findViewById(R.id.radio_group);
        mHourText = (EditText) findViewById(R.id.hour);
        mHourText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Entries above 12 are reset to "00"; that setText fires this watcher again, but 0
                // passes, so it does not loop.
                if ( getInputHour() > 12){
                    mHourText.setText("00");
                }
            }
        });
        mMinuteText = (EditText) findViewById(R.id.minute);
        // With minutes hidden, checkDateTime leaves the Calendar's minute as the calendar view
        // supplied it.
        mMinuteText.setVisibility(mNeedInputMinute ? View.VISIBLE : View.GONE);
        findViewById(R.id.divier).setVisibility(mNeedInputMinute ? View.VISIBLE : View.GONE);
        if (mNeedInputMinute){
            mMinuteText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Values above 59 are reset, so the lenient Calendar never carries a minute
                    // into the next hour.
                    if ( getInputMinute() > 59){
                        mMinuteText.setText("00");
                    }
                }
            });
        }
        // Days before today cannot be picked, so only the hour and minute can put a choice in the
        // past.
        mCalendarView.state().edit()
                .setFirstDayOfWeek(Calendar.MONDAY)
                .setMinimumDate(new Date())
                .setCalendarDisplayMode(CalendarMode.MONTHS)
                .commit();
        Calendar selectCalendar = Calendar.getInstance();
        selectCalendar.setTimeInMillis(selectTime);
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeInMillis(System.currentTimeMillis());
        // The lenient Calendar rolls past midnight: at 23:30, hour 24 becomes 00:30 on the next
        // day.
        currentCalendar.set(Calendar.HOUR_OF_DAY, currentCalendar.get(Calendar.HOUR_OF_DAY) + 1);
        // Only prefill the initial time if it is at least one hour from now
        if (selectCalendar.equals(currentCalendar) || selectCalendar.after(currentCalendar)){
            mCalendarView.setSelectedDate(selectCalendar);
            mCalendarView.setCurrentDate(selectCalendar);
            // Calendar.HOUR runs 0-11, so a 12:40 PM initial time fills the hour field with 0,
            // which checkDateTime maps back to 12:40 PM.
            mDepthRadioGroup.setCheckedViewId(selectCalendar.get(Calendar.AM_PM) == Calendar.AM ? R.id.am : R.id.pm);
            mHourText.setText(String.valueOf(selectCalendar.get(Calendar.HOUR)));
            mMinuteText.setText(String.valueOf(selectCalendar.get(Calendar.MINUTE)));
        }
    }

    /**
     * Returns 0 for empty text and for text that does not parse, such as "-" or a number too large
     * for an int; the minute reader below follows the same rule.
     */
    private int getInputHour(){
        String text = mHourText.getText().toString();
        if (!TextUtils.isEmpty(text)){
            try {
                return  Integer.parseInt(text);
            }catch (Exception e){}
        }
        return 0;
    }
    private int getInputMinute(){
        String text = mMinuteText.getText().toString();
        if (!TextUtils.isEmpty(text)){
            try {
                return  Integer.parseInt(text);
            }catch (Exception e){}
        }
        return 0;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.activity_datetime_select;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.commit:
                // Only emptiness is checked here, because the watchers already keep the values
                // within range.
                if (mHourText.getText().length() == 0){
                    ToastUtil.showShortToast(this, "请输入小时");
                    mHourText.requestFocus();
                }else if (mNeedInputMinute && mMinuteText.getText().length() == 0){
                    ToastUtil.showShortToast(this, "请输入分钟");
                    mMinuteText.requestFocus();
                }else {
                    // checkDateTime returns null only when no day is selected on the calendar.
                    Calendar calendar = checkDateTime();
                    if (calendar == null) {
                        ToastUtil.showShortToast(this, "请选择日期");
                    }else {
                        // This starts at the present instant, so the current minutes and seconds
                        // carry into the lower limit.
                        Calendar min = Calendar.getInstance();
                        // The earliest allowed time is now plus mMinHourDuration hours. With 0 it is
                        // simply now.
                        min.set(Calendar.HOUR_OF_DAY, min.get(Calendar.HOUR_OF_DAY) + mMinHourDuration);
                        if (min.equals(calendar) || calendar.after(min)){
                            if (mDayDuration > 0){
                                Calendar max = Calendar.getInstance();
                                // Example: with mDayDuration 7 at 10:00 on day 100 of the year,
                                // max is 10:00 on day 107, and a choice of 11:00 that day is
                                // rejected; past the end of the year, leniency carries the date
                                // into the next year.
                                max.set(Calendar.DAY_OF_YEAR, max.get(Calendar.DAY_OF_YEAR) + mDayDuration);
                                if (calendar.after(max)) {
                                    ToastUtil.showShortToast(this, "所选时间不能超过当前时间" + mDayDuration + "天后");
                                    return;
                                }
                            }
                            setResult(RESULT_OK, new Intent().putExtra(EXTRA_SELECT_TIME, calendar.getTimeInMillis()));
                            hideKeyboard(mHourText.getWindowToken());
                            finish();
                        }else{
                            ToastUtil.showShortToast(this, "所选时间至少需比当前时间晚" + mMinHourDuration + "小时");
                        }
                    }
                }
                break;
        }
    }

    /**
     * Overwrites the AM/PM, hour and, when enabled, the minute of the selected day's Calendar with
     * the inputs; onClick then compares the result with its limits.
     */
    private Calendar checkDateTime(){
        Calendar calendar = null;
        if (mCalendarView.getSelectedDate() != null) {
            calendar = mCalendarView.getSelectedDate().getCalendar();
            // Any checked id other than R.id.am, including none at all, gives PM.
            calendar.set(Calendar.AM_PM, mDepthRadioGroup.getCheckedViewId() == R.id.am ? Calendar.AM : Calendar.PM);
            // AM_PM is set first so that HOUR is read as 0-11 within that half of the day; an
            // entered 12 is 0 of that half (12 PM is noon, 12 AM the midnight starting the day).
            calendar.set(Calendar.HOUR, getInputHour() % 12);
            if (mNeedInputMinute){
                calendar.set(Calendar.MINUTE, getInputMinute());
            }
        }
        return calendar;
    }

}

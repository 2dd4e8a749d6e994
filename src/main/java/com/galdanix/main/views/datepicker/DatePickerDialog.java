/*
 * Bottom-sheet dialog with three wheels for year, month and day, whose chosen values go to an
 * IDatePickerDialog callback. setUpView binds and styles the wheels. setUpData fills them from the
 * static list generators and moves each one to today. setListener wires the wheels and buttons;
 * both the listener and the save button read the adapters built in setUpData, so those adapters
 * must exist before a wheel moves or a button is pressed. Picking a year or month replaces the
 * month and day adapters, so the day count follows the chosen month.
 */
package com.galdanix.main.views.datepicker;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galdanix.main.R;
import com.galdanix.main.dialogs.BaseBottomSheetFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class DatePickerDialog extends BaseBottomSheetFragment {
    private WheelView wvYearPicker;
    private WheelView wvMonthPicker;
    private WheelView wvDayPicker;
    private TextView mQcVYearMonth;
    private TextView mQcVMonthDay;
    private DatePickerAdapter yearAdapter;
    private DatePickerAdapter monthAdapter;
    private DatePickerAdapter dayAdapter;
    /**
     * The year list starts at START_YEAR, so a year's wheel index is the year minus START_YEAR.
     */
    public static int START_YEAR = 1900, END_YEAR = 2070;
    /**
     * 系统日期
     */
    private DateTime dateTime = DateTime.now();
    private IDatePickerDialog mIDatePickerDialog;

    public void setIDatePickerDialog(IDatePickerDialog iDatePickerDialog) {
        this.mIDatePickerDialog = iDatePickerDialog;
    }

    @Override
    protected void setUpView(View mRoot) {

        wvYearPicker = ((WheelView) mRoot.findViewById(R.id.wv_choose_year));
        wvMonthPicker = ((WheelView) mRoot.findViewById(R.id.wv_choose_month));
        wvDayPicker = ((WheelView) mRoot.findViewById(R.id.wv_choose_day));
        mQcVYearMonth = (TextView) mRoot.findViewById(R.id.qc_v_year_month);
        mQcVMonthDay = (TextView) mRoot.findViewById(R.id.qc_v_month_day);

        wvYearPicker.setCyclic(true);
        wvMonthPicker.setCyclic(true);
        wvDayPicker.setCyclic(true);
        wvYearPicker.setShowLine(false);
        wvMonthPicker.setShowLine(false);
        wvDayPicker.setShowLine(false);
        wvYearPicker.setWheelView(false);
        wvMonthPicker.setWheelView(false);
        wvDayPicker.setWheelView(false);

        dateTime = DateTime.now();
    }

    @Override
    protected void setUpData(Bundle savedInstanceState) {

        //初始化大小
        try {
            // Sets the private customTextSize field of WheelView to false on all three wheels
            // through reflection; if the field is missing or can't be set, the exception is
            // printed and setup continues.
            Field field = WheelView.class.getDeclaredField("customTextSize");
            field.setAccessible(true);
            field.set(wvYearPicker,false);
            field.set(wvMonthPicker,false);
            field.set(wvDayPicker,false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Years run from START_YEAR through the current year; for this year the months stop at the
        // current month, and every day of the current month is listed. Months and days are
        // zero-padded and no list has a suffix.
        ArrayList<DatePickerBean> yearData = generateSolarYearListDataV2(dateTime, true, false, START_YEAR, false, false);
        ArrayList<DatePickerBean> monthData = generateSolarMonthListData(dateTime.getYear(), true, false, true, false);
        ArrayList<DatePickerBean> dayData = generateSolarDayListData(dateTime.getYear(), dateTime.getMonthOfYear(), true, false, false);

        yearAdapter = new DatePickerAdapter(yearData);
        monthAdapter = new DatePickerAdapter(monthData);
        dayAdapter = new DatePickerAdapter(dayData);

        wvYearPicker.setAdapter(yearAdapter);
        wvMonthPicker.setAdapter(monthAdapter);
        wvDayPicker.setAdapter(dayAdapter);

        // The indexes follow from list order: with START_YEAR 1900, the year 2024 sits at 124, and
        // months and days start at 1, so each sits at its value minus 1.
        wvYearPicker.setCurrentItem(dateTime.getYear() - START_YEAR);//年
        wvMonthPicker.setCurrentItem(dateTime.getMonthOfYear() - 1);//月
        wvDayPicker.setCurrentItem(dateTime.getDayOfMonth() - 1);//日
    }

    @Override
    protected void setListener() {
        // A year or month picked on the wheels lists again the months and days that it has; each
        // wheel keeps its position, clamped to the new list.
        OnItemSelectedListener dateListener = index -> {
            // The month list depends on the year, because for the current year it ends at the
            // current month, so its length can change here.
            int year = yearAdapter.getItem(wvYearPicker.getCurrentItem()).getYear();
            int monthIndex = wvMonthPicker.getCurrentItem();
            monthAdapter = new DatePickerAdapter(generateSolarMonthListData(year, true, false, true, false));
            wvMonthPicker.setAdapter(monthAdapter);
            wvMonthPicker.setCurrentItem(monthIndex);
            // The month is read after the adapter swap; if the kept index lies beyond the new
            // list, getItem returns the first month instead of failing.
            int month = monthAdapter.getItem(wvMonthPicker.getCurrentItem()).getMonth();
            int dayIndex = wvDayPicker.getCurrentItem();
            // The day count comes from the chosen year and month, e.g. February 2024 gives 29 rows
            // and February 2023 gives 28.
            dayAdapter = new DatePickerAdapter(generateSolarDayListData(year, month, true, false, false));
            wvDayPicker.setAdapter(dayAdapter);
            wvDayPicker.setCurrentItem(dayIndex);
        };
        // The day wheel gets no listener because a change of day never alters the other lists.
        wvYearPicker.setOnItemSelectedListener(dateListener);
        wvMonthPicker.setOnItemSelectedListener(dateListener);

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Values are sent as plain numbers without padding, so March is "3" even though
                // its item's string value is "03".
                String year = String.valueOf(yearAdapter.getItem(wvYearPicker.getCurrentItem()).getYear());
                String month = String.valueOf(monthAdapter.getItem(wvMonthPicker.getCurrentItem()).getMonth());
                String day = String.valueOf(dayAdapter.getItem(wvDayPicker.getCurrentItem()).getDay());

                // The callback is optional; the dialog dismisses whether or not one is set.
                if (mIDatePickerDialog != null) {
                    mIDatePickerDialog.onCommit(year, month, day);
                }
                dismiss();
            }
        });
    }


    @Override
    protected int getLayoutId() {
        return R.layout.dialog_date_picker;
    }

    @Override
    protected boolean isFullScreen() {
        return false;
    }

    public interface IDatePickerDialog {
        void onCommit(String year, String month, String day);
    }

    /**
     * 日
     *
     * @param currentYear
     * @param currentMonth
     * @return
     */
    public static ArrayList<DatePickerBean> generateSolarDayListData(int currentYear, int currentMonth, boolean supZer0, boolean needSuffix, boolean isCurrentTime) {
        ArrayList<DatePickerBean> lists = new ArrayList<>();
        // A negative month is flipped to positive, so -3 is treated as March.
        if (currentMonth < 0) {
            currentMonth = -currentMonth;
        }

        // Start and end both sit at the start of day on the first of this month and of the next,
        // so daysBetween counts whole days: March gives 31.
        DateTime startDateTime = new DateTime().withYear(currentYear);
        startDateTime = startDateTime.withMonthOfYear(currentMonth).withDayOfMonth(1).withTimeAtStartOfDay();
        DateTime endDateTime = startDateTime.plusMonths(1).withDayOfMonth(1).withTimeAtStartOfDay();

        int days = Days.daysBetween(startDateTime, endDateTime).getDays();

        DateTime currentTime = DateTime.now();
        // With isCurrentTime set and the current year and month chosen, the list begins at today's
        // day instead of 1.
        if(isCurrentTime && (currentYear == currentTime.getYear() && currentMonth == currentTime.getMonthOfYear())){
            for (int i = currentTime.getDayOfMonth(); i <= days; i++) {
                DatePickerBean day = new DatePickerBean();
                day.setDay(i);
                day.setIntValue(i);
                day.setStrValue(supZer0 ? getZeroInt(i) : i + "");
                day.setSuffix(needSuffix ? "日" : "");
                lists.add(day);
            }
        }else{
            for (int i = 1; i <= days; i++) {
                DatePickerBean day = new DatePickerBean();
                day.setDay(i);
                day.setIntValue(i);
                day.setStrValue(supZer0 ? getZeroInt(i) : i + "");
                day.setSuffix(needSuffix ? "日" : "");
                lists.add(day);
            }
        }
        return lists;
    }


    /**
     * 生成年
     *
     * @param dateTime
     * @param isCurrent    结束是否是今天的日期
     * @param isNextYearEnd 结束日期是否延后两年
     * @param isCurrentTime        起始日期是否是今天
     * @return
     */
    public static ArrayList<DatePickerBean> generateSolarYearListDataV2(DateTime dateTime, boolean isCurrent, boolean isNextYearEnd,int start,boolean needSuffix,boolean isCurrentTime) {
        // The start year is this year when isCurrentTime is set, dateTime's year minus 100 when
        // start is -1 (e.g. 2024 gives 1924), and otherwise the given start.
        if(isCurrentTime){
            start = new DateTime().getYear();
        }else if(start == -1){
            start = dateTime.getYear() - 100;
        }

        // The end year is dateTime's year when isCurrent is set, two years later when
        // isNextYearEnd is set, and otherwise 2070; isCurrent wins if both are set. Both bounds
        // are inclusive, so 1900 to 2024 gives 125 items, and a start after the end gives an empty
        // list.
        int end = 2070;
        if (isCurrent) {
            end = dateTime.getYear();
        } else if (isNextYearEnd) {
            end = dateTime.getYear() + 2;
        }

        ArrayList<DatePickerBean> lists = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            DatePickerBean year = new DatePickerBean();
            year.setYear(i);
            year.setIntValue(i );
            year.setStrValue(i + "");
            year.setSuffix(needSuffix ? "年":"");
            lists.add(year);
        }
        return lists;
    }

    /**
     * 月
     * @param currentYear
     * @param supZer0
     * @param needSuffix
     * @param isCurrent
     * @param isCurrentTime
     * @return
     */
    public static ArrayList<DatePickerBean> generateSolarMonthListData(int currentYear, boolean supZer0, boolean needSuffix,boolean isCurrent,boolean isCurrentTime) {

        ArrayList<DatePickerBean> lists = new ArrayList<>();

        DateTime nowTime = new DateTime(System.currentTimeMillis());
        int nowTimeYear = nowTime.getYear();

        // isCurrent is checked first, so when both flags are set for the current year, the list
        // runs from January to the current month.
        if (currentYear == nowTimeYear && isCurrent) {
            for (int i = 1; i <= nowTime.getMonthOfYear(); i++) {
                DatePickerBean month = new DatePickerBean();
                month.setMonth(i);
                month.setIntValue(i );
                month.setStrValue(supZer0 ? getZeroInt(i) : i + "");
                month.setSuffix(needSuffix ? "月" : "");
                lists.add(month);
            }
        } else if (currentYear == nowTime.getYear() && isCurrentTime){ //起始时间为当前月 则不显示此日之前的月份
            for (int i = nowTime.getMonthOfYear(); i <= 12; i++) {
               DatePickerBean month = new DatePickerBean();
                month.setMonth(i);
                month.setIntValue(i);
                month.setStrValue(supZer0 ? getZeroInt(i) : i + "");
                month.setSuffix(needSuffix ? "月" : "");
                lists.add(month);
            }
        }else{
            for (int i = 1; i < 13; i++) {
               DatePickerBean month = new DatePickerBean();
                month.setMonth(i);
                month.setIntValue(i);
                month.setStrValue(supZer0 ? getZeroInt(i) : i + "");
                month.setSuffix(needSuffix ? "月" : "");
                lists.add(month);
            }
        }

        return lists;
    }

    /**
     * Pads one-digit numbers with a leading zero: 7 gives "07", while 12 stays "12".
     */
    public static String getZeroInt(int number) {
        if (number < 10) {
            return "0" + number;
        } else {
            return "" + number;
        }
    }

}

package com.galdanix.main.views.datepicker;

import java.io.Serializable;

/**
 * One entry of a date wheel. Only the field matching the wheel is set (year, month or day);
 * intValue holds the same number, strValue its label (maybe zero-padded) and suffix a unit such
 * as "年", "月" or "日".
 */
public class DatePickerBean implements Serializable {
    private int year;
    private int month;
    private int day;
    private int intValue;
    private String strValue;
    private String suffix;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public int getIntValue() {
        return intValue;
    }

    public void setIntValue(int intValue) {
        this.intValue = intValue;
    }

    public String getStrValue() {
        return strValue;
    }

    public void setStrValue(String strValue) {
        this.strValue = strValue;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * The label a wheel shows: strValue (or intValue when unset) followed by the suffix.
     */
    public String getPickerViewText() {
        String value = strValue == null ? String.valueOf(intValue) : strValue;
        return suffix == null ? value : value + suffix;
    }

    @Override
    public String toString() {
        return getPickerViewText();
    }
}

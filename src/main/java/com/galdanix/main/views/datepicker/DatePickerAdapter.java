/*
 * Wheel adapter over a list of DatePickerBean items that also finds positions by value or by date.
 * getItem never fails on a bad index: it falls back to a blank bean or to the first item. The
 * lookup methods return 0 or -1 when nothing matches, so a caller that positions a wheel by date
 * gets the first row instead of an exception. The same list reference is kept here and passed to
 * the superclass.
 */
package com.galdanix.main.views.datepicker;

import java.util.List;

import org.joda.time.DateTime;

public class DatePickerAdapter extends ArrayWheelAdapter<DatePickerBean> {
    /**
     * Kept so the lookups below can scan it; getData returns this same reference.
     */
    private List<DatePickerBean> items;

    public DatePickerAdapter(List<DatePickerBean> items) {
        super(items);
        this.items = items;
    }

    @Override
    public DatePickerBean getItem(int index) {
        // A null or empty list yields a fresh default bean rather than null.
        if(items==null|| items.isEmpty()){
            return new DatePickerBean();
        }
        if(items.size()>index && index >=0) {
            return items.get(index);
        }
        // An index that is negative or too large returns the first item: with three items,
        // getItem(5) gives item 0.
        return items.get(0);
    }

    @Override
    public int getItemsCount() {
        return super.getItemsCount();
    }

    @Override
    public int indexOf(Object o) {
        return super.indexOf(o);
    }

    public List<DatePickerBean> getData(){
        return items;
    }

    public int getItemIndex(Object item) {
        if(item == null){
            return -1;
        }
        if(item instanceof DatePickerBean){
            DatePickerBean obj = (DatePickerBean)item;
            // The first item whose int value equals the argument's wins; an argument that is not a
            // DatePickerBean falls through to -1.
            for (int i=0;i<items.size();i++){
                if(items.get(i).getIntValue() == obj.getIntValue()){
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 获得当前日期在spinner中的位置
     * @param systemTime
     * @return
     */
    public int getTimeIndex(DateTime systemTime) {
        if(items==null){
            return 0;
        }
        for (int i = 0; i < items.size(); i++) {
            DatePickerBean toneItem = items.get(i);
            // Builds the year plus a two-digit month and day, e.g. 2024, 3, 7 gives "20240307", to
            // compare with the DateTime formatted the same way.
            String listSystemTime = String.format("%d%02d%02d", toneItem.getYear(), toneItem.getMonth(), toneItem.getDay());
            if (listSystemTime.equals(systemTime.toString("yyyyMMdd"))) {
                return i;
            }
        }
        // No match returns 0, the same result as a match on the first row.
        return 0;
    }

    public int getYearIndex(DateTime systemTime) {
        if(items==null){
            return 0;
        }
        for (int i = 0; i < items.size(); i++) {
            DatePickerBean toneItem = items.get(i);
            if (toneItem.getYear() == systemTime.getYear()) {
                return i;
            }
        }
        return 0;
    }

    public int getMonthIndex(DateTime systemTime) {
        if(items==null){
            return 0;
        }
        for (int i = 0; i < items.size(); i++) {
            DatePickerBean toneItem = items.get(i);
            // The month is zero-padded to match the two-digit "MM" pattern, e.g. 3 becomes "03".
            if (String.format("%02d", toneItem.getMonth()).equals(systemTime.toString("MM"))) {
                return i;
            }
        }
        return 0;
    }
}

package com.dalvovel.shop.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" text, such as an order's expectTime. Other text gives null.
     */
    public static Date strToDate(String str) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str, new ParsePosition(0));
    }

    /**
     * Whole seconds from one time to a later one.
     */
    public static long diffSeconds(Date from, Date to) {
        return (to.getTime() - from.getTime()) / 1000;
    }
}

package com.fenlara.lib.util;

import java.text.DateFormat;
import java.util.Date;

public class StringHelper {
    /** One date when the event lasts a day, else "start - end", in the device's date format. */
    public static String eventToString(Date start, Date end) {
        DateFormat format = DateFormat.getDateInstance();
        String from = format.format(start);
        String to = end == null ? from : format.format(end);
        return from.equals(to) ? from : from + " - " + to;
    }
}

package kd.taxc.tdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * Parses "yyyy-MM-dd HH:mm:ss", else the leading "yyyy-MM-dd" (at 00:00, any other time text
     * is ignored); null or blank text gives null.
     */
    public static Date stringToDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text.trim());
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(text.trim());
            } catch (ParseException e2) {
                throw new IllegalArgumentException("not a date: " + text, e2);
            }
        }
    }
}

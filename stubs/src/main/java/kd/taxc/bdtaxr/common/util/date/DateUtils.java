package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Stand-in of the tax base library: date helpers (local time zone). */
public class DateUtils {

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /** yyyy-MM-dd; null for null. */
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    public static String formatMonth(Date date) {
        return format(date, "yyyy-MM");
    }

    /** The first day of the month at 00:00. */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = calendar(trunc(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    /** January 1 at 00:00. */
    public static Date getFirstDateOfYear(Date date) {
        Calendar c = calendar(getFirstDateOfMonth(date));
        c.set(Calendar.MONTH, Calendar.JANUARY);
        return c.getTime();
    }

    /** The last day of the month at 23:59:59. */
    public static Date getLastDateOfMonth(Date date) {
        Calendar c = calendar(getLastDateOfMonth2(date));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTime();
    }

    /** The last day of the month at 00:00. */
    public static Date getLastDateOfMonth1(Date date) {
        return getLastDateOfMonth2(date);
    }

    /** The last day of the month at 00:00. */
    public static Date getLastDateOfMonth2(Date date) {
        Calendar c = calendar(getFirstDateOfMonth(date));
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }

    /** December 31 at 23:59:59. */
    public static Date getLastDateOfYear(Date date) {
        Calendar c = calendar(getFirstDateOfYear(date));
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        return getLastDateOfMonth(c.getTime());
    }

    /** (year of a - year of b) * 12 + (month of a - month of b). */
    public static int getMonthDiff(Date a, Date b) {
        return (getYearOfDate(a) - getYearOfDate(b)) * 12 + getMonthOfDate(a) - getMonthOfDate(b);
    }

    /** 1 to 12. */
    public static int getMonthOfDate(Date date) {
        return calendar(date).get(Calendar.MONTH) + 1;
    }

    public static int getYearOfDate(Date date) {
        return calendar(date).get(Calendar.YEAR);
    }

    /** yyyy-MM (7 characters or fewer) or yyyy-MM-dd; null when blank or not a date. */
    public static Date stringToDate2(String text) {
        if (text == null) {
            return null;
        }
        return stringToDate2(text, text.trim().length() <= 7 ? "yyyy-MM" : "yyyy-MM-dd");
    }

    /** Null when blank or not a date of that pattern. */
    public static Date stringToDate2(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** The same day at 00:00; null for null. */
    public static Date trunc(Date date) {
        if (date == null) {
            return null;
        }
        Calendar c = calendar(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = calendar(date);
        c.add(field, amount);
        return c.getTime();
    }

    private static Calendar calendar(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }
}

/*
 * Converts epoch milliseconds into Russian date and time strings for the interface, all computed
 * in the device's default time zone. Most formatters build a Calendar with calendarOf and compare
 * it with today through startOfDay and daysBetween, so "Сегодня" depends on the device clock. The
 * arrival formatters also shift the instant into a given zone offset and label it relative to
 * Moscow time. They treat times within 15 minutes of now, or zero, as "Ближайшее".
 */
package app.taxi.ui;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtils {
    public static Calendar calendarOf(long millis) {
        Calendar rc = Calendar.getInstance();
        rc.setTimeInMillis(millis);
        return rc;
    }

    /** "13:00  28 мар. 2014 " */
    public static String formatDateTime(long millis) {
        Date date = new Date(millis);
        return new SimpleDateFormat("HH:mm  dd MMM yyyy ", new Locale("ru", "RU")).format(date);
    }

    /** количество дней от сегодня до даты */
    public static int daysBetween(Calendar later) {
        Calendar today = Calendar.getInstance();
        // Both ends are truncated to midnight first, so the hour of day does not matter. A later
        // date gives a positive count and a past date a negative one.
        long msDiff = startOfDay(later).getTimeInMillis() - startOfDay(today).getTimeInMillis();
        // Integer division truncates toward zero, so a span shortened by a daylight-saving change
        // (for example 47 hours across two days) counts one day less.
        long daysDiff = msDiff / (24L * 3600L * 1000L);
        return (int) daysDiff;
    }

    /** количество дней от сегодня до даты */
    public static int daysUntil(long millis) {
        return daysBetween(calendarOf(millis));
    }

    public static String formatShortDate(long millis, boolean outWeekDay) {
        return formatShortDateOf(calendarOf(millis), outWeekDay);
    }

    /** "пн 28 мар" */
    public static String formatShortDateOf(Calendar time, boolean outWeekDay) {
        String[] weekDays = new String[]{"вс", "пн", "вт", "ср", "чт", "пт", "сб"};
        String[] monthNames = {"янв", "фев", "мар", "апр", "май", "июн", "июл", "авг", "сен", "окт", "ноя", "дек"};
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one indexes weekDays starting at
        // "вс".
        int weekday = time.get(Calendar.DAY_OF_WEEK) - 1;
        String rc = "";
        if ((weekday >= 0 && weekday < 7) && outWeekDay) rc = rc + weekDays[weekday];
        // With the weekday left out the result begins with a space, e.g. " 28 мар"; with it, "пн
        // 28 мар".
        rc = rc + " " + time.get(Calendar.DAY_OF_MONTH);
        int n = time.get(Calendar.MONTH);
        if (n >= 0 && n < 12) rc = rc + " " + monthNames[n];
        return rc;
    }

    public static String formatDay(long millis) {
        return formatCalendarDay(calendarOf(millis));
    }

    /** "28 марта" */
    public static String formatCalendarDay(Calendar time) {
        String rc = Integer.toString(time.get(Calendar.DAY_OF_MONTH));
        String month = monthName(time.get(Calendar.MONTH));
        // monthName returns "" for a month out of range, and then only the day number is returned.
        if (!TextUtils.isEmpty(month)) rc = rc + " " + month.toLowerCase();
        return rc;
    }

    /**
     * "Сегодня", "28 марта" или " пн 28 мар".
     *
     * @param fullYear true - "28 марта", иначе " пн 28 мар"
     */
    public static String formatRelativeDay(long millis, boolean fullYear) {
        int days = daysUntil(millis);
        // Any other day, past or future, falls through to one of the date formats.
        if (days == 0) return "Сегодня";
        else if (fullYear) return formatDay(millis);
        else return formatShortDate(millis, true);
    }

    /**
     * "Сегодня в 13:00(МСК+2)"
     */
    public static String formatArrival(long timeMillis, long zoneOffset) {
        long now = Calendar.getInstance().getTimeInMillis();
        return formatArrivalTime(timeMillis, now, zoneOffset);
    }

    public static String formatTimeOf(long timeMillis) {
        Calendar tm = Calendar.getInstance();
        tm.setTimeInMillis(timeMillis);

        String rc = "";
        String relDay = formatRelativeDay(timeMillis, false);
        // rc is still empty here, so no zone suffix is appended and the time is shown in the
        // device zone.
        rc = String.format("%s в %02d:%02d%s", relDay, tm.get(Calendar.HOUR_OF_DAY),
                tm.get(Calendar.MINUTE), rc);
        return rc;
    }

    public static String formatArrivalTime(long timeMillis, long now, long zoneOffset) {
        // A time of zero, or one within 15 minutes of now, yields "Ближайшее" with no time at all.
        if (isNow(timeMillis, now)) return "Ближайшее";
        String comments = "";
        int offset = TimeZone.getDefault().getOffset(timeMillis);
        // zoneOffset is in milliseconds and is compared with the device's offset at that instant;
        // the label is added only when the two differ.
        if (zoneOffset != offset) {
            // Counts whole hours ahead of Moscow (UTC+3). For example, 18,000,000 ms is 5 h, which
            // gives 2 and "(МСК+2)"; an offset of exactly 3 h gives zero and just "(МСК)".
            int zone = Math.round(((float) zoneOffset) / 3600F / 1000F) - 3;  // Moscow time offset
            comments = "(МСК";
            if (zone != 0) {
                comments += String.format("%s%d", zone > 0 ? "+" : "-", Math.abs(zone));
            }
            comments += ")";
        }
        // Shifts the instant so that the device-zone Calendar shows the wall clock of the target
        // zone. On a UTC+3 device with a UTC+5 zone the difference is -2 h, so two hours are added
        // and 11:00 becomes 13:00.
        timeMillis -= TimeZone.getDefault().getOffset(timeMillis) - zoneOffset;
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeMillis);

        String rc = "";
        // The relative day is taken from the shifted time, so "Сегодня" means the target zone's
        // date matches the device's today.
        String relDay = formatRelativeDay(timeMillis, false);
        rc = String.format("%s в %02d:%02d%s", relDay, time.get(Calendar.HOUR_OF_DAY),
                time.get(Calendar.MINUTE), comments);
        return rc;
    }

    /**
     * "Сегодня
     * 13:00(МСК+2)"
     */
    public static String formatArrivalWithDay(long timeMillis, long zoneOffset) {
        long now = Calendar.getInstance().getTimeInMillis();
        if (isNow(timeMillis, now)) return "Ближайшее";
        String comment = "";
        int offset = TimeZone.getDefault().getOffset(timeMillis);
        if (zoneOffset != offset) {
            int zone = Math.round(((float) zoneOffset) / 3600F / 1000F) - 3;  // Moscow time offset
            comment = "(МСК";
            if (zone != 0) {
                comment += String.format("%s%d", zone > 0 ? "+" : "-", Math.abs(zone));
            }
            comment += ")";
        }
        timeMillis -= TimeZone.getDefault().getOffset(timeMillis) - zoneOffset;
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(timeMillis);

        String hour = String.format("%02d:%02d%s", time.get(Calendar.HOUR_OF_DAY),
                time.get(Calendar.MINUTE), comment);
        String[] weekDays = new String[]{"воскресенье", "понедельник", "вторник", "среда", "четверг", "пятница", "суббота"};
        String rc;
        // Today prints as "Сегодня\n13:00". Any other day prints as weekday, genitive date and
        // time on three lines, e.g. "понедельник\n28 марта\n13:00".
        if (daysUntil(timeMillis) == 0) {
            rc = "Сегодня" + '\n' + hour;
        }
        else {
            rc = formatDay(timeMillis);
            int weekday = time.get(Calendar.DAY_OF_WEEK) - 1;
            if (weekday >= 0 && weekday < 7) rc = weekDays[weekday] + "\n" + rc;
            rc = rc + "\n" + hour;
        }
        return rc;
    }

    /**
     *  Если разница меньше 15 минут или время не задано - то вернуть true.
     */
    public static boolean isNow(long timeMillis, long nowMillis) {
        // The 15-minute window applies both before and after now; a timeMillis of 0 means no time
        // was set.
        return Math.abs(nowMillis - timeMillis) < 15 * 60L * 1000L || timeMillis == 0L;
    }



    public static String monthName(int n) {
        // Genitive, capitalized month names; formatCalendarDay lowercases them.
        String[] names = new String[] {"Января", "Февраля", "Марта", "Апреля", "Мая", "Июня", "Июля", "Августа",
                "Сентября", "Октября", "Ноября", "Декабря"};
        if (n>=0 && n<12) return names[n];
        return "";
    }

    /**
     * Вернуть unix-time начала дня, в который попадает указанное время
     */
    public static long startOfDayMillis(long millis) {
        Calendar c = calendarOf(millis);
        return startOfDay(c).getTimeInMillis();
    }

    public static Calendar startOfDay(Calendar c1) {
        // Works on a fresh Calendar in the default zone, so the argument is left unchanged; only
        // its instant is copied.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(c1.getTimeInMillis());
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }


}

/*
 * Parses, shifts and formats java.util.Date values; formatDateTime writes the first pattern
 * parseDate tries, so its output parses back.
 */
package kd.bos.login.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/** 登录与会话用的日期工具 */
public class DateUtils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String DATE = "yyyy-MM-dd";

    /** 接受 yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd，无法解析时返回 null */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        for (String pattern : new String[] {DATE_TIME, DATE}) {
            // A new SimpleDateFormat per attempt, because that class is not thread-safe and these
            // methods are static.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date date = format.parse(s, pos);
            // The whole trimmed text must be consumed: a date-only text fails the first pattern
            // and passes the second, but a time without seconds fails both, since the second
            // pattern stops before the time.
            if (date != null && pos.getIndex() == s.length()) {
                return date;
            }
        }
        return null;
    }

    public static Date plusSecondsWithDate(Date date, int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }

    /** 格式 yyyy-MM-dd HH:mm:ss，可由 parseDate 读回 */
    public static String formatDateTime(Date date) {
        return new SimpleDateFormat(DATE_TIME).format(date);
    }
}

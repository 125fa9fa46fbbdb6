/*
 * Static helpers for an Android app that parse and format date strings, durations and numbers.
 * They also compute great-circle distances and a map zoom level, turn URL queries into a Bundle,
 * find week boundaries and the next holiday, hex-encode MD5 digests and check names and phone
 * numbers. No mutable state is shared: every call builds its own SimpleDateFormat or
 * DecimalFormat, so methods can be called in any order. The week helpers and getCurrentDay format
 * through dateToString and dateToString3, and getNextHoliday parses its resource dates with
 * ShortStringToDate. Most failures print a stack trace and return 0, "" or null rather than
 * throwing.
 */
package com.briralix.icycling.util;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.briralix.icycling.IcyclingApplication;
import com.briralix.icycling.R;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StrUtils
{

    /**
     * Input form read by almost every parser here, e.g. "2015-06-03 10:20:30", taken in the
     * default time zone.
     */
    private static final String DATE_FORMAT_1 = "yyyy-MM-dd HH:mm:ss";

    private static final String DATE_FORMAT_3 = "MM/dd";

    private static final String DATE_FORMAT_5 = "yyyy/MM/dd HH:mm";

    private static final String DATE_FORMAT_6 = "yyyy/MM/dd";

    private static final String TAG = StrUtils.class.getName();

    /**
     * Metres; only gps2m uses it, while distance and zoomLevel carry their own radius figures.
     */
    private static final double EARTH_RADIUS = 6378137.0;

    private static final int MINUTES_OF_HOUR = 60;

    /**
     * One or more of: ideographs in U+4E00 to U+9FA5, ASCII letters, digits, '_' or '-'. Spaces
     * and the empty string do not match.
     */
    private static final String NAME_REG = "[\u4e00-\u9fa5A-Za-z0-9_-]+";

    /**
     * Eleven digits that start with 13x, 15x where x is a digit other than 4 (the class excludes
     * 4, the comma and non-digits), or 180 or 185 to 189. "13812345678" matches; "15412345678"
     * does not.
     */
    private static final String PHONE_REG = "^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$";

    @SuppressLint("SimpleDateFormat")
    public static long compareToNow(String date)
    {
        // A blank date returns 0 without parsing, so 0 can mean "now" or "no date".
        if (isEmpty(date))
        {
            return 0L;
        }
        long now = System.currentTimeMillis();
        long time = 0;
        try
        {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_1);
            time = format.parse(date).getTime();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        // Milliseconds, positive when the date is in the future. If parsing fails, time stays 0
        // and the result is -now.
        return time - now;
    }

    @SuppressLint("SimpleDateFormat")
    public static int getDaysToNow(String date)
    {
        if (isEmpty(date))
        {
            return 0;
        }
        
        long now = System.currentTimeMillis();
        long time = 0;
        try
        {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_1);
            time = format.parse(date).getTime();
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        
        // Both instants are moved by the local zone's offset and cut to whole days before
        // subtracting, so the count follows local midnights and a same-day date gives 1. If
        // parsing fails, time stays 0 and the result counts days since the epoch.
        TimeZone zone = TimeZone.getDefault();
        int dayCount = (int) Math.floor(Math.abs(now + zone.getOffset(now)) / (1000 * 60 * 60 * 24))
                - (int) Math.floor(Math.abs(time + zone.getOffset(time)) / (1000 * 60 * 60 * 24));
        return dayCount + 1;
    }

    /**
     * Whitespace-only text counts as empty, so "  " gives true.
     */
    public static boolean isEmpty(String str)
    {
        return str == null || "".equals(str.trim()) ? true : false;
    }

    public static String timeToHour(long seconds)
    {
        // Divides by 3600 and keeps at most two decimals in the default locale, e.g. 5400 gives
        // "1.5" and 4000 gives "1.11".
        return doubleToString3(seconds / 3600.0);
    }

    public static String timeToHourAndMinutes(long minutes)
    {
        // The argument is split as a count of seconds: 3720 gives hours 1 and mins (3720 - 3600) /
        // 60 = 2, so "1小时2分钟". Below one hour only the minutes part is returned.
        int hours = (int) Math.floor(minutes / (double) 3600);
        int mins = (int) Math.floor((minutes - hours * 3600) / (double) 60);

        return hours > 0 ? hours + "小时" + mins + "分钟" : mins + "分钟";
    }

    public static String getDay(String date)
    {
        String dateStr = "";
        if (!isEmpty(date))
        {
            // The delimiters are '/', ' ', '-' and ':', so "2015-06-03 10:20:30" and "2015/06/03"
            // both yield "2015.06.03". Fields are kept as written, unpadded. Fewer than three
            // tokens gives "".
            StringTokenizer t = new StringTokenizer(date, "/ -:");
            if (t.countTokens() >= 3)
            {
                String year = t.nextToken();
                String month = t.nextToken();
                String day = t.nextToken();
                dateStr = year + "." + month + "." + day;
            }
        }
        return dateStr;
    }

    public static String getMonthAndDay(String date)
    {
        String dateStr = "";
        if (!isEmpty(date))
        {
            StringTokenizer t = new StringTokenizer(date, "/ -:");
            if (t.countTokens() >= 3)
            {
                // Skips the year, so "2015-06-03" becomes "06月03日".
                t.nextToken();
                String month = t.nextToken();
                String day = t.nextToken();
                dateStr = month + "月" + day + "日";
            }
        }
        return dateStr;
    }

    private static boolean isChinese(char c)
    {
        // Besides ideographs, CJK punctuation, halfwidth and fullwidth forms and general
        // punctuation also count, so a fullwidth comma or an em dash returns true.
        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);
        if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION)
        {
            return true;
        }
        return false;
    }

    public static boolean isChinese(String strName)
    {
        // True as soon as any single char qualifies; an empty string gives false.
        char[] ch = strName.toCharArray();
        for (int i = 0; i < ch.length; i++)
        {
            char c = ch[i];
            if (isChinese(c))
            {
                return true;
            }
        }
        return false;
    }

    public static String getTime(String date)
    {
        String dateStr = "";
        if (!isEmpty(date))
        {
            StringTokenizer t = new StringTokenizer(date, "/ -:");
            // Needs date, hour and minute tokens: "2015-06-03 10:20:30" gives "10:20", while a
            // date-only string gives "".
            if (t.countTokens() >= 5)
            {
                t.nextToken();
                t.nextToken();
                t.nextToken();
                String hour = t.nextToken();
                String min = t.nextToken();
                dateStr = hour + ":" + min;
            }
        }
        return dateStr;
    }

    @SuppressLint("SimpleDateFormat")
    public static String dateToString(Date date)
    {
        // Formats in the default time zone, the same one the parsers here use, so a round trip
        // keeps the wall-clock time.
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_1);
        return format.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    public static String dateToString6(Date date)
    {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_6);
        return format.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    public static String dateToString3(Date date)
    {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_3);
        return format.format(date);
    }

    @SuppressLint("SimpleDateFormat")
    public static String dateToString5(String date)
    {
        if (isEmpty(date))
        {
            return "";
        }

        // Reformats "2015-06-03 10:20:30" as "2015/06/03 10:20" and drops the seconds. A blank or
        // unparsable input gives "".
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_1);
        try
        {
            Date d = format.parse(date);
            SimpleDateFormat format1 = new SimpleDateFormat(DATE_FORMAT_5);
            return format1.format(d);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    @SuppressLint("SimpleDateFormat")
    public static String fromString1dateToString6(String date)
    {
        if (isEmpty(date))
        {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_1);
        try
        {
            // "2015-06-03 10:20:30" becomes "2015/06/03". A blank or unparsable input gives "".
            Date d = format.parse(date);
            SimpleDateFormat format1 = new SimpleDateFormat(DATE_FORMAT_6);
            return format1.format(d);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return "";
    }

    @SuppressLint("SimpleDateFormat")
    public static Date ShortStringToDate(String str)
    {
        Date date = null;
        try
        {
            // Dashes become slashes so that "2015-10-01" and "2015/10/01" both parse.
            // DateFormat.parse ignores text after the date, so a trailing time is dropped. A
            // failure returns null.
            str = str.replaceAll("-", "/");
            date = new SimpleDateFormat(DATE_FORMAT_6).parse(str);
        }
        catch (ParseException e)
        {
            // doNothing
        }
        return date;
    }

    @SuppressLint("SimpleDateFormat")
    public static Date LongStringToDate(String str)
    {
        Date date = null;
        try
        {
            // Returns null on failure after logging a warning, so callers must null-check before
            // calling getTime.
            date = new SimpleDateFormat(DATE_FORMAT_1).parse(str);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
            Logger.w(TAG, "String to date parse error");
        }
        return date;
    }

    @SuppressLint("SimpleDateFormat")
    public static long compareDate(String date1, String date2)
    {
        long l = 0;
        SimpleDateFormat inputFormat = new SimpleDateFormat(DATE_FORMAT_1);
        try
        {
            // Seconds of date1 minus date2, truncated toward zero. Any exception, a null argument
            // included, leaves 0, which cannot be told apart from equal times.
            long time1 = inputFormat.parse(date1).getTime();
            long time2 = inputFormat.parse(date2).getTime();
            l = (time1 - time2) / 1000;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return l;
    }

    @SuppressLint("SimpleDateFormat")
    public static long calculateTime(String start, String end)
    {
        long l = 0;
        SimpleDateFormat inputFormat = new SimpleDateFormat(DATE_FORMAT_1);

        try
        {
            long startD = inputFormat.parse(start).getTime();
            long endD = inputFormat.parse(end).getTime();

            // Order is the reverse of compareDate: end minus start, so a later end is positive.
            l = (endD - startD) / 1000;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return l;
    }

    @SuppressLint("SimpleDateFormat")
    public static long calculateTime(Date start, Date end)
    {
        long startD = start.getTime();
        long endD = end.getTime();

        // Integer division truncates toward zero: 1500 ms gives 1 and -1500 ms gives -1.
        return (endD - startD) / 1000;
    }

    public static String uuid()
    {
        return UUID.randomUUID().toString();
    }

    public static String getTime(long time)
    {

        // Hours are not wrapped at 24: 90061 gives hour 25, minute 1 and second 1, so "25:01:01".
        long second = (time) % 60;
        long minute = (time % 3600) / 60;
        long hour = time / 3600;

        // Prefixing "00" and keeping the last two chars pads to two digits, e.g. 5 gives "005" and
        // then "05".
        String strSecond = ("00" + second).substring(("00" + second).length() - 2);
        String strMinute = ("00" + minute).substring(("00" + minute).length() - 2);

        String strHour = null;
        if (hour < 10)
        {
            strHour = "0" + hour;
        }
        else
        {
            strHour = "" + hour;
        }
        return strHour + ":" + strMinute + ":" + strSecond;
    }

    public static String getTimeWithOutSecond(long time)
    {

        long minute = (time % 3600) / 60;
        long hour = time / 3600;

        // Both fields are padded the same way, e.g. 3900 seconds gives "01:05".
        String strMinute = ("00" + minute).substring(("00" + minute).length() - 2);

        String strHour = ("00" + hour).substring(("00" + hour).length() - 2);
        return strHour + ":" + strMinute;
    }

    public static double formatDouble(double mat)
    {
        // '#' drops trailing zeros and rounds half-even, e.g. 2.25 gives "2.2". The text is written
        // with a '.' decimal separator whatever the locale, as Double.valueOf reads it back.
        DecimalFormat format = new DecimalFormat("####.#", DecimalFormatSymbols.getInstance(Locale.US));
        return Double.valueOf(format.format(mat));
    }

    public static String doubleToString1(double mat)
    {
        // Rounds to an integer with DecimalFormat's default HALF_EVEN, so 2.5 gives "2" and 3.5
        // gives "4". Unlike formatDouble, it uses the default locale's symbols.
        DecimalFormat format = new DecimalFormat("####");
        return format.format(mat);
    }

    public static String doubleToString2(double mat)
    {
        // At most one decimal, with trailing zeros dropped: 1.25 gives "1.2" and 2.0 gives "2".
        DecimalFormat format = new DecimalFormat("####.#");
        return format.format(mat);
    }

    public static String doubleToString3(double mat)
    {
        // At most two decimals: 1.505 may round either way, since the double is not exact; 1.5
        // gives "1.5".
        DecimalFormat format = new DecimalFormat("####.##");
        return format.format(mat);
    }

    public static String subString(String str)
    {
        // Text before the first dot, e.g. "12.34" gives "12"; without a dot the whole string is
        // returned.
        return str.split("\\.")[0];
    }

    public static String subTimeString(String str)
    {
        // The third ':' field, e.g. "10:20:30" gives "30"; fewer than three fields gives "0".
        String[] sub = str.split(":");
        if (sub.length < 3)
        {
            return "0";
        }
        else
        {
            return sub[2];
        }
    }

    public static double gps2m(double lat_a, double lng_a, double lat_b, double lng_b)
    {
        // A first point at exactly 0,0 short-circuits to 0 whatever the second point is.
        if (lat_a == 0 && lng_a == 0)
        {
            return 0;
        }
        double radLat1 = (lat_a * Math.PI / 180.0);
        double radLat2 = (lat_b * Math.PI / 180.0);
        double a = radLat1 - radLat2;
        double b = (lng_a - lng_b) * Math.PI / 180.0;
        // Haversine formula: s is the central angle in radians, and multiplying by EARTH_RADIUS
        // gives metres.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2)
                * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        // Math.round returns a long, so dividing by the long 10000 truncates to whole metres
        // before the km conversion: 1234.5678 m gives 12345678 / 10000 = 1234, returned as 1.234.
        s = Math.round(s * 10000) / 10000;
        return s / 1000;
    }

    public static String tempImgName()
    {
        // Current epoch milliseconds as text, so two calls in the same millisecond give the same
        // name.
        return String.valueOf(new Date().getTime());
    }

    public static double distance(double lat1, double lon1, double lat2, double lon2)
    {
        // Identical points return early; rounding can otherwise push the cosine sum just over 1.
        if (lat1 == lat2 && lon1 == lon2)
        {
            return 0;
        }
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1))
                * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
        // Math.acos is NaN above 1, so a sum that rounds past 1 is treated as zero distance.
        if (dist > 1)
        {
            return 0;
        }
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        // one arc minute is one nautical mile (1852 m)
        dist = dist * 60 * 1852.0;
        return dist / 1000;
    }

    private static double deg2rad(double deg)
    {
        return (deg * Math.PI / 180.0);
    }

    private static double rad2deg(double rad)
    {
        return (rad * 180.0 / Math.PI);
    }

    public static Bundle parseUrl(String url)
    {
        Bundle bundle = null;
        try
        {
            // Only the query part is decoded. A URL without a query gives a null query and so an
            // empty Bundle, and a malformed URL also gives an empty Bundle.
            URL u = new URL(url);
            bundle = decodeUrl(u.getQuery());
        }
        catch (MalformedURLException e)
        {
            bundle = new Bundle();
        }

        return bundle;
    }

    public static Bundle decodeUrl(String s)
    {
        Bundle params = new Bundle();
        if (s != null)
        {
            // Each pair is expected to hold '=' with text after it, since v[1] is read
            // unconditionally. In "a=b=c" only "b" is kept, and a repeated key keeps its last
            // value because putString overwrites.
            String array[] = s.split("&");
            for (String s1 : array)
            {
                String v[] = s1.split("=");
                try
                {
                    // URLDecoder turns '+' into a space and %XX escapes into UTF-8 chars.
                    params.putString(
                            URLDecoder.decode(v[0], "UTF-8"),
                            URLDecoder.decode(v[1], "UTF-8"));
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return params;
    }

    public static String urlFormat(String url, Object... parameter)
    {
        String result = url;
        for (int i = 0; i < parameter.length; i++)
        {
            // Each argument fills the first remaining {...} in order: "/u/{id}/p/{page}" with (5,
            // 2) gives "/u/5/p/2". Arguments left over after the placeholders run out are ignored.
            int startPoint = result.indexOf('{');
            int endPoint = result.indexOf('}');
            if (startPoint >= 0 && endPoint > startPoint)
            {
                result = result.substring(0, startPoint) + parameter[i].toString()
                        + result.substring(endPoint + 1);
            }
        }
        return result;
    }

    public static String getMondayDate(int week)
    {
        Calendar cal = Calendar.getInstance();

        // Midnight of today; the milliseconds are left as they are, but the output format has
        // none.
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        // Calendar counts SUNDAY as 1 through SATURDAY as 7, so this maps Monday to 0, Saturday to
        // 5 and Sunday to 6, giving days since Monday.
        int dayOfWeek = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;

        cal.add(Calendar.DATE, -dayOfWeek);

        // A week of 0 means the current week, 1 the week before, and so on; the result reads like
        // "2015-06-01 00:00:00".
        cal.add(Calendar.DATE, -week * 7);

        return StrUtils.dateToString(cal.getTime());
    }

    public static String getWeekSunday(int week)
    {
        Calendar cal = Calendar.getInstance();

        // No reset to midnight here, so the returned Sunday keeps the current clock time. 6 -
        // dayOfWeek reaches the Sunday that ends the Monday-based week.
        int dayOfWeek = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        cal.add(Calendar.DATE, 6 - dayOfWeek);

        cal.add(Calendar.DATE, -week * 7);

        return StrUtils.dateToString(cal.getTime());
    }

    public static String getSaturdayDate(int week)
    {
        Calendar cal = Calendar.getInstance();
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        int dayOfWeek = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Saturday is offset 5 from Monday; the time is set to midnight as in getMondayDate.
        cal.add(Calendar.DATE, 5 - dayOfWeek);

        cal.add(Calendar.DATE, -week * 7);

        return StrUtils.dateToString(cal.getTime());
    }

    public static ArrayList<String> getNextHoliday()
    {
        // Two parallel lists: index i of nameList names the date at index i of dateList. Each
        // resource date must parse through ShortStringToDate, or getTime is called on null.
        List<String> nameList = new ArrayList<String>();
        List<String> dateList = new ArrayList<String>();
        nameList.add(IcyclingApplication.getInstance().getString(R.string.guoqing_name));
        dateList.add(IcyclingApplication.getInstance().getString(R.string.guoqing));
        nameList.add(IcyclingApplication.getInstance().getString(R.string.laodong_name));
        dateList.add(IcyclingApplication.getInstance().getString(R.string.laodong));
        nameList.add(IcyclingApplication.getInstance().getString(R.string.yuandan_name));
        dateList.add(IcyclingApplication.getInstance().getString(R.string.yuandan));
        nameList.add(IcyclingApplication.getInstance().getString(R.string.chunjie_name));
        dateList.add(IcyclingApplication.getInstance().getString(R.string.chunjie));
        nameList.add(IcyclingApplication.getInstance().getString(R.string.qingming_name));
        dateList.add(IcyclingApplication.getInstance().getString(R.string.qingming));
        nameList.add(IcyclingApplication.getInstance().getString(R.string.duanwu_name));
        dateList.add(IcyclingApplication.getInstance().getString(R.string.duanwu));
        nameList.add(IcyclingApplication.getInstance().getString(R.string.zhongqiu_name));
        dateList.add(IcyclingApplication.getInstance().getString(R.string.zhongqiu));

        // Selection sort by date that swaps both lists together, keeping each name paired with its
        // date.
        for (int i = 0; i < dateList.size() - 1; i++)
        {
            int minIndex = i;
            long minTime = StrUtils.ShortStringToDate(dateList.get(i)).getTime();
            for (int j = i + 1; j < dateList.size(); j++)
            {
                long time = StrUtils.ShortStringToDate(dateList.get(j)).getTime();
                if (minTime > time)
                {
                    minTime = time;
                    minIndex = j;
                }
            }
            if (minIndex != i)
            {
                String tmpNameString = nameList.get(i);
                String tmpDateString = dateList.get(i);
                nameList.set(i, nameList.get(minIndex));
                nameList.set(minIndex, tmpNameString);
                dateList.set(i, dateList.get(minIndex));
                dateList.set(minIndex, tmpDateString);
            }

        }

        for (int i = 0; i < dateList.size(); i++)
        {
            // The first date after now wins because the lists are sorted. If every date has
            // passed, null is returned.
            if (System.currentTimeMillis() < StrUtils.ShortStringToDate(dateList.get(i))
                    .getTime())
            {
                List<String> theList = new ArrayList<String>();
                theList.add(nameList.get(i));
                theList.add(dateList.get(i));
                // A two-element list holding the name, then the date string as stored in the
                // resource.
                return (ArrayList<String>) theList;
            }
        }
        return null;
    }

    public static String getCurrentDay()
    {
        Calendar cal = Calendar.getInstance();
        // Today as "MM/dd" in the default time zone.
        return StrUtils.dateToString3(cal.getTime());
    }

    public static String encryptToMD5(String info)
    {
        byte[] digesta = null;
        try
        {
            MessageDigest alga = MessageDigest.getInstance("MD5");
            // Bytes come from the platform default charset, so non-ASCII input hashes differently
            // under another charset. The result is 32 uppercase hex chars.
            alga.update(info.getBytes());
            digesta = alga.digest();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        return byte2hex(digesta);
    }

    @SuppressLint("DefaultLocale")
    public static String byte2hex(byte[] b)
    {
        String hs = "";
        String stmp = "";
        for (int n = 0; n < b.length; n++)
        {
            // Masking with 0xFF turns a negative byte into 0 to 255, e.g. -1 gives "ff". Single
            // digits get a leading zero, so 10 gives "0a", and the whole string is uppercased at
            // the end.
            stmp = (Integer.toHexString(b[n] & 0XFF));
            if (stmp.length() == 1)
            {
                hs = hs + "0" + stmp;
            }
            else
            {
                hs = hs + stmp;
            }
        }
        return hs.toUpperCase();
    }

    public static int zoomLevel(int numPoints, double min_lat, double max_lat, double min_lon,
            double max_lon)
    {
        // great-circle distance in km between the two corners
        double dist =
                6371
                        * Math.acos(Math.sin(min_lat / 57.2958)
                                * Math.sin(max_lat / 57.2958)
                                + Math.cos(min_lat / 57.2958) * Math.cos(max_lat / 57.2958)
                                * Math.cos(max_lon / 57.2958 - min_lon / 57.2958));

        // 57.2958 is degrees per radian, and 6371 is the earth radius in km. Zoom drops by one
        // each time the span doubles; a single point or equal corners force 15, and the result
        // is capped at 18.
        double zoom = Math.floor(8 - Math.log(1.6446 * dist / Math.sqrt(207368)) / Math.log(2));
        if (numPoints == 1 || (min_lat == max_lat && min_lon == max_lon))
        {
            zoom = 15;
        }
        if (zoom > 18)
        {
            zoom = 18;
        }
        return (int) zoom;
    }

    public static double speedToPeisu(double speed)
    {
        // Returned early because 60 / 0 is Infinity, which DecimalFormat writes as a symbol that
        // Double.valueOf cannot read.
        if (speed == 0)
        {
            return 0;
        }
        DecimalFormat format = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
        // 60 divided by speed, rounded to one decimal: 20 gives 3.0, and 7 gives 8.57, which
        // becomes 8.6.
        return Double.valueOf(format.format(60 / speed));
    }

    public static int getLengthOfStr(String str)
    {
        int temp_int = 0;
        // In GBK each non-ASCII char is two bytes, the first negative: it is counted as 2 and its
        // second byte skipped.
        byte[] b = str.getBytes(Charset.forName("GBK"));
        // For example "ab中" is a, b and then two GBK bytes, which gives 1 + 1 + 2 = 4.
        for (int i = 0; i < b.length; i++)
        {
            if (b[i] >= 0)
            {
                temp_int += 1;
            }
            else
            {
                temp_int += 2;
                i += 1;
            }
        }
        return temp_int;
    }

    public static boolean isMobileNO(String phone)
    {
        // The pattern is compiled on every call, and a null phone makes matcher throw.
        Pattern p = Pattern.compile(PHONE_REG);
        Matcher m = p.matcher(phone);
        return m.matches();
    }
    
    public static boolean isNameIegal(String name)
    {
        // matches requires the whole name to fit NAME_REG, so "Tom Lee" fails because of the
        // space.
        Pattern p = Pattern.compile(NAME_REG);
        Matcher m = p.matcher(name);
        return m.matches();
    }

    @SuppressLint("SimpleDateFormat")
    public static String getSpanTime(String date)
    {
        String result = "";
        try
        {

            long now = System.currentTimeMillis();

            // A blank date gives "刚刚" like an age under a minute, while a date that fails to parse
            // gives "".
            if (isEmpty(date))
            {
                return "刚刚";
            }
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_1);
            long time = format.parse(date).getTime();
            // Whole seconds since the date. minute uses only the remainder after whole hours, so
            // it is shown only when hour is 0. A future date makes every count negative and falls
            // through to "刚刚".
            long leftTime = (now - time) / 1000;
            long minute = (leftTime % 3600) / 60;
            long hour = leftTime / 3600;
            long day = leftTime / (3600 * 24);

            // The checks run from coarse to fine: 90 minutes ago gives day 0 and hour 1, so
            // "1小时前"; 3 days gives "3天前"; 10 days gives "一周前"; 45 days gives "更久".
            if (day >= 30)
            {
                result = "更久";
            }
            else if (day >= 7 && day < 30)
            {
                result = "一周前";
            }
            else if (day > 0 && day < 7)
            {
                result = day + "天前";
            }
            else if (hour > 0)
            {
                result = hour + "小时前";
            }
            else if (minute > 0)
            {
                result = minute + "分钟前";
            }
            else
            {
                result = "刚刚";
            }

        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        return result;
    }
}

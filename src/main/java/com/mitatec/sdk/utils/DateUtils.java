/*
 * Reads the current time in the fixed GMT+8 zone through android.icu classes. From it, the class
 * derives an hour, a formatted timestamp and a forbidden-hours check. getCardAge instead reads
 * birth digits from an identity number and uses java.util.Calendar in the device's default zone.
 */
package com.mitatec.sdk.utils;

import android.icu.text.SimpleDateFormat;
import android.icu.util.GregorianCalendar;
import android.icu.util.TimeZone;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /**
     * Prints the GMT+8 date and time without zero padding. Months get +1 because Calendar counts
     * them from 0.
     */
    public static void get() {
        TimeZone timeZone = TimeZone.getTimeZone("GMT+8");
        GregorianCalendar calendar = new GregorianCalendar(timeZone);
        calendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis());

        StringBuilder ymd = new StringBuilder();
        ymd.append(calendar.get(Calendar.YEAR)).append("-").append((calendar.get(Calendar.MONTH) + 1)).append("-").append(calendar.get(Calendar.DAY_OF_MONTH));

        StringBuilder hms = new StringBuilder();
        hms.append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").append(calendar.get(Calendar.MINUTE)).append(":").append(calendar.get(Calendar.SECOND));

        System.out.println("TimeTest.method3() date=" + ymd.toString() + ",time=" + hms.toString());
    }

    public static int getLocalHour() {
        TimeZone timeZone = TimeZone.getTimeZone("GMT+8");
        GregorianCalendar calendar = new GregorianCalendar(timeZone);
        calendar.setTimeInMillis(Calendar.getInstance().getTimeInMillis());
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public static String getLocalDate(){
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT+08"));
        return dateFormat.format(new Date());
    }

    public static boolean isForbidTime(){
        //仅当前小时为0或21时不在禁止时段内
        int hour =DateUtils.getLocalHour();
        // Hour 21 fails both tests, since 21 is not above 21, and gives false, as does 0. Hour 22
        // gives true, and the 24 bound is never reached because the hour stops at 23.
        if(hour > 0 && hour <= 20){
            return true;
        }else if(hour > 21 && hour <= 24){
            return true;
        }else {
            return false;
        }
    }

    public static int getCardAge(String card) {
        Calendar calendar = Calendar.getInstance();
        //获取当前年月日
        int nowY = calendar.get(Calendar.YEAR);
        int nowM = calendar.get(Calendar.MONTH) + 1;
        int nowD = calendar.get(Calendar.DAY_OF_MONTH);
        String age = "";
        if(TextUtils.isEmpty(card)){
            return 0;
        }
        // Year, month and day come from characters 6 to 9, 10 to 11 and 12 to 13, so card needs at
        // least 14 characters. Non-digits there throw NumberFormatException.
        int y = Integer.valueOf(card.substring(6, 10));
        int m = Integer.valueOf(card.substring(10, 12));
        int d = Integer.valueOf(card.substring(12, 14));
        int zhAge = 0;
        // One year is subtracted until the birthday is reached: for someone born on day 10 of the
        // current month, the result is still one lower on day 9.
        if (m < nowM || m == nowM && d <= nowD) {
            age = String.valueOf(nowY - y);
        } else {
            age = String.valueOf(nowY - y - 1);
        }
        //计算周岁
        if(TextUtils.isEmpty(age)){
            return 0;
        }else{
           zhAge = Integer.parseInt(age);
        }
        return zhAge;
    }
}

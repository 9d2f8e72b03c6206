/*
 * Shared key names for report configuration and data sections, plus helpers that build serial ids
 * and compound key strings. The serial id is an 18-digit string: a two-digit year, month, day,
 * hour, minute and second, followed by six random digits.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.annotation.SuppressLint;

import java.util.Calendar;
import java.util.Random;

public class ReportKeys {

    /**
     * Names under which the report settings and data sections are read and written.
     */
    public static final String uploadUrlKey = "uploadUrl";
    public static final String messageSizeKey = "messageSize";
    public static final String reserveDaysKey = "reserveDays";
    public static final String networkTypeKey = "networkType";
    public static final String uploadTimeKey = "uploadTime";
    public static final String masterKey = "master";
    public static final String slaveKey = "slave";
    public static final String dataPointsKey = "dataPoints";
    public static final String staticDataKey = "staticData";
    public static final String logsDataKey = "logsData";

    /**
     * 获得序列号
     *
     * @return 时间戳加随机数
     */
    @SuppressLint("DefaultLocale")
    static String generateSerialId() {
        Calendar now = Calendar.getInstance();
        // Only the last two digits of the year are kept. Calendar.MONTH counts from zero, hence
        // the +1.
        int year = now.get(Calendar.YEAR) % 100;
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DATE);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        int second = now.get(Calendar.SECOND);
        Random random = new Random();
        // The modulo keeps the random part below 1000000, and %06d pads it, for example 42 becomes
        // "000042".
        int serialNumber = Math.abs(random.nextInt()) % 1000000;
        return String.format("%02d%02d%02d%02d%02d%02d%06d", year, month, day, hour, minute, second, serialNumber);
    }

    static String joinKeys(String prefix, String key, String suffix) {
        // Prefix and key are joined directly, with an underscore only before the suffix, for
        // example ("a", "b", "c") gives "ab_c".
        return prefix + key + "_" + suffix;
    }

    static String joinKeys(String prefix, String key, String first, String second) {
        // Same joining rule with two trailing parts, for example ("a", "b", "c", "d") gives
        // "ab_c_d".
        return prefix + key + "_" + first + "_" + second;
    }
}

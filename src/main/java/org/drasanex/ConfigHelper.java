/*
 * Caps ad shows per kind and per calendar day. Each kind keeps a key_day date string and a
 * key_count number through SPUtils, and a limit check compares today's count with that kind's cap.
 * Checking and counting are separate calls, so a check never counts a show.
 */
package org.drasanex;

import com.blankj.utilcode.util.SPUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Daily caps on ad shows. Each kind counts its shows per calendar day in SharedPreferences, so an
 * app restart keeps the count and a new day starts again from zero.
 */
public class ConfigHelper {

    private static final int APP_OPEN_AD_DAILY_LIMIT = 3;
    private static final int POPUP_AD_DAILY_LIMIT = 5;

    private ConfigHelper() {}

    public static boolean isAppOpenLimited() {
        // With the cap of 3, counts 0 to 2 allow a show and a count of 3 refuses it.
        return todayCount("app_open_ad") >= APP_OPEN_AD_DAILY_LIMIT;
    }

    public static void increaseAppOpenAd() {
        increase("app_open_ad");
    }

    public static boolean isPopupAdLimited() {
        return todayCount("popup_ad") >= POPUP_AD_DAILY_LIMIT;
    }

    public static void increasePopupAd() {
        increase("popup_ad");
    }

    // A count stored on an earlier day reads as zero.
    private static int todayCount(final String key) {
        SPUtils sp = SPUtils.getInstance();
        return today().equals(sp.getString(key + "_day")) ? sp.getInt(key + "_count") : 0;
    }

    private static void increase(final String key) {
        // Reading through todayCount restarts a new day at 1: a count of 3 stored for an old day
        // gives 1 here, not 4.
        int count = todayCount(key) + 1;
        SPUtils sp = SPUtils.getInstance();
        sp.put(key + "_day", today());
        sp.put(key + "_count", count);
    }

    private static String today() {
        // Locale.US keeps the digits ASCII, so a stored day compares equal to today's string
        // whatever the device locale.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

}

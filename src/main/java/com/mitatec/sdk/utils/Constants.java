/*
 * Holds compile-time constants shared by the SDK: string keys, broadcast action names, a debug
 * switch and three numeric settings. Each field is a static final primitive or String set from a
 * constant, so the compiler copies its value into every class that uses it. Changing one therefore
 * means rebuilding those classes.
 */
package com.mitatec.sdk.utils;

public class Constants {

    /***
     * Debug Model
     ***/
    public static final boolean DEBUG = true;
    /**
     * DEBUG is a compile-time true, so turning it off needs an edit and a rebuild of the classes
     * that read it.
     */
    public static final String DEBUG_TAG = "TANG_DEBUG_INFO";

    /****
     * 轮询任务
     ****/
    public static final String CHILD_RECORD = "stChildTimeRecord";
    public static final String TRY_RECORD = "stTryTimeRecord";

    /**
     * 配置单位时间
     **/
    public static final long WORK_TIME = 90;
    /**
     * The unit of these three values is not stated in this class.
     */
    public static final long HOLIDAY_TIME = 180;
    public static final long TRY_TIME = 60;

    // token
    public static final String ST_ACCESS_TOKEN = "stAccessToken";
    public static final String ST_REFRESH_TOKEN = "stRefreshToken";

    //是否同意用户协议
    public static final String ST_AGREE = "isAgree";

    /**
     * Fcm
     **/
    public static final String FCM_DEFAULT_BIZ_ID = "1299002198";

    /**
     * 找回密码
     **/
    public static final String FIND_PWD_USER_ID = "st_userId";
    public static final String FIND_PWD_SESSION_ID = "st_sessionId";

    /**
     * 红点-本地存储key
     *
     */
    public final static String GAME_NEW = "new_game";
    /**
     * Renaming any of these four keys stops them matching values already saved under the old
     * string.
     */
    public final static String GAME_HOT = "hot_game";
    public final static String ZONE_NEW = "new_zone";
    public final static String ZONE_OPENED = "opened_zone";


    /**
     * 系统消息
     */
    public final static String ARTICLE_TITLE = "article_title";
    public final static String ARTICLE_DATE = "article_date";
    public final static String ARTICLE_CONTENT = "article_content";


    /**
     * 兑换码
     */
    public final static String GIFT_CODE = "gift_code";
    public final static String GIFT_HOW_TO = "gift_how_to";

    /**
     * 版本更新
     */
    public final static String UPDATE_TITLE = "update_title";
    public final static String UPDATE_IS_FORCE = "update_is_force";
    public final static String UPDATE_CONTENTS = "update_contents";
    public final static String UPDATE_URL = "update_url";


    /**
     * Broadcast
     **/
    public static final String BROADCAST_CHILD_PLAY_TIMEOUT = "MitaTecChildPlayTimeOut";
    /**
     * Action strings for the two timeout broadcasts. Sender and receiver must use the same string
     * for delivery to match.
     */
    public static final String BROADCAST_TRY_TIMEOUT = "MitaTecYxShiWanTimeOut";
    /***COUPON**/
    public static final String COUPON_TYPE = "st_coupon_type";
    /**
     * Every coupon key shares the st_coupon_ prefix, and the value of COUPON_TIME names an expiry
     * time.
     */
    public static final String COUPON_TITLE = "st_coupon_title";
    public static final String COUPON_GAME_NAME = "st_coupon_game_name";
    public static final String COUPON_TIME = "st_coupon_expire_time";
    public static final String COUPON_MIN_PAY = "st_coupon_min_pay";
    public static final String COUPON_CODE = "st_coupon_code";
    public static final String COUPON_REBATE_PERCENT = "st_coupon_rebate_percent";
    public static final String COUPON_VIP = "st_coupon_vip";

    /**
     * 兑换三糖币
     */
    public static final String BIND_TANG_COIN = "bind_tang_coin";
    public static final String TANG_COIN = "tang_coin";

    //序号
    public static final String XH_FATHER = "st_xh_father";
    public static final String XH_CURRENT = "st_xh_current";
    public static final String XH_LIST_DATA = "st_xh_list_data";
}

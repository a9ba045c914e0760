/*
 * Holds the fixed request addresses the networking code uses, as string constants composed when
 * the class loads. Most endpoints are built on HOST_URL, either directly or through the private
 * BASE_URL prefix, so changing HOST_URL moves them all together. The role upload address and SYB
 * are separate absolute strings and do not follow it.
 */
package com.mitatec.sdk.net;

public class Api {

    /**-----------------外网请求地址-------------------**/

    public static final String HOST_URL = "https://www.sdk-host.example/";
    /**
     * Private prefix for the SDK path; it ends in a slash, so each endpoint below appends a bare
     * file name.
     */
    private static final String BASE_URL = HOST_URL + "sysdk/";
    /**
     * Spells out the SDK path after HOST_URL, which gives the same prefix as BASE_URL.
     */
    public static final String PAY_URL = HOST_URL + "sysdk/sySdkPay.asp";
    /**
     * The account script endpoints differ only in the action query parameter; because the query
     * has already started, callers adding more parameters must join them with an ampersand.
     */
    public static final String LOGIN_URL = BASE_URL + "account.asp?action=login";
    public static final String TOKEN_LOGIN_URL = BASE_URL + "account.asp?action=info";
    public static final String MOBILE_LOGIN_URL = BASE_URL + "account.asp?action=phoneLogin";
    public static final String TRY_URL = BASE_URL + "account.asp?action=try";
    public static final String MOBILE_REGISTER_URL = BASE_URL + "account.asp?action=register";
    public static final String BIND_URL = BASE_URL + "account.asp?action=bind";
    public static final String CERTIFICATION_URL = BASE_URL + "account.asp?action=verify";
    public static final String MODIFY_PWD = BASE_URL + "account.asp?action=modifyPwd";
    public static final String FIND_PWD_BY_CARD = BASE_URL + "account.asp?action=verifyCard";
    public static final String FIND_PWD_BY_PHONE = BASE_URL + "find_pwd_by_phone.asp";
    public static final String GET_CODE = BASE_URL + "send_reg_msg.asp";
    public static final String STAT_URL = BASE_URL + "count.asp";
    /**
     * Absolute address on a different host, so changing HOST_URL does not affect it.
     */
    public static final String UPLOAD_ROLE_INFO = "https://report.sdk-host.example/uploadRole.php";
    public static final String BEHAVIOR_REPORT = HOST_URL + "api/userbehavior.asp";
    public static final String CUSTOMER_LIST = BASE_URL + "get_cs_list.asp";
    public static final String GET_NEWS_DATA = BASE_URL + "get_news_data.asp";
    public static final String GET_GIFT_DATA = BASE_URL + "get_gift_data.asp";
    public static final String GET_GIFT_CODE = BASE_URL + "get_code.asp";
    public static final String GET_GAME_DATA = BASE_URL + "get_game_data.asp";
    public static final String GET_KAI_FU_DATA = BASE_URL + "get_zone_data.asp";
    public static final String GET_COUPON_DATA = BASE_URL + "get_coupon_data.asp";
    public static final String GET_COUPON_CODE = BASE_URL + "get_coupon.asp";
    public static final String GET_ARTICLE_DETAIL = BASE_URL + "get_article.asp";
    public static final String GET_TANG_COIN_DATA = BASE_URL + "get_tangcoin.asp";
    public static final String H5_GAME_URL = BASE_URL + "EnterGame.asp";
    /**
     * These five endpoints sit in an xh subfolder below BASE_URL.
     */
    public static final String DEL_XH = BASE_URL + "xh/delete_xh.asp";
    public static final String CHANGE_ACCOUNT = BASE_URL + "xh/change_account.asp";
    public static final String CHANGE_NICK_NAME = BASE_URL + "xh/change_nickname.asp";
    public static final String PL_XH = BASE_URL + "xh/pl_xh.asp";
    public static final String CREATE_NEW_XH = BASE_URL + "xh/create_new_xh.asp";
    public static final String XH_LIST = BASE_URL + "xh/personal.asp";
    public static final String GAME_CHECK_VERSION = BASE_URL + "check_game_version.asp";
    /**
     * Built on HOST_URL directly, outside the SDK path, as are RECHARGE and WYB below.
     */
    public static final String MY_ISSUE = HOST_URL + "h/msg.asp?action=qa_my";
    public static final String POST_ISSUE = HOST_URL + "h/msg.asp?action=qa_post";
    public static final String RECHARGE = HOST_URL + "h/pay.asp";

    public static final String WYB = HOST_URL + "h/index.asp?miniClient=1";
    public static final String SYB = "https://m.sdk-host.example/a/html/426841.html";
    public static final String FCM_API = HOST_URL + "sysdk/get_fcm.asp";


}

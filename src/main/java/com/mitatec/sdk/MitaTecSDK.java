/*
 * Keeps all SDK state in static fields and exposes it through static methods. initialize reads the
 * stored consent flag and tokens, binds the floating-view service, and requests the anti-addiction
 * switch; with consent it also sends the version check and the statistics report. Every network
 * reply comes back as a Message on one main-looper Handler, which dispatches on msg.what. A
 * successful token login stores the new tokens, marks the user logged in and shows the float; for
 * a minor it either shows the stop notice at once or schedules it with an alarm. doPay and
 * uploadPlayerInfo depend on that logged-in state, doLogout clears it, and destroy drops the
 * instance so initialize can run again.
 */
package com.mitatec.sdk;

import com.mitatec.sdk.net.Api;
import com.mitatec.sdk.net.ApiReturnCode;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.mitatec.sdk.activity.UpdateActivity;
import com.mitatec.sdk.bean.OpenUserBean;
import com.mitatec.sdk.bean.RoleInfo;
import com.mitatec.sdk.bean.UserBean;
import com.mitatec.sdk.dialog.BindAccountDialog;
import com.mitatec.sdk.dialog.CertificationDialog;
import com.mitatec.sdk.dialog.CommonWebViewDialog;
import com.mitatec.sdk.dialog.ExitAppDialog;
import com.mitatec.sdk.dialog.GuideDialog;
import com.mitatec.sdk.dialog.H5GameWebViewDialog;
import com.mitatec.sdk.dialog.LoginDialog;
import com.mitatec.sdk.dialog.MsgDialog;
import com.mitatec.sdk.dialog.PayDialog;
import com.mitatec.sdk.listener.HttpListener;
import com.mitatec.sdk.listener.InitListener;
import com.mitatec.sdk.listener.LoginListener;
import com.mitatec.sdk.listener.LogoutListener;
import com.mitatec.sdk.listener.PayListener;
import com.mitatec.sdk.listener.SwitchAccountListener;
import com.mitatec.sdk.listener.UploadRoleListener;
import com.mitatec.sdk.service.FloatViewService;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.CommonUtils;
import com.mitatec.sdk.widget.FloatView;

import java.util.HashMap;
import java.util.Map;

/**
 * Instances carry no state of their own: the single object made by initialize only marks that
 * initialization has happened, and getInstance returns null before it and after destroy.
 */
public class MitaTecSDK {

    public static final String SDK_VERSION = "1.0";
    /**
     * Created by initialize and hidden by doLogout, while showing the float goes through the bound
     * service in showFloatingView.
     */
    private static FloatView mFloatView;

    private static final String TAG = "TANG_DEBUG_INFO";
    /**
     * Filled from the anti-addiction reply through setFcm, whose String payload is parsed with
     * Integer.parseInt.
     */
    private static int mFcm ;
    /**
     * Set true by the token-login handler only when a login listener exists, or by setLogged.
     * doPay and uploadPlayerInfo refuse to run while it is false, and doLogout and destroy reset
     * it.
     */
    private static boolean mLogged;
    private static boolean mShowSplash;
    private static LoginListener loginListener;
    private static LogoutListener logoutListener;
    private static HttpListener httpListener;
    private static PayListener mPayListener;
    private static AlarmManager alarmManager;
    private static Context mContext;
    /**
     * Zero means initialize has not run, and doLogin and doPay return early on it.
     */
    private static int mAppId;
    private static String pi;
    private static String mUDID;
    private static String mAppKey;
    private static String stOpenid;
    private static String stUsername;
    private static boolean mH5Game;
    /**
     * Mirrored in the preference file of the same name. The login handler writes both the file and
     * this field, while doLogout empties only the file.
     */
    private static String accessToken;
    private static String avatarUrl;
    private static String sessionId;
    private static String refreshToken;
    /**
     * Loaded from the "isAgree" preference file by initialize. While it is false, initialize and
     * doLogin show GuideDialog instead of going on.
     */
    private static boolean isAgree;
    private static MitaTecSDK mMitaTecSDK;
    private static SwitchAccountListener mSwitchAccountListener;
    private static FloatViewService mFloatViewService;
    /**
     * Reassigned to a different preference file before each use, so no code may assume which file
     * it currently points at.
     */
    private static SharedPreferences mSharedPreferences;
    private static UserBean loginSTUserData;

    private static UploadRoleListener uploadRoleListener;
    /** The one receiver kept for each time-out action, with the context it is registered on. */
    private static final Map<String, Pair<Context, BroadcastReceiver>> timeOutReceivers = new HashMap<>();

    public static FloatView getFloatView() {
        return mFloatView;
    }

    public static MitaTecSDK initialize(Context context, int appId, String appKey, InitListener listener) {
        return initialize(context, appId, appKey, false, listener);
    }

    /**
     * Runs only once per instance: while an instance exists, a repeat call returns it unchanged,
     * ignores the new arguments and does not call listener. Without consent, listener is handed to
     * GuideDialog instead of being called here, and the version check and statistics report are
     * not sent.
     */
    public static MitaTecSDK initialize(Context context, int appId, String appKey, boolean h5Game, InitListener listener) {
        MitaTecSDK sdk = getInstance();
        if (sdk != null) {
            return sdk;
        }
        mH5Game = h5Game;
        mContext = context;
        mAppId = appId;
        mAppKey = appKey;
        // Set before the preference and service work, so getInstance is already non-null while the
        // rest of initialize runs.
        mMitaTecSDK = new MitaTecSDK();
        // Consent, access token and refresh token each live in their own preference file under a
        // key named like the file. A missing value reads as false or as an empty string.
        mSharedPreferences = mContext.getSharedPreferences("isAgree", Context.MODE_PRIVATE);
        isAgree = mSharedPreferences.getBoolean("isAgree", false);
        mSharedPreferences = mContext.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE);
        accessToken = mSharedPreferences.getString("stAccessToken", "");
        mSharedPreferences = mContext.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE);
        refreshToken = mSharedPreferences.getString("stRefreshToken", "");
        mFloatView = new FloatView(mContext);
        // A failed bind is swallowed; mFloatViewService then stays null and showFloatingView does
        // nothing.
        try {
            Intent intent = new Intent(mContext, FloatViewService.class);
            mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ignore) {

        }
        // Sent whether or not consent was given; the reply arrives as ST_FCM_SUCCESS.
        HttpUtils.get(null, Api.FCM_API, handler);
        mUDID = CommonUtils.getUdID(mContext);
        if (isAgree) {
            checkGameVersion();
            statSDK();
            if (listener != null) {
                listener.onSuccess("init success");
            }
        } else {
            new GuideDialog(mContext, null, listener).show();
        }
        return getInstance();
    }

    /**
     * Does nothing until initialize has set the context, app id and instance. With consent and
     * both stored tokens it logs in by token, and the result reaches the listener only through the
     * Handler's MSG_LOGIN_SUCCESS case; otherwise a dialog gets the listener.
     */
    public static void doLogin(LoginListener listener, boolean showLoading) {
        if (mContext == null) return;
        if (mAppId == 0) return;
        if (mMitaTecSDK == null) return;

        loginListener = listener;
        if (!getAgree()) {
            new GuideDialog(mContext, listener, null).show();
        } else {
            // The tokens are read from the files rather than from the fields because doLogout
            // empties only the files. Reading them here is what sends a logged-out user to
            // LoginDialog.
            mSharedPreferences = mContext.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE);
            accessToken = mSharedPreferences.getString("stAccessToken", "");
            mSharedPreferences = mContext.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE);
            refreshToken = mSharedPreferences.getString("stRefreshToken", "");
            Log.d(TAG, "stAccessToken present: " + !TextUtils.isEmpty(accessToken));
            Log.d(TAG, "stRefreshToken present: " + !TextUtils.isEmpty(refreshToken));
            // Token login needs both values; if either is empty, the user goes to the login
            // dialog.
            if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(refreshToken)) {
                new LoginDialog(mContext, listener).show();
            } else {
                loginListener = listener;
                Map<String, String> params = new HashMap<>();
                params.put("accessToken", accessToken);
                params.put("refreshToken", refreshToken);
                params.put("appid", getAppId());
                HttpUtils.post(params, Api.TOKEN_LOGIN_URL, handler);
            }
        }
    }

    public static void doPay(String item, int price, String tradeId, int serverId, String roleId, String roleName, String ext, PayListener listener) {
        if (mContext == null) return;
        if (mAppId == 0) return;
        if (mMitaTecSDK == null) return;
        // Paying needs a logged-in account, as uploading a role does.
        if (!mLogged) {
            Toast.makeText(mContext, "用户尚未登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // Example: for "player1@st", length 10 minus 3 gives substring(7) = "@st", so the bind
        // dialog opens.
        if(getStUsername().substring(getStUsername().length() - 3).equals("@st")){
            new BindAccountDialog(mContext,getLoginListener()).show();
        }else {
            new PayDialog(item, price, tradeId, serverId, roleId, roleName, ext, mContext, listener).show();
        }
    }

    /**
     * The stored tokens are emptied with apply, so the writes finish in the background, while the
     * token fields keep their values. listener is called directly, and the new LoginDialog reuses
     * the listener from the last doLogin.
     */
    public static void doLogout(LogoutListener listener) {
        mPayListener = null;
        mLogged = false;
        mSharedPreferences = mContext.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("stAccessToken", "");
        editor.apply();
        mSharedPreferences = mContext.getSharedPreferences("stRefreshToken",Context.MODE_PRIVATE);
        editor = mSharedPreferences.edit();
        editor.putString("stRefreshToken","");
        editor.apply();
        if (mFloatView != null) {
            mFloatView.hide();
        }
        // The openid and username reported are still those of the user just logged out, because
        // neither is cleared.
        listener.onLogout(getStOpenid(), System.currentTimeMillis(), getStUsername());
        new LoginDialog(mContext, loginListener).show();
    }

    public static void doExit(Context context) {
        new ExitAppDialog(context).show();
    }

    //切换账号监听
    public static void SetSwitchAccountListener(SwitchAccountListener switchAccountListener) {
        mSwitchAccountListener = switchAccountListener;
    }

    public static SwitchAccountListener getSwitchListener() {
        return mSwitchAccountListener;
    }

    public static void setPi(String pi) {
        MitaTecSDK.pi = pi;
    }

    public static String getPi() {
        return pi;
    }

    public static void setLogged(boolean b) {
        mLogged = b;
    }

    public static void setAccessToken(String accessToken) {
        MitaTecSDK.accessToken = accessToken;
    }

    public static String getAccessToken() {
        return accessToken;
    }

    public static void setRefreshToken(String refreshToken) {
        MitaTecSDK.refreshToken = refreshToken;
    }

    public static String getRefreshToken() {
        return refreshToken;
    }

    public static PayListener getPayListener() {
        return mPayListener;
    }

    public static Boolean getLogged() {
        return mLogged;
    }

    public static String getAppKey() {
        return mAppKey;
    }

    /**
     * Returned as a decimal string because every request map here holds strings; it is "0" before
     * initialize.
     */
    public static String getAppId() {
        return mAppId + "";
    }

    /**
     * The listener is stored before the role is checked, so a null or empty role returns with no
     * request and no callback. Success reaches uploadRoleListener in the Handler's
     * UPLOAD_USER_INFO_SUCCESS case.
     */
    public static void  uploadPlayerInfo(RoleInfo rolebean, UploadRoleListener listener) {

        if (!mLogged) {
            Toast.makeText(mContext, "用户尚未登录", Toast.LENGTH_SHORT).show();
            return;
        }

        uploadRoleListener = listener;

        if (rolebean == null || rolebean.isEmpty()) {
            return;
        }

        Map<String, String> map = new HashMap<>();
        map.put("roleName", rolebean.getRoleName());
        map.put("roleId", rolebean.getRoleId() + "");
        map.put("roleLevel", rolebean.getRoleLevel() + "");
        map.put("roleServer", rolebean.getRoleServer());
        map.put("roleMoney", rolebean.getRoleMoney() + "");
        map.put("fightValue", rolebean.getFightValue());
        map.put("appId", getAppId());
        // The sign is computed before the tokens are added, so it covers the role fields and appId
        // but not the tokens.
        map.put("sign", CommonUtils.getParamsSign(map, getAppKey()));
        map.put("accessToken", accessToken);
        map.put("refreshToken", refreshToken);
        HttpUtils.post(map, Api.UPLOAD_ROLE_INFO, handler);
    }

    /**
     * Signs appId and versionCode with the app key. A reply saying a newer version exists arrives
     * as APP_NEED_UPDATE and opens UpdateActivity.
     */
    private static void checkGameVersion() {
        Map<String, String> map = new HashMap<>();
        map.put("appId", getAppId());
        map.put("versionCode", getAppVersion());
        String sign = CommonUtils.getParamsSign(map, getAppKey());
        map.put("sign", sign);
        HttpUtils.post(map, Api.GAME_CHECK_VERSION, handler);
    }

    /**
     * Without a context it falls back to SDK_VERSION, the SDK's own version string, not the
     * game's.
     */
    public static String getAppVersion() {
        if (mContext == null)
            return SDK_VERSION;
        return CommonUtils.getVersionCode(mContext);
    }

    /**
     * Every HttpUtils call in this class passes this Handler. It is bound to the main looper, so
     * the toasts, dialogs and activity it opens are created on the UI thread. The type of msg.obj
     * depends on msg.what: a UserBean for login, and a String for failure and for the
     * anti-addiction value.
     */
    static private @SuppressLint("HandlerLeak")
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Both tokens are committed synchronously before the listener runs, so a doLogin
                // started inside the listener already reads them. The certification check, the
                // minor check and the behavior report run even when there is no login listener.
                case ApiReturnCode.MSG_LOGIN_SUCCESS:
                    //token 账号登陆成功
                    Toast.makeText(mContext, "TOKEN登陆成功", Toast.LENGTH_SHORT).show();
                    UserBean userBean = (UserBean) msg.obj;
                    OpenUserBean openUserBean = new OpenUserBean();
                    openUserBean.setOpenId(userBean.getOpenId());
                    openUserBean.setAge(userBean.getAge());
                    openUserBean.setAvatar(userBean.getAvatar());
                    openUserBean.setUserName(userBean.getUserName());
                    openUserBean.setNickname(userBean.getNickname());
                    openUserBean.setSessionId(userBean.getSessionId());
                    openUserBean.setPi(userBean.getPi());
                    openUserBean.setToken(userBean.getAccessToken());
                    mSharedPreferences = mContext.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putString("stAccessToken", userBean.getAccessToken());
                    editor.commit();
                    mSharedPreferences = mContext.getSharedPreferences("stRefreshToken",Context.MODE_PRIVATE);
                    editor = mSharedPreferences.edit();
                    editor.putString("stRefreshToken",userBean.getRefreshToken());
                    editor.commit();
                    // onSuccess runs before mLogged, the tokens and the username are updated, so
                    // calls made inside it, such as doPay, still see the previous state.
                    if (loginListener != null) {
                        loginListener.onSuccess(openUserBean);
                        mLogged = true;
                        accessToken = userBean.getAccessToken();
                        refreshToken = userBean.getRefreshToken();
                        stOpenid = userBean.getOpenId();
                        stUsername = userBean.getUserName();
                        loginSTUserData = userBean;
                        if (mH5Game) {
                            new H5GameWebViewDialog(mContext, getAppId()).show();
                        }
                        // This one app id also opens a web dialog on Api.WYB after login.
                        if(mAppId == 426840){
                            new CommonWebViewDialog(mContext,Api.WYB).show();
                        }
                        // Shows the float only because mLogged was set just above and the service
                        // is already bound.
                        showFloatingView();
                    }
                    // An empty pi opens CertificationDialog and skips the age check; otherwise pi
                    // is kept and the age is tested.
                    if (TextUtils.isEmpty(userBean.getPi())) {
                        new CertificationDialog(mContext).show();
                    } else {
                        pi = userBean.getPi();
                        // The age string is parsed as an integer: "16" takes the minor branch,
                        // while "18" or an empty age skips it.
                        if (!TextUtils.isEmpty(userBean.getAge()) && (Integer.parseInt(userBean.getAge()) < 18)) {
                            mSharedPreferences = mContext.getSharedPreferences("stChildTimeRecord", Context.MODE_PRIVATE);
                            // The record has the form "username|millis". With "player1|5000" and
                            // player1 logged in, timeRecord becomes 5000; for another user or no
                            // record it stays 0.
                            String childPlay = mSharedPreferences.getString("stChildTimeRecord", "");
                            long timeRecord = 0;
                            if (!TextUtils.isEmpty(childPlay)) {
                                String[] childPlays = childPlay.split("\\|");
                                if (getStUsername().equals(childPlays[0])) {
                                    timeRecord = Long.parseLong(childPlays[1]);
                                }
                            }
                            // A deadline already passed, including the default 0, shows the notice
                            // now; a later one is scheduled for that exact time.
                            if (System.currentTimeMillis() > timeRecord) {
                                new MsgDialog(mContext, "系统提示", "向未成年人提供网络游戏服务的时间仅可在周五、周六、周日和法定家假日每日20时至21时向未成年人提供1小时服务.请下线！", 2).show();
                            } else {
                                IntentFilter filter = new IntentFilter();
                                filter.addAction("MitaTecChildPlayTimeOut");
                                // When the alarm broadcast arrives, the receiver shows the same
                                // stop notice.
                                BroadcastReceiver receiver = new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        new MsgDialog(mContext, "系统提示", "向未成年人提供网络游戏服务的时间仅可在周五、周六、周日和法定家假日每日20时至21时向未成年人提供1小时服务.请下线！", 2).show();
                                    }
                                };
                                // Registered in place of the receiver kept for this action.
                                mContext.registerReceiver(receiver, filter);
                                setTimeOutReceiver(mContext, filter, receiver);
                                alarmManager = (AlarmManager) mContext
                                        .getSystemService(Context.ALARM_SERVICE);
                                Intent intent = new Intent("MitaTecChildPlayTimeOut");
                                // The same action and request code 0 give an equal PendingIntent
                                // on every login, so set replaces any earlier alarm instead of
                                // adding a second one.
                                PendingIntent sender = PendingIntent.getBroadcast(
                                        mContext, 0, intent, 0);
                                // RTC_WAKEUP reads timeRecord as wall-clock milliseconds and wakes
                                // the device at that time.
                                alarmManager.set(AlarmManager.RTC_WAKEUP, timeRecord, sender);
                            }
                        }
                    }
                    // ot keeps the first 10 digits of the millisecond timestamp, which is whole
                    // seconds: 1234567890123 gives "1234567890". The sign hashes the app id, the
                    // literal "11", the hashed timestamp, the openid, ot and the app key, in that
                    // order.
                    long timeStamp = System.currentTimeMillis();
                    Map<String, String> map = new HashMap<>();
                    map.put("appid", getAppId());
                    map.put("bt", "1");
                    map.put("sid", "1");
                    map.put("openid", userBean.getOpenId());
                    map.put("sessionid", CommonUtils.md5(String.valueOf(timeStamp)));
                    map.put("ot", String.valueOf(timeStamp).substring(0, 10));
                    map.put("sign", CommonUtils.md5(getAppId() + "11" + CommonUtils.md5(String.valueOf(timeStamp)) + userBean.getOpenId() + String.valueOf(timeStamp).substring(0, 10) + getAppKey()));
                    HttpUtils.post(map, Api.BEHAVIOR_REPORT, handler);
                    break;
                // msg.obj is shown through toString, so the failure reply must carry a non-null
                // object.
                case ApiReturnCode.MSG_FAILURE:
                    // network error
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                // The payload must be a numeric String, or parseInt throws on the UI thread.
                case ApiReturnCode.ST_FCM_SUCCESS:
                    // anti-addiction switch received
                    MitaTecSDK.setFcm(Integer.parseInt((String) msg.obj));
                    break;
                case ApiReturnCode.FCM_UPLOAD_SUCCESS:
                    Log.d(TAG, "防沉迷玩家上线数据上报成功");
                    break;

                // Any reply of this kind reopens the login dialog with the listener from the last
                // doLogin.
                case ApiReturnCode.MSG_NO_AUTH:
                    new LoginDialog(mContext, loginListener).show();
                    break;
                // Calls the listener stored by uploadPlayerInfo before it sent the request.
                case ApiReturnCode.UPLOAD_USER_INFO_SUCCESS:
                    uploadRoleListener.onUploadRoleSuccess("success", 200);
                    Log.d(TAG, "角色信息上传成功");
                    break;
                // The extras from the reply are passed to UpdateActivity unchanged.
                case ApiReturnCode.APP_NEED_UPDATE:
                    // a newer game version is available
                    Bundle bundle = msg.getData();
                    Intent updateIntent = new Intent(mContext, UpdateActivity.class);
                    updateIntent.putExtras(bundle);
                    mContext.startActivity(updateIntent);
                    break;

                // Any other code is only logged.
                default:
                    Log.d(TAG, "系统码" + msg.what);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The connection arrives some time after bindService, so until onServiceConnected runs,
     * mFloatViewService is null and the float cannot be shown or hidden.
     */
    private static final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FloatViewService.FloatViewServiceBinder binder = (FloatViewService.FloatViewServiceBinder) service;
            mFloatViewService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mFloatViewService = null;
        }
    };

    /**
     * Keeps receiver, just registered on context for the filter's action, as the one receiver of
     * that time-out: the receiver kept before it is unregistered, so one alarm shows one notice and
     * no earlier screen stays referenced.
     */
    public static void setTimeOutReceiver(Context context, IntentFilter filter, BroadcastReceiver receiver) {
        // Map.put returns the pair it replaces, or null for the first time-out of an action, and
        // that old pair is released. The key is the filter's first action, so the filter needs at
        // least one.
        releaseTimeOutReceiver(timeOutReceivers.put(filter.getAction(0), Pair.create(context, receiver)));
    }

    /**
     * Null means nothing was kept for that action. The receiver is unregistered from the same
     * context it was registered on.
     */
    private static void releaseTimeOutReceiver(Pair<Context, BroadcastReceiver> kept) {
        if (kept == null) {
            return;
        }
        try {
            kept.first.unregisterReceiver(kept.second);
        } catch (IllegalArgumentException e) {
            // its Activity was destroyed, and Android dropped the receiver with it
        }
    }

    /**
     * The service is unbound, the time-out receivers are unregistered and the instance is dropped,
     * so a later initialize starts over. The context, tokens and username are kept.
     */
    public static void destroy() {
        Log.d(TAG, "MitaTecSDK destroy: ");
        mPayListener = null;
        mLogged = false;
        // Each kept receiver is released before the map is cleared, so no receiver stays
        // registered or referenced.
        for (Pair<Context, BroadcastReceiver> kept : timeOutReceivers.values()) {
            releaseTimeOutReceiver(kept);
        }
        timeOutReceivers.clear();
        // Any exception here is ignored, including the one thrown when the bind in initialize
        // failed; the finally block still clears the service and the instance.
        try {
            mContext.unbindService(mServiceConnection);
        } catch (Exception e) {
        } finally {
            mFloatViewService = null;
            mMitaTecSDK = null;
        }
    }

    public static Context getContext() {
        return mContext;
    }

    /**
     * Sent only after consent. Spaces are removed from the device model, so "Model X 1" becomes
     * "ModelX1". The sign is added last and covers every field. A null UDID is sent as "null".
     */
    private static void statSDK() {
        Map<String, String> map = new HashMap<>();
        map.put("netType", CommonUtils.getNetType(mContext));
        map.put("mode", Build.MODEL.replace(" ",""));
        map.put("sdk", Build.VERSION.RELEASE);
        map.put("productVersion", SDK_VERSION);
        map.put("appId", getAppId());
        map.put("UdId", getUdID() + "");
        map.put("product", "mitaTec");
        map.put("cid", CommonUtils.getChannelFromManifest(mContext));
        map.put("sign", CommonUtils.getParamsSign(map, getAppKey()));
        HttpUtils.post(map, Api.STAT_URL, handler);
    }

    /**
     * Needs both a connected service and a logged-in user; otherwise it only logs.
     */
    public static void showFloatingView() {
        Log.d(TAG, "mLogged: " + mLogged);
        if (mFloatViewService != null && mLogged) {
            mFloatViewService.showFloat();
        }
    }

    public static void hideFloatingView() {
        if (mFloatViewService != null) {
            mFloatViewService.hideFloat();
        }
    }

    public static String getStOpenid() {
        return stOpenid;
    }

    public static void setStOpenid(String stOpenid) {
        MitaTecSDK.stOpenid = stOpenid;
    }

    public static String getStUsername() {
        return stUsername;
    }

    public static void setStUsername(String stUsername) {
        MitaTecSDK.stUsername = stUsername;
    }

    public static LoginListener getLoginListener() {
        return loginListener;
    }

    public static int getFcm() {
        return mFcm;
    }

    public static void setFcm(int fcm) {
        mFcm = fcm;
    }

    /**
     * initialize uses this value to decide whether to set up; it is null before the first call and
     * after destroy.
     */
    public static MitaTecSDK getInstance() {
        return mMitaTecSDK;
    }

    /**
     * setAgree changes only this field; initialize reads the stored flag instead.
     */
    public static boolean getAgree() {
        return isAgree;
    }

    public static void setAgree(boolean isAgree) {
        MitaTecSDK.isAgree = isAgree;
    }

    public static boolean getH5Game() {
        return mH5Game;
    }
    /**
     * Computed once in initialize from the context.
     */
    public static String getUdID() {
        return mUDID;
    }

    public static String getAvatarUrl() {
        return avatarUrl;
    }

    public static void setAvatarUrl(String avatarUrl) {
        MitaTecSDK.avatarUrl = avatarUrl;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setSessionId(String sessionId) {
        MitaTecSDK.sessionId = sessionId;
    }

    public static void setUserData(UserBean loginSTUserData) {
        MitaTecSDK.loginSTUserData = loginSTUserData;
    }

    public static UserBean getUserData() {
        return MitaTecSDK.loginSTUserData;
    }
}

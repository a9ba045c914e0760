/*
 * Shows a dialog that lists the logged-in account's sub-accounts and lets the user create a batch
 * of new ones or switch to one, then applies a successful switch to the SDK's state. The
 * constructor inflates the layout and calls initView, which wires the buttons and at once posts
 * the list request. The list, create, switch and behavior-report requests all reply to the single
 * main-looper handler xHHandler, which branches on msg.what. The list reply picks the create panel
 * or the list panel and feeds xhListData and current_userId to XHAdapter. A switch reply stores
 * the new tokens, notifies the listener, dismisses the dialog, may set play-time alarms and posts
 * a behavior report.
 */
package com.mitatec.sdk.dialog;

import com.mitatec.sdk.net.Api;
import com.mitatec.sdk.net.ApiReturnCode;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.bean.OpenUserBean;
import com.mitatec.sdk.bean.UserBean;
import com.mitatec.sdk.listener.SwitchAccountListener;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.CommonUtils;
import com.mitatec.sdk.utils.Constants;
import com.mitatec.sdk.utils.DateUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenXH extends Dialog {
    private Context mContext;
    private ScrollView createSV;
    private LinearLayout XHListSV;
    /**
     * Static and reused as a scratch handle: each write below points it at a different preference
     * file first, so it only ever holds whichever file was opened last.
     */
    private static SharedPreferences mSharedPreferences;
    /**
     * Static and fetched again before each alarm is set, so nothing depends on a value left from
     * an earlier switch.
     */
    private static AlarmManager alarmManager;
    private SwitchAccountListener mListener;
    private ImageView createClose, xhListClose;
    private Button createBtn;
    private TextView gotoSyb;
    private Button zh_btn;
    private EditText xhNumber;
    private TextView zh_userId;
    private ProgressBar progressBar;
    private ListView XhListView;
    /**
     * Stays null until the first list reply arrives, and XHAdapter reads it in every method, so
     * the adapter is attached only after this is assigned.
     */
    private List<Map<String, String>> xhListData = null;
    /**
     * xh_father is the main account id and current_userId the active account id, both from the
     * list reply; comparing them with row ids decides which button reads "当前" and is disabled.
     */
    private String xh_father;
    private String current_userId;
    /**
     * One adapter instance is reused across list replies; it reads the fields above directly
     * rather than holding its own copy.
     */
    private XHAdapter xhAdapter = new XHAdapter();

    public OpenXH(Context context, final SwitchAccountListener switchAccountListener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mContext = context;
        mListener = switchAccountListener;
        setContentView(ResourceUtils.getLayoutId(mContext, "st_open_xh_dialog"));
        // Not cancelable, so back presses and outside taps do not close it; only the two close
        // icons or a successful switch dismiss it.
        setCancelable(false);
        Window window = this.getWindow();
        // Wrap-content size plus a transparent window background lets the layout's own background
        // define the visible shape.
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // initView must run after setContentView because it looks views up by id, and it also
        // fires the first list request.
        initView();
    }

    /**
     * 获取小号列表
     */
    private void getXHData() {
        // The spinner shown here is hidden again by the handler's success, failure or default
        // branch.
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> map = new HashMap<>();
        map.put("userId", MitaTecSDK.getStUsername());
        map.put("accessToken", MitaTecSDK.getAccessToken());
        map.put("refreshToken", MitaTecSDK.getRefreshToken());
        HttpUtils.post(map, Api.XH_LIST, xHHandler);
    }

    /**
     * 切号
     * @param userId
     */
    private void switchAccount(String userId) {
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> map = new HashMap<>();
        // The target id goes as changedUserId, while father is read from the stored user data
        // rather than from the xh_father field of the list reply.
        map.put("changedUserId", userId);
        map.put("father", MitaTecSDK.getUserData().getXhFather());
        map.put("accessToken", MitaTecSDK.getAccessToken());
        map.put("refreshToken", MitaTecSDK.getRefreshToken());
        HttpUtils.post(map, Api.CHANGE_ACCOUNT, xHHandler);
    }

    /**
     * Bound to the main looper, so every branch below runs on the UI thread and may touch views
     * directly.
     */
    private Handler xHHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case ApiReturnCode.GET_XH_DATA_SUCCESS:
                    progressBar.setVisibility(View.GONE);
                    Bundle bundleXhData = msg.getData();
                    // List, main account id and current id arrive as Bundle extras; the list is
                    // cast unchecked to a list of string maps.
                    xhListData = (List<Map<String, String>>) bundleXhData.getSerializable("st_xh_list_data");
                    xh_father = bundleXhData.getString("st_xh_father");
                    current_userId = bundleXhData.getString("st_xh_current");

                    // An empty list shows only the create panel; a non-empty one shows the list
                    // panel with the main account row on top and one adapter row per sub-account.
                    if (xhListData.size() == 0) {
                        createSV.setVisibility(View.VISIBLE);
                        XHListSV.setVisibility(View.GONE);
                    } else {
                        createSV.setVisibility(View.GONE);
                        XHListSV.setVisibility(View.VISIBLE);
                        zh_userId.setText(xh_father);
                        // The main-account button is disabled as "当前" when it is already active,
                        // e.g. main "a1" and current "a1"; with current "a2" it reads "切换" and
                        // stays clickable.
                        if (xh_father.equals(current_userId)) {
                            zh_btn.setEnabled(false);
                            zh_btn.setText("当前");
                        } else {
                            zh_btn.setEnabled(true);
                            zh_btn.setText("切换");
                        }
                        // setAdapter comes after xhListData is assigned, so the first getCount on
                        // attach sees the new list instead of null.
                        xhAdapter.notifyDataSetChanged();
                        XhListView.setAdapter(xhAdapter);
                    }
                    break;
                case ApiReturnCode.MSG_FAILURE:
                    // The error text comes from msg.obj, and the spinner is hidden and the create
                    // button enabled again so the dialog stays usable.
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    createBtn.setEnabled(true);
                    break;
                // Only logged; no view changes.
                case ApiReturnCode.FCM_UPLOAD_SUCCESS:
                    Log.d("TANG_DEBUG_INFO", "防沉迷玩家数据上报成功");
                    break;
                // msg.obj carries the new account's UserBean, whose public fields are copied into
                // an OpenUserBean for the listener, with the access token placed in its token
                // field.
                case ApiReturnCode.CHANGE_ACCOUNT_SUCCESS:
                    Toast.makeText(mContext, "账号切换成功", Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    UserBean userBean = (UserBean) msg.obj;
                    OpenUserBean usBean = new OpenUserBean();
                    usBean.setOpenId(userBean.getOpenId());
                    usBean.setAge(userBean.getAge());
                    usBean.setAvatar(userBean.getAvatar());
                    usBean.setUserName(userBean.getUserName());
                    usBean.setNickname(userBean.getNickname());
                    usBean.setSessionId(userBean.getSessionId());
                    usBean.setPi(userBean.getPi());
                    usBean.setToken(userBean.getAccessToken());

                    // The main-account button is refreshed from the new user: it is disabled when
                    // the new username equals its own main account id.
                    if (userBean.getUserName().equals(userBean.getXhFather())) {
                        zh_btn.setEnabled(false);
                        zh_btn.setText("当前");
                    } else {
                        zh_btn.setEnabled(true);
                        zh_btn.setText("切换");
                    }

                    // Each token goes to its own preference file keyed by the file's name; commit
                    // writes synchronously before the SDK state is changed.
                    mSharedPreferences = mContext.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE);
                    SharedPreferences.Editor accessEditor = mSharedPreferences.edit();
                    accessEditor.putString("stAccessToken", userBean.getAccessToken());
                    accessEditor.commit();

                    mSharedPreferences = mContext.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE);
                    SharedPreferences.Editor refreshEditor = mSharedPreferences.edit();
                    refreshEditor.putString("stRefreshToken", userBean.getRefreshToken());
                    refreshEditor.commit();

                    // The SDK's static state is updated before the listener is called, so during
                    // the callback it already holds the new account's tokens and username.
                    MitaTecSDK.setLogged(true);
                    MitaTecSDK.setAccessToken(userBean.getAccessToken());
                    MitaTecSDK.setRefreshToken(userBean.getRefreshToken());
                    MitaTecSDK.setStOpenid(userBean.getOpenId());
                    MitaTecSDK.setStUsername(userBean.getUserName());
                    MitaTecSDK.setUserData(userBean);
                    if (mListener != null) {
                        mListener.onSwitchSuccess(usBean);
                    }
                    // After the listener, a game web dialog opens if the SDK is in H5 mode, and
                    // for one fixed app id a web view dialog for Api.WYB; the floating view is
                    // then shown.
                    if (MitaTecSDK.getH5Game()) {
                        new H5GameWebViewDialog(mContext, MitaTecSDK.getAppId()).show();
                    }
                    if (MitaTecSDK.getAppId().equals("426840")) {
                        new CommonWebViewDialog(mContext, Api.WYB).show();
                    }
                    MitaTecSDK.showFloatingView();

                    // Dismissed before the play-time checks; the dialogs and receivers below use
                    // mContext, so they do not depend on this dialog staying open.
                    OpenXH.this.dismiss();

                    // 未实名上报弹窗
                    if (TextUtils.isEmpty(userBean.getPi())) {
                        Log.d("TANG_DEBUG_INFO", "检测试玩: " + userBean.getUserName().substring(userBean.getUserName().length() - 3));
                        // 试玩，获得试玩时间
                        if (userBean.getUserName().substring(userBean.getUserName().length() - 3).equals("@st")) {
                            // 创建试玩时间到期广播接收器
                            IntentFilter intentFilter = new IntentFilter();
                            intentFilter.addAction("MitaTecYxShiWanTimeOut");      //添加接收的Action
                            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    // Checked at delivery time, so logging out before the deadline
                                    // suppresses the notice.
                                    if (MitaTecSDK.getLogged()) {
                                        MsgDialog msgDialog = new MsgDialog(mContext, "系统提示", "根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》要求，网络游戏企业可以对其游戏服务设置不超过1小时的游客体验模式。在游客体验模式下，用户无须实名注册，不能充值和付费消费。您的试玩时间已经结束！", 2);
                                        msgDialog.show();
                                    }
                                }
                            };

                            registerLocalReceiver(broadcastReceiver, intentFilter);//注册广播接收器

                            // Deadline is now plus TRY_TIME minutes in milliseconds; if TRY_TIME
                            // were 60 it would add 60*60*1000 = 3,600,000 ms.
                            Long try_time_out_time = System.currentTimeMillis() + Constants.TRY_TIME * 60 * 1000;        // (1小时后)试玩时间到时间戳
                            //创建SharedPreferences文件
                            mSharedPreferences = mContext.getSharedPreferences("stTryTimeRecord", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = mSharedPreferences.edit();
                            // The trial deadline is stored under the same key as its file name, as
                            // a wall-clock millisecond value.
                            editor.putLong("stTryTimeRecord", try_time_out_time);
                            editor.commit();

                            //设置闹钟
                            alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                            Intent clockIntent = new Intent("MitaTecYxShiWanTimeOut");        //创建一个包含动作信息的intent
                            clockIntent.setPackage(mContext.getPackageName());
                            // Request code 0 with the same action and package yields a matching
                            // PendingIntent, so setting it again replaces an alarm already
                            // scheduled for this action rather than adding a second one.
                            PendingIntent operation = PendingIntent.getBroadcast(mContext, 0, clockIntent, PendingIntent.FLAG_IMMUTABLE);    //封装intent
                            // RTC_WAKEUP uses wall-clock time and wakes the device; delivery goes
                            // to the receiver registered above.
                            alarmManager.set(AlarmManager.RTC_WAKEUP, try_time_out_time, operation);
                        } else {
                            CertificationDialog certificationDialog = new CertificationDialog(mContext);
                            certificationDialog.show();
                        }
                    } else {
                        // A non-empty pi means verified; it is copied into the SDK before the age
                        // check.
                        MitaTecSDK.setPi(userBean.getPi());
                        // 已实名玩家，判断年龄是否在18岁以下
                        if (!TextUtils.isEmpty(userBean.getAge())) {
                            // Only a non-empty age below 18 triggers limits; an empty age skips
                            // every limit below, as does 18 or more.
                            if (Integer.parseInt(userBean.getAge()) < 18) {
                                // 是否是宵禁时间
                                if (DateUtils.isForbidTime()) {
                                    if (MitaTecSDK.getLogged()) {
                                        MsgDialog msgDialog = new MsgDialog(mContext, "系统提示", "根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》，<font color=red>每日22时至次日8时，网络游戏企业不得以任何形式为未成年人提供游戏服务。</font>亲，注意劳逸结合哦！", 1);
                                        msgDialog.show();
                                    }
                                } else {
                                    // 登录成功 记录登录玩家时间
                                    String sTChildTimeRecord = MitaTecSDK.getStUsername() + "|" + System.currentTimeMillis();
                                    //创建SharedPreferences文件
                                    mSharedPreferences = mContext.getSharedPreferences("stChildTimeRecord", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                                    editor.putString("stChildTimeRecord", sTChildTimeRecord);
                                    editor.commit();

                                    // Starts at now; fcm 0 adds WORK_TIME minutes and 1 adds
                                    // HOLIDAY_TIME minutes, each with its own message. Any other
                                    // fcm value leaves the deadline at now and the message empty.
                                    Long child_play_out_time = System.currentTimeMillis();        // (1.5小时 or 3小时后)未成年到时间戳
                                    String fcmString = "";
                                    int fcm = MitaTecSDK.getFcm();
                                    if (fcm == 0) {
                                        // 0 平时
                                        child_play_out_time = child_play_out_time + Constants.WORK_TIME * 60 * 1000;
                                        fcmString = "根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》要求，网络游戏企业向未成年人提供游戏服务的时长，<font color=red>非节假日每日累计不得超过1.5小时。您在线时长已经累计1.5小时</font>，请下线，注意劳逸结合！";
                                    } else if (fcm == 1) {
                                        // 1 法定节假日
                                        child_play_out_time = child_play_out_time + Constants.HOLIDAY_TIME * 60 * 1000;
                                        fcmString = "根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》要求，网络游戏企业向未成年人提供游戏服务的时长，<font color=red>法定节假日每日累计不得超过3小时。您在线时长已经累计3小时</font>，请下线，注意劳逸结合！";
                                    }
                                    // An effectively final copy is needed because the anonymous
                                    // receiver below captures it.
                                    String finalFcmString = fcmString;

                                    // 创建未成年到时间戳广播接收器
                                    IntentFilter intentFilter = new IntentFilter();
                                    intentFilter.addAction("MitaTecChildPlayTimeOut");      //添加接收的Action
                                    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                                        @Override
                                        public void onReceive(Context context, Intent intent) {
                                            if (MitaTecSDK.getLogged()) {
                                                MsgDialog msgDialog = new MsgDialog(mContext, "系统提示", finalFcmString, 2);
                                                msgDialog.show();
                                            }
                                        }
                                    };

                                    registerLocalReceiver(broadcastReceiver, intentFilter);//注册广播接收器

                                    //设置闹钟
                                    alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                                    Intent clockIntent = new Intent("MitaTecChildPlayTimeOut");        //创建一个包含动作信息的intent
                                    clockIntent.setPackage(mContext.getPackageName());
                                    // Same request code 0 as the trial alarm but a different
                                    // action, so the two alarms do not replace each other.
                                    PendingIntent operation = PendingIntent.getBroadcast(mContext, 0, clockIntent, PendingIntent.FLAG_IMMUTABLE);    //封装intent
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, child_play_out_time, operation);
                                }
                            }
                        }
                    }

                    // id防沉迷用户数据上报
                    Long now_time = System.currentTimeMillis();
                    Map<String, String> m = new HashMap<>();
                    m.put("appid", MitaTecSDK.getAppId());
                    m.put("bt", "1");
                    m.put("sid", "1");
                    m.put("openid", userBean.getOpenId());
                    m.put("sessionid", CommonUtils.md5(String.valueOf(now_time)));
                    m.put("ot", String.valueOf(now_time).substring(0, 10));
                    // The sign concatenates appid, "1", "1", sessionid, openid, ot and appKey in
                    // that fixed order, which differs from the map's put order; changing either
                    // side changes the md5.
                    String signString = MitaTecSDK.getAppId() + "1" + "1" + CommonUtils.md5(String.valueOf(now_time)) + userBean.getOpenId() + String.valueOf(now_time).substring(0, 10) + MitaTecSDK.getAppKey();
                    m.put("sign", CommonUtils.md5(signString));
                    // The reply to this report comes back through this same handler.
                    HttpUtils.post(m, Api.BEHAVIOR_REPORT, xHHandler);
                    break;
                // Any code not listed above is logged and only hides the spinner; the list is not
                // reloaded here.
                default:
                    Log.d("TANG_DEBUG_INFO", "系统码：" + msg.what);
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Registers the timeout receivers so only this app can deliver to them. API 33 and later use
     * RECEIVER_NOT_EXPORTED. Older versions require the app's own internal-broadcast permission
     * from the sender. Each takes the place of the receiver the SDK kept for its action.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter, mContext.getPackageName() + ".permission.INTERNAL_BROADCAST", null);
        }
        // Registration happens first, then the receiver and its filter are handed to the SDK so it
        // keeps one receiver for this action.
        MitaTecSDK.setTimeOutReceiver(mContext, filter, receiver);
    }

    /**
     * 批量创建小号
     * @param number
     */
    private void plCreateXh(int number) {
        // The caller has already limited number to 1 through 10; it is sent as a decimal string
        // with the current username as father.
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> m = new HashMap<>();
        m.put("xh_number", number + "");
        m.put("father", MitaTecSDK.getStUsername());
        m.put("accessToken", MitaTecSDK.getAccessToken());
        m.put("refreshToken", MitaTecSDK.getRefreshToken());
        HttpUtils.post(m, Api.PL_XH, xHHandler);
    }

    private void initView() {
        createSV = findViewById(ResourceUtils.getId(mContext, "st_create_xh_sv"));
        XHListSV = findViewById(ResourceUtils.getId(mContext, "st_xhList_sv"));

        // Both close icons only dismiss; they are the sole user-driven way out because the dialog
        // is not cancelable.
        createClose = findViewById(ResourceUtils.getId(mContext, "st_creat_xh_close_IV"));
        createClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenXH.this.dismiss();
            }
        });
        xhNumber = findViewById(ResourceUtils.getId(mContext, "st_creat_xhNumber"));
        createBtn = findViewById(ResourceUtils.getId(mContext, "st_xh_create"));
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trial accounts, detected by the last three characters of the username being
                // "@st", are refused with a toast and no request is sent.
                if (MitaTecSDK.getUserData().getUserName().substring(MitaTecSDK.getUserData().getUserName().length()-3).equals("@st")) {
                    Toast.makeText(mContext, "试玩账号创建不了小号，需要激活", Toast.LENGTH_SHORT).show();
                } else {
                    // Empty text is rejected before any parsing; otherwise the value must be 1 to
                    // 10, so "11" and "0" show the toast while "3" posts a request for three.
                    if (TextUtils.isEmpty(xhNumber.getText()) || Integer.parseInt(xhNumber.getText().toString()) > 10 || Integer.parseInt(xhNumber.getText().toString()) <= 0) {
                        Toast.makeText(mContext, "输入10以内数字", Toast.LENGTH_SHORT).show();
                    } else {
                        // The button is disabled to stop repeated submissions while the request is
                        // in flight. A refused request enables it again.
                        createBtn.setEnabled(false);
                        plCreateXh(Integer.parseInt(xhNumber.getText().toString()));
                    }
                }
            }
        });

        xhListClose = findViewById(ResourceUtils.getId(mContext, "st_xh_list_close_IV"));
        xhListClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenXH.this.dismiss();
            }
        });

        gotoSyb = findViewById(ResourceUtils.getId(mContext,"st_goto_syb"));
        gotoSyb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a separate web view dialog at Api.SYB on top of this one.
                CommonWebViewDialog commonWebViewDialog = new CommonWebViewDialog(mContext, Api.SYB);
                commonWebViewDialog.show();
            }
        });

        zh_userId = findViewById(ResourceUtils.getId(mContext, "st_zh_userId_tv"));
        zh_btn = findViewById(ResourceUtils.getId(mContext, "st_zh_btn"));
        zh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main-account row switches to xh_father as set by the last list reply.
                switchAccount(xh_father);
            }
        });

        XhListView = findViewById(ResourceUtils.getId(mContext, "st_xh_list_view"));
        progressBar = findViewById(ResourceUtils.getId(mContext, "st_xh_progressBar"));
        // The list request comes last, after progressBar is found, because getXHData shows that
        // spinner.
        getXHData();
    }

    /**
     * Adapts xhListData for the list view; each row map is read only by its "userId" key.
     */
    class XHAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return xhListData.size();
        }

        @Override
        public Object getItem(int position) {
            return xhListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the id; rows have no stable ids of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A row layout is inflated only when no recycled view is given; the holder is stored
            // in the view tag so recycled rows skip new lookups.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(ResourceUtils.getLayoutId(mContext, "st_xh_adapter"), parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else viewHolder = (ViewHolder) convertView.getTag();
            viewHolder.getXhUserId().setText(xhListData.get(position).get("userId"));
            Button xh_btn = viewHolder.getXhBtn();
            // A row reads "当前" and is disabled when its userId equals the active id from the list
            // reply; every other row reads "切换".
            if (xhListData.get(position).get("userId").equals(current_userId)) {
                xh_btn.setText("当前");
                xh_btn.setEnabled(false);
            } else {
                xh_btn.setText("切换");
                xh_btn.setEnabled(true);
            }
            // The listener is set on every bind because a recycled button still carries the
            // previous row's listener; position is captured for the click.
            xh_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchAccount(xhListData.get(position).get("userId"));
                }
            });
            return convertView;
        }

        /**
         * Looks up each child view lazily on first access and caches it, so findViewById runs at
         * most once per child per row view.
         */
        class ViewHolder {
            private final View view;
            private TextView xh_userId;
            private Button xh_btn;

            public ViewHolder(View view) {
                this.view = view;
            }

            public TextView getXhUserId() {
                if (xh_userId == null) {
                    xh_userId = view.findViewById(ResourceUtils.getId(mContext, "st_xh_userId"));
                }
                return xh_userId;
            }

            public Button getXhBtn() {
                if (xh_btn == null) {
                    xh_btn = view.findViewById(ResourceUtils.getId(mContext, "st_xh_btn"));
                }
                return xh_btn;
            }
        }
    }
}

/*
 * A login dialog that signs a user in with a phone number and an SMS code. Network replies and
 * countdown ticks all arrive as messages on one main-thread handler. On success the handler copies
 * the user into an OpenUserBean, saves the access and refresh tokens, and fills MitaTecSDK's
 * static state. For users under 18 it may show play-time notices or set an alarm whose broadcast
 * shows one later, and it then posts a signed behaviour report. Other controls hand over to the
 * register, password recovery, account login and guest flows, and exited() stops the send-code
 * countdown.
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
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.bean.OpenUserBean;
import com.mitatec.sdk.bean.UserBean;
import com.mitatec.sdk.listener.LoginListener;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.CommonUtils;
import com.mitatec.sdk.utils.DateUtils;
import com.mitatec.sdk.utils.FormVerifyUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Built non-cancelable, so Android's own back handling never closes it; onKeyDown opens an exit
 * prompt instead.
 */
public class MobileLoginDialog extends Dialog {

    private Context mContext;
    private EditText phoneNumber;
    private EditText code;
    private Button sendCodeBtn;
    private Button loginBtn;
    private ImageView guest;
    private ImageView mitaTecAccount;
    private ImageView mitaTecSyb;
    private ProgressBar progressBar;
    private LoginListener mListener;
    private TextView regTv;
    private TextView findPwdTv;
    private ImageView delPhone;

    /**
     * Seconds left on the send-code button. The countdown runnable lowers it by one each tick, and
     * MSG_COUNTER_END resets it to 60.
     */
    private int countTime = 60;
    /**
     * Static and shared by every instance, and pointed in turn at whichever preference file the
     * current step reads or writes.
     */
    private static SharedPreferences mSharedPreferences;
    private static AlarmManager alarmManager;
    /**
     * Set to true only by exited() and never reset. Once it is set, the next tick of the countdown
     * runnable does nothing and the countdown ends.
     */
    private boolean isExit = false;
    /**
     * Bound to the main looper, so HttpUtils replies and countdown ticks from other threads can
     * safely touch the views.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // msg.obj must be a UserBean here; the fields that go to the listener are copied
                // into a new OpenUserBean.
                case ApiReturnCode.MSG_LOGIN_SUCCESS:
                    Toast.makeText(mContext, "登陆成功", Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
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
                    //存入AccessToken refreshToken
                    Log.d("TANG_DEBUG_INFO", "stAccessToken received");
                    Log.d("TANG_DEBUG_INFO", "stRefreshToken received");
                    // Each token goes in its own preference file, under a key equal to the file
                    // name; commit() writes synchronously on the main thread.
                    mSharedPreferences = mContext.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE);
                    SharedPreferences.Editor accessEditor = mSharedPreferences.edit();
                    accessEditor.putString("stAccessToken", userBean.getAccessToken());
                    accessEditor.commit();

                    mSharedPreferences = mContext.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE);
                    SharedPreferences.Editor refreshEditor = mSharedPreferences.edit();
                    refreshEditor.putString("stRefreshToken", userBean.getRefreshToken());
                    refreshEditor.commit();
                    // The SDK login state is set and the dialog closed only when a listener
                    // exists; the age checks below run either way and read getLogged() as it
                    // stands.
                    if (mListener != null) {
                        mListener.onSuccess(openUserBean);
                        MitaTecSDK.setLogged(true);
                        MitaTecSDK.setAccessToken(userBean.getAccessToken());
                        MitaTecSDK.setRefreshToken(userBean.getRefreshToken());
                        MitaTecSDK.setStOpenid(userBean.getOpenId());
                        MitaTecSDK.setStUsername(userBean.getUserName());
                        MitaTecSDK.setUserData(userBean);
                        // For an H5 game, a web view dialog opens for the current app id as soon
                        // as login succeeds.
                        if (MitaTecSDK.getH5Game()) {
                            new H5GameWebViewDialog(mContext, MitaTecSDK.getAppId()).show();
                        }

                        // One fixed app id also opens a web view at Api.WYB; every other app id
                        // skips this step.
                        if (MitaTecSDK.getAppId().equals("426840")) {
                            new CommonWebViewDialog(mContext, Api.WYB).show();
                        }

                        MitaTecSDK.showFloatingView();
                        // Dismissed first, then exited() sets isExit, so the send-code countdown
                        // stops after the dialog is gone.
                        dismiss();
                        exited();
                    }

                    // An empty pi opens the certification dialog and skips the age checks; a
                    // non-empty pi is saved in the SDK before the age is read.
                    if (TextUtils.isEmpty(userBean.getPi())) {
                        new CertificationDialog(mContext).show();
                    } else {
                        MitaTecSDK.setPi(userBean.getPi());

                        if (!TextUtils.isEmpty(userBean.getAge())) {
                            // The age is parsed as a decimal integer; an empty age skips every
                            // minor rule.
                            if (Integer.parseInt(userBean.getAge()) < 18) {
                                boolean isForbidTime = DateUtils.isForbidTime();
                                // Inside the forbidden hours the notice shows right away, and no
                                // alarm or play record is set up.
                                if (isForbidTime) {
                                    if (MitaTecSDK.getLogged()) {
                                        new MsgDialog(mContext, "系统提示", "向未成年人提供网络游戏服务的时间仅可在周五、周六、周日和法定家假日每日20时至21时向未成年人提供1小时服务.请下线！", 1).show();
                                    }
                                } else {
                                    // The play record is the user name, a bar and the time in
                                    // milliseconds, for example "name|12345".
                                    String str = MitaTecSDK.getStUsername() + "|" + System.currentTimeMillis();
                                    mSharedPreferences = mContext.getSharedPreferences("stChildTimeRecord", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                                    editor.putString("stChildTimeRecord", str);
                                    editor.commit();
                                    // The alarm starts at the current time. With fcm 1 it moves
                                    // 3*60*60*1000 = 10,800,000 ms, three hours, ahead. With fcm 0
                                    // a notice shows now and the alarm fires at once, and any
                                    // other value also fires at once.
                                    Long triggerAtTime = System.currentTimeMillis();
                                    int fcm = MitaTecSDK.getFcm();
                                    if (fcm == 0) {
                                        if (MitaTecSDK.getLogged()) {
                                            new MsgDialog(mContext, "系统提示", "向未成年人提供网络游戏服务的时间仅可在周五、周六、周日和法定家假日每日20时至21时向未成年人提供1小时服务.请下线！", 1).show();
                                        }
                                    } else if (fcm == 1) {
                                        triggerAtTime = triggerAtTime + 3 * 60 * 60 * 1000L;
                                    }
                                    IntentFilter intentFilter = new IntentFilter();
                                    intentFilter.addAction("MitaTecChildPlayTimeOut");
                                    // A new receiver is made on each successful minor login; when
                                    // the alarm broadcast arrives it shows the notice of type 2,
                                    // but only while the SDK still reports a logged-in user.
                                    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                                        @Override
                                        public void onReceive(Context context, Intent intent) {
                                            if (MitaTecSDK.getLogged()) {
                                                new MsgDialog(mContext, "系统提示", "向未成年人提供网络游戏服务的时间仅可在周五、周六、周日和法定家假日每日20时至21时向未成年人提供1小时服务.请下线！", 2).show();
                                            }
                                        }
                                    };
                                    mContext.registerReceiver(broadcastReceiver, intentFilter);
                                    // The same context, filter and receiver are also handed to
                                    // MitaTecSDK along with the registration here.
                                    MitaTecSDK.setTimeOutReceiver(mContext, intentFilter, broadcastReceiver);
                                    alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                                    Intent it = new Intent("MitaTecChildPlayTimeOut");
                                    // Request code 0 with the same action yields an equal
                                    // PendingIntent each time, so AlarmManager.set replaces any
                                    // alarm set by an earlier login rather than adding one.
                                    PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, it, 0);
                                    // RTC_WAKEUP uses wall-clock time and wakes the device when
                                    // the alarm fires.
                                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, sender);
                                }
                            }
                        }
                    }
                    //防沉迷相关
                    long timeNow = System.currentTimeMillis();
                    // Behaviour report: sessionid is the MD5 of the millisecond string, and ot
                    // keeps its first ten digits, turning a 13-digit time such as 1234567890123
                    // into the seconds value 1234567890.
                    Map<String, String> args = new HashMap<>();
                    args.put("appid", MitaTecSDK.getAppId());
                    args.put("bt", "1");
                    args.put("sid", "1");
                    args.put("openid", userBean.getOpenId());//授权id
                    args.put("sessionid", CommonUtils.md5(String.valueOf(timeNow)));
                    args.put("ot", String.valueOf(timeNow).substring(0, 10));//精确到秒
                    // The literal "11" is bt followed by sid, both "1", so the signed string runs
                    // appid, bt, sid, sessionid, openid, ot, app key. Changing bt or sid means
                    // changing this literal too.
                    args.put("sign", CommonUtils.md5(MitaTecSDK.getAppId() + "11" + CommonUtils.md5(String.valueOf(timeNow)) + userBean.getOpenId() + String.valueOf(timeNow).substring(0, 10) + MitaTecSDK.getAppKey()));
                    // The reply comes back to this same handler and goes to whichever branch
                    // matches its code.
                    HttpUtils.post(args, Api.BEHAVIOR_REPORT, handler);
                    break;
                // msg.obj carries the error text to show; the progress bar shown by the login
                // button is hidden again here.
                case ApiReturnCode.MSG_FAILURE:
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    break;
                case ApiReturnCode.FCM_UPLOAD_SUCCESS:
                    Log.d("TANG_DEBUG_INFO", "防沉迷玩家下线数据上报成功");
                    break;
                case ApiReturnCode.MSG_COUNTER_ERROR:
                    Toast.makeText(mContext, "发送短信接口出错", Toast.LENGTH_LONG).show();
                    break;
                // Each tick shows the value the runnable has just lowered, so the button reads 59,
                // then 58, and so on down to 1.
                case ApiReturnCode.MSG_COUNTER_START:
                    sendCodeBtn.setEnabled(false);
                    sendCodeBtn.setText("已发送(" + String.valueOf(countTime) + ")");
                    break;
                // Resetting to 60 here lets the next tap count down from 59 again.
                case ApiReturnCode.MSG_COUNTER_END:
                    sendCodeBtn.setEnabled(true);
                    sendCodeBtn.setText("重新发送");
                    countTime = 60;
                    break;
                // Any other code only hides the progress bar and logs the code.
                default:
                    progressBar.setVisibility(View.GONE);
                    Log.d("TANG_DEBUG_INFO", "系统码" + msg.what);
                    break;
            }
        }
    };

    /**
     * The layout is found by name through ResourceUtils; the window wraps its content and gets a
     * transparent background, so only the layout's own drawing shows.
     */
    public MobileLoginDialog(Context context, LoginListener listener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        this.mContext = context;
        this.mListener = listener;
        setContentView(ResourceUtils.getLayoutId(context, "st_mobile_login_dialog"));
        setCancelable(false);

        // 适配窗口
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initView();
    }

    /**
     * Every view is found by resource name, so the layout must define each of these ids.
     */
    private void initView() {
        phoneNumber = findViewById(ResourceUtils.getId(mContext, "st_login_phone_et"));
        code = findViewById(ResourceUtils.getId(mContext, "st_phoneLogin_code_et"));
        sendCodeBtn = findViewById(ResourceUtils.getId(mContext, "st_phone_login_SendCode"));
        loginBtn = findViewById(ResourceUtils.getId(mContext, "st_phoneLogin"));
        guest = findViewById(ResourceUtils.getId(mContext, "st_guestIv"));
        mitaTecAccount = findViewById(ResourceUtils.getId(mContext, "st_mitaTecAccountIv"));
        mitaTecSyb = findViewById(ResourceUtils.getId(mContext, "st_mitaTecSybIv"));
        delPhone = findViewById(ResourceUtils.getId(mContext, "st_delPhoneIv"));
        progressBar = findViewById(ResourceUtils.getId(mContext, "st_mobile_login_progressBar"));
        regTv = findViewById(ResourceUtils.getId(mContext, "st_mobile_register"));
        findPwdTv = findViewById(ResourceUtils.getId(mContext, "st_mobile_forgetPwd"));

        // Register and password recovery dismiss without calling exited(), so isExit stays false
        // and a running countdown keeps ticking after the switch.
        regTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                dismiss();
                new RegisterDialog(mContext, mListener).show();
            }
        });

        findPwdTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                dismiss();
                new ForgetPwdDialog(mContext, mListener).show();
            }
        });

        phoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete icon shows only while the field holds at least one character.
                if (phoneNumber.getText().length() > 0 && !phoneNumber.getText().equals("") && phoneNumber.getText() != null) {
                    delPhone.setVisibility(View.VISIBLE);
                } else {
                    delPhone.setVisibility(View.GONE);
                }
            }
        });

        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change to the code field that leaves both fields valid posts a login at
                // once. This path does not show the progress bar, and every further valid edit
                // posts again.
                if (FormVerifyUtils.checkMobile(phoneNumber.getText().toString().trim()) && FormVerifyUtils.checkCode(code.getText().toString().trim())) {
                    goLogin();
                }
            }
        });
        delPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneNumber.setText("");
            }
        });

        sendCodeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An invalid number returns before the countdown starts and before any code
                // request goes out.
                if (!FormVerifyUtils.checkMobile(phoneNumber.getText().toString().trim())) {
                    Toast.makeText(mContext, "请输入正确手机号", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // The Runnable first runs on a new thread, then re-posts itself to the
                    // handler, so later ticks run on the main thread once a second; each tick
                    // lowers countTime by one before showing it, so the button shows 59 first.
                    // The button is disabled at once, so a second tap cannot start a second
                    // countdown.
                    sendCodeBtn.setEnabled(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isExit) {
                                countTime--;
                                if (countTime <= 0) {
                                    handler.sendEmptyMessage(ApiReturnCode.MSG_COUNTER_END);
                                } else {
                                    handler.sendEmptyMessage(ApiReturnCode.MSG_COUNTER_START);
                                    handler.postDelayed(this, 1000);
                                }
                            }
                        }
                    }).start();
                }
                // The code request goes out after the countdown has started; errors come back
                // through the handler, and the countdown is not stopped by them.
                Map<String, String> args = new HashMap<>();
                args.put("phone", phoneNumber.getText().toString().trim());
                HttpUtils.post(args, Api.GET_CODE, handler);
            }
        });

        // Switching to account login calls exited(), so this dialog's countdown stops.
        mitaTecAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                exited();
                new LoginDialog(mContext, mListener).show();
            }
        });

        mitaTecSyb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a notice shows and the dialog stays, so the countdown goes on.
                hideKeyboard();
                if (!CommonUtils.checkAppInstalled(mContext, "com.stang.syb")) {
                    Toast.makeText(mContext, "您尚未安装三唐手游宝", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, "功能暂未开放", Toast.LENGTH_LONG).show();
                }
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The phone number is checked first, so a bad number hides any code error; only
                // when both pass does a login go out.
                if (!FormVerifyUtils.checkMobile(phoneNumber.getText().toString().trim())) {
                    Toast.makeText(mContext, "请输入正确手机号", Toast.LENGTH_SHORT).show();
                    return;
                } else if (!FormVerifyUtils.checkCode(code.getText().toString().trim())) {
                    Toast.makeText(mContext, "请输入正确验证码", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    // The countdown goes on, so a refused code can be sent again, and stops on
                    // success; the progress bar is hidden again by the success, error or default
                    // handler branches.
                    hideKeyboard();
                    progressBar.setVisibility(View.VISIBLE);
                    goLogin();
                }
            }
        });

        guest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored value of 0, the default when the key is absent, means no guest trial is
                // on record; this dialog only reads the value and never writes it.
                mSharedPreferences = mContext.getSharedPreferences("stTryTimeRecord", Context.MODE_PRIVATE);
                Long stTryTimeRecord = mSharedPreferences.getLong("stTryTimeRecord", 0);
                if (stTryTimeRecord == 0L) {
                    // On first use this dialog closes, the trial notice shows, and the device id
                    // and app id are posted to TRY_URL; the reply goes to this handler.
                    dismiss();
                    exited();
                    new MsgDialog(mContext, "防沉迷提示", "根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》要求，网络游戏企业可以对其游戏服务设置<font color=red>不超过1小时的游客体验模式</font>。在游客体验模式下，用户无须实名注册，<font color=blue>不能充值和付费消费</font>。对使用同一硬件设备的用户，网络游戏企业在<font color=red>15天内不得重复提供游客体验模式。</font>", 0).show();
                    Map<String, String> args = new HashMap<>();
                    args.put("UdID", CommonUtils.getUdID(mContext));
                    args.put("gId", MitaTecSDK.getAppId());
                    HttpUtils.post(args, Api.TRY_URL, handler);
                } else {
                    // A recorded trial only shows the refusal notice, and the dialog stays open.
                    new MsgDialog(mContext, "防沉迷提示", "您的试玩时间已经结束，根据国家相关法规不能再次提供试玩服务！", 0).show();
                }
            }
        });
    }

    /**
     * Posts the trimmed phone and code with the app id; the outcome is handled by the handler
     * branches above. It is public, so callers outside the dialog can also start a login.
     */
    public void goLogin() {
        Map<String, String> args = new HashMap<>();
        args.put("phone", phoneNumber.getText().toString().trim());
        args.put("code", code.getText().toString().trim());
        args.put("appid", MitaTecSDK.getAppId());
        HttpUtils.post(args, Api.MOBILE_LOGIN_URL, handler);
    }


    /**
     * One-way switch: after this the countdown runnable does nothing on its next tick, and the
     * keyboard is hidden.
     */
    public void exited() {
        isExit = true;
        hideKeyboard();
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        // The window token comes from the focused view; with no focus there is no token to use, so
        // nothing is done.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key press opens the exit prompt and returns false; since the dialog is
        // non-cancelable it stays open under the prompt.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            new ExitAppDialog(mContext).show();
            return false;
        }
        // Every other key goes to the default Dialog handling.
        return super.onKeyDown(keyCode, event);
    }
}

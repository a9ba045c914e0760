/*
 * Shows a non-cancelable login dialog that checks the typed user name and password, posts them to
 * the login endpoint, and handles replies in a Handler bound to the main looper. initView wires
 * the controls: clear buttons, a password visibility toggle, links that dismiss this dialog and
 * open the register, forgot-password or mobile-login dialogs with the same listener, and a
 * guest-trial request gated by a stored value. On login success the handler stores tokens, fills
 * the SDK's static session state, notifies the listener, and applies real-name and under-18 checks
 * that may schedule an alarm broadcast. It then posts a behavior report.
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
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Views are looked up by resource name through ResourceUtils rather than generated ids, so the
 * layout must define every name used in initView.
 */
public class LoginDialog extends Dialog {
    private ImageView userIdDel, pwdDel, showFlag, mitaTecLogin, mobileLogin, guestLogin;
    private TextView regTv, findPwdTv;
    private EditText pwd, userId;
    private Button loginBtn;
    private LoginListener mListener;
    /**
     * Static, so each new LoginDialog replaces the context that every instance and the handler use
     * for toasts, preferences, receivers and alarms.
     */
    private static Context mContext;
    private boolean isSelect = false;
    /**
     * Reused by each validateEmail call and overwritten there, so concurrent calls would share one
     * matcher.
     */
    private Matcher matcher;
    private Pattern pattern;
    private static final String EMAIL_PATTERN = "^[a-zA-Z0-9#_~!$&'()*+,;=:.\"(),:;<>@\\[\\]\\\\]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*$";
    /**
     * Static like mContext: after a second dialog is built, the handler shows and hides the newest
     * dialog's progress bar.
     */
    private static ProgressBar progressBar;
    private static SharedPreferences mSharedPreferences;
    private static AlarmManager alarmManager;
    private static String pi;

    /**
     * The theme gives a light dialog without an action bar; the window is then shrunk to its
     * content with a transparent background so the layout's own background shows.
     */
    public LoginDialog(Context mContext, LoginListener listener) {
        super(mContext, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        this.mContext = mContext;
        this.mListener = listener;
        pattern = Pattern.compile(EMAIL_PATTERN);
        setContentView(ResourceUtils.getLayoutId(mContext, "st_login_dialog"));
        // Back and outside touches cannot dismiss the dialog, so it closes only through the paths
        // in initView or the handler.
        setCancelable(false);
        Window window = this.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // Must run after setContentView, because findViewById searches the content view that call
        // installs.
        initView();
    }

    /**
     * 隐藏虚拟键盘
     */
    private void hideKeyboard() {
        // getCurrentFocus returns null when nothing in this window has focus, in which case there
        // is no keyboard to hide from it.
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * Validate email with regular expression
     *
     * @param email email for validation
     * @return true valid email, false invalid email
     */
    public boolean validateEmail(final String email) {
        // matches() requires the whole string to fit the pattern, so text with anything after the
        // domain part fails.
        matcher = pattern.matcher(email);
        return matcher.matches();
    }

    private void initView() {
        pwd = findViewById(ResourceUtils.getId(mContext, "st_pwd_et"));
        userId = findViewById(ResourceUtils.getId(mContext, "st_userId_et"));
        userIdDel = findViewById(ResourceUtils.getId(mContext, "st_delNameIv"));
        pwdDel = findViewById(ResourceUtils.getId(mContext, "st_delPwdIv"));
        showFlag = findViewById(ResourceUtils.getId(mContext, "st_displayFlag"));
        mitaTecLogin = findViewById(ResourceUtils.getId(mContext, "st_mitaTecIv"));
        mobileLogin = findViewById(ResourceUtils.getId(mContext, "st_mobileIv"));
        guestLogin = findViewById(ResourceUtils.getId(mContext, "st_guestIv"));
        regTv = findViewById(ResourceUtils.getId(mContext, "st_register"));
        findPwdTv = findViewById(ResourceUtils.getId(mContext, "st_forgetPwd"));
        loginBtn = findViewById(ResourceUtils.getId(mContext, "st_login"));
        progressBar = findViewById(ResourceUtils.getId(mContext, "st_progressBar"));

        userId.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete icon is shown only while the field has text and is hidden again once
                // it is emptied, either by typing or by the icon's own click.
                if (userId.getText().length() > 0 && !userId.getText().equals("") && userId.getText() != null) {
                    userIdDel.setVisibility(View.VISIBLE);
                } else {
                    userIdDel.setVisibility(View.GONE);
                }
            }
        });
        userIdDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                userId.setText("");
            }
        });
        pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same rule as the user id field: the delete icon tracks whether the password
                // field is empty.
                if (pwd.getText().length() > 0 && !pwd.getText().equals("") && pwd.getText() != null) {
                    pwdDel.setVisibility(View.VISIBLE);
                } else {
                    pwdDel.setVisibility(View.GONE);
                }
            }
        });
        pwdDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                pwd.setText("");
            }
        });
        showFlag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // isSelect starts false, so the first tap shows the password as plain text and the
                // next tap masks it again.
                isSelect = !isSelect;
                if (isSelect) {
                    showFlag.setImageResource(ResourceUtils.getDrawableId(mContext, "st_pwd_display"));
                    pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    showFlag.setImageResource(ResourceUtils.getDrawableId(mContext, "st_pwd_hide"));
                    pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Moves the cursor back to the end of the text after the transformation method is
                // swapped.
                pwd.setSelection(pwd.getText().length());
            }
        });
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks use trimmed text, and the request below sends the same trimmed
                // values, so leading or trailing spaces never reach the server; the toasts ask for
                // a 6-16 character user name and a 6-15 character password.
                if (!FormVerifyUtils.checkUserName(userId.getText().toString().trim())) {
                    Toast.makeText(mContext, "请输入6-16位用户名", Toast.LENGTH_SHORT).show();
                } else if (!FormVerifyUtils.checkPassword(pwd.getText().toString().trim())) {
                    Toast.makeText(mContext, "请输入6-15位密码", Toast.LENGTH_SHORT).show();
                } else {
                    hideKeyboard();
                    // The spinner stays visible until the handler receives a reply; each of its
                    // branches except the upload-success one hides it.
                    progressBar.setVisibility(View.VISIBLE);
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("userId", userId.getText().toString().trim());
                    map.put("pwd", pwd.getText().toString().trim());
                    map.put("appid", MitaTecSDK.getAppId());
                    // The reply arrives as a Message on the handler field, whose what code selects
                    // the branch in handleMessage.
                    HttpUtils.post(map, Api.LOGIN_URL, handler);
                }
            }
        });
        regTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The keyboard is hidden before dismiss, while this dialog still has a focused
                // view to take the window token from.
                hideKeyboard();
                LoginDialog.this.dismiss();
                // The next dialog gets the same listener, so a login finished there reports to the
                // caller of this dialog.
                RegisterDialog rDialog = new RegisterDialog(mContext, mListener);
                rDialog.show();
            }
        });
        findPwdTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                LoginDialog.this.dismiss();
                ForgetPwdDialog fDialog = new ForgetPwdDialog(mContext, mListener);
                fDialog.show();
            }
        });
        mitaTecLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Either way only a toast is shown: a feature-not-open message when the package is
                // installed, otherwise a message that the helper app is not installed.
                if (CommonUtils.checkAppInstalled(mContext, "com.stang.syb")) {
                    Toast.makeText(mContext, "功能暂未开放", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, "您尚未安装星辰助手", Toast.LENGTH_LONG).show();
                }
            }
        });
        mobileLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Here dismiss runs before hideKeyboard, the reverse of the register and
                // forgot-password links.
                dismiss();
                hideKeyboard();
                MobileLoginDialog mobileDialog = new MobileLoginDialog(mContext, mListener);
                mobileDialog.show();
            }
        });

        guestLogin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mSharedPreferences = mContext.getSharedPreferences("stTryTimeRecord", Context.MODE_PRIVATE);
                // A stored value of 0, or no value since the default is 0, allows a trial; any
                // other value shows the trial-ended notice and keeps this dialog open.
                if (mSharedPreferences.getLong("stTryTimeRecord", 0) == 0) {
                    LoginDialog.this.dismiss();
                    hideKeyboard();
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("UdID", MitaTecSDK.getUdID());
                    map.put("gId", MitaTecSDK.getAppId());
                    // The trial request uses the same handler as login, so its reply is handled by
                    // handleMessage after this dialog has been dismissed.
                    HttpUtils.post(map, Api.TRY_URL, handler);

                    // The notice text contains font tags, which MsgDialog receives as a plain
                    // string.
                    MsgDialog msgDialog = new MsgDialog(mContext, "防沉迷提示", "根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》要求，网络游戏企业可以对其游戏服务设置<font color=red>不超过1小时的游客体验模式</font>。在游客体验模式下，用户无须实名注册，<font color=blue>不能充值和付费消费</font>。对使用同一硬件设备的用户，网络游戏企业在15天内不得重复提供游客体验模式。", 0);
                    msgDialog.show();
                } else {
                    MsgDialog msgDialog = new MsgDialog(mContext, "防沉迷提示", "您的试玩时间已经结束，根据国家相关法规不能再次提供试玩服务！", 0);
                    msgDialog.show();
                }
            }
        });
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread and may touch views and
     * show dialogs.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case ApiReturnCode.MSG_LOGIN_SUCCESS:
                    Toast.makeText(mContext, "登陆成功", Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    // The success message must carry a UserBean in obj; the listener receives the
                    // copied OpenUserBean fields, not the UserBean itself.
                    UserBean uBean = (UserBean) msg.obj;
                    OpenUserBean oBean = new OpenUserBean();
                    oBean.setOpenId(uBean.getOpenId());
                    oBean.setAge(uBean.getAge());
                    oBean.setAvatar(uBean.getAvatar());
                    oBean.setUserName(uBean.getUserName());
                    oBean.setNickname(uBean.getNickname());
                    oBean.setSessionId(uBean.getSessionId());
                    oBean.setPi(uBean.getPi());
                    oBean.setToken(uBean.getAccessToken());
                    Log.d("TANG_DEBUG_INFO", "stAccessToken received");
                    Log.d("TANG_DEBUG_INFO", "stRefreshToken received");
                    // Each token goes to its own preferences file under a key of the same name;
                    // commit writes synchronously before the listener is called.
                    mSharedPreferences = mContext.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = mSharedPreferences.edit();//获取编辑器
                    editor.putString("stAccessToken", uBean.getAccessToken());
                    editor.commit();//提交修改
                    mSharedPreferences = mContext.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE);
                    SharedPreferences.Editor rEditor = mSharedPreferences.edit();//获取编辑器
                    rEditor.putString("stRefreshToken", uBean.getRefreshToken());
                    rEditor.commit();//提交修改
                    // With a null listener none of the SDK session state is set and this dialog is
                    // not dismissed, yet the real-name and age checks below still run.
                    if (mListener != null) {
                        mListener.onSuccess(oBean);
                        MitaTecSDK.setLogged(true);
                        MitaTecSDK.setAccessToken(uBean.getAccessToken());
                        MitaTecSDK.setRefreshToken(uBean.getRefreshToken());
                        MitaTecSDK.setStOpenid(uBean.getOpenId());
                        MitaTecSDK.setStUsername(uBean.getUserName());
                        MitaTecSDK.setUserData(uBean);
                        if (MitaTecSDK.getH5Game()) {
                            new H5GameWebViewDialog(mContext, MitaTecSDK.getAppId()).show();
                        }

                        if (MitaTecSDK.getAppId().equals("426840")) {
                            new CommonWebViewDialog(mContext, Api.WYB).show();
                        }
                        MitaTecSDK.showFloatingView();
                        LoginDialog.this.dismiss();
                    }
                    //实名认证提示
                    if (TextUtils.isEmpty(uBean.getPi())) {
                        CertificationDialog cDialog = new CertificationDialog(mContext);
                        cDialog.show();
                    } else {
                        MitaTecSDK.setPi(uBean.getPi());
                        // The age string must parse as an integer; empty age skips the under-18
                        // branch, and for example age 17 enters it while 18 does not.
                        if (!TextUtils.isEmpty(uBean.getAge()) && Integer.parseInt(uBean.getAge()) < 18) {
                            // Inside the forbidden window only the logout notice is shown; no time
                            // record or alarm is set.
                            if (DateUtils.isForbidTime()) {
                                if (MitaTecSDK.getLogged()) {
                                    MsgDialog msgDialog = new MsgDialog(mContext, "系统提示", "向未成年人提供网络游戏服务的时间仅可在周五、周六、周日和法定家假日每日20时至21时向未成年人提供1小时服务.请下线！", 1);
                                    msgDialog.show();
                                }
                            } else {
                                //保存时间缓存
                                String timeSp = MitaTecSDK.getStUsername() + "|" + System.currentTimeMillis();
                                mSharedPreferences = mContext.getSharedPreferences("stChildTimeRecord", Context.MODE_PRIVATE);
                                SharedPreferences.Editor edt = mSharedPreferences.edit();//获取编辑器
                                edt.putString("stChildTimeRecord", timeSp);
                                edt.commit();//提交修改
                                Long triggerAtTime = System.currentTimeMillis();
                                // fcm 0 shows the logout notice at once and still schedules the
                                // alarm below at the current time, so the notice can appear twice.
                                int fcm = MitaTecSDK.getFcm();
                                if (fcm == 0) {
                                    if (MitaTecSDK.getLogged()) {
                                        MsgDialog msgDialog = new MsgDialog(mContext, "系统提示", "向未成年人提供网络游戏服务的时间仅可在周五、周六、周日和法定家假日每日20时至21时向未成年人提供1小时服务.请下线！", 1);
                                        msgDialog.show();
                                    }
                                } else if (fcm == 1) {
                                    // With fcm 1 the alarm goes 3 hours ahead: 3 * 60 * 60 * 1000
                                    // = 10,800,000 ms, which still fits in an int. With fcm 0, or
                                    // any other value, triggerAtTime stays at the current time, so
                                    // the alarm is due at once.
                                    triggerAtTime = triggerAtTime + 3 * 60 * 60 * 1000;
                                }

                                IntentFilter ift = new IntentFilter();
                                ift.addAction("MitaTecChildPlayTimeOut");
                                // The receiver is anonymous and captures the static mContext, so
                                // the dialog it shows uses whatever context the newest LoginDialog
                                // set.
                                BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        if (MitaTecSDK.getLogged()) {
                                            MsgDialog msgDialog = new MsgDialog(mContext, "系统提示", "向未成年人提供网络游戏服务的时间仅可在周五、周六、周日和法定家假日每日20时至21时向未成年人提供1小时服务.请下线！", 2);
                                            msgDialog.show();
                                        }
                                    }
                                };
                                // Registered on mContext in place of the receiver the SDK kept for
                                // this action, so the broadcast shows one dialog.
                                mContext.registerReceiver(broadcastReceiver, ift);
                                MitaTecSDK.setTimeOutReceiver(mContext, ift, broadcastReceiver);
                                alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                                Intent intent = new Intent("MitaTecChildPlayTimeOut");
                                // Request code 0, flags 0 and the same action give an equal
                                // PendingIntent on every login, and AlarmManager.set replaces an
                                // earlier alarm for an equal PendingIntent instead of adding one.
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                                // RTC_WAKEUP measures triggerAtTime in wall-clock milliseconds and
                                // can wake the device when the alarm is due.
                                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
                            }
                        }
                    }
                    // One timestamp feeds sessionid, ot and sign, so all three match; for
                    // 1234567890123 ms the first ten digits give ot = 1234567890, the time in
                    // whole seconds.
                    long userTime = System.currentTimeMillis();
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("appid", MitaTecSDK.getAppId());
                    map.put("bt", "1");
                    map.put("sid", "1");
                    map.put("openid", uBean.getOpenId());
                    map.put("sessionid", CommonUtils.md5(String.valueOf(userTime)));
                    map.put("ot", String.valueOf(userTime).substring(0, 10));
                    // The sign hashes appid, the literal 11 (bt and sid in that order), the
                    // sessionid hash, openid, ot and the app key, so changing bt or sid also
                    // requires changing that literal.
                    map.put("sign", CommonUtils.md5(MitaTecSDK.getAppId() + "11" + CommonUtils.md5(String.valueOf(userTime)) + uBean.getOpenId() + String.valueOf(userTime).substring(0, 10) + MitaTecSDK.getAppKey()));
                    // The report reply returns to this same handler; FCM_UPLOAD_SUCCESS is only
                    // logged, while a failure reply would show a toast.
                    HttpUtils.post(map, Api.BEHAVIOR_REPORT, handler);
                    break;
                case ApiReturnCode.MSG_FAILURE:
                    // Failure replies must carry a non-null obj, since its toString is shown as
                    // the toast text.
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    break;
                case ApiReturnCode.FCM_UPLOAD_SUCCESS:
                    Log.d("TANG_DEBUG_INFO", "防沉迷玩家数据上报成功");
                    break;
                default:
                    // Unrecognized codes are logged and hide the spinner, so an unexpected reply
                    // does not leave the progress bar showing.
                    Log.d("TANG_DEBUG_INFO", "系统码" + msg.what);
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses open the exit dialog instead of reaching the superclass, which matches
        // setCancelable(false): back never closes the login dialog itself.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            ExitAppDialog exitAppDialog = new ExitAppDialog(mContext);
            exitAppDialog.show();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}

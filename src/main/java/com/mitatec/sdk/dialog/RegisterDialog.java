/*
 * Runs phone-number registration in a dialog. The send-code button checks the number, starts a
 * one-second countdown and posts the number to the code endpoint. The register button checks
 * number, code and password, then posts them with the app id. The countdown ticks and both
 * requests report back through one main-looper Handler, whose what-code picks the branch. On a
 * login-success message the handler saves the tokens, gives an OpenUserBean to the listener, fills
 * MitaTecSDK state, picks certification or the minor play-time limits from the returned pi and
 * age, and posts a behaviour report. The countdown Runnable, the button listeners and the handler
 * share countTime and isExit.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.activity.UserAgreement;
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
 * Registration dialog for phone number, SMS code and password; on success it stores tokens, fills
 * MitaTecSDK state and runs the minor play-time checks. Most views, the context and the listener
 * are static, so a newer instance overwrites what an older one still refers to.
 */
public class RegisterDialog extends Dialog
{
    private static TextView regProtocol;
    private static EditText phoneNum, pwd, smsCode;
    private static Button sendMsgBtn, regBtn;
    private static ImageView closeBtn, phoneNumberDel, pwdDel;
    private CheckBox agreeCheckBox;
    private static ImageView showFlag;
    private ProgressBar progressBar;

    /**
     * Static, so the handler and listeners use whichever context the newest instance stored; it is
     * also used to start activities and to fetch system services.
     */
    private static Context mContext;
    private static LoginListener mListener;
    /**
     * Tracks whether the password shows as plain text; it starts false to match the masked field,
     * and the showFlag click flips it.
     */
    private boolean isSelect = false;
    /**
     * Set by exited() and by the close button; the countdown Runnable reads it before each tick
     * and stops reposting once it is true.
     */
    private boolean isExit = false;
    /**
     * Seconds left before the send button comes back; the countdown Runnable lowers it by one each
     * tick, and MSG_COUNTER_END resets it to 60.
     */
    private int countTime = 60;

    private static SharedPreferences mSharedPreferences;
    private static AlarmManager alarmManager;

    /**
     * Stores context and listener in the static fields before setContentView, because the layout
     * lookup and initView read mContext; with cancelable off, a back press reaches onKeyDown
     * instead of dismissing the dialog.
     */
    public RegisterDialog(Context context, LoginListener listener)
    {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mContext = context;
        mListener = listener;
        setContentView(ResourceUtils.getLayoutId(mContext, "st_register_dialog"));
        setCancelable(false);
        Window window = this.getWindow();
        // Wrap-content size and a transparent window background, so only the layout's own
        // background shows around the form.
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);

        initView();
    }

    /**
     * Must run after setContentView, since findViewById searches the content set there; views are
     * looked up by resource name through ResourceUtils, then each listener is wired.
     */
    private void initView()
    {
        regProtocol = findViewById(ResourceUtils.getId(mContext, "st_regAgreement"));
        phoneNum = findViewById(ResourceUtils.getId(mContext, "st_phoneNumber"));
        pwd = findViewById(ResourceUtils.getId(mContext, "st_registerPwd"));
        smsCode = findViewById(ResourceUtils.getId(mContext, "st_smsCode"));
        sendMsgBtn = findViewById(ResourceUtils.getId(mContext, "st_sendCode"));
        regBtn = findViewById(ResourceUtils.getId(mContext, "st_phoneRegister"));
        closeBtn = findViewById(ResourceUtils.getId(mContext, "st_reg_close_IV"));
        phoneNumberDel = findViewById(ResourceUtils.getId(mContext, "st_phoneNumberDel"));
        pwdDel = findViewById(ResourceUtils.getId(mContext, "st_regPwdDel"));
        showFlag = findViewById(ResourceUtils.getId(mContext, "st_reg_show_TV"));
        agreeCheckBox = findViewById(ResourceUtils.getId(mContext, "st_regCheckBox"));
        progressBar = findViewById(ResourceUtils.getId(mContext, "st_register_progressBar"));

        phoneNum.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // The clear icon is visible while the number field holds at least one character,
                // and hidden once it is emptied, including by the clear button below.
                if(phoneNum.getText().length() > 0 && !phoneNum.getText().equals("") && phoneNum.getText() != null)
                {
                    phoneNumberDel.setVisibility(View.VISIBLE);
                }
                else {
                    phoneNumberDel.setVisibility(View.GONE);
                }
            }
        });

        phoneNumberDel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Setting empty text fires the watcher above, which hides the clear icon again.
                phoneNum.setText("");
            }
        });

        pwd.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Same rule as the number field: the password clear icon follows whether any
                // character is present.
                if(pwd.getText().length() > 0 && !pwd.getText().equals("") && pwd.getText() != null)
                {
                    pwdDel.setVisibility(View.VISIBLE);
                }
                else {
                    pwdDel.setVisibility(View.GONE);
                }
            }
        });

        pwdDel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pwd.setText("");
            }
        });

        showFlag.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The flag flips first, so the branch below applies the new state: from false it
                // becomes true and the text shows unmasked.
                isSelect = !isSelect;
                if(isSelect)
                {
                    // 显示明文
                    showFlag.setImageResource(ResourceUtils.getDrawableId(mContext, "st_pwd_display"));
                    pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                else
                {
                    // 隐藏密码
                    showFlag.setImageResource(ResourceUtils.getDrawableId(mContext, "st_pwd_hide"));
                    pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }

                // Puts the cursor back after the last character, so typing continues at the end
                // after the toggle.
                pwd.setSelection(pwd.getText().length());
            }
        });

        regProtocol.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(mContext, UserAgreement.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("type", 0);
                mContext.startActivity(intent);
            }
        });

        agreeCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The click has already toggled the box, so isChecked gives the new state:
                // unticking disables the register button and shows a toast, ticking enables it
                // again.
                if (!agreeCheckBox.isChecked())
                {
                    regBtn.setEnabled(false);
                    Toast.makeText(mContext, "需要同意用户协议才可以注册！", Toast.LENGTH_LONG).show();
                } else
                {
                    regBtn.setEnabled(true);
                }
            }
        });

        sendMsgBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // If the trimmed number fails FormVerifyUtils.checkMobile, no countdown starts and
                // no request is sent.
                if(!FormVerifyUtils.checkMobile(phoneNum.getText().toString().trim()))
                {
                    Toast.makeText(mContext, "请输入正确手机号", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Countdown runs as a Runnable that reposts itself on the main-looper handler
                // every second; the first tick runs on the new thread, later ticks on the main
                // thread. Example: countTime 60 shows 59 right away and reaches 0 after about 59
                // more seconds, which sends MSG_COUNTER_END and resets it to 60. The button is
                // disabled at once, so a second tap cannot start a second countdown.
                sendMsgBtn.setEnabled(false);
                new Thread(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Once isExit is set the chain stops reposting, and nothing sets
                                // it back to false, so after a successful register or close no
                                // countdown restarts in this instance.
                                if(!isExit)
                                {
                                    countTime = countTime - 1;
                                    if(countTime <= 0)
                                    {
                                        // This branch does not repost, so the chain ends here; the
                                        // handler then resets countTime to 60 for the next tap.
                                        handler.sendEmptyMessage(ApiReturnCode.MSG_COUNTER_END);
                                    }
                                    else
                                    {
                                        handler.sendEmptyMessage(ApiReturnCode.MSG_COUNTER_START);
                                        // Reposting this same Runnable through the main-looper
                                        // handler keeps the chain going, one tick per second.
                                        handler.postDelayed(this, 1000);
                                    }
                                }
                            }
                        }
                ).start();

                // Sent whether or not a countdown is already running; only the button being
                // disabled during MSG_COUNTER_START stops repeat taps.
                Map<String, String> map = new HashMap<>();
                map.put("phone", phoneNum.getText().toString().trim());
                // The reply arrives as a message on the same handler that drives the countdown.
                HttpUtils.post(map, Api.GET_CODE, handler);
            }
        });

        regBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checks run in the order number, code, password; the first failure shows its
                // toast and returns, so one tap reports one problem.
                if(!FormVerifyUtils.checkMobile(phoneNum.getText().toString().trim()))
                {
                    Toast.makeText(mContext, "请输入正确手机号", Toast.LENGTH_SHORT).show();
                    return;
                }

                if(!FormVerifyUtils.checkCode(smsCode.getText().toString().trim()))
                {
                    Toast.makeText(mContext, "请输入正确验证码", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The toast asks for 6 to 15 characters; the rule itself is whatever
                // FormVerifyUtils.checkPassword enforces.
                if(!FormVerifyUtils.checkPassword(pwd.getText().toString().trim()))
                {
                    Toast.makeText(mContext, "请输入6-15位密码", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Hides the keyboard before the request; the countdown goes on, so a refused code
                // can be sent again, and stops on success. The progress bar is hidden again by
                // the error, success or default cases of the handler.
                hideKeyboard();
                progressBar.setVisibility(View.VISIBLE);
                Map<String, String> map = new HashMap<>();
                map.put("phone", phoneNum.getText().toString().trim());
                map.put("code", smsCode.getText().toString().trim());
                map.put("pwd", pwd.getText().toString().trim());
                map.put("gid", MitaTecSDK.getAppId());
                HttpUtils.post(map, Api.MOBILE_REGISTER_URL, handler);
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Setting isExit stops any running countdown; a LoginDialog then opens with the
                // same context and listener. Unlike exited(), this path does not hide the
                // keyboard.
                RegisterDialog.this.dismiss();
                isExit = true;
                new LoginDialog(mContext, mListener).show();
            }
        });
    }

    /**
     *  取消发送验证码的定时任务
     */
    public void exited()
    {
        // A tick already queued on the handler still runs, but it sees the flag and does nothing
        // more.
        isExit = true;
        hideKeyboard();
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard()
    {
        // Uses the focused view of the dialog to get a window token; with nothing focused, the
        // keyboard is left as it is.
        View view = getCurrentFocus();
        if (view != null)
        {
            InputMethodManager inputManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * A back press opens ExitAppDialog and returns false, so this dialog stays open; other keys
     * get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        //判断是否按下返回键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
        {
            new ExitAppDialog(mContext).show();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Bound to the main looper, so every branch touches views on the UI thread, even when a
     * message comes from the countdown's first tick on a worker thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                // 接口返回错误信息
                case ApiReturnCode.MSG_FAILURE:
                    // msg.obj is shown as the error text through its toString.
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    break;
                // 注册成功，返回用户数据
                case ApiReturnCode.MSG_LOGIN_SUCCESS:
                    progressBar.setVisibility(View.GONE);

                    Toast.makeText(mContext, "登陆成功", Toast.LENGTH_SHORT).show();
                    // Copies the user fields into an OpenUserBean for the listener; the refresh
                    // token is not put in it and goes only to preferences and MitaTecSDK.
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

                    // Each token has its own preferences file, keyed by the same name as the file;
                    // commit writes synchronously, before the listener is called.
                    mSharedPreferences = mContext.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE);
                    SharedPreferences.Editor accessEditor = mSharedPreferences.edit();
                    accessEditor.putString("stAccessToken", userBean.getAccessToken());
                    accessEditor.commit();

                    mSharedPreferences = mContext.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE);
                    SharedPreferences.Editor refreshEditor = mSharedPreferences.edit();
                    refreshEditor.putString("stRefreshToken", userBean.getRefreshToken());
                    refreshEditor.commit();

                    // With no listener, the SDK state, extra dialogs, floating view and dismissal
                    // are skipped, but certification, the play-time checks and the behaviour
                    // report below still run.
                    if(null != mListener)
                    {
                        mListener.onSuccess(openUserBean);
                        MitaTecSDK.setLogged(true);
                        MitaTecSDK.setAccessToken(userBean.getAccessToken());
                        MitaTecSDK.setRefreshToken(userBean.getRefreshToken());
                        MitaTecSDK.setStOpenid(userBean.getOpenId());
                        MitaTecSDK.setStUsername(userBean.getUserName());
                        MitaTecSDK.setUserData(userBean);

                        // Extra dialogs open for H5 games and for one particular app id before the
                        // floating view is shown.
                        if (MitaTecSDK.getH5Game())
                        {
                            new H5GameWebViewDialog(mContext, MitaTecSDK.getAppId()).show();
                        }
                        if (MitaTecSDK.getAppId().equals("426840"))
                        {
                            new CommonWebViewDialog(mContext, Api.WYB).show();
                        }
                        MitaTecSDK.showFloatingView();
                        // Dismisses, then calls exited() so the send-code countdown stops and the
                        // keyboard is hidden.
                        RegisterDialog.this.dismiss();
                        exited();
                    }

                    // An empty pi opens CertificationDialog; otherwise pi is stored and the age
                    // decides whether the minor limits apply.
                    if(TextUtils.isEmpty(userBean.getPi()))
                    {
                        new CertificationDialog(mContext).show();
                    }
                    else
                    {
                        MitaTecSDK.setPi(userBean.getPi());
                        String age = userBean.getAge();
                        // Age is parsed only when it is present; for example "17" enters the minor
                        // branch, while "18" or an empty value skips it.
                        if (!TextUtils.isEmpty(age) && Integer.parseInt(age) < 18)
                        {
                            // In a forbidden period, a MsgDialog in mode 1 shows only while
                            // MitaTecSDK reports logged in, which the listener branch above sets.
                            boolean isForbidTime = DateUtils.isForbidTime();
                            if(isForbidTime)
                            {
                                if(MitaTecSDK.getLogged())
                                {
                                    new MsgDialog(mContext, "系统提示", "\u5411\u672a\u6210\u5e74\u4eba\u63d0\u4f9b\u7f51\u7edc\u6e38\u620f\u670d\u52a1\u7684\u65f6\u95f4\u4ec5\u53ef\u5728\u5468\u4e94\u3001\u5468\u516d\u3001\u5468\u65e5\u548c\u6cd5\u5b9a\u5bb6\u5047\u65e5\u6bcf\u65e520\u65f6\u81f321\u65f6\u5411\u672a\u6210\u5e74\u4eba\u63d0\u4f9b1\u5c0f\u65f6\u670d\u52a1.\u8bf7\u4e0b\u7ebf\uff01", 1).show();
                                }
                            }
                            else
                            {
                                // Stores the username and the login time in milliseconds joined by
                                // a pipe, in the form name|millis, under one key.
                                String str = MitaTecSDK.getStUsername() + "|" + System.currentTimeMillis();
                                mSharedPreferences = mContext.getSharedPreferences("stChildTimeRecord", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = mSharedPreferences.edit();
                                editor.putString("stChildTimeRecord", str);
                                editor.commit();
                                // The alarm time starts at now. fcm 1 moves it 3 hours ahead
                                // (3*60*60*1000 = 10,800,000 ms). fcm 0 shows the notice at once
                                // and keeps now. Any other value also keeps now.
                                Long triggerAtTime = System.currentTimeMillis();

                                int fcm = MitaTecSDK.getFcm();
                                if(fcm == 0)
                                {
                                    if (MitaTecSDK.getLogged())
                                    {
                                        new MsgDialog(mContext, "系统提示", "\u5411\u672a\u6210\u5e74\u4eba\u63d0\u4f9b\u7f51\u7edc\u6e38\u620f\u670d\u52a1\u7684\u65f6\u95f4\u4ec5\u53ef\u5728\u5468\u4e94\u3001\u5468\u516d\u3001\u5468\u65e5\u548c\u6cd5\u5b9a\u5bb6\u5047\u65e5\u6bcf\u65e520\u65f6\u81f321\u65f6\u5411\u672a\u6210\u5e74\u4eba\u63d0\u4f9b1\u5c0f\u65f6\u670d\u52a1.\u8bf7\u4e0b\u7ebf\uff01", 1).show();
                                    }

                                } else if(fcm == 1)
                                {
                                    triggerAtTime += 3 * 60 * 60 * 1000;
                                }

                                // When the alarm's broadcast arrives, the receiver shows the
                                // notice in mode 2, again only while logged in.
                                IntentFilter intentFilter = new IntentFilter();
                                intentFilter.addAction("MitaTecChildPlayTimeOut");
                                BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
                                {
                                    @Override
                                    public void onReceive(Context context, Intent intent)
                                    {
                                        if(MitaTecSDK.getLogged())
                                        {
                                            new MsgDialog(mContext, "系统提示", "\u5411\u672a\u6210\u5e74\u4eba\u63d0\u4f9b\u7f51\u7edc\u6e38\u620f\u670d\u52a1\u7684\u65f6\u95f4\u4ec5\u53ef\u5728\u5468\u4e94\u3001\u5468\u516d\u3001\u5468\u65e5\u548c\u6cd5\u5b9a\u5bb6\u5047\u65e5\u6bcf\u65e520\u65f6\u81f321\u65f6\u5411\u672a\u6210\u5e74\u4eba\u63d0\u4f9b1\u5c0f\u65f6\u670d\u52a1.\u8bf7\u4e0b\u7ebf\uff01", 2).show();
                                        }

                                    }
                                };
                                // Registered in place of the receiver the SDK kept for this action.
                                mContext.registerReceiver(broadcastReceiver, intentFilter);
                                MitaTecSDK.setTimeOutReceiver(mContext, intentFilter, broadcastReceiver);

                                alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                                Intent intent = new Intent("MitaTecChildPlayTimeOut");
                                // With request code 0 and an equal intent, later calls get a
                                // matching PendingIntent, so a new alarm from this path replaces
                                // the earlier one.
                                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                                //设置在指定的时间触发 RTC_WAKEUP.一次性的定时周期
                                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
                            }
                        }
                    }

                    // The behaviour report goes out after each success message. sessionid is the
                    // MD5 of the millisecond timestamp, and ot is its first 10 digits, which are
                    // whole seconds: 1234567890123 gives 1234567890.
                    long timeStamp = System.currentTimeMillis();
                    Map<String, String> map = new HashMap<>();

                    map.put("appid", MitaTecSDK.getAppId());
                    map.put("bt", "1");
                    map.put("sid", "1");
                    map.put("openid", userBean.getOpenId());
                    map.put("sessionid", CommonUtils.md5(String.valueOf(timeStamp)));
                    map.put("ot", String.valueOf(timeStamp).substring(0, 10));
                    // The literal "11" is bt followed by sid, so the signed string is appid, bt,
                    // sid, sessionid, openid, ot and the app key, in that order.
                    map.put("sign", CommonUtils.md5(MitaTecSDK.getAppId() + "11" + CommonUtils.md5(String.valueOf(timeStamp)) + userBean.getOpenId() + String.valueOf(timeStamp).substring(0, 10) + MitaTecSDK.getAppKey()));
                    // The reply comes back through this same handler.
                    HttpUtils.post(map, Api.BEHAVIOR_REPORT, handler);
                    break;

                // 验证码倒计时
                case ApiReturnCode.MSG_COUNTER_START:
                    // Each tick disables the button again and shows the seconds left, for example
                    // 59 on the first tick from 60.
                    sendMsgBtn.setEnabled(false);
                    sendMsgBtn.setText("已发送(" + String.valueOf(countTime) + ")");
                    break;

                // 倒计时结束，恢复发送按钮
                case ApiReturnCode.MSG_COUNTER_END:
                    sendMsgBtn.setEnabled(true);
                    sendMsgBtn.setText("重新发送");
                    // Reset so that the next tap counts down from 60 again.
                    countTime = 60;
                    break;

                case ApiReturnCode.MSG_COUNTER_ERROR:
                    Toast.makeText(mContext, "发送短信接口出错", Toast.LENGTH_LONG).show();
                    break;

                case ApiReturnCode.FCM_UPLOAD_SUCCESS:
                    Log.d("TANG_DEBUG_INFO", "防沉迷玩家数据上报成功");
                    break;

                // Codes not listed here log their number and hide the progress bar, which also
                // ends the spinner for replies carrying other codes.
                default:
                    Log.d("TANG_DEBUG_INFO", "系统码" + msg.what);
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }
    };
}

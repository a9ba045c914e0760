/*
 * Collects a phone number, real name, ID card number and password in a non-cancelable dialog, then
 * posts them with the SDK's openId, UdID and app id to Api.BIND_URL. Text watchers show a clear
 * button for each field while it has text, a checkbox enables or disables the bind button, and an
 * eye button swaps password masking. HttpUtils answers through a main-looper Handler. On success
 * it saves the tokens to shared preferences, passes the user to the listener and MitaTecSDK, and
 * then uses the user's pi and age to choose between a guest trial alarm, a certification dialog, a
 * night-time notice or a daily play-time alarm. Failure codes re-enable the bind button, and
 * static fields hold the listener, the last preferences file and the alarm manager.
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
import com.mitatec.sdk.utils.Constants;
import com.mitatec.sdk.utils.DateUtils;
import com.mitatec.sdk.utils.FormVerifyUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Only the LoginListener constructor sets mContext, inflates the layout and wires the views;
 * mContext is then the context used for resources, toasts, receivers, activities and alarms.
 */
public class BindAccountDialog extends Dialog {
    private Context mContext;
    /**
     * Static, so building another BindAccountDialog replaces the listener that the success branch
     * of every instance calls.
     */
    private static LoginListener mListener;
    private TextView bindProtocol;
    private EditText userId, realName, cardID, pwd;
    private Button bindBtn;
    private ImageView delUserIdBtn, delRealNameBtn, delCardIdBtn, delPwdBtn, delRePwdBtn, showPwdBtn, showRePwdBtn;
    private ImageView closeBtn;
    private CheckBox agreeCheckBox;
    private ProgressBar progressBar;
    /**
     * isPwdSelect records whether the password field is currently shown as plain text; the eye
     * button flips it on each click.
     */
    private Boolean isPwdSelect=false, isRePwdSelect=false;
    /**
     * Static and reassigned to a different preferences file before each write in the handler, so
     * it only ever holds the last file opened.
     */
    private static SharedPreferences mSharedPreferences;
    /**
     * Fetched from mContext again just before each alarm is scheduled.
     */
    private static AlarmManager alarmManager;

    /**
     * Passes straight to Dialog: no layout, no listeners and no mContext are set here.
     */
    public BindAccountDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Field initializers, including handler, run before this body, so the handler already exists
     * when initView wires the bind button to it.
     */
    public BindAccountDialog(Context context, LoginListener listener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        this.mContext = context;
        mListener=listener;
        setContentView(ResourceUtils.getLayoutId(context,"st_bind_account_dialog"));
        // With cancel disabled, touching outside does not close the dialog; the back key is
        // handled separately in onKeyDown.
        setCancelable(false);
        Window window = getWindow();
        // The window sizes itself to the layout, and the transparent background keeps the theme's
        // frame from showing behind the layout's own shapes.
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initView();
    }


    /**
     * Like the theme constructor, this only reaches Dialog and leaves the views unwired.
     */
    protected BindAccountDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Each view id is resolved from its resource name through ResourceUtils against mContext; the
     * listeners are attached only after every lookup.
     */
    private void initView(){
        bindProtocol=findViewById(ResourceUtils.getId(mContext,"st_bindAgreement"));
        closeBtn=findViewById(ResourceUtils.getId(mContext,"st_bind_close_IV"));
        userId=findViewById(ResourceUtils.getId(mContext,"st_bind_userId_ET"));
        delUserIdBtn=findViewById(ResourceUtils.getId(mContext,"st_bind_userIdDel"));
        realName=findViewById(ResourceUtils.getId(mContext,"st_bind_realName"));
        delRealNameBtn=findViewById(ResourceUtils.getId(mContext,"st_bind_realName_del"));
        cardID=findViewById(ResourceUtils.getId(mContext,"st_bind_cardId"));
        delCardIdBtn=findViewById(ResourceUtils.getId(mContext,"st_bind_cardId_del"));
        pwd=findViewById(ResourceUtils.getId(mContext,"st_bindPwd_ET"));
        delPwdBtn=findViewById(ResourceUtils.getId(mContext,"st_bindPwdDel"));
        showPwdBtn=findViewById(ResourceUtils.getId(mContext,"st_bindPwdShow_IV"));
        agreeCheckBox=findViewById(ResourceUtils.getId(mContext,"st_bindCheckBox"));
        progressBar=findViewById(ResourceUtils.getId(mContext,"st_bind_progressBar"));

        bindBtn=findViewById(ResourceUtils.getId(mContext,"st_bindTry"));

        userId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is visible exactly when the field holds at least one character.
                // The real name, card id and password watchers below follow the same rule for
                // their own clear buttons.
                if (userId.getText().length()>0&&!userId.getText().equals("")&&userId.getText()!=null){
                    delUserIdBtn.setVisibility(View.VISIBLE);
                }else {
                    delUserIdBtn.setVisibility(View.GONE);
                }
            }
        });

        delUserIdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which hides this clear button again.
                userId.setText("");
            }
        });

        realName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (realName.getText().length()>0&&!realName.getText().equals("")&&realName.getText()!=null){
                    delRealNameBtn.setVisibility(View.VISIBLE);
                }else {
                    delRealNameBtn.setVisibility(View.GONE);
                }
            }
        });

        delRealNameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                realName.setText("");
            }
        });

        cardID.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (cardID.getText().length()>0&&!cardID.getText().equals("")&&cardID.getText()!=null){
                    delCardIdBtn.setVisibility(View.VISIBLE);
                }else {
                    delCardIdBtn.setVisibility(View.GONE);
                }
            }
        });

        delCardIdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardID.setText("");
            }
        });

        pwd.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (pwd.getText().length()>0&&!pwd.getText().equals("")&&pwd.getText()!=null){
                    delPwdBtn.setVisibility(View.VISIBLE);
                }else {
                    delPwdBtn.setVisibility(View.GONE);
                }
            }
        });

        delPwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pwd.setText("");
            }
        });

        showPwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click flips the flag: true shows plain text with the open-eye drawable,
                // false masks the text with the closed-eye drawable.
                isPwdSelect=!isPwdSelect;
                if (isPwdSelect){
                    showPwdBtn.setImageResource(ResourceUtils.getDrawableId(mContext,"st_pwd_display"));
                    pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }else {
                    showPwdBtn.setImageResource(ResourceUtils.getDrawableId(mContext,"st_pwd_hide"));
                    pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                // Swapping the transformation method can move the cursor, so it is put back after
                // the last character.
                pwd.setSelection(pwd.getText().length());

            }
        });

        bindProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the UserAgreement activity with extra type 0 from the dialog's context.
                Intent intent = new Intent();
                intent.setClass(mContext, UserAgreement.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("type", 0);
                mContext.startActivity(intent);
            }
        });

        agreeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button only changes state when the checkbox is clicked. Unchecking disables
                // binding and shows a long toast saying the agreement must be accepted.
                if (agreeCheckBox.isChecked()){
                    bindBtn.setEnabled(true);
                }else {
                    bindBtn.setEnabled(false);
                    Toast.makeText(mContext,"需要同意用户协议才可以绑定！",Toast.LENGTH_LONG).show();
                }
            }
        });

        bindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in a fixed order (phone number, real name, ID card, 6–15
                // character password) and stop at the first failure, so each tap reports at most
                // one problem. Each value is trimmed before it is checked, and the same trimmed
                // value is sent.
                if (!FormVerifyUtils.checkUserName(userId.getText().toString().trim())){
                    Toast.makeText(mContext,"请输入正确手机号",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!FormVerifyUtils.checkRealName(realName.getText().toString().trim())){
                    Toast.makeText(mContext,"请输入真实姓名",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!FormVerifyUtils.checkCardId(cardID.getText().toString().trim())){
                    Toast.makeText(mContext,"请输入正确身份证号码",Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!FormVerifyUtils.checkPassword(pwd.getText().toString().trim())){
                    Toast.makeText(mContext,"请输入6-15位密码",Toast.LENGTH_SHORT).show();
                    return;
                }

                // The button stays disabled while the request is pending, so repeated taps send
                // no repeated bind requests; a refused bind enables it again.
                hideKeyboard();
                bindBtn.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);

                // The map keys are the request field names sent to BIND_URL; the password is
                // trimmed like the other fields.
                Map<String,String> map = new HashMap<>();
                map.put("userId",userId.getText().toString().trim());
                map.put("realName",realName.getText().toString().trim());
                map.put("cardId",cardID.getText().toString().trim());
                map.put("pwd",pwd.getText().toString().trim());
                // openId, UdID and gId come from MitaTecSDK at tap time. If the SDK has not set
                // them yet, the request carries whatever those getters return.
                map.put("openId", MitaTecSDK.getStOpenid());
                map.put("UdID",MitaTecSDK.getUdID());
                map.put("gId",MitaTecSDK.getAppId());

                // The call returns at once, and the outcome later arrives as a Message on handler,
                // where the success, failure and default cases each hide the progress bar.
                HttpUtils.post(map,Api.BIND_URL,handler);
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing dismisses without calling the listener, so the caller gets no result for
                // a closed dialog.
                dismiss();
            }
        });
    }

    private void hideKeyboard() {
        // The focused view supplies the window token. With nothing focused the keyboard is left as
        // it is.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Bound to the main looper, so the view and toast calls below run on the UI thread whichever
     * thread HttpUtils posts from.
     */
    private Handler handler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // bind succeeded, msg.obj carries the user
                case ApiReturnCode.MSG_LOGIN_SUCCESS:
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(mContext,"绑定成功",Toast.LENGTH_SHORT).show();
                    // Copies the listener-facing fields into OpenUserBean, with the access token
                    // as its token; the refresh token is kept out of it and goes only to
                    // preferences and MitaTecSDK.
                    UserBean userBean= (UserBean)msg.obj;
                    OpenUserBean openUserBean=new OpenUserBean();
                    openUserBean.setOpenId(userBean.getOpenId());
                    openUserBean.setAge(userBean.getAge());
                    openUserBean.setAvatar(userBean.getAvatar());
                    openUserBean.setUserName(userBean.getUserName());
                    openUserBean.setNickname(userBean.getNickname());
                    openUserBean.setSessionId(userBean.getSessionId());
                    openUserBean.setPi(userBean.getPi());
                    openUserBean.setToken(userBean.getAccessToken());

                    // Each token is stored in its own private preferences file under a key with
                    // the same name as the file. commit writes synchronously, so the value is on
                    // disk before the next step runs.
                    mSharedPreferences=mContext.getSharedPreferences("stAccessToken",Context.MODE_PRIVATE);
                    SharedPreferences.Editor accessEditor=mSharedPreferences.edit();
                    accessEditor.putString("stAccessToken",userBean.getAccessToken());
                    accessEditor.commit();

                    mSharedPreferences=mContext.getSharedPreferences("stRefreshToken",Context.MODE_PRIVATE);
                    SharedPreferences.Editor refreshEditor=mSharedPreferences.edit();
                    refreshEditor.putString("stRefreshToken",userBean.getRefreshToken());
                    refreshEditor.commit();

                    // Login state is pushed into MitaTecSDK and the dialog dismissed only when a
                    // listener was supplied. The tokens above are persisted either way.
                    if (mListener!=null){
                        mListener.onSuccess(openUserBean);
                        MitaTecSDK.setLogged(true);
                        MitaTecSDK.setAccessToken(userBean.getAccessToken());
                        MitaTecSDK.setRefreshToken(userBean.getRefreshToken());
                        MitaTecSDK.setStOpenid(userBean.getOpenId());
                        MitaTecSDK.setStUsername(userBean.getUserName());
                        MitaTecSDK.setUserData(userBean);
                        dismiss();
                    }

                    // An empty pi sends the user down the unverified path; a non-empty pi leads to
                    // the age checks.
                    if (TextUtils.isEmpty(userBean.getPi())){
                        Log.d("TANG_DEBUG_INFO","检测试玩: "+userBean.getUserName().substring(userBean.getUserName().length()-3));
                        // The last three characters of the user name decide the branch. For a name
                        // ending in "@st", a one-shot trial alarm is set. Any other unverified
                        // user gets CertificationDialog.
                        if (userBean.getUserName().substring(userBean.getUserName().length()-3).equals("@st")){
                            IntentFilter timeOutFilter = new IntentFilter();
                            timeOutFilter.addAction("MitaTecYxShiWanTimeOut");
                            // Runs when the trial alarm's broadcast arrives and shows the notice
                            // that guest trial time has ended.
                            BroadcastReceiver timeOutReceiver = new BroadcastReceiver() {
                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    new MsgDialog(mContext,"系统提示","根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》要求，网络游戏企业可以对其游戏服务设置不超过1小时的游客体验模式。在游客体验模式下，用户无须实名注册，不能充值和付费消费。您的试玩时间已经结束！",2).show();
                                }
                            };
                            mContext.registerReceiver(timeOutReceiver,timeOutFilter);
                            // The SDK is handed the same context, filter and receiver that were
                            // just registered.
                            MitaTecSDK.setTimeOutReceiver(mContext,timeOutFilter,timeOutReceiver);
                            // TRY_TIME is treated as minutes: times 60*1000 it becomes
                            // milliseconds. Added to now, it gives the absolute wall-clock
                            // deadline that is stored in stTryTimeRecord and passed to the alarm.
                            Long time=System.currentTimeMillis()+Constants.TRY_TIME*60*1000;
                            mSharedPreferences=mContext.getSharedPreferences("stTryTimeRecord",Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor=mSharedPreferences.edit();
                            editor.putLong("stTryTimeRecord",time);
                            editor.commit();

                            alarmManager= (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                            Intent intent=new Intent("MitaTecYxShiWanTimeOut");
                            // The broadcast action matches the filter registered above. Request
                            // code 0 is shared with the child alarm, but the different actions
                            // keep the two PendingIntents distinct.
                            PendingIntent pendingIntent=PendingIntent.getBroadcast(mContext,0,intent,0);
                            // RTC_WAKEUP fires at wall-clock time and can wake the device. set
                            // cancels any earlier alarm scheduled for an equal PendingIntent, so
                            // binding again moves the deadline instead of adding a second one.
                            alarmManager.set(AlarmManager.RTC_WAKEUP,time,pendingIntent);
                        }else {
                            CertificationDialog certificationDialog = new CertificationDialog(mContext);
                            certificationDialog.show();
                        }
                    }else {
                        // A verified user's pi goes to MitaTecSDK before age is looked at.
                        MitaTecSDK.setPi(userBean.getPi());

                        // Without an age nothing more happens. An age of 18 or more also ends
                        // after the check below, with no timer.
                        if (TextUtils.isEmpty(userBean.getAge())){
                            return;
                        }

                        // Age is parsed as a decimal integer; only values under 18 reach the night
                        // check or the play-time timer.
                        if (Integer.parseInt(userBean.getAge())<18){
                            // When DateUtils reports a forbidden time, only the notice is shown,
                            // with no record and no alarm.
                            if (DateUtils.isForbidTime()){
                                new MsgDialog(mContext,"系统提示","根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》，每日22时至次日8时，网络游戏企业不得以任何形式为未成年人提供游戏服务。亲，注意劳逸结合哦！",1).show();
                            }else {
                                // The record is "<user name>|<epoch ms>", for example
                                // "abc|1700000000000". It reads the user name back from
                                // MitaTecSDK, which is only set above when mListener is non-null.
                                String stChildTimeStr = MitaTecSDK.getStUsername() + "|" + System.currentTimeMillis();

                                mSharedPreferences=mContext.getSharedPreferences("stChildTimeRecord",Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor=mSharedPreferences.edit();
                                editor.putString("stChildTimeRecord",stChildTimeStr);
                                editor.commit();

                                // The deadline starts at now and grows by the day's allowance. fcm
                                // 0 adds 5400*1000 = 5,400,000 ms (1.5 hours), and fcm 1 adds
                                // 10800*1000 = 10,800,000 ms (3 hours). Any other fcm adds nothing
                                // and leaves the message empty.
                                Long stChildTime=System.currentTimeMillis();
                                String fcmString ="";

                                int fcm=MitaTecSDK.getFcm();
                                if (fcm==0){
                                    stChildTime+=5400*1000;
                                    fcmString="根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》要求，网络游戏企业向未成年人提供游戏服务的时长，非节假日每日累计不得超过1.5小时。您在线时长已经累计1.5小时，请下线，注意劳逸结合！";
                                }else if (fcm==1){
                                    stChildTime+=10800*1000;
                                    fcmString="根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》要求，网络游戏企业向未成年人提供游戏服务的时长，法定节假日每日累计不得超过3小时。您在线时长已经累计3小时，请下线，注意劳逸结合！";
                                }

                                // Copied to an effectively final local so the anonymous receiver
                                // can capture the chosen message.
                                String finalFcmString = fcmString;
                                IntentFilter timeOutFilter = new IntentFilter();
                                timeOutFilter.addAction("MitaTecChildPlayTimeOut");
                                BroadcastReceiver timeOutReceiver = new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        new MsgDialog(mContext,"系统提示",finalFcmString,2).show();
                                    }
                                };
                                // The receiver is registered on mContext in place of the one the SDK
                                // kept for this action.
                                mContext.registerReceiver(timeOutReceiver,timeOutFilter);
                                MitaTecSDK.setTimeOutReceiver(mContext,timeOutFilter,timeOutReceiver);

                                // Same scheduling as the trial alarm, but with the child action
                                // and the computed stChildTime deadline.
                                alarmManager= (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                                Intent intent=new Intent("MitaTecChildPlayTimeOut");
                                PendingIntent pendingIntent=PendingIntent.getBroadcast(mContext,0,intent,0);
                                alarmManager.set(AlarmManager.RTC_WAKEUP,stChildTime,pendingIntent);
                            }
                        }


                    }
                    // Ends the success case, so the failure handling below does not run after a
                    // bind.
                    break;
                // server error, msg.obj carries the message to show
                case ApiReturnCode.MSG_FAILURE:
                    // msg.obj holds the server's message. Re-enabling the button lets the user
                    // correct the form and try again.
                    Toast.makeText(mContext,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    bindBtn.setEnabled(true);
                    break;
                // Any other code is logged with its value and resets the progress bar and button
                // like a failure, but shows no toast.
                default:
                    Log.d("TANG_DEBUG_INFO","系统码"+msg.what);
                    progressBar.setVisibility(View.GONE);
                    bindBtn.setEnabled(true);
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back, super is skipped, so Dialog's own back handling never runs; each press shows a
        // new ExitAppDialog and this dialog stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_DOWN){
            ExitAppDialog exitAppDialog = new ExitAppDialog(mContext);
            exitAppDialog.show();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}

/*
 * Shows the signed-in user's account center as a fixed-size dialog that back presses and outside
 * taps do not close. At construction it fills nickname, user name, phone and ID-card status and
 * the avatar from MitaTecSDK.getUserData(), then posts a balance request whose reply fills the two
 * coin labels on the main thread. Its rows open other dialogs: recharge pages in
 * CommonWebViewDialog, an identity check before a password change, certification, customer service
 * and the gift facilities. The constructor must call initView before getTangCoinData, because the
 * reply handler writes into views that initView looks up.
 */
package com.mitatec.sdk.dialog;

import com.mitatec.sdk.net.Api;
import com.mitatec.sdk.net.ApiReturnCode;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.listener.LogoutListener;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.AsyncImageLoader;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class UserCenterDialog extends Dialog {

    /**
     * Used for resource lookups by name and as the context of every dialog opened from here.
     */
    private Context mContext;
    private LinearLayout modifyPwd;
    private LinearLayout rechargeTangCoin;
    private Handler imageHandler;
    private TextView nickName;
    private TextView uid;
    private  TextView bindMobileTV;
    private  TextView bindCardIdTV;
    private ImageView closeBtn;
    private Button exitBtn;
    private LinearLayout contactCs;
    private TextView tangCoin;
    private TextView bTangCoin;
    private LinearLayout rechargeDetail;
    private LinearLayout certification;
    private LinearLayout mobile;
    private ImageView avatar;

    public UserCenterDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mContext = context;
        setContentView(ResourceUtils.getLayoutId(mContext, "st_user_center_dialog"));
        // Back presses and outside taps do not dismiss; the dialog closes only through the close
        // icon, avatar, customer-service row or exit button.
        setCancelable(false);
        Window window = getWindow();
        // Wrap-content size with a transparent window background, so only the layout's own shape
        // is drawn.
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        initView();
        // Must come after initView: the reply handler writes into tangCoin and bTangCoin, which
        // are null until initView assigns them.
        getTangCoinData();
    }

    private void getTangCoinData() {
        // Bound to the main looper, so the label updates run on the UI thread whatever thread
        // HttpUtils delivers the reply on.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Any other reply code leaves both coin labels as the layout set them.
                if (msg.what == ApiReturnCode.GET_TANG_COIN_SUCCESS) {
                    Bundle data = msg.getData();
                    tangCoin.setText("通用:" + data.getString("tang_coin"));
                    bTangCoin.setText("绑定:" + data.getString("bind_tang_coin"));
                }
            }
        };
        // The request body holds two pairs, gid as the SDK app id and uid as the SDK's stored
        // username.
        Map<String, String> post = new HashMap<String, String>();
        post.put("gid", MitaTecSDK.getAppId() );
        post.put("uid", MitaTecSDK.getStUsername());
        HttpUtils.post(post, Api.GET_TANG_COIN_DATA, handler);
    }

    private void initView() {
        closeBtn = findViewById(ResourceUtils.getId(mContext, "st_uc_close_IV"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        avatar = findViewById(ResourceUtils.getId(mContext, "st_uc_avatar_IV"));
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed first so that only the gift facilities dialog remains on screen.
                dismiss();
                new UserFacilities(mContext, "gift").show();
            }
        });

        // The avatar loads asynchronously; the callback replaces the image and shows it only when
        // a drawable arrives, so a failed load leaves the layout's default state.
        AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
        asyncImageLoader.loadDrawable(MitaTecSDK.getUserData().getAvatar(),
                new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Drawable drawable, String imgUrl) {
                        if (drawable != null) {
                            avatar.setImageDrawable(drawable);
                            avatar.setVisibility(View.VISIBLE);
                        }
                    }
                });

        bindMobileTV = findViewById(ResourceUtils.getId(mContext, "st_uc_mobile_TV"));

        // Only the bound or unbound state is shown, never the number itself.
        if ( TextUtils.isEmpty(MitaTecSDK.getUserData().getMobile())) {
            bindMobileTV.setText( "未绑定" );

        }
        else {
           bindMobileTV.setText("已绑定");
        }

        bindCardIdTV =findViewById(ResourceUtils.getId(mContext, "st_uc_certification_TV"));
        // With no card ID, both this label and the certification row open CertificationDialog;
        // once a card ID exists, the label gets no listener at all.
        if ( TextUtils.isEmpty(MitaTecSDK.getUserData().getCardId())) {
            bindCardIdTV.setText("未认证");
            bindCardIdTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new CertificationDialog(mContext).show();
                }
            });
        }
        else{
           bindCardIdTV.setText("已认证");
        }

        tangCoin = findViewById(ResourceUtils.getId(mContext, "st_uc_tangCoin_TV"));
        bTangCoin = findViewById(ResourceUtils.getId(mContext, "st_uc_bind_tangCoin_TV"));

        nickName = findViewById(ResourceUtils.getId(mContext, "st_uc_nickname_TV"));
        nickName.setText(MitaTecSDK.getUserData().getNickname());
        uid = findViewById(ResourceUtils.getId(mContext, "st_uc_uid_TV"));
        uid.setText(MitaTecSDK.getUserData().getUserName());

        modifyPwd = findViewById(ResourceUtils.getId(mContext, "st_uc_modify_pwd_ll"));
        rechargeTangCoin = findViewById(ResourceUtils.getId(mContext, "st_uc_recharge_ll"));
        contactCs = findViewById(ResourceUtils.getId(mContext, "st_uc_contact_cs_ll"));
        rechargeDetail = findViewById(ResourceUtils.getId(mContext, "st_uc_recharge_detail_ll"));
        certification =findViewById(ResourceUtils.getId(mContext, "st_uc_bind_cardId_ll"));
        mobile =findViewById(ResourceUtils.getId(mContext, "st_uc_bind_mobile_ll"));
        mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextUtils.isEmpty(MitaTecSDK.getUserData().getMobile());
            }
        });
        certification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked again at click time, so the row opens CertificationDialog only while the
                // user still has no card ID.
                if ( TextUtils.isEmpty(MitaTecSDK.getUserData().getCardId())) {
                    new CertificationDialog(mContext).show();
                }
            }
        });


        rechargeTangCoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
             // The recharge page is shown in an in-dialog web view without dismissing this dialog.
             new CommonWebViewDialog(mContext, Api.RECHARGE).show();
            }
        });

        rechargeDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CommonWebViewDialog(mContext, Api.RECHARGE).show();
            }
        });

        modifyPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A password change first goes through the ID-card check; the login listener, user
                // name and session id are passed along so that dialog can open the password form.
                new VerifyIdDialog(mContext, MitaTecSDK.getLoginListener(), MitaTecSDK.getUserData().getUserName(),
                        MitaTecSDK.getUserData().getSessionId()).show();
            }
        });

        contactCs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed before opening the customer-service dialog so the two are not stacked.
                dismiss();
               new CustomerDialog(mContext).show();
            }
        });

        exitBtn = findViewById(ResourceUtils.getId(mContext, "st_uc_exit_btn"));
        exitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logout request is started and the dialog is dismissed right away, without
                // waiting for the callback, which only calls the base handler and writes a debug
                // log.
                MitaTecSDK.doLogout(new LogoutListener() {
                    @Override
                    public void onLogout(String statusCode, long userId, String userName) {
                        super.onLogout(statusCode, userId, userName);
                        Log.d("TANG_DEBUG_INFO", "MitaTecSDK user logout ");
                    }
                });
                dismiss();
            }
        });
    }
}

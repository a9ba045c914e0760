package com.mitatec.sdk.listener;

import com.mitatec.sdk.bean.OpenUserBean;

/**
 * 三糖登录回调接口。
 */
public class LoginListener {

    /**
     * 登录成功回调接口。
     * 当玩家主动登录或退出后切换账号登录成功时，将回调该接口。
     * loginBean 玩家登录成功的帐号信息,如果已经实名认识才会显示认证通过的信息，建议游戏登录不部首先据此信息
     * 只有在登录结果成功时才会回调
     */
    public void onSuccess(OpenUserBean loginBean){
        //登录成功后可以执行游戏内的函数。
        //loginBean，游戏可以在此处存储。
    }

    /**
     * 登录失败回调接口。
     * 当玩家主动登录或退出后切换账号登录失败时，将回调该接口。
     * 只有在登录结果失败时才会回调
     */
    public void onFail(){
        //登录失败时执行游戏内的函数。
    }
}

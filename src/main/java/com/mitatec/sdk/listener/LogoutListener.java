package com.mitatec.sdk.listener;

/**
 * Every callback defaults to doing nothing. An empty kxh means the main account.
 */
public class LogoutListener {

    /**
     * 帐号退出登录回调接口
     * msg  返回信息
     * kxh  选中的开小号账号信息，为空时表示是主账号
     * id  角色ID
     * 当玩家登出三糖帐号时时将回调到该接口。
     * 请注意，该回调只在用户点击切换账号或退出游戏时才会回调到这里。
     */
    public void onLogout(String msg,long id,String kxh){
        //游戏内处理登出的代码或动作。
    }
}

/*
 * Empty callback hooks a game overrides to react to an account switch; success receives the new
 * user's OpenUserBean, failure receives nothing.
 */
package com.mitatec.sdk.listener;

import com.mitatec.sdk.bean.OpenUserBean;

public class SwitchAccountListener {

    /**
     * 帐号切换成功回调接口
     * 当玩家切换三糖帐号时，如果成功，将回调的该接口。
     * 只有在切换帐号结果成功时才会回调，同时也会回调登录成功接口。
     */
    public void onSwitchSuccess(OpenUserBean loginBean){
        //游戏内处理切换帐号成功后的代码，包括退出当前帐号成功等后续代码。
    }

    /**
     * 帐号切换失败回调接口。
     * 当玩家切换三糖帐号时，如果失败，将回调该接口。
     * 只有在切换帐号结果失败时才会回调，同时也会回调登录失败接口。
     */
    public void onSwitchFail(){
        //切换帐号失败后的处理代码。
    }
}

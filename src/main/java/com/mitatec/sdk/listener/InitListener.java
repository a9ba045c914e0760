package com.mitatec.sdk.listener;

/**
 * 三糖初始化回调接口类。
 */
public class InitListener {

    /**
     * 成功回调接口。
     * msg 成功信息。
     * 只有在初始化结果成功时才会回调
     */
    public void onSuccess(String msg){

    }

    /**
     * 失败回调接口。
     * msg 失败信息。
     * 只有在初始化结果失败时才会回调
     */
    public void onFail(String msg){

    }
}

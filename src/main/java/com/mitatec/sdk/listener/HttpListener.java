package com.mitatec.sdk.listener;

import org.json.JSONObject;

/**
 * Base class whose callbacks all default to doing nothing, so override only what is needed. Note
 * that onFailure takes msg first and then the raw object text.
 */
public class HttpListener {

    /**
     * 接口返回成功信息回调。
     * object 请求接口数据转JSONOBJECT对象。
     * data  请求接口成功数据。
     */
    public void onSuccess(JSONObject object, String data){

    }

    /**
     * 接口返回的失败信息回调。
     * object 请求接口数据转JSONOBJECT对象。
     * msg  请求返回的错误码。
     */
    public void onFailure(String msg, String object){

    }

    /**
     * 接口返回的网络或IO异常信息回调。
     * msg  返回的异常信息说明。
     */
    public void onException(String msg){

    }

    /**
     * 接口请求开始时，onStart()函数回调。
     * 可用于游戏内显示等待进度，也可不使用该接口
     */
    public void onStart(){

    }

    /**
     * 不管接口返回成功还是失败时都会回调onFinish()函数。
     * 可用于游戏内关闭等待进度，也可不使用该接口。
     */
    public void onFinish(){

    }
}

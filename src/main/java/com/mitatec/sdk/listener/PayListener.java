package com.mitatec.sdk.listener;

/***
 * 三糖支付回调接口。
 */
public class PayListener {

    /**
     * SDK支付成功回调接口，仅代表支付的结果，非实际充值成功结果。
     * 因支付到具体到帐需要一定的处理时间和网络延迟，因此该回调接口只表示支付结果，不包括具体到帐的数量情况。
     * msg 支付的具体信息。
     * id  支付的产品id信息。
     */
    public void onPaySuccess(String msg,int id){
        //游戏内处理具体的支付成功后到帐代码
    }

    /**
     * SDK支付失败回调接口。
     * msg 支付的具体信息。
     * id  支付的产品id信息。
     */
    public void onPayFailure(String msg,int id){
        //游戏内处理支付失败后代码
    }

    /**
     * SDK支付取消回调接口。
     * msg 支付的具体信息。
     * id  支付的产品id信息。
     */
    public void onPayCancel(String msg,int id){
        //游戏内处理支付取消时的代码
    }
}

package com.mitatec.sdk.listener;

/**
 * 实名认证回调接口类。
 */
public class CertificationListener {

    /**
     * 实名认证登录成功回调接口。
     * 只在玩家登录之后，闪屏期间，认证成功或失败会回调该接口。
     * code  当前认证情况码      0：成功  1：登录失败
     * age   用户当前年龄。
     * code == 0表示实名认证成功，且age>=18表示已经成年，age<18表示未成年。
     */
    public void onSuccess(String code,String msg,int age){

    }

    /***
     * 实名认证登录失败回调接口。
     * 只在玩家登录之后，闪屏期间，认证成功或失败会回调该接口。
     * code  当前认证情况码      0：成功  1：登录失败
     * age   用户当前年龄。
     * code !=0表示实名认证失败，且age>=18表示已经成年，age<18表示未成年。
     */
    public void onFail(String code,int age){

    }
}

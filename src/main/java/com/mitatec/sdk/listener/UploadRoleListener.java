/*
 * Empty hooks a game overrides to learn whether a role upload succeeded or failed.
 */
package com.mitatec.sdk.listener;

public class UploadRoleListener {

    /**
     * 上传角色信息是success值为0时回调，表示上传成功。反之上传失败，errCode为错误码。
     */
    public void onUploadRoleSuccess(String msg,int cid){

    }

    /**
     * 上传角色信息是success值为0时回调，表示上传成功。反之上传失败，errCode为错误码。
     */
    public void onUploadRoleFailure(String msg,int errCode){

    }
}

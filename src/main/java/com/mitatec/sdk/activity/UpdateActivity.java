/*
 * Shows an app-update screen built from intent extras (title, HTML text, download URL, force
 * flag), downloads the package on a worker thread and passes it to the system installer. The
 * package always lives in the first external app-files directory under the name from
 * CommonUtils.getVersionCode, so onCreate, downloadAPK and installAPK must build the same path.
 * The worker thread streams into a ".part" file and reports to mUpdateProgressHandler on the main
 * looper with codes 1 (progress), 2 (done) and 3 (failed); code 2 sets isDownload and calls
 * installAPK. Permission and settings results come back through onRequestPermissionsResult and
 * onActivityResult, which restart the download or retry the install.
 */
package com.mitatec.sdk.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.mitatec.sdk.utils.CommonUtils;
import com.mitatec.sdk.utils.OvalImageView;
import com.mitatec.sdk.utils.ResourceUtils;
import com.mitatec.sdk.net.ApiReturnCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateActivity  extends Activity {
    private Context mContext;

    private TextView mTitle;
    private TextView mContents;

    private String downloadUrl;
    /**
     * Only the exact value 1 makes the update mandatory; any other value, including 0 from a
     * missing extra, leaves the close button and back key working.
     */
    private int isForce;//是否强制更新

    private OvalImageView updateHeadImage;

    private Button closeBtn;
    private Button updateBtn;
    private ProgressBar progressBar;

    /**
     * Decides what the update button does: true means install the file already on disk, false
     * means ask for permission and download.
     */
    private boolean isDownload = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        setContentView(ResourceUtils.getLayoutId(this,"st_update_activity"));

        // The caller must put all four extras in the intent; getInt falls back to 0 for a missing
        // key, so isForce then counts as optional.
        Bundle bundle=getIntent().getExtras();
        String title = bundle.getString("update_title");
        String contents = bundle.getString("update_contents");
        downloadUrl = bundle.getString("update_url");
        isForce = bundle.getInt("update_is_force");

        progressBar = findViewById( ResourceUtils.getId(this,"st_update_progressBar") );
        mTitle = findViewById( ResourceUtils.getId(this,"st_update_title_tv") );
        mTitle.setText(title);

        updateHeadImage = findViewById( ResourceUtils.getId(this,"st_update_iv") );


        mContents = findViewById( ResourceUtils.getId(this,"st_update_content_tv") );

        mContents.setText(Html.fromHtml(contents, Html.FROM_HTML_MODE_COMPACT));

        closeBtn = findViewById( ResourceUtils.getId(this,"st_no_update_bt") );
        // In force mode the close button is hidden and has no listener, so the user can only
        // update.
        if(isForce == 1){
            closeBtn.setVisibility(View.GONE);
        }else{
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }



        updateBtn = findViewById( ResourceUtils.getId(this,"st_update_now_bt") );
        // Index 0 is the primary external files directory; the same path is rebuilt in downloadAPK
        // and installAPK, so a change to the name or directory must be made in all three places.
        File appDir = ContextCompat.getExternalFilesDirs(mContext, null)[0];
        File file = new File(appDir, CommonUtils.getVersionCode(mContext));

        // Downloads are renamed from ".part" only when complete, so a file found here lets the
        // first click install at once.
        if(file.exists()) {
            updateBtn.setText("安装");
            isDownload = true;
        }

        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isDownload){
                    installAPK();
                }else{
                    getPermission();
                }
            }
        });
    }

    /**
     * With storage permission the button is swapped for the progress bar and the download starts;
     * without it both permissions are requested, and the answer arrives in
     * onRequestPermissionsResult under PERMISSION_WRITE_SDCARD.
     */
    public void getPermission() {
        if(CommonUtils.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE,UpdateActivity.this)){
            Log.d("TANG_DEBUG_INFO","已获取权限");
            updateBtn.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            downloadAPK(downloadUrl);
        }else {
            Log.d("TANG_DEBUG_INFO","未获取权限");
            String[] strings = {Manifest.permission.READ_EXTERNAL_STORAGE , Manifest.permission.INSTALL_PACKAGES};
            ActivityCompat.requestPermissions(this,strings ,ApiReturnCode.PERMISSION_WRITE_SDCARD);
        }
    }

    /**
     * Checks the permission again and does nothing without it; the network work runs on a new
     * thread, because Android throws NetworkOnMainThreadException for it on the main thread. If
     * storage is not mounted the thread ends without posting any message.
     */
    private void downloadAPK(final String fileUrl){
        if(CommonUtils.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE,mContext)){
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try{
                        String sdCard = Environment.getExternalStorageState();
                        if(sdCard.equals(Environment.MEDIA_MOUNTED)){

                            File appDir = ContextCompat.getExternalFilesDirs(mContext, null)[0];
                            File file = new File(appDir, CommonUtils.getVersionCode(mContext));
                            // 先写入临时文件，下载完整后才改名为安装包，中断的下载不会被当作已下载
                            File part = new File(appDir, file.getName() + ".part");

                            URL url = new URL(fileUrl);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.connect();
                            InputStream is = conn.getInputStream();
                            // getContentLength returns -1 when the server sends no Content-Length,
                            // which turns off both the progress calculation and the completeness
                            // check below.
                            int length = conn.getContentLength();

                            FileOutputStream fos = new FileOutputStream(part);
                            int count = 0;
                            byte[] buf = new byte[1024];
                            // Ends on end of stream, on a read error (caught below) or once
                            // mIsCancel is true.
                            while (!mIsCancel) {
                                int numRead = is.read(buf);
                                // read returns -1 at end of stream; each earlier chunk has already
                                // been written, so count equals the bytes in the part file.
                                if (numRead < 0) {
                                    fos.close();
                                    // 连接提前结束，文件不完整
                                    if (length >= 0 && count != length) {
                                        mUpdateProgressHandler.sendEmptyMessage(3);
                                        break;
                                    }
                                    //下载完成
                                    part.renameTo(file);
                                    // Code 2 reaches the handler only after the rename, so
                                    // installAPK finds the file under its final name.
                                    mUpdateProgressHandler.sendEmptyMessage(2);
                                    break;
                                }
                                count += numRead;
                                // 没有Content-Length时不显示进度
                                if (length > 0) {
                                    // The float cast avoids integer division: count 512 of length
                                    // 2048 gives 0.25 × 100 = 25, where int division would give 0
                                    // until the end.
                                    mProgress = (int)(((float)count / length) * 100);
                                }

                                //更新进度条
                                mUpdateProgressHandler.sendEmptyMessage(1);

                                fos.write(buf, 0, numRead);
                            }
                            fos.close();
                            is.close();

                        }
                    }catch (Exception e){
                        // Any failure, such as a bad URL, a refused connection or a write error,
                        // ends in code 3, which lets the user retry.
                        e.printStackTrace();
                        //下载失败
                        mUpdateProgressHandler.sendEmptyMessage(3);
                    }

                }
            }).start();
        }
    }

    /**
     * Bound to the main looper so that progress bar, button and toast changes from the worker
     * thread happen on the UI thread.
     */
    Handler mUpdateProgressHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1:
                    //更新进度
                    progressBar.setProgress(mProgress);
                    break;
                case 2:
                    //下载完成
                    isDownload = true;
                    // The button comes back labelled for install, so the user can start installing
                    // again after leaving the installer or the permission dialog.
                    installAPK();
                    updateBtn.setVisibility(View.VISIBLE);
                    updateBtn.setText("安装");
                    break;
                case 3:
                    //下载失败，可重新下载
                    progressBar.setVisibility(View.GONE);
                    updateBtn.setVisibility(View.VISIBLE);
                    Toast.makeText(mContext, "下载失败，请重试", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    //是否取消下载
    private boolean mIsCancel = false;
    //当前进度
    private int mProgress;

    /**
     * Returns without action unless isDownload is set and the file exists. From API 24 other apps
     * must get a content URI, since passing a file URI throws FileUriExposedException; the
     * authority packageName + ".fileProvider" must match the provider declared in the manifest.
     */
    private void installAPK(){

        if(isDownload){

            File appDir = ContextCompat.getExternalFilesDirs(mContext, null)[0];
            File file = new File(appDir, CommonUtils.getVersionCode(mContext));
            if (!file.exists()) {
                return;
            }

            Intent installApkIntent = new Intent(Intent.ACTION_VIEW);
            try {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    installApkIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri apkUri = FileProvider.getUriForFile(
                            mContext,
                            mContext.getPackageName() + ".fileProvider"
                            ,
                            file);
                    installApkIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    // From API 26 the app needs the per-app "install unknown apps" grant; without
                    // it a dialog offers the settings page and the install stops here until
                    // onActivityResult calls installAPK again.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mContext.getPackageManager().canRequestPackageInstalls()) {
                        TextView title = new TextView(this);
                        title.setText("温馨提示");
                        title.setGravity(Gravity.CENTER);
                        new AlertDialog.Builder(this).setCustomTitle(title).setMessage("获取安装应用权限失败,安装应用需要打开安装未知来源应用权限，请去设置中开启权限!")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startInstallPermissionSettingActivity();
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Toast.makeText(UpdateActivity.this,"安装权限获取失败",Toast.LENGTH_SHORT).show();
                            }
                        }).create().show();
                        return;
                    }
                } else {
                    // Before API 24 a plain file URI still works; NEW_TASK is set on this branch.
                    installApkIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    installApkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // Starting the intent only when some activity resolves it avoids
                // ActivityNotFoundException on devices with no package installer.
                if (mContext.getPackageManager().queryIntentActivities(installApkIntent, 0).size() > 0) {
                    mContext.startActivity(installApkIntent);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }else{
            Log.d("TANG_DEBUG_INFO","尚未下载完成");
        }

    }

    /**
     * Opens the unknown-sources settings page for this package; the return is handled in
     * onActivityResult with PERMISSION_INSTALL_APK.
     */
    private void startInstallPermissionSettingActivity() {
        Log.d("TANG_DEBUG_INFO","startInstallPermissionSettingActivity");
        Uri packageURI = Uri.parse("package:" + mContext.getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent,ApiReturnCode.PERMISSION_INSTALL_APK);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("TANG_DEBUG_INFO","onActivityResult:requestCode"+requestCode+" resultCode:"+resultCode);
        // 从设置页返回且已授权才开始下载，否则保留更新按钮
        if(requestCode == ApiReturnCode.PERMISSION_WRITE_SDCARD && CommonUtils.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, mContext)) {

            updateBtn.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            downloadAPK(downloadUrl);

        }else if(requestCode == ApiReturnCode.PERMISSION_INSTALL_APK){
            Log.d("TANG_DEBUG_INFO","onActivityResult:PERMISSION_INSTALL_APK");
            installAPK();
        }
    }


    /**
     * The request code is not checked; results are read in request order, and the first denied
     * permission stops the loop. Because READ_EXTERNAL_STORAGE comes first in getPermission's
     * array, granting it starts the download even if a later entry is denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d("TANG_DEBUG_INFO","onRequestPermissionsResult:requestCode"+requestCode);

        for(int i =0;i<grantResults.length;i++) {
            Log.d("TANG_DEBUG_INFO","permission Name: "+permissions[i]);
            if (grantResults[i]  == PackageManager.PERMISSION_DENIED) {
                // The rationale flag is true only when the user denied without choosing "don't ask
                // again"; after a permanent denial no dialog is shown and the button stays
                // visible.
                if(ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])
                        && permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)){
                    TextView title = new TextView(this);
                    title.setText("提示");
                    title.setGravity(Gravity.CENTER);
                    new AlertDialog.Builder(this).setCustomTitle(title).setMessage("\r\nAPP更新功能，需要获取SDCARD存储权限,拒绝将导致APP更新功能无法正常使用，需要到设置页面手动授权")
                            .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent =new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getApplicationContext().getPackageName(), null));
                                    // On return, onActivityResult starts the download only if the
                                    // permission was granted in settings.
                                    startActivityForResult(intent,ApiReturnCode.PERMISSION_WRITE_SDCARD);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(UpdateActivity.this,"安装包写入权限获取失败",Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {

                                }
                            })
                            .show();

                }
                break;
            } else if(grantResults[i] == PackageManager.PERMISSION_GRANTED
                    && permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Log.d("TANG_DEBUG_INFO","onRequestPermissionsResult:downLoadAPK "+permissions[i]);
                updateBtn.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                downloadAPK(downloadUrl);
            }else if(grantResults[i] == PackageManager.PERMISSION_GRANTED
                    && permissions[i].equals(Manifest.permission.INSTALL_PACKAGES)){
                Log.d("TANG_DEBUG_INFO","onRequestPermissionsResult:installAPK "+permissions[i]);
            }
        }
    }


    /**
     * Returning false for the back key without calling super means the press is not tracked, so in
     * force mode back does not close the screen; every other key, and back in optional mode, takes
     * the default path.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            if(isForce == 1) {
               return false;
            }
        }
        //将事件派发下去
        return super.onKeyDown(keyCode, event);
    }
}

/*
 * Runs an H5 game full screen in a WebView dialog. The first constructor reads the access and
 * refresh tokens from MitaTecSDK and loads Api.H5_GAME_URL with gid, accessToken and refreshToken
 * as query parameters. Every navigation passes through handleUri, which sends tel and app-payment
 * schemes to external apps, reloads wx.tenpay.com pages with a Referer header, and loads
 * everything else in the same WebView. Page scripts can call a bridge named "mitatec", which
 * forwards strings as Messages to a main-looper Handler. The back key opens an ExitAppDialog
 * instead of closing this dialog.
 */
package com.mitatec.sdk.dialog;

import com.mitatec.sdk.net.Api;
import com.mitatec.sdk.net.ApiReturnCode;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class H5GameWebViewDialog extends Dialog {

    private Context mContext;
    /**
     * Static, so the game id and tokens are shared by all instances and replaced each time the
     * main constructor runs.
     */
    private static String gameId;
    private static String accessToken;
    private static String refreshToken;
    private WebView mWebView;
    private ProgressBar mProgressBar;
    private static SharedPreferences mSharedPreferences;
    private Handler mHandler;
    /**
     * Per-instance guard for the redirect workaround on Android 4.4.3 and 4.4.4, letting that
     * workaround run once per dialog.
     */
    private boolean firstVisitWXH5PayUrl = true;

    public H5GameWebViewDialog(Context context, String id) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        //头部全屏白边去除，设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mContext = context;
        gameId = id;
        // The Handler is bound to the main looper because @JavascriptInterface methods are called
        // on a WebView background thread, so Messages from JSInterface arrive on the UI thread.
        mHandler = new Handler(mContext.getMainLooper()){
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);


            }
        };

        setContentView(ResourceUtils.getLayoutId(mContext, "st_game_webview_dialog"));
        setCancelable(false);
        Window dialogWindow = getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        // The tokens are read once here, so later token changes in MitaTecSDK reach the page only
        // through a new dialog.
        accessToken = MitaTecSDK.getAccessToken();
        refreshToken = MitaTecSDK.getRefreshToken();
        initView();
    }
    /**
     * Neither this constructor nor the next calls setContentView or initView, so mWebView stays
     * null and nothing loads.
     */
    public H5GameWebViewDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected H5GameWebViewDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView(){

        mWebView = findViewById(ResourceUtils.getId(mContext,"st_gameVIew"));
        mProgressBar = findViewById(ResourceUtils.getId(mContext,"st_webView_progressBar"));

        Map<String,String> params = new HashMap<>();
        params.put("gid",gameId);
        params.put("accessToken",accessToken);
        params.put("refreshToken",refreshToken);
        // Example: with gid "7", accessToken "a" and refreshToken "r", the result is
        // H5_GAME_URL?gid=7&accessToken=a&refreshToken=r, in HashMap iteration order. Values are
        // not URL-encoded, and a null value is appended as the text "null".
        StringBuilder visitUrl = new StringBuilder(Api.H5_GAME_URL);
        if (!params.isEmpty()) {
            visitUrl.append("?");
            for (Map.Entry<String, String> e : params.entrySet()) {
                visitUrl.append(e.getKey()).append("=").append(e.getValue()).append("&");
            }
            // Removes the trailing "&" left by the loop.
            visitUrl.delete(visitUrl.length() - 1, visitUrl.length());
        }
        // 地址中带有token，只记录游戏id
        Log.d("TANG_DEBUG_INFO", "game id: " + gameId);
        // Settings and clients must be set before loadUrl so the first page load already uses
        // them.
        configWebView();
        mWebView.loadUrl(visitUrl.toString());

    }

    private void configWebView(){
        //配置WebView的参数
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true); // 设置WebView是否使用JavaScript脚本
        webSettings.setUseWideViewPort(true); // 是否支持“viewport”标签或者使用wide viewport;就是适应页面与屏幕
        webSettings.setLoadWithOverviewMode(true);  // 页面是否缩放以适合屏幕大小
        //LOAD_CACHE_ELSE_NETWORK，只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。
        //(2)LOAD_NO_CACHE，不使用缓存，只从网络获取数据。
        //(3)LOAD_CACHE_ONLY，不使用网络，只读取本地缓存数据。
        //(4)LOAD_DEFAULT，根据cache-control决定是否从网络上取数据。
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);//将dom存储打开
        mWebView.setVerticalScrollBarEnabled(false);
        // Alpha 0x00 makes the WebView background fully transparent, matching the transparent
        // window background.
        mWebView.setBackgroundColor(0x00FFFFFF);
        mWebView.setVisibility(View.VISIBLE);

        //文件下载
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    // Downloads go to whatever app handles ACTION_VIEW for the URL. If no app
                    // handles it, the exception is ignored and nothing happens.
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                   mContext.startActivity(intent);
                } catch (Exception ignored) {
                }
            }
        });

        // 允许JS自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //增加JS调用Java方法
        mWebView.addJavascriptInterface(new JSInterface(), "mitatec"); // android与js交互
        //WebView的拦截处理
        mWebView.setWebViewClient(new WebViewClient() {
            // 在WebView中而不是默认浏览器中显示页面
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

                // This overload is used on API 24 and newer, and the String overload below on
                // older versions; both give the same result through handleUri.
                Uri uri = request.getUrl();
                return handleUri(view, uri);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                return handleUri(view, uri);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The progress bar is visible from page start until onPageFinished hides it.
                mProgressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) { //加载完成
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
            }

        });

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Only logs the dialog; the default WebChromeClient behaviour still decides the
                // result.
                Log.d("TANG_DEBUG_INFO", "onJsAlert url:" + url + "message:" + message + " result:" + result);
                return super.onJsAlert(view, url, message, result); //以上这个方法是js中的alert方法
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Log.d("TANG_DEBUG_INFO", "onJsConfirm url:" + url + "message:" + message + " result:" + result);
                return super.onJsConfirm(view, url, message, result); //以上这个方法是js中的confirm()方法
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Log.d("TANG_DEBUG_INFO", "onJsPrompt url:" + url + "  message:" + message + " result:" + result + " defaultValue" + defaultValue);
                return super.onJsPrompt(view, url, message, defaultValue, result);//以上这个方法是js中的prompt()方法
            }
        });
    }
    /**
     * 处理特殊链接
     */
    private boolean handleUri(WebView view, Uri uri) {
        Log.i("TANG_DEBUG_INFO", "Uri =" + uri);
        String host = uri.getHost(); // 获取url的host
        Log.i("TANG_DEBUG_INFO", " scheme:" + uri.getScheme() + " host=" + host + " Authority:" + uri.getAuthority());
        // These schemes belong to external apps, so the URI is handed to the system instead of
        // loaded in the WebView.
        if (uri.getScheme().equals("tel") || uri.getScheme().equals("weixin")
                || (uri.getScheme().equals("alipays")) || uri.getScheme().equals("alipay") ||
                uri.getScheme().equals("mqqapi") || uri.getScheme().equals("mqqwpa")) {
            //如果是支付宝,微信,qq,电话等第三方应用,就启动第三方客户端
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);

                intent.setData(uri);

                mContext.startActivity(intent);
                // Only the weixin scheme closes this dialog after the external app has been
                // launched.
                if (uri.getScheme().equals("weixin")) {
                    dismiss();
                }
                return true;
            } catch (Exception e) {
                // If no app can open the URI, a toast names the missing app, except for tel, which
                // fails silently. True is still returned, so the WebView does not try the scheme
                // itself.
                if (uri.getScheme().equals("weixin")) {
                    Toast.makeText(mContext, "请先安装微信后再支付！", Toast.LENGTH_LONG).show();
                } else if (uri.getScheme().equals("alipays") || uri.getScheme().equals("alipay")) {
                    Toast.makeText(mContext, "请先安装支付宝后再支付！", Toast.LENGTH_LONG).show();

                } else if (uri.getScheme().equals("mqqapi") || uri.getScheme().equals("mqqwpa")) {
                    Toast.makeText(mContext, "请先安装QQ！", Toast.LENGTH_LONG).show();
                }
                return true;
            }

        } else if ("wx.tenpay.com".equals(uri.getAuthority())) {
            // 微信h5支付 Referer 校验处理
            Log.i("TANG_DEBUG_INFO", "url:" + uri.toString());
            Map<String, String> extraHeaders = new HashMap<String, String>(1);
            // wx.tenpay.com pages are loaded with Referer set to Api.HOST_URL, passed as an extra
            // header.
            extraHeaders.put("Referer", Api.HOST_URL);
            // On releases 4.4.3 and 4.4.4 the extra-header path is skipped. On the first visit
            // only, a script page with base URL Api.HOST_URL redirects to the pay URL. Returning
            // false lets the WebView carry on with the original navigation.
            if ("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)) {
                if (firstVisitWXH5PayUrl) {
                    view.loadDataWithBaseURL(Api.HOST_URL, "<script>window.location.href=\"" + uri.toString() + "\";</script>", "text/html", "utf-8", null);
                    firstVisitWXH5PayUrl = false;
                }
                return false;
            } else {
                view.loadUrl(uri.toString(), extraHeaders);
                return true;
            }
        }
        // 已在此加载，返回true以免WebView再请求一次
        view.loadUrl(uri.toString());
        return true;
    }




    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { //点击返回键弹出退出确认框
        //屏蔽返回键
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            ExitAppDialog mExitApp = new ExitAppDialog(mContext);
            mExitApp.show();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A non-static inner class, so its methods can reach mHandler. Page JavaScript calls them on a
     * background thread.
     */
    public class JSInterface {

        @JavascriptInterface
        public void setScreen(String screenStatus) {
            Log.d("TANG_DEBUG_INFO", "setScreen value=" + screenStatus);

            // obtainMessage takes a pooled Message already targeted at mHandler, and obj carries
            // the raw string sent from the page.
            Message msg = mHandler.obtainMessage();
            msg.what = ApiReturnCode.MSG_PAY_SCREEN;
            msg.obj = screenStatus;
            mHandler.sendMessage(msg);
        }
        @JavascriptInterface
        public void setPayStatus(String payStatus) {
            Log.d("TANG_DEBUG_INFO", "setPayStatus value=" + payStatus);
            Message msg = mHandler.obtainMessage();
            msg.what = ApiReturnCode.MSG_PAY_STATUS;
            msg.obj = payStatus;//pay status
            mHandler.sendMessage(msg);
        }

    }

}

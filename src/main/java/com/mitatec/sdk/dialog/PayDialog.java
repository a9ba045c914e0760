/*
 * Shows a payment page in a WebView that sits in a dialog anchored to the bottom of the screen,
 * and reports the page's outcome to a PayListener. The constructor stores the order fields in
 * static fields, sizes the window from the display metrics and reads the saved tokens. It then
 * runs initView, which signs the order parameters, builds the URL, configures the WebView and
 * loads the page. Script on the page calls the JSInterface methods, exposed as "mitatec". These
 * post messages to a main-looper Handler, which either resizes the window or turns a status string
 * into a success, cancel or failure callback and closes the dialog. Every navigation passes
 * through handleUri, which hands app schemes to external activities and adds a Referer header for
 * wx.tenpay.com pages.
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
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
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
import android.widget.TextView;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.listener.PayListener;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.CommonUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * @ClassName PayDialog
 * @Description 支付弹框
 */
public class PayDialog extends Dialog{

    private Context mContext;
    /**
     * Built on the main looper because JavascriptInterface methods run on a WebView-owned
     * background thread, and window and Toast calls must happen on the UI thread.
     */
    private Handler mHandler;

    private WebView mWebView;
    private ProgressBar mProgressBar;

    /**
     * These order fields are static, so every PayDialog shares them and each new instance
     * overwrites them. initView reads them right after the constructor sets them.
     */
    private static String item;
    private static int price;
    private static String tradeID;
    private PayListener payListener;
    private static int serverID;
    private static String roleID;
    private static String roleName;
    private static String ext;

    private TextView closeBtn;

    /**
     * Captured once in the constructor from the display metrics and reused by the MSG_PAY_SCREEN
     * branch, even if the orientation changes later.
     */
    private static int screenHeight;
    private static int screenWidth;
    private Window window;

    private static SharedPreferences mSharedPreferences;
    /**
     * Read from SharedPreferences at construction and appended to the URL after the signature is
     * computed, so they are not part of the signed set.
     */
    private static String accessToken;
    private static String refreshToken;

    /**
     * Per-instance flag, consulted only on Android 4.4.3 and 4.4.4 in handleUri.
     */
    private boolean firstVisitWXH5PayUrl = true;

    /**
     * The order of steps matters: the static fields must be set before initView reads them, and
     * setContentView must run before initView calls findViewById.
     */
    public PayDialog(String item, int price, String tradeID, int serverID, String roleID, String roleName, String ext, Context context, PayListener listener) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mContext = context;

        PayDialog.item = item;
        PayDialog.price = price;
        PayDialog.tradeID = tradeID;
        this.payListener = listener;
        PayDialog.serverID = serverID;
        PayDialog.roleID = roleID;
        PayDialog.roleName = roleName;
        PayDialog.ext = ext;

        setContentView(ResourceUtils.getLayoutId(context, "st_pay_dialog"));

        //初始化Handler
        mHandler = new Handler(mContext.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // msg.obj always holds the raw string that the page passed to one of the
                // JSInterface methods.
                switch (msg.what) {
                    case ApiReturnCode.MSG_PAY_STATUS://设置支付状态
                        //只接受SDK服务器页面的支付结果
                        String page = mWebView.getUrl();
                        // A status is ignored unless the WebView's current URL starts with
                        // Api.HOST_URL, so a page from any other origin cannot end the payment. A
                        // null URL is ignored too.
                        if (page == null || !page.startsWith(Api.HOST_URL)) {
                            break;
                        }
                        // The mapping is "1" to onPaySuccess with code 200, "0" to onPayCancel
                        // with 101, and any other string to onPayFailure with 102. For example,
                        // "2" counts as a failure.
                        if(msg.obj.equals("1")){
                            Toast.makeText(mContext,"支付成功！",Toast.LENGTH_LONG).show();
                            payListener.onPaySuccess("支付成功",200);
                        }else if(msg.obj.equals("0")){
                            Toast.makeText(mContext,"取消支付！",Toast.LENGTH_LONG).show();
                            payListener.onPayCancel("取消支付",101);
                        }else {
                            payListener.onPayFailure("支付失败",102);
                        }
                        // dismiss() does not fire the OnCancelListener, so an accepted status
                        // produces only the one callback above.
                        dismiss();
                        break;
                    case ApiReturnCode.MSG_PAY_SCREEN://设置屏幕分辨率
                        // "1" stretches the window to the full captured screen size. Any other
                        // value restores the constructor's height, for example 2000 px portrait
                        // becomes 1300 px.
                        if(msg.obj.equals("1")){
                            Log.d("TANG_DEBUG_INFO","全屏");
                            window.setLayout(screenWidth,screenHeight);
                        }else {
                            Log.d("TANG_DEBUG_INFO","半屏");
                            if (isScreenPortrait(mContext)) {
                                window.setLayout(screenWidth, (int) (screenHeight * 0.65));
                            }else {
                                window.setLayout(screenWidth, (int) (screenHeight * 0.8));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        //用户能否使用“取消”按钮取消对话框
        setCancelable(true);
        //返回键或点击外部关闭时同样通知取消支付
        setOnCancelListener(new OnCancelListener() {
            // This fires only for the back key or a touch outside, which setCancelable(true)
            // allows. It does not fire for the dismiss() calls in this class, so those paths
            // report their own result.
            @Override
            public void onCancel(DialogInterface dialog) {
                payListener.onPayCancel("取消支付",101);
            }
        });

        //设置窗口风格
        window = getWindow();
        window.setGravity(Gravity.BOTTOM); //显示屏幕的下方
        window.setWindowAnimations(ResourceUtils.getStyleId(mContext, "st_dialog_animation"));
        // widthPixels and heightPixels describe the default display in its current orientation.
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        //设置dialog宽度根据屏幕大小变化
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        // Portrait gets 65% of the height and landscape 80%. For example, 1080x2340 portrait gives
        // a layout of 1080x1521, because the int cast truncates.
        if (isScreenPortrait(mContext)) {
            window.setLayout(screenWidth, (int) (screenHeight * 0.65));
        }else {
            window.setLayout(screenWidth, (int) (screenHeight * 0.8));
        }
        window.setBackgroundDrawableResource(android.R.color.transparent); //设置window背景

        //获取本地token数据
        mSharedPreferences = mContext.getSharedPreferences("stAccessToken", Context.MODE_PRIVATE);
        // Each token is kept in its own preferences file named after its key. A missing token
        // becomes an empty string and is sent that way.
        accessToken = mSharedPreferences.getString("stAccessToken", "");
        // The field is reused, so afterwards it points at the refresh-token file.
        mSharedPreferences = mContext.getSharedPreferences("stRefreshToken", Context.MODE_PRIVATE);
        refreshToken = mSharedPreferences.getString("stRefreshToken", "");

        //初始化View
        initView();
    }

    //向 Web JavaScript 接口提供 Java 接口类型方法，允许JavaScript调用Java层的接口
    public class JSInterface{

        /**
         * 使用JavaScript调用Java代码，设置游戏屏幕大小: 全屏(1)/半屏(其他)
         * @param value
         */
        @JavascriptInterface
        public void setScreen(String value){
            // The call only posts a message, because it arrives off the UI thread. The window is
            // resized in handleMessage.
            Log.d("TANG_DEBUG_INFO", "setScreen value="+ value);
            Message msg = mHandler.obtainMessage();
            msg.what = ApiReturnCode.MSG_PAY_SCREEN;
            msg.obj = value;
            mHandler.sendMessage(msg);
        }

        /**
         * 使用JavaScript调用Java代码，设置游戏支付状态：支付成功(1)/取消支付(0)/支付失败(其他)
         * @param value
         */
        @JavascriptInterface
        public void setPayStatus(String value){
            // Like setScreen, this only forwards the value. The origin check and the callback
            // happen in handleMessage.
            Log.d("TANG_DEBUG_INFO", "setPayStatus value="+ value);
            Message msg = mHandler.obtainMessage();
            msg.what = ApiReturnCode.MSG_PAY_STATUS;
            msg.obj = value;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Views are looked up by name through ResourceUtils, so the layout must define st_payWebView,
     * st_payProgressBar and st_payTxt, or the calls below would hit null.
     */
    private void initView() {
        //获取界面View
        mWebView = findViewById(ResourceUtils.getId(mContext, "st_payWebView"));
        mProgressBar = findViewById(ResourceUtils.getId(mContext, "st_payProgressBar"));
        closeBtn = findViewById(ResourceUtils.getId(mContext, "st_payTxt"));
        // The close view reports a cancel itself and then dismisses. Because dismiss() skips the
        // OnCancelListener, the listener sees exactly one cancel from this path.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payListener.onPayCancel("取消支付",101);
                dismiss();
            }
        });

        //拼接充值Url
        Map<String, String> params = new HashMap<>();
        params.put("item", item);
        // Numbers are turned into strings by concatenation. For example, price 600 becomes "600".
        params.put("price", "" +price);
        params.put("tradeId", tradeID);
        params.put("appId", MitaTecSDK.getAppId());
        params.put("sId", "" + serverID);
        params.put("roleId", roleID);
        params.put("roleName", roleName);
        params.put("ext", ext);

        // The signature covers the eight order fields plus appId and uses the app key. sign,
        // accessToken and refreshToken are added after it, so none of them is signed.
        String sign = CommonUtils.getParamsSign(params, MitaTecSDK.getAppKey());
        params.put("sign", sign);
        params.put("accessToken", accessToken);
        params.put("refreshToken", refreshToken);
        StringBuilder builder = new StringBuilder(Api.PAY_URL);
        if (!params.isEmpty()) {
            builder.append('?');
            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            for (Map.Entry<String, String> entry : entrySet) {
                // Only values are encoded through HttpUtils.encode; keys go in as written. HashMap
                // iteration order decides the parameter order, so it is not fixed.
                builder.append(entry.getKey()).append('=').append(HttpUtils.encode(entry.getValue())).append('&');
            }
            // Removes the trailing '&' left by the loop. For example, "?a=1&b=2&" becomes
            // "?a=1&b=2".
            builder.delete(builder.length() - 1, builder.length());
        }

        // The WebView is configured first so that JavaScript, the "mitatec" interface and both
        // clients are already in place when the first page starts loading.
        configWebView();
        mWebView.loadUrl(builder.toString());
    }

    /**
     * 设置webView属性
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void configWebView() {
        // JavaScript must stay enabled, or the page can never call setScreen or setPayStatus.
        WebSettings webSettings = mWebView.getSettings();
        //在WebView里执行JavaScript
        webSettings.setJavaScriptEnabled(true);
        //设置是否使用WebView推荐的窗口。优先使用html web的respone中的meta值。
        //Wide viewport
        webSettings.setUseWideViewPort(true);
        //设置webView是否使用预览模式加载界面
        //Overview mode
        webSettings.setLoadWithOverviewMode(true);
        //设置webView加载的页面的缓存模式，
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //设置DOM存储API是否可用。
        webSettings.setDomStorageEnabled(true);
        //禁用WebView垂直滚动条。
        mWebView.setVerticalScrollBarEnabled(false);
        //设置背景颜色（透明）。
        mWebView.setBackgroundColor(0x00FFFFFF);
        //设置View的可见性。
        mWebView.setVisibility(View.VISIBLE);

        //交互下载或者使用外部浏览器下载
        mWebView.setDownloadListener(new DownloadListener(){
            // Downloads are passed to whichever app handles ACTION_VIEW for the URL. If no
            // activity matches, the exception is swallowed and the dialog stays open.
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength)
            {
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        //在javascript中调用window.open将会打开一个窗口，有一些东西需要初始化。
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //向 Web JavaScript 接口提供 Java 接口类型方法，允许JavaScript调用Java层的接口。
        mWebView.addJavascriptInterface(new JSInterface(),"mitatec");

        //WebViewClient 帮助你处理来自WebView的事件，比如 renderering、page loading、scaling。
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                //加载URL时调用自定义的URL处理逻辑
                Uri uri = request.getUrl();
                // Both overloads send the URL to handleUri. Its return value decides whether the
                // WebView performs the load itself (false) or treats it as handled (true).
                return handleUri(view , uri);
            }

            // 这个也是必须要的，低版本API
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                return handleUri(view , uri);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The progress bar is shown at each page start and hidden in onPageFinished, so
                // redirects make it show again.
                mProgressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mProgressBar.setVisibility(View.GONE);
            }
        });
        //WebChromeClient是辅助 WebView 处理Javascript的对话框、网站图标、网站标题、加载进度等。
        mWebView.setWebChromeClient(new WebChromeClient(){
            // The three dialog hooks only log the call and then keep the default WebView
            // behaviour.
            public boolean onJsAlert(WebView view, String url, String message, JsResult result){
                Log.d("TANG_DEBUG_INFO", "onJsAlert url:" + url + "message:" + message +" result:" + result);
                return super.onJsAlert(view, url, message, result);
            }
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Log.d("TANG_DEBUG_INFO", "onJsConfirm url:" + url + "message:" + message + " result:" + result);
                return super.onJsConfirm(view, url, message,  result);
            }
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Log.d("TANG_DEBUG_INFO", "onJsPrompt url:" + url + "  message:" + message + " result:" + result +" defaultValue"+defaultValue);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
    }

    /**
     * 判断当加载微信支付URL地址时做自定义处理
     * @param view
     * @param uri
     * @return
     */
    private boolean handleUri(WebView view, Uri uri) {
        // Returns true when the URI was handled here, either by launching it or by loading it
        // explicitly, and false to let the WebView load it on its own.
        Log.i("TANG_DEBUG_INFO", "Uri =" + uri);
        String host = uri.getHost();
        Log.i("TANG_DEBUG_INFO", " scheme:" + uri.getScheme() + " host=" + host + " Authority:" + uri.getAuthority());
        // 如果是跳转电话、微信、支付宝或QQ的URL，通过Intent隐式启动对应APP
        if (uri.getScheme().equals("tel") || uri.getScheme().equals("weixin") || uri.getScheme().equals("alipays")
                || uri.getScheme().equals("alipay") || uri.getScheme().equals("mqqapi") || uri.getScheme().equals("mqqwpa")) {
            //Intent.ACTION_VIEW 默认行为 是去启动网页、app或图片等的显示activity。
            Intent msgIntent = new Intent(Intent.ACTION_VIEW);
            //参数为URI.Android支持多种、多个应用程序对同一个数据进行处理，而这些多种、多个应用程序，到底采用何种activity程序进行处理，主要依据此URI，由此URI，算出可能激活的MIME Type过滤器，最后丢给匹配引擎。
            msgIntent.setData(uri);
            // When no app handles the scheme, startActivity throws and the catch shows an install
            // hint for the weixin, alipay(s) and mqq schemes, while tel fails silently. The method
            // returns true either way, so the WebView never tries to load these schemes itself.
            try{
                mContext.startActivity(msgIntent);
                // Only the weixin scheme closes the dialog after launching, and it calls no
                // PayListener method.
                if (uri.getScheme().equals("weixin")) {
                    dismiss();
                }
            }catch (Exception e){
                if (uri.getScheme().equals("weixin")) {
                    Toast.makeText(mContext,"请先安装微信后再支付！",Toast.LENGTH_LONG).show();
                } else if (uri.getScheme().equals("alipays") || uri.getScheme().equals("alipay")) {
                    Toast.makeText(mContext,"请先安装支付宝后再支付！",Toast.LENGTH_LONG).show();
                } else if (uri.getScheme().equals("mqqapi") || uri.getScheme().equals("mqqwpa")) {
                    Toast.makeText(mContext,"请先安装QQ！",Toast.LENGTH_LONG).show();
                }
            }
            return true;
        }
        // Pages on the wx.tenpay.com authority are loaded with a Referer header set to
        // Api.HOST_URL.
        if("wx.tenpay.com".equals(uri.getAuthority())){
            Log.i("TANG_DEBUG_INFO", "url:" + uri.toString());
            Map<String, String> extraHeaders = new HashMap<String, String>(1);
            extraHeaders.put("Referer", Api.HOST_URL);
            //loadUrl 该方法会发送Url请求到真实网络，请求成功后，网络会返回一些数据，该方法在实现时会将已渲染的数据主动显示出来
            //loadData 设置WebView要显示的网页内容，该网页内容的格式为String。
            //Android 4.4.3/4.4.4 仅首次通过带BaseURL的页面跳转，以携带Referer
            if("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)){
                // The first visit loads a small script page whose base URL is Api.HOST_URL and
                // which redirects to the target. Later visits load nothing here. On these releases
                // the method falls through to return false in both cases.
                if(firstVisitWXH5PayUrl){
                    view.loadDataWithBaseURL(Api.HOST_URL,
                                "<script>window.location.href=\""+ uri.toString() + "\";</script>",
                                "text/html", "utf-8",null);
                    firstVisitWXH5PayUrl = false;
                }
            }else{
                view.loadUrl(uri.toString(), extraHeaders);
                return true;
            }
        }else{
            // Every other URL is loaded explicitly and true is returned, so ordinary links also go
            // through loadUrl here.
            view.loadUrl(uri.toString());
            return true;
        }
        return false;
    }

    /**
     * 判断是否为竖屏
     * @param context
     * @return
     */
    public static boolean isScreenPortrait(Context context) {
        // Any orientation other than portrait, including undefined, takes the landscape sizing
        // paths above.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
}

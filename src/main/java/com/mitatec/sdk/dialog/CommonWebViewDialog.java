/*
 * Shows a full-screen WebView dialog that opens a jump page on the API host carrying the SDK
 * tokens, with the target URL passed as the encoded `url` parameter. Navigation goes through
 * `handleUri`. Listed app schemes are handed to external apps, one payment authority is loaded
 * with a Referer header, and every other URL is loaded in the same WebView. Page script can call
 * `JSInterface`, exposed as "mitatec", which forwards screen and pay-status values as messages to
 * the static `mHandler`. Whether closing is allowed, and what the close button does, depends on
 * the SDK app id.
 */
package com.mitatec.sdk.dialog;

import com.mitatec.sdk.net.Api;
import com.mitatec.sdk.net.ApiReturnCode;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.utils.ResourceUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class CommonWebViewDialog extends Dialog {
    private Context mContext;
    private String webUrl;
    private ImageView closeBtn;
    /**
     * Static, so it is shared by every instance; each constructor replaces it, and JavaScript
     * calls post to whichever dialog was built last.
     */
    private static Handler mHandler;
    private String accessToken, refreshToken;
    private ProgressBar mProgressBar;
    private WebView mWebView;
    /**
     * Lets the script-redirect workaround in `handleUri` run only once per dialog instance.
     */
    private boolean firstVisitWXH5PayUrl = true;
    /**
     * Used both as the Referer header value and as the base URL for the redirect page in
     * `handleUri`.
     */
    private static final String URL = Api.HOST_URL;

    public CommonWebViewDialog(Context context, String webUrl) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mContext = context;
        this.webUrl = webUrl;
        mHandler = new Handler(mContext.getMainLooper());
        setContentView(ResourceUtils.getLayoutId(mContext, "st_webview_dialog"));
        setCancelable(false);
        Window dialogWindow = this.getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        // The tokens are captured once at construction; tokens refreshed later are not seen by
        // this dialog.
        accessToken = MitaTecSDK.getAccessToken();
        refreshToken = MitaTecSDK.getRefreshToken();
        initView();
    }
    private void initView() {
        // 关闭WebView
        closeBtn = findViewById(ResourceUtils.getId(mContext, "st_close_WV"));
        // For this one app id the close button is hidden and its handler opens an exit prompt
        // instead of dismissing.
        if (MitaTecSDK.getAppId().equals("426840")) {
            closeBtn.setVisibility(View.GONE);
        } else {
            closeBtn.setVisibility(View.VISIBLE);
        }
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MitaTecSDK.getAppId().equals("426840")) {
                    new ExitAppDialog(mContext).show();
                } else {
                    dismiss();
                }
            }
        });
        mProgressBar = findViewById(ResourceUtils.getId(mContext,"st_common_webView_progressBar"));
        mWebView = findViewById(ResourceUtils.getId(mContext, "st_common_web_view"));
        Map<String, String> pms = new HashMap<>();
        pms.put("accessToken", accessToken);
        pms.put("refreshToken", refreshToken);
        // Builds a URL such as HOST_URL +
        // "sysdk/jump.asp?accessToken=a&refreshToken=r&url=<encoded webUrl>". Parameter order
        // follows HashMap iteration, and only `webUrl` is URL-encoded. `pms` always holds two
        // entries, so the `url` parameter is always appended.
        StringBuilder gameUrl = new StringBuilder(Api.HOST_URL + "sysdk/jump.asp?");
        if(!pms.isEmpty()) {
            for(Map.Entry<String, String> pm : pms.entrySet()) {
                gameUrl.append(pm.getKey()).append("=")
                        .append(pm.getValue()).append("&");
            }
            try {
                gameUrl.append("url=").append(URLEncoder.encode(webUrl,"UTF-8"));
            } catch (UnsupportedEncodingException ue) {
                ue.printStackTrace();
            }
        }
        // Logs the target URL, not the jump URL that is actually loaded.
        Log.d("TANG_DEBUG_INFO", "game Url: " + webUrl);
        // Settings and clients must be in place before `loadUrl`, so that the first page load
        // already goes through them.
        configWebView();
        mWebView.loadUrl(gameUrl.toString());
    }

    private void configWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // `LOAD_NO_CACHE` makes every load go to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        mWebView.setVerticalScrollBarEnabled(false);
        // An ARGB value with zero alpha makes the WebView transparent over the dialog's
        // transparent window.
        mWebView.setBackgroundColor(0x00FFFFFF);
        mWebView.setVisibility(View.VISIBLE);
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are passed to an external `ACTION_VIEW` handler. Any exception, such
                // as no matching activity, is ignored, so nothing happens.
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    mContext.startActivity(intent);
                } catch (Exception e) {}
            }
        });
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.addJavascriptInterface(new CommonWebViewDialog.JSInterface(), "mitatec");
        // Both `shouldOverrideUrlLoading` overloads route to `handleUri`, so older and newer
        // platform versions take the same decisions.
        mWebView.setWebViewClient(new WebViewClient() {
            @TargetApi(21)
            @Override
            /* 兼容安卓5.0及以上 */
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest url) {
                return handleUri(webView, url.getUrl());
            }
            @SuppressWarnings("deprecation")
            @Override
            //兼容安卓7.0以下
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return handleUri(webView, Uri.parse(url));
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgressBar.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }
            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
                mProgressBar.setVisibility(View.GONE);
            }
        });
        // These overrides only log the script dialogs, then keep the default behaviour from super.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.d("TANG_DEBUG_INFO", "onJsAlert url:" + url + "message:" + message + " result:" + result);
                return super.onJsAlert(view, url, message, result);
            }
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Log.d("TANG_DEBUG_INFO", "onJsConfirm url:" + url + "message:" + message + " result:" + result);
                return super.onJsConfirm(view, url, message, result);
            }
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Log.d("TANG_DEBUG_INFO", "onJsPrompt url:" + url + "  message:" + message + " result:" + result + " defaultValue" + defaultValue);
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
    }

    /**
     * Returns true when this method has dealt with the URL and the WebView should not load it. It
     * returns false only on the two-release branch, where the WebView goes on with its own load.
     */
    private boolean handleUri(WebView view, Uri uri) {
        Log.i("TANG_DEBUG_INFO", "Uri =" + uri);
        // `getScheme()` is compared with `equals` below, so the method expects URIs that carry a
        // scheme.
        String host = uri.getHost();
        Log.i("TANG_DEBUG_INFO", " scheme:" + uri.getScheme() + " host=" + host + " Authority:" + uri.getAuthority());
        // 以下固定写法
        if (uri.getScheme().equals("tel") || uri.getScheme().equals("weixin")
                || uri.getScheme().equals("alipays") || uri.getScheme().equals("alipay")
                || uri.getScheme().equals("mqqapi") || uri.getScheme().equals("mqqwpa")) {
            try {
                // 以下固定写法
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                mContext.startActivity(intent);
                // Only the "weixin" scheme closes the dialog after a successful hand-off; the
                // other schemes leave it open.
                if(uri.getScheme().equals("weixin")){
                    dismiss();
                }
            } catch (Exception e) {
                // 防止没有安装的情况
                if (uri.getScheme().equals("weixin")) {
                    // `startActivity` throws when no installed app handles the scheme; each app
                    // scheme gets its own install prompt, while "tel" fails silently.
                    Toast.makeText(mContext, "请先安装微信后再支付！",  Toast.LENGTH_LONG).show();
                } else if (uri.getScheme().equals("alipays") || uri.getScheme().equals("alipay")) {
                    Toast.makeText(mContext, "请先安装支付宝后再支付！",  Toast.LENGTH_LONG).show();
                } else if (uri.getScheme().equals("mqqapi") || uri.getScheme().equals("mqqwpa")) {
                    Toast.makeText(mContext, "请先安装QQ！",  Toast.LENGTH_LONG).show();
                }
            }
            return true;
        } else if("wx.tenpay.com".equals(uri.getAuthority())) { // 微信H5支付
            Log.i("TANG_DEBUG_INFO","url:" + uri.toString());
            // Sent on the payment authority's request so that the server sees the API host as the
            // Referer.
            Map<String, String> extraHeader = new HashMap<>(1);
            extraHeader.put("Referer", URL);
            // On releases 4.4.3 and 4.4.4, instead of passing headers, the first visit loads a
            // one-line script page with base URL `URL` that redirects to the payment URI; later
            // visits do nothing extra.
            if("4.4.3".equals(Build.VERSION.RELEASE) || "4.4.4".equals(Build.VERSION.RELEASE)) {
                if(firstVisitWXH5PayUrl) {
                    view.loadDataWithBaseURL(URL, "<script>window.location.href=\""+uri.toString()+"\";</script>", "text/html", "utf-8", null);
                    firstVisitWXH5PayUrl = false;
                }
                return false;
            } else {
                // Loads the URL with the Referer header and returns true, so the WebView does not
                // also load it without the header.
                view.loadUrl(uri.toString(),extraHeader);
                return true;
            }
        } else {
            // 已在此加载，返回true以免WebView再请求一次
            view.loadUrl(uri.toString());
            return true;
        }
    }

    public class JSInterface {
        // H5调用：转发屏幕设置数据
        @JavascriptInterface
        public void setScreen(String value)
        {
            Log.d("TANG_DEBUG_INFO", "setScreen value=" + value);
            // `obtainMessage()` ties the message to `mHandler`, and `what` tells the receiver
            // whether `obj` is a screen setting or a pay status.
            Message message = mHandler.obtainMessage();
            message.obj = value;
            message.what = ApiReturnCode.MSG_PAY_SCREEN;
            mHandler.sendMessage(message);
        }

        // H5调用：转发充值结果
        @JavascriptInterface
        public void setPayStatus(String value)
        {
            Log.d("TANG_DEBUG_INFO", "setPayStatus value=" + value);
            Message message = mHandler.obtainMessage();
            message.obj = value;
            message.what = ApiReturnCode.MSG_PAY_STATUS;
            mHandler.sendMessage(message);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same as in the certification dialog: back opens the exit prompt and returns false, so
        // the WebView dialog stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            new ExitAppDialog(mContext).show();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
}

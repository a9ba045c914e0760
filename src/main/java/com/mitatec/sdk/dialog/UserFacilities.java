/*
 * Shows a full-screen dialog with five tabs, each backed by its own list request. showTab records
 * the tab index, clears the list, shows the spinner and posts the tab's request with the SDK's app
 * id and tokens. The main-looper handler then takes the reply, drops it if it belongs to another
 * tab, turns the data into two-line rows and installs them. mTabIndex and mRows are shared by
 * showTab, the handler and the item-click listener, which opens a detail dialog chosen by the
 * current tab.
 */
package com.mitatec.sdk.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.net.Api;
import com.mitatec.sdk.net.ApiReturnCode;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.Constants;
import com.mitatec.sdk.utils.ResourceUtils;
import com.mitatec.sdk.utils.STListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 游戏中心：游戏、开服、礼包、资讯、优惠券
 */
public class UserFacilities extends Dialog {
    /**
     * The three arrays are parallel by index. TABS[i] names the view st_uf_tab_<name>, TAB_URLS[i]
     * is the request that tab sends, and TAB_CODES[i] is the msg.what of its success reply. A new
     * tab needs an entry at the same index in all three arrays.
     */
    private static final String[] TABS = {"game", "zone", "gift", "news", "coupon"};
    private static final String[] TAB_URLS = {Api.GET_GAME_DATA, Api.GET_KAI_FU_DATA, Api.GET_GIFT_DATA, Api.GET_NEWS_DATA, Api.GET_COUPON_DATA};
    private static final int[] TAB_CODES = {ApiReturnCode.GET_GAME_DATA_SUCCESS, ApiReturnCode.GET_KAI_FU_SUCCESS,
            ApiReturnCode.GET_GIFT_DATA_SUCCESS, ApiReturnCode.GET_NEWS_DATA_SUCCESS, ApiReturnCode.GET_COUPON_DATA_SUCCESS};

    private Context mContext;
    /**
     * This indexes the three arrays for the tab last chosen. It starts at 0, and only showTab
     * changes it, and only when the name matches.
     */
    private int mTabIndex;
    private STListView mList;
    private ProgressBar mProgressBar;
    /**
     * These are the rows behind the adapter now shown. Item clicks read them by position, so they
     * must be replaced together with the adapter, as setRows does.
     */
    private List<Map<String, String>> mRows = new ArrayList<Map<String, String>>();

    public UserFacilities(Context context, String tab) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mContext = context;
        setContentView(ResourceUtils.getLayoutId(context, "st_user_facilities_dialog"));
        // Not cancelable, so the back key does not dismiss the dialog; the close image is the way
        // out.
        setCancelable(false);
        Window window = getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // initView must run before showTab, because showTab uses mProgressBar and mList and would
        // otherwise meet null fields.
        initView();
        showTab(tab);
    }

    private void initView() {
        ImageView closeBtn = findViewById(ResourceUtils.getId(mContext, "st_uf_close_IV"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Each listener captures its own tab name, so a click calls showTab with that name.
        for (final String tab : TABS) {
            TextView tabView = findViewById(ResourceUtils.getId(mContext, "st_uf_tab_" + tab));
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }
        mProgressBar = findViewById(ResourceUtils.getId(mContext, "st_uf_progressBar"));
        mList = findViewById(ResourceUtils.getId(mContext, "st_uf_list"));
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mRows, which holds the rows of the tab in mTabIndex.
                Map<String, String> row = mRows.get(position);
                String tab = TABS[mTabIndex];
                // Only these four tabs open a dialog. A click on a zone row does nothing.
                if ("game".equals(tab)) {
                    new CommonWebViewDialog(mContext, row.get("url")).show();
                } else if ("gift".equals(tab)) {
                    new GetGiftDialog(mContext, row.get("id")).show();
                } else if ("news".equals(tab)) {
                    new ArticleDialog(mContext, row.get("id")).show();
                } else if ("coupon".equals(tab)) {
                    new GetCouponDialog(mContext, row.get("id")).show();
                }
            }
        });
    }

    /**
     * A name that matches no entry changes nothing: the index, rows and spinner stay as they were.
     * From the constructor, this leaves the list empty with index 0.
     */
    private void showTab(String tab) {
        for (int i = 0; i < TABS.length; i++) {
            if (TABS[i].equals(tab)) {
                mTabIndex = i;
                // The rows are cleared at once. Otherwise the old tab's rows would stay clickable
                // under the new mTabIndex and open the wrong dialog with the wrong keys.
                setRows(new ArrayList<Map<String, String>>());
                mProgressBar.setVisibility(View.VISIBLE);
                Map<String, String> params = new HashMap<String, String>();
                // The app id and tokens are read from MitaTecSDK on every call, so a tab switch
                // after a token change sends the current values.
                params.put("appid", MitaTecSDK.getAppId());
                params.put("accessToken", MitaTecSDK.getAccessToken());
                params.put("refreshToken", MitaTecSDK.getRefreshToken());
                HttpUtils.post(params, TAB_URLS[i], handler);
            }
        }
    }

    /**
     * The handler is tied to the main looper, so handleMessage runs on the UI thread and may touch
     * the views even though HttpUtils posts the reply.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply for a tab that is no longer shown is dropped.
            if (msg.what != TAB_CODES[mTabIndex] && msg.what != ApiReturnCode.MSG_FAILURE) {
                return;
            }
            // The spinner is hidden for both success and failure replies.
            mProgressBar.setVisibility(View.GONE);
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            Bundle bundle = msg.getData();
            switch (msg.what) {
                // The game and zone replies each bring two lists in the Bundle and show them one
                // after the other. The gift, news and coupon replies bring a single list in
                // msg.obj.
                case ApiReturnCode.GET_GAME_DATA_SUCCESS:
                    // 热门游戏与新游戏
                    addRows(rows, (List<Map<String, String>>) bundle.getSerializable(Constants.GAME_HOT), "name", "content");
                    addRows(rows, (List<Map<String, String>>) bundle.getSerializable(Constants.GAME_NEW), "name", "content");
                    break;
                case ApiReturnCode.GET_KAI_FU_SUCCESS:
                    // 已开服与新开服
                    addRows(rows, (List<Map<String, String>>) bundle.getSerializable(Constants.ZONE_OPENED), "opendate", "opentime");
                    addRows(rows, (List<Map<String, String>>) bundle.getSerializable(Constants.ZONE_NEW), "opendate", "opentime");
                    break;
                case ApiReturnCode.GET_GIFT_DATA_SUCCESS:
                    addRows(rows, (List<Map<String, String>>) msg.obj, "name", "content");
                    break;
                case ApiReturnCode.GET_NEWS_DATA_SUCCESS:
                    addRows(rows, (List<Map<String, String>>) msg.obj, "title", "time");
                    break;
                case ApiReturnCode.GET_COUPON_DATA_SUCCESS:
                    addRows(rows, (List<Map<String, String>>) msg.obj, "title", "gameName");
                    break;
                default:
                    // On failure, msg.obj's text is shown as a toast. The return skips setRows, so
                    // the list stays empty, as showTab left it.
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    return;
            }
            setRows(rows);
        }
    };

    /**
     * Each row shows its title key as the first line and its text key as the second.
     */
    private static void addRows(List<Map<String, String>> rows, List<Map<String, String>> data, String titleKey, String textKey) {
        // A missing list adds nothing, so a reply that lacks one of the two Bundle keys still
        // shows the other list.
        if (data == null) {
            return;
        }
        for (Map<String, String> item : data) {
            // The item is copied whole, so keys such as "id" and "url" stay on the row for the
            // click handler. For example, {name:A, content:B, id:7} becomes that map plus
            // st_row_title=A and st_row_text=B. A key the item lacks is put as null.
            Map<String, String> row = new HashMap<String, String>(item);
            row.put("st_row_title", item.get(titleKey));
            row.put("st_row_text", item.get(textKey));
            rows.add(row);
        }
    }

    /**
     * A new adapter is built each time over the given list, binding st_row_title and st_row_text
     * to text1 and text2 of the platform's two-line item layout.
     */
    private void setRows(List<Map<String, String>> rows) {
        mRows = rows;
        mList.setAdapter(new SimpleAdapter(mContext, rows, android.R.layout.simple_list_item_2,
                new String[]{"st_row_title", "st_row_text"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}

/*
 * Shows a non-cancelable dialog that lists support contacts fetched from the server, with buttons
 * to view or post issues and a close button. Construction inflates the layout, wires the buttons
 * and at once starts a GET on Api.CUSTOMER_LIST. The reply arrives as a Message on the main-looper
 * handler, which stores the list in csData and only then attaches the CSAdapter to the ListView.
 * The adapter and the row click both read csData, so the list must be set before the adapter is
 * attached. Tapping a row, or the button inside it, hands that row's "qq" value to launchQQ.
 */
package com.mitatec.sdk.dialog;

import com.mitatec.sdk.net.Api;
import com.mitatec.sdk.net.ApiReturnCode;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.AsyncImageLoader;
import com.mitatec.sdk.utils.CommonUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.List;
import java.util.Map;

public class CustomerDialog extends Dialog {
    Context mContext;
    private static SharedPreferences mSharedPreferences;
    private ImageView closeBtn;
    private ListView csList;
    private Button myIssue;
    private Button postIssue;
    private CSAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Stays null until GET_CS_DATA_SUCCESS arrives. CSAdapter's getCount and getView read it
     * directly, which is why the adapter is attached to the list only in that handler case.
     */
    private List<Map<String, String>> csData = null;

    public CustomerDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        mContext = context;

        // Layouts and view ids are looked up by name through ResourceUtils, so these names must
        // match the host's resources.
        setContentView(ResourceUtils.getLayoutId(context, "st_customer_dialog"));
        // Back presses and outside taps don't dismiss it. The only ways out are the buttons, and
        // the back key is intercepted in onKeyDown.
        setCancelable(false);
        Window window = this.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // initView ends by calling getData, which passes handler. Although that field is declared
        // below, it is already set here, because field initializers run right after the super call
        // and before this constructor body.
        initView();
    }

    /**
     * Runs on the main thread, so views can be touched directly. Every branch hides the progress
     * bar that getData showed, so the spinner stops whatever code comes back.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case ApiReturnCode.MSG_FAILURE:
                    // msg.obj is expected to carry the error text to show.
                    Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    progressBar.setVisibility(View.GONE);
                    break;
                case ApiReturnCode.GET_CS_DATA_SUCCESS:
                    progressBar.setVisibility(View.GONE);
                    // The payload is cast unchecked to a list of string maps with the keys the
                    // adapter reads (qq, nickname, iconUrl, toolType). It is assigned before
                    // setAdapter because setAdapter makes the list ask for getCount at once.
                    csData = (List<Map<String, String>>) msg.obj;
                    adapter.notifyDataSetChanged();
                    csList.setAdapter(adapter);
                    csList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // position indexes csData directly. No header view is added to this
                            // list, so row position and data index line up.
                            launchQQ(csData.get(position).get("qq"));
                        }
                    });
                    break;
                default:
                    Log.d("TANG_DEBUG_INFO", "系统码" + msg.what);
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * Shows the spinner and fires a GET with a null parameter map. The result comes back later
     * through handler, not as a return value.
     */
    private void getData(){
        progressBar.setVisibility(View.VISIBLE);
        HttpUtils.get(null, Api.CUSTOMER_LIST, handler);
    }

    private void initView() {
        adapter = new CSAdapter();
        csList = findViewById(ResourceUtils.getId(mContext, "st_cs_list"));
        myIssue = findViewById(ResourceUtils.getId(mContext, "st_my_issue"));
        myIssue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both issue buttons open the web page only when the SDK reports a logged-in user,
                // and otherwise show a toast. In both cases this dialog is dismissed, so a
                // logged-out user is left with no dialog open.
                if(MitaTecSDK.getLogged()){
                    new CommonWebViewDialog(mContext, Api.MY_ISSUE).show();
                    CustomerDialog.this.dismiss();
                }else{
                    Toast.makeText(mContext, "请先登录之后查看", Toast.LENGTH_SHORT).show();
                    CustomerDialog.this.dismiss();
                }
            }
        });
        postIssue = findViewById(ResourceUtils.getId(mContext, "st_post_issue"));
        postIssue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MitaTecSDK.getLogged()){
                    new CommonWebViewDialog(mContext, Api.POST_ISSUE).show();
                    CustomerDialog.this.dismiss();
                }else{
                    Toast.makeText(mContext, "请先登录之后反馈问题", Toast.LENGTH_SHORT).show();
                    CustomerDialog.this.dismiss();
                }
            }
        });
        closeBtn = findViewById(ResourceUtils.getId(mContext, "st_customer_close_IV"));
        progressBar = findViewById(ResourceUtils.getId(mContext, "st_cs_progressbar"));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses first and then, if nobody is logged in, shows the login dialog, so a
                // logged-out user goes back into the login flow. The listener for login results
                // comes from MitaTecSDK.
                CustomerDialog.this.dismiss();
                if(!MitaTecSDK.getLogged()){
                    new LoginDialog(mContext, MitaTecSDK.getLoginListener()).show();
                }
            }
        });
        // Called last so that progressBar, looked up just above, is non-null when getData makes it
        // visible.
        getData();
    }

    /**
     * Checks by package name that the chat app is installed; if not, only a long toast appears.
     * Otherwise it builds a chat URI with qq as the uin parameter and opens it with ACTION_VIEW
     * through mContext.
     */
    public void launchQQ(String qq){
        boolean isQQInstall = CommonUtils.checkAppInstalled(mContext, "com.tencent.mobileqq");
        if(!isQQInstall){
            Toast.makeText(mContext, "您尚未安装QQ", Toast.LENGTH_LONG).show();
        } else {
            String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq +"&version=1" ;
            Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(url));
            mContext.startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens ExitAppDialog on top instead of closing this dialog, which stays open beneath
        // it.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            new ExitAppDialog(mContext).show();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adapts csData to list rows, and getItemId is simply the position. Row views are recycled,
     * with their ViewHolder kept as the view tag.
     */
    class CSAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return csData.size();
        }

        @Override
        public Object getItem(int position) {
            return csData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled convertView carries the ViewHolder it was given when first inflated. The
            // child views are therefore looked up once per row view, not once per bind.
            ViewHolder holder = null;
            if(convertView == null){
                convertView = getLayoutInflater().inflate(ResourceUtils.getLayoutId(mContext, "st_customer_adapter"), parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }

            Log.d("TANG_DEBUG_INFO", "getView: ");
            final ImageView csAvatar = holder.getCsAvatar();
            // The avatar is hidden until its image loads, so a recycled row never shows the
            // previous entry's picture. If the load yields a null drawable, the avatar stays
            // invisible.
            if(csAvatar != null){
                csAvatar.setVisibility(View.INVISIBLE);
            }
            // A new loader is created for each row on every bind. The callback holds the avatar
            // view captured for this bind; the view's tag names the image it shows now, so a late
            // load for an earlier entry of a recycled row is dropped.
            csAvatar.setTag(csData.get(position).get("iconUrl"));
            AsyncImageLoader imageLoader = new AsyncImageLoader();
            imageLoader.loadDrawable(
                    csData.get(position).get("iconUrl"), new AsyncImageLoader.ImageCallback() {
                        @Override
                        public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                            if (imageDrawable != null && imageUrl.equals(csAvatar.getTag()))
                            {
                                csAvatar.setImageDrawable(imageDrawable);
                                csAvatar.setVisibility(View.VISIBLE);
                            }
                        }
                    }
            );

            ImageView imIcon = holder.getImIcon();
            // A toolType of "0" selects the st_qq icon. Any other value, such as "1", selects
            // st_weixin.
            if(csData.get(position).get("toolType").equals("0")){
                imIcon.setImageResource(ResourceUtils.getDrawableId(mContext, "st_qq"));
            }else{
                imIcon.setImageResource(ResourceUtils.getDrawableId(mContext, "st_weixin"));
            }
            holder.getCsName().setText(csData.get(position).get("nickname"));
            holder.getCsNumber().setText(csData.get(position).get("qq"));
            // position is final and captured, so each bind replaces the listener with one for the
            // entry the recycled row now shows.
            holder.getCsBtn().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    launchQQ(csData.get(position).get("qq"));
                }
            });
            return convertView;
        }

        /**
         * Caches the child views of one row. Each getter looks its view up on the first call and
         * returns the cached one after that, so each lookup happens at most once per row view.
         */
        class ViewHolder{
            private final View view;
            private ImageView csAvatar;
            private ImageView imIcon;
            private TextView csName;
            private TextView csNumber;
            private Button csBtn;

            public ViewHolder(View view){
                this.view = view;
            }

            public ImageView getCsAvatar(){
                if(csAvatar == null){
                    csAvatar = view.findViewById(ResourceUtils.getId(mContext, "st_cs_avatar"));
                }
                return csAvatar;
            }

            public ImageView getImIcon(){
                if(imIcon == null){
                    imIcon = view.findViewById(ResourceUtils.getId(mContext, "st_cs_im_icon"));
                }
                return imIcon;
            }

            public TextView getCsName(){
                if(csName == null){
                    csName = view.findViewById(ResourceUtils.getId(mContext, "st_cs_name"));
                }
                return csName;
            }

            public TextView getCsNumber(){
                if(csNumber == null){
                    csNumber = view.findViewById(ResourceUtils.getId(mContext, "st_cs_number"));
                }
                return csNumber;
            }

            public Button getCsBtn(){
                if(csBtn == null){
                    csBtn = view.findViewById(ResourceUtils.getId(mContext, "st_cs_btn"));
                }
                return csBtn;
            }
        }
    }
}

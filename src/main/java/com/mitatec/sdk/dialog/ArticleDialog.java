/*
 * Shows one article, fetched by id, in a dialog that cannot be cancelled. The constructor inflates
 * the layout by resource name, looks up the views, shows a spinner and posts the id to the article
 * API. The reply comes back as a Message to a handler on the main looper, which fills the title,
 * date and HTML body or just clears the spinner. The back key opens an exit dialog instead of
 * closing this one.
 */
package com.mitatec.sdk.dialog;

import com.mitatec.sdk.net.Api;
import com.mitatec.sdk.net.ApiReturnCode;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class ArticleDialog extends Dialog{
	private Context mContext;
	private TextView title,date,content;
	private Button backBtn;
	private String id;
	private ProgressBar progressBar;
	/**
	 * Bound to the main looper so handleMessage, and with it every view update, runs on the UI
	 * thread whichever thread sends the reply.
	 */
	private Handler articleHandler=new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// article data received
				case ApiReturnCode.GET_ARTICLE_SUCCESS:
					// Spinner stays up and the back button stays hidden until a reply arrives;
					// every reply, this one or a failure below, shows the close button.
					progressBar.setVisibility(View.GONE);
					backBtn.setVisibility(View.VISIBLE);
					// A missing key makes getString return null, so that field's text is left
					// blank.
					Bundle bundle=msg.getData();
					title.setText(bundle.getString("article_title"));
					date.setText(bundle.getString("article_date"));
					content.setText(Html.fromHtml(bundle.getString("article_content"), Html.FROM_HTML_MODE_COMPACT));
					break;
				default:
					// request failed or was refused: no article, but the dialog can be closed
					progressBar.setVisibility(View.GONE);
					backBtn.setVisibility(View.VISIBLE);
					break;
			}
		}
	};
	public ArticleDialog(Context context, String id) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		mContext=context;
		this.id=id;
		setContentView(ResourceUtils.getLayoutId(context, "st_article_dialog"));
		// Back presses and outside touches cannot cancel it, so the back button, hidden until a
		// reply arrives, is the only way to dismiss it.
		setCancelable(false);
		Window window=this.getWindow();
		window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A transparent window background lets the layout's own drawables give the dialog its
		// shape.
		window.setBackgroundDrawableResource(android.R.color.transparent);

		// Must run after setContentView, since findViewById searches the content just set.
		initView();
	}
	private void initView(){
		title=findViewById(ResourceUtils.getId(mContext, "st_article_title"));
		date=findViewById(ResourceUtils.getId(mContext, "st_article_date"));
		content=findViewById(ResourceUtils.getId(mContext, "st_article_content"));
		backBtn=findViewById(ResourceUtils.getId(mContext, "st_article_back"));
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		progressBar=findViewById(ResourceUtils.getId(mContext, "st_article_progress"));
		progressBar.setVisibility(View.VISIBLE);
		// Called last so every view the handler touches is already found when a reply arrives.
		getData(id);
	}
	/**
	 * 获取文章内容
	 * @param id 文章id
	 */
	private void getData(String id){
		Map<String,String> params=new HashMap<>();
		params.put("id", id);
		// The handler picks its branch from the reply's msg.what.
		HttpUtils.post(params, Api.GET_ARTICLE_DETAIL, articleHandler);
	}
	/**
	 * 按下返回按键的操作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			ExitAppDialog dialog=new ExitAppDialog(mContext);
			dialog.show();
			// Returning false leaves the back press unconsumed for this dialog.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}

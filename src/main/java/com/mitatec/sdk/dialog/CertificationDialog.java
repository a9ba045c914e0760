/*
 * Shows a non-cancelable real-name certification form that checks the name and ID number, posts
 * them with the SDK's access and refresh tokens, and handles the reply on the main thread through
 * `handler`. On success it stores the returned value with `MitaTecSDK.setPi`, works out the user's
 * age from the ID number and, for users under 18, either shows a blocking notice or records a
 * play-start time and arms an alarm that later shows a time-limit notice. The dialog closes itself
 * only after a successful reply; the back key opens an exit prompt instead.
 */
package com.mitatec.sdk.dialog;

import com.mitatec.sdk.net.Api;
import com.mitatec.sdk.net.ApiReturnCode;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.mitatec.sdk.MitaTecSDK;
import com.mitatec.sdk.task.HttpUtils;
import com.mitatec.sdk.utils.DateUtils;
import com.mitatec.sdk.utils.FormVerifyUtils;
import com.mitatec.sdk.utils.ResourceUtils;

import java.util.HashMap;
import java.util.Map;

public class CertificationDialog extends Dialog {
	private Context mContext;
	private EditText realName, cardId;
	private Button certificationBtn;
	private ImageView realName_del, cardId_del, keFu;
	private ProgressBar progressBar;
	/**
	 * Set only in the success branch, from the ID number entered in the form.
	 */
	private int userAge = 0;

	public CertificationDialog(Context context) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		mContext = context;
		setContentView(ResourceUtils.getLayoutId(mContext, "st_certification_dialog"));
		// With cancel disabled, touching outside the dialog does not close it, so the success
		// path's `dismiss()` is the only exit.
		setCancelable(false);
		Window dialogWindow = this.getWindow();
		// Wrap-content size plus a transparent background lets the inflated layout alone define
		// the dialog's visible shape.
		dialogWindow.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
		initView();
	}

	/**
	 * `getCurrentFocus()` can be null when no view has focus, so the keyboard is hidden only when
	 * there is a focused view to take the window token from.
	 */
	private void hideKeyboard() {
		if (this.getCurrentFocus() != null) {
			InputMethodManager mInputMethodManager = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			mInputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * Views are looked up by resource name through `ResourceUtils`, so each name must exist in the
	 * host app's layout or `findViewById` returns null and the listener setup below fails.
	 */
	private void initView() {
		realName = findViewById(ResourceUtils.getId(mContext, "st_realName_et"));
		cardId = findViewById(ResourceUtils.getId(mContext, "st_cardId_et"));
		certificationBtn = findViewById(ResourceUtils.getId(mContext, "st_certification"));
		realName_del = findViewById(ResourceUtils.getId(mContext, "st_delRealNameIv"));
		cardId_del = findViewById(ResourceUtils.getId(mContext, "st_del_CardId_IV"));
		progressBar = findViewById(ResourceUtils.getId(mContext, "st_certificationProgressBar"));
		keFu = findViewById(ResourceUtils.getId(mContext, "st_certification_kF_IV"));
		certificationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 防沉迷信息认证
				String _realName = realName.getText().toString().trim();
				// The name is validated before the ID, so one toast appears per tap, for the first
				// field that fails.
				if (!FormVerifyUtils.checkRealName(_realName)) {
					Toast.makeText(mContext, "请输入真实姓名", Toast.LENGTH_SHORT).show();
					return;
				}
				String _cardID = cardId.getText().toString().trim();
				if (!FormVerifyUtils.checkCardId(_cardID)) {
					Toast.makeText(mContext, "请输入身份证号码", Toast.LENGTH_SHORT).show();
					return;
				}
				hideKeyboard();
				// The progress bar stays visible until `handler` gets any reply code, success,
				// failure or other.
				progressBar.setVisibility(View.VISIBLE);
				Map<String, String> pms = new HashMap<String, String>();
				pms.put("realName", realName.getText().toString().trim());
				pms.put("cardID", cardId.getText().toString().trim());
				pms.put("accessToken", MitaTecSDK.getAccessToken());
				pms.put("refreshToken", MitaTecSDK.getRefreshToken());
				// The reply arrives as a `Message` on `handler`; this click handler does not wait
				// for it.
				HttpUtils.post(pms, Api.CERTIFICATION_URL, handler);
			}
		});

		keFu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new CustomerDialog(mContext).show();
			}
		});
		// 输入监听事件 start
		realName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Shows the clear icon whenever the name field holds at least one character and
				// hides it once the field is emptied.
				if (realName.getText().length() > 0
						&& !realName.getText().equals("") && realName.getText() != null) {
					realName_del.setVisibility(View.VISIBLE);
				} else {
					realName_del.setVisibility(View.GONE);
				}
			}
		});

		realName_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				realName.setText("");
			}
		});

		cardId.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Same show-or-hide rule as the name field, applied to the ID clear icon.
				if (cardId.getText().length() > 0
						&& !cardId.getText().equals("") && cardId.getText() != null) {
					cardId_del.setVisibility(View.VISIBLE);
				} else {
					cardId_del.setVisibility(View.GONE);
				}
			}
		});
		cardId_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cardId.setText("");
			}
		});
		// 输入监听事件 end
	}

	/**
	 * Bound to the main looper so toasts and view changes run on the UI thread whatever thread
	 * `HttpUtils` replies from.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case ApiReturnCode.MSG_SUCCESS:
					Toast.makeText(mContext, "认证成功", Toast.LENGTH_SHORT).show();
					progressBar.setVisibility(View.GONE);
					// 认证流程 start
					MitaTecSDK.setPi(msg.obj.toString());
					// The age is read from the ID field as it stands when the reply arrives.
					userAge = DateUtils.getCardAge(cardId.getText().toString().trim());
					if (userAge < 18) {
						// Inside the restricted hours, a notice of type 1 is shown and no time
						// record or alarm is created.
						if (DateUtils.isForbidTime()) {
							new MsgDialog(mContext, "系统提示", "根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》，每日22时至次日8时，网络游戏企业不得以任何形式为未成年人提供游戏服务。亲，注意劳逸结合哦！", 1).show();
						} else {
							//年龄小于18岁的实名账号存一个本地时间日志
							String stChildTimeRecord = MitaTecSDK.getStUsername() + "|" + System.currentTimeMillis();
							SharedPreferences sp = mContext.getSharedPreferences("stChildTimeRecord", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("stChildTimeRecord", stChildTimeRecord);
							// `commit()` writes synchronously, so the record is on disk before the
							// alarm is set.
							editor.commit();
							// 启动定时
							Long stChildPlayTimeOutTime = System.currentTimeMillis();
							String fcmString = "";

							// An fcm of 0 adds 5,400,000 ms (90 minutes) and an fcm of 1 adds
							// 10,800,000 ms (180 minutes). Any other value leaves the alarm time
							// at now and the message empty.
							int fcm = MitaTecSDK.getFcm();
							if (fcm == 0) {
								stChildPlayTimeOutTime = stChildPlayTimeOutTime + 5400000;
								fcmString = "根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》要求，网络游戏企业向未成年人提供游戏服务的时长，非节假日每日累计不得超过1.5小时。您在线时长已经累计1.5小时，请下线，注意劳逸结合！";
							} else if (fcm == 1) {
								stChildPlayTimeOutTime = stChildPlayTimeOutTime + 10800000;
								fcmString = "根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》要求，网络游戏企业向未成年人提供游戏服务的时长，法定节假日每日累计不得超过3小时。您在线时长已经累计3小时，请下线，注意劳逸结合！";
							}
							IntentFilter myIntentFilter = new IntentFilter();
							myIntentFilter.addAction("MitaTecChildPlayTimeOut");
							final String finalFcmString = fcmString;
							BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
								@Override
								public void onReceive(Context context, Intent intent) {
									new MsgDialog(mContext, "系统提示", finalFcmString, 2).show();
								}
							};
							// The receiver is registered on `mContext` before the alarm is set, so
							// it is listening when the broadcast fires. It is also handed to the
							// SDK together with its filter.
							mContext.registerReceiver(mBroadcastReceiver, myIntentFilter);
							MitaTecSDK.setTimeOutReceiver(mContext, myIntentFilter, mBroadcastReceiver);
							AlarmManager mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
							Intent mIntent = new Intent("MitaTecChildPlayTimeOut");
							// The broadcast uses request code 0 and the same action name the
							// filter matches, so `onReceive` above shows the notice of type 2.
							PendingIntent mPendingIntent = PendingIntent.getBroadcast(mContext, 0, mIntent, 0);
							// `RTC_WAKEUP` takes a wall-clock time in milliseconds and can wake
							// the device to deliver the broadcast.
							mAlarmManager.set(AlarmManager.RTC_WAKEUP, stChildPlayTimeOutTime, mPendingIntent);
						}
					}
					// 认证流程 end
					dismiss();
					break;
				case ApiReturnCode.MSG_FAILURE:
					// On failure the dialog stays open with the server's message, so the user can
					// correct the input and try again.
					Toast.makeText(mContext, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					progressBar.setVisibility(View.GONE);
					break;
				default:
					// Any other code is only logged, and the form stays open.
					Log.d("TANG_DEBUG_INFO", "系统码" + msg.what);
					progressBar.setVisibility(View.GONE);
					break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back-key presses open `ExitAppDialog` and return false without calling super, so the
		// dialog is not closed by back.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			new ExitAppDialog(mContext).show();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}

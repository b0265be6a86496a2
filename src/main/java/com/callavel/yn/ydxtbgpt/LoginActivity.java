/*
 * Login screen: initView fills the address, account and, when the saved flag is "true", password
 * fields from the "callavel_ynoa" SharedPreferences, which MessageService also reads. Pressing
 * login checks both fields and the network, writes every field back to the preferences, then on a
 * background thread sends a GET to the host's MD5login endpoint and parses a JSON array reply. On
 * "SUCCESS" the reply's set-cookie header goes into the static cookieval and PortalActivity
 * starts; any failure posts a toast to the UI thread. The "more" view toggles an extra menu panel
 * with a slide animation.
 */
package com.callavel.yn.ydxtbgpt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.callavel.yn.ydxtbgpt.utils.ActionUtils;
import com.callavel.yn.ydxtbgpt.utils.AnimationController;
import com.callavel.yn.ydxtbgpt.utils.CustomToast;
import com.callavel.yn.ydxtbgpt.utils.MD5;
import com.callavel.yn.ydxtbgpt.utils.Utils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private View mMoreView, mMoreMenuView;
	private ImageView mMoreImage;
	private Button mBtnShowhelp;// 帮助按钮
	private Button mBtnLogin;// 登录
	private String systemURL;
	private SharedPreferences sharedPreferences;
	private EditText SysurlEdit;
	private EditText accountEdt;
	private EditText passwordEdt;
	/**
	 * Static so other activities can read the session cookie; it stays "" until a successful login
	 * and then holds the raw set-cookie header, which is null when the server sends none.
	 */
	public static String cookieval = "";
	private CustomToast attaToast;
	// 定义SharePreference的相关数据；
	private final String F_URL = "url";
	private final String F_USERNAME = "userName";
	private final String F_PASSWORD = "password";
	private final String F_IsSave_Password = "is_Save_password";
	/**
	 * Host shown in the address field when no URL has been saved yet.
	 */
	private final String DF_URL = "oa.example";
	private SharedPreferences.Editor sharedEditor;
	/**
	 * Preference file name; MessageService opens the same name, so the two must stay equal.
	 */
	private String sharedSetting = "callavel_ynoa";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loginpage);
		initView();
	}

	public void initView() {
		sharedPreferences = getSharedPreferences(sharedSetting,
				Context.MODE_PRIVATE);
		sharedEditor = sharedPreferences.edit();
		accountEdt = (EditText) findViewById(R.id.accounts);
		passwordEdt = (EditText) findViewById(R.id.password);
		// Focusing the password field wipes any restored password, so the user types it again.
		passwordEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus)
					passwordEdt.setText("");
			}
		});

		getConfigInfo();

		mMoreView = findViewById(R.id.more);
		mMoreMenuView = findViewById(R.id.moremenu);
		mMoreImage = (ImageView) findViewById(R.id.more_image);
		mMoreView.setOnClickListener(this);

		mBtnShowhelp = (Button) findViewById(R.id.showhelp);
		mBtnShowhelp.setOnClickListener(this);
		mBtnShowhelp.setVisibility(View.INVISIBLE);

		mBtnLogin = (Button) findViewById(R.id.login);
		mBtnLogin.setOnClickListener(this);

		attaToast = new CustomToast(this, "正在登录系统,请稍等...");
	}

	public void showMoreView() {
		// Any state other than GONE, visible or invisible, is treated as open and gets hidden; the
		// arrow image is swapped to match the new state.
		int mShowMenu = mMoreMenuView.getVisibility();
		if (mShowMenu == View.GONE) {
			AnimationController animationController = new AnimationController();
			animationController.slideUpIn(mMoreImage, 100, 0);
			mMoreMenuView.setVisibility(View.VISIBLE);
			mMoreImage
					.setImageResource(R.drawable.login_more);
		} else {
			AnimationController animationController = new AnimationController();
			animationController.slideDownOut(mMoreMenuView, 100, 0);
			mMoreMenuView.setVisibility(View.GONE);
			mMoreImage
					.setImageResource(R.drawable.login_more_up);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login:
			doLogin();
			break;
		case R.id.more:
			showMoreView();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the login screen; no key is ever reported as handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitApp();
		}
		return false;
	}

	private void setConfigInfo() {
		// The remember flag is stored as the text "true" or "false", and getConfigInfo compares
		// against "true".
		String autosavepass = "false";
		final boolean isRememberPassword = ((CheckBox) findViewById(R.id.auto_save_password))
				.isChecked();
		// SysurlEdit is first assigned here, and doSystemLogin reads it, so setConfigInfo has to
		// run before the login thread starts; doLogin keeps that order.
		SysurlEdit = (EditText) findViewById(R.id.systemURL);
		systemURL = SysurlEdit.getText().toString();
		String userName = accountEdt.getText().toString();
		String password = passwordEdt.getText().toString();

		if (isRememberPassword)
			autosavepass = "true";
		sharedEditor.putString(F_IsSave_Password, autosavepass);
		sharedEditor.putString(F_URL, systemURL);
		sharedEditor.putString(F_USERNAME, userName);
		// The password is saved whatever the checkbox says; the flag only decides whether
		// getConfigInfo puts it back into the field.
		sharedEditor.putString(F_PASSWORD, password);
		// commit writes synchronously, so the values exist before the login thread and
		// MessageService read them.
		sharedEditor.commit();
	}

	private void getConfigInfo() {
		// Falls back to DF_URL when nothing is saved, and the value passes through Utils.toBj
		// before it is displayed.
		String url = sharedPreferences.getString(F_URL, DF_URL);
		url = Utils.toBj(url);
		String userName = sharedPreferences.getString(F_USERNAME, "");
		String password = sharedPreferences.getString(F_PASSWORD, "");
		String issavepassword = sharedPreferences.getString(
				F_IsSave_Password, "false");
		((EditText) findViewById(R.id.systemURL)).setText(url);
		accountEdt.setText(userName);
		if (issavepassword.equals("true")) {
			passwordEdt.setText(password);
			((CheckBox) findViewById(R.id.auto_save_password))
					.setChecked(true);
		} else {
			((CheckBox) findViewById(R.id.auto_save_password))
					.setChecked(false);
		}
	}

	private void doLogin() {
		// Only the first empty field gets an error: the password check runs once the account is
		// filled.
		if (isEmptyEditText(accountEdt)) {
			accountEdt.setError("用户名不能为空！");
		} else {
			accountEdt.setError(null);
			if (isEmptyEditText(passwordEdt)) {
				passwordEdt.setError("密码不能为空！");
			} else {
				passwordEdt.setError(null);
				boolean networkState = detectNetWordk(getApplicationContext());
				if (!networkState) {
					showErrorTip("未检测到网络，请连接网络后再进行登录.");
				} else {
					// The waiting toast is asked to last up to 60000 ms; the login thread stops it
					// when the request ends, whatever the outcome.
					attaToast.showToast(60000);
					// Saving happens before the request, so the entered values persist even when
					// login fails.
					setConfigInfo();
					// 使用线程发起登录
					new Thread() {
						public void run() {
							// doSystemLogin does blocking network I/O, so it runs on this thread
							// rather than the UI thread.
							if (doSystemLogin()) {
								Intent intent = new Intent(LoginActivity.this,
										PortalActivity.class);
								// 使用Instenet组件开启第二个Activity
								startActivity(intent);
								// 当前Activity结束
								LoginActivity.this.finish();
							}
							attaToast.stopToast();
						}
					}.start();
				}
			}
		}
	}

	/**
	 * Returns true as soon as any given field has null text or only whitespace; it returns false
	 * when every field is filled or when no field is passed.
	 */
	private boolean isEmptyEditText(EditText... editTextes) {
		boolean flag = false;
		for (EditText et : editTextes) {
			if (et.getText() == null || et.getText().toString().trim().equals("")) {
				flag = true;
				break;
			}
			flag = false;
		}
		return flag;
	}

	/**
	 * Reports true only when there is an active network that says it is available; a missing
	 * ConnectivityManager counts as no network.
	 */
	private static boolean detectNetWordk(Context cont) {
		boolean netstate = false;
		ConnectivityManager manager = (ConnectivityManager) cont
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo networkinfo = manager.getActiveNetworkInfo();
			if (networkinfo != null && networkinfo.isAvailable()) {
				netstate = true;
			}
		}
		return netstate;
	}
	private boolean doSystemLogin() {
		/**
		 * 定时登录系统生成cookie并返回操作结果请求地址示例： ACURL:
		 * /system/User/MD5login DESC: 系统登录
		 * 参数: username 格式:String 用户名：明文 password 格式:MD5
		 * 密码：必需是经过MD5加密的密文 captcha 格式:String 验证码信息：密文或no_captcha time 格式:Date
		 * 链接登录请求的时间,用于防止采用劫持别人登录的cookie进行登录
		 */
		String username = accountEdt.getText().toString().trim();
		String password = passwordEdt.getText().toString().trim();
		String sysurl = SysurlEdit.getText().toString().trim();
		String sUrl = "http://" + sysurl;
		// The user name is URL-encoded, the password goes through MD5.getMD5ofStr, the captcha is
		// fixed to no_captcha, and time is the current epoch milliseconds.
		sUrl += "/JBIZ/system/User/MD5login?username=" + Uri.encode(username)
				+ "&password=" + new MD5().getMD5ofStr(password)
				+ "&captcha=no_captcha&language=zh_CN&time="
				+ System.currentTimeMillis();
		// Starts as success; each failure branch below sets it to false.
		boolean isloginsucc = true;
		try {
			URL loginURL = new URL(sUrl);
			HttpURLConnection http = (HttpURLConnection) loginURL
					.openConnection();
			// Redirects are not followed, so a 3xx reply falls into the non-200 branch and shows
			// the address error.
			http.setInstanceFollowRedirects(false);
			// The 30-second limit covers only connecting; reading the response has no limit set
			// here.
			http.setConnectTimeout(1000 * 30);// 设置超时时间(单位:毫秒)
			http.connect();
			if (http.getResponseCode() == 200) {
				String result = ActionUtils.readData(http.getInputStream(),
						"UTF-8");
				// The body must be a JSON array whose first object has "status"; any parse error
				// lands in the catch below and is reported as an address error.
				JSONArray jsonArr = new JSONArray(result);
				JSONObject data = jsonArr.getJSONObject(0);
				if (data.getString("status").equals("SUCCESS")) {
					// 成功获取后台返回数据
					cookieval = http.getHeaderField("set-cookie");
				} else {
					// On failure the "data" field is itself JSON text that holds an object with
					// "msg".
					String msg = new JSONObject(data.getString("data"))
							.getString("msg");
					// When a colon appears after the first character, the text from the colon
					// onward is kept: "E01:bad password" becomes ":bad password" and is shown as
					// "登录失败:bad password".
					if (msg.indexOf(":") > 0) {
						msg = msg.substring(msg.indexOf(":"));
					}
					showErrorTip("登录失败" + msg);
					isloginsucc = false;
				}
			} else {
				isloginsucc = false;
				showErrorTip("系统连接异常.请检查系统地址是否正确!");
			}
		} catch (Exception e) {
			isloginsucc = false;
			// Matches when "Timeout" appears past the start of the exception text, such as
			// "java.net.SocketTimeoutException: ...", and shows the timeout message.
			if (e.toString().indexOf("Timeout") > 0) {
				showErrorTip("网络连接超时!");
			} else {
				showErrorTip("系统连接异常.请检查系统地址是否正确!");
			}
		}
		return isloginsucc;
	}

	protected void showErrorTip(final String errorInfo) {
		// The login thread calls this method, so the toast is posted to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast.makeText(LoginActivity.this, errorInfo,
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.TOP, 0, 100);
				toast.show();
			}
		});
	}

	public void exitApp() {
		LoginActivity.this.finish();
	}
}

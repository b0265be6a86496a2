/*
 * Hosts a server-side portal inside a WebView, building its start address from a saved server
 * address and attaching the session cookie held by LoginActivity before loading it. Pages call
 * native code through a JavaScript bridge to close the app, log out, open attachments, or upload
 * an edited document as a multipart post. The chrome client replaces script alert and confirm
 * boxes with native dialogs and updates a progress dialog. The page client opens that dialog at
 * each page start, and the chrome client closes it when progress reaches 100. getLoginURL must run
 * before logout or upload, because it assigns sharedPreferences and logoutURL.
 */
package com.callavel.yn.ydxtbgpt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.callavel.yn.ydxtbgpt.utils.Attachment;
import com.callavel.yn.ydxtbgpt.utils.CustomToast;
import com.callavel.yn.ydxtbgpt.utils.DialogFactory;
import com.callavel.yn.ydxtbgpt.utils.FormFile;
import com.callavel.yn.ydxtbgpt.utils.SocketHttpRequester;
import com.callavel.yn.ydxtbgpt.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PortalActivity extends Activity {
	
	/**
	 * The single WebView that the bridge, menu, back key and dialogs all act on.
	 */
	private WebView MainView;
	private CustomToast attaToast;
	//用于存放附件工具类的变量
	private Attachment attachment;
	/**
	 * Assigned only in getLoginURL during initView; editDoc reads the saved server address from it
	 * again.
	 */
	private SharedPreferences sharedPreferences;
	private final String F_URL = "url";//存储上次使用的URL
	private String sharedSetting = "callavel_ynoa";// share存储固定值
	/**
	 * Portal page address with a time query appended; stays empty when no server address is saved.
	 */
	private String loginURL = "";//存储本次安卓使用访问URL
	/**
	 * Built alongside loginURL and, like it, stays empty when no server address is saved.
	 */
	private String logoutURL = "";//注销页面URL
	//启动进度框
	private Dialog mDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.portal);
		initView();
	}


	/* * 加载视图控件 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initView(){
		attachment = new Attachment();
		attaToast = new CustomToast(this,"正在获取文件，请稍等...");//提示框初始化
		MainView = (WebView) this.findViewById(R.id.webViewMain);
		//WebView的事件
		MainView.setWebViewClient(new webViewClient());
		//WebView弹出
		MainView.setWebChromeClient(new webChromeClient());
		
		//提供JS交互接口
		MainView.addJavascriptInterface(new Object(){
			//关闭安卓
			public void closeApp(){
				exitApp();
			}
			//重新加载登陆
			public void reloadUser(){
				changeUserLgoin();
			}
			//网页错误处理
			public void reloadLoginPage(String error){
				// The error text is shown only when non-empty, but the login screen opens either
				// way.
				if( error != null && !error.equals("")){
					showErrorTip(error);
				}
				goLoginActivty();
			}
			//获取安卓版本
			public String getAndroidVersion(){
				return Build.VERSION.RELEASE;
			}
			//查看附件
			public void browseDocByView(String filetitle,String url){
				if(!url.equals("")){
					goAttacActivty(filetitle,url);
				}else{
					showErrorTip("查看文件地址不存在!");
				}
			}
			@SuppressLint("NewApi")
			//附件查看
			public void browseDoc(String fileid){
				if(fileid.isEmpty()){
					fileid = "";
				}
				if(!fileid.equals("")){
					// The toast is given a long duration while openAttachment runs and is stopped
					// right after it returns; the back key also stops it.
					attaToast.showToast(1000000);
					//查看附件
					attachment.openAttachment(fileid,PortalActivity.this);
					attaToast.stopToast();
				 }
			}

			//编辑附件
			public void editDoc(String fileid,String dbkey,String tablename,String relation,String rowid){
				// These values go to the server as form fields alongside the uploaded file.
				Map<String,String> params = new HashMap<String,String>();
				params.put("fileid", fileid);//文件ID
				params.put("dbkey", dbkey);//dbkey
				params.put("tablename",tablename);
				params.put("relation",relation);
				params.put("rowid",rowid);
				try{
					// The edited file is expected at external storage /Callavel/temp/<fileid>.doc.
					// isInsideDir rejects an id that resolves elsewhere, e.g. fileid "../x"
					// canonicalizes to /Callavel/x.doc, which is outside temp.
					File tempDir = new File(Environment.getExternalStorageDirectory(),"/Callavel/temp");
					File uploadFile = new File(Environment.getExternalStorageDirectory(),"/Callavel/temp/"+fileid+".doc");
					if(!isInsideDir(tempDir, uploadFile) || !uploadFile.exists()){
						showErrorTip("没有编辑文件不用提交!");
					}else{
						FormFile formfile = new FormFile("temp.doc",uploadFile,"upload","application/msword");
						String url = sharedPreferences.getString(F_URL, "");
						url = Utils.toBj(url);
						if(url.startsWith("http://")){
							url = url+"/JBIZ/docEditAction";
						}else{
							url = "http://"+url+"/JBIZ/docEditAction";
						}
						SocketHttpRequester.post(url, params, formfile);
						Toast.makeText(PortalActivity.this,"提交成功!", -100).show();
						// The local copy is removed after a post that did not throw, so a second
						// submit for the same id reports there is nothing to submit.
						try{
							uploadFile.delete();
						}catch (Exception e) {
						}
					}
				}catch (Exception e) {
					// Any exception from the path checks or the post ends here with the failure
					// toast.
					Toast.makeText(PortalActivity.this,"提交失败!", -100).show();
				}
			}
			public void showToast(String info){
				showErrorTip(info);
			}

		},"callavelYnApp");
		//WebView配置
		WebSettings settings = this.MainView.getSettings();
		// JavaScript is required for the portal pages and for the bridge above.
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setSupportZoom(true);
		//加载门户页面
		String url = getLoginURL();
		// With no saved address nothing is loaded and the service is not started.
		if(!url.equals("")){
			String sessionCookie = LoginActivity.cookieval;
			// createInstance must run before CookieSyncManager.getInstance(), which throws
			// otherwise.
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			if (sessionCookie != null) {
				cookieManager.setAcceptCookie(true);
				cookieManager.setCookie(url, sessionCookie );
				CookieSyncManager.getInstance().sync();
			}
			//网页加载
			MainView.loadUrl(url);
			Intent intent = new Intent();
			intent.setAction("com.callavel.yn.ydwqapp.action.MY_SERVICE");
			// Setting the package limits the service intent to this app.
			intent.setPackage(getPackageName());
			startService(intent);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0, 1 and 2 match the cases in onOptionsItemSelected.
		menu.add(0, 0, 0, R.string.portal_setting);
		menu.add(0, 1, 1, R.string.portal_refresh);
		menu.add(0, 2, 2, R.string.portal_exit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		//切换用户登录
		case 0:
			changeUserLgoin();
			break;
		case 1:
			MainView.reload();
			break;
		case 2:
			confirmExit();
			break;
		}
		return true;
	}

	//返回事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key is consumed; other keys return false so the system handles them.
		boolean b = false ;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			//先停止附件提示框
			try{
				attaToast.stopToast();
			}catch (Exception e) {
			}
			
			//获取当前页面URL
			String url = MainView.getUrl();
			try{
				//如果是门户页面或者登陆页面则退出程序
				if(( url.indexOf("index.html")>0 )|| (url.indexOf("login.html")>0) ||( url.indexOf("dvLogin.html")>0)){
					confirmExit();
				}else{//如果是其他页面 则返回到上一步操作页面
					MainView.goBack();
				}
			}catch (Exception e) {
				confirmExit();
			}
			b= true;
		}
		return b;
	}

	
	/************************************************************/
	/************************** 门户函数 ************************/
	/************************************************************/
	
	//获取门户页面
	private String getLoginURL(){
		sharedPreferences = getSharedPreferences(sharedSetting, Activity.MODE_PRIVATE);
		String url = sharedPreferences.getString(F_URL,"");
		if(!url.equals("") && !url.startsWith("http://")){
			url = "http://"+url;
		}
		url = Utils.toBj(url);
		
		if(!url.equals("")){
			//注销URl
			if(url.startsWith("http://")){
				logoutURL = url+"/JBIZ/logout?time="+System.currentTimeMillis();
				url = url+"/JBIZ/mobileUI/portal/index.html";
			}else{
				logoutURL = "http://"+url+"/JBIZ/logout?time="+System.currentTimeMillis();
				url = "http://"+url+"/JBIZ/mobileUI/portal/index.html";
			}
			loginURL = url+"?time="+System.currentTimeMillis();
			url = loginURL;
		}
		return url;
	}

	//判断文件是否位于指定目录内
	private static boolean isInsideDir(File dir, File file) throws IOException {
		// Canonical paths resolve ".." and symbolic links. The appended separator means a sibling
		// such as temp2 does not match, and the directory itself does not count as inside.
		String dirPath = dir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.startsWith(dirPath + File.separator);
	}

	//关闭页面
	public void exitApp(){
		finish();
	}

	//退出程序
	public void confirmExit(){						
		AlertDialog.Builder ad=new AlertDialog.Builder(this);  
		ad.setTitle("退出系统");  
		ad.setMessage("确认要退出系统吗？");  
		ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
		public void onClick(DialogInterface dialog, int i) {  
				//停止交互
				MainView.setVisibility(View.GONE);
				attachment.deleteFileDIR();
				MainView.loadUrl(logoutURL);
				try{
					Thread.sleep(500);
				}catch (InterruptedException e) {
					e.printStackTrace();
				}
				exitApp();
			}  
		});  
		ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int i) { 
				
			}  
		});  
		ad.show();  
	}
	
	//切换用户登录
	public void changeUserLgoin(){
		AlertDialog.Builder ad=new AlertDialog.Builder(this);  
		ad.setTitle("注销用户");  
		ad.setMessage("确认要注销当前用户吗？");  
		ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
		public void onClick(DialogInterface dialog, int i) {  
				// Unlike exit, there is no pause: the logout load is issued and LoginActivity
				// starts immediately.
				attachment.deleteFileDIR();
				MainView.setVisibility(View.GONE);
				MainView.loadUrl(logoutURL);
				goLoginActivty();
			}  
		});  
		ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int i) { 
				 
			}  
		});  
		ad.show();
	}
	
	//跳转到登陆页面
	public void goLoginActivty(){
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		// Finishing removes the portal from the back stack, so pressing back on the login screen
		// does not return here.
		finish();
	}
	
	//跳转到附件页面
	public void goAttacActivty(String title,String url){
		Intent intent = new Intent();
		intent.setClass(this, AttachmentActivity.class);
		intent.putExtra("docUrl", url);
		intent.putExtra("docTitle", title);
		// No finish here: the attachment screen stacks on top, and back returns to the portal.
		startActivity(intent);
	}
	
	//弹出提示框
	private void showRequestDialog() {
		try{
			// Any earlier dialog is dismissed first, so several page starts in a row, such as
			// redirects, leave only one on screen.
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
			//请求框
			mDialog = DialogFactory.creatWebViewDialog(this);
			mDialog.show();
		}catch (Exception e) {
		}
		
	}

	//设置提示框
	private void setDialogText(String text) {
		try{
			if (mDialog != null) {
				// DialogFactory.setDialogText takes no dialog argument; mDialog only guards that a
				// dialog is currently showing.
				DialogFactory.setDialogText(text);
			}
		}catch (Exception e) {
		}
	}
	
	//停止进度条
	private void stopRequestDialog() {
		try{
			if (mDialog != null) {
				mDialog.cancel();
				mDialog = null;
			}
		}catch (Exception e) {
		}
	}
	
	
	
	
	//WebView弹出框事件监听
		final class webChromeClient extends WebChromeClient {  
			public boolean onJsAlert(WebView view, String url, String message,  
					final JsResult result) {  
				new AlertDialog.Builder(PortalActivity.this)  
				.setTitle("提示")  
				.setMessage(message)  
				.setPositiveButton("确定",  new AlertDialog.OnClickListener(){  
					public void onClick(DialogInterface dialog, int which) {  
						// Both the OK button and cancelling release the waiting script, through
						// result.cancel().
						result.cancel(); 
					}  
				})  
				.setOnCancelListener(new DialogInterface.OnCancelListener(){  
					public void onCancel(DialogInterface dialog) {  
						result.cancel(); 
					}  
				})  
				.create().show();  
				return true;  
			}
			
			//JS确认框
			public boolean onJsConfirm(WebView view, String url, String message,  
					final JsResult result) {  
				AlertDialog.Builder ad=new AlertDialog.Builder(PortalActivity.this);  
				ad.setTitle("请选择");  
				ad.setMessage(message);  
				ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int i) {  
						result.confirm(); 
					}  
				});  
				ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
					public void onClick(DialogInterface dialog, int i) { 
						result.cancel();  
					}  
				});  
				ad.setOnCancelListener(new DialogInterface.OnCancelListener() {  
					public void onCancel(DialogInterface dialog) { 
						result.cancel();  
					}  
				});  
				ad.show();      
				return true;  
			} 
			
			//JS输入框，直接确认
			public boolean onJsPrompt(WebView view, String url, String message,  
					String defaultValue, JsPromptResult result) {  
				// Confirmed immediately without showing any input field.
				result.confirm();               
				return true;  
			}     
			
			public void onProgressChanged(WebView view, int progress) {
				// Progress from 0 to 100 is shown as text; at 100 the dialog is closed.
				setDialogText(Integer.toString(progress));
				if (progress == 100) {
					stopRequestDialog();
					}
			}

		} 	
	
	
	//页面链接处理事件
	class webViewClient extends WebViewClient{
		/*重写此方法实现邮件/电话/地图跳转*/
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load the address itself.
			boolean b= false;
			//查询是否为跳转到邮箱、电话或地图
			if(url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:") ){
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
				startActivity(intent);
				b= true;
			}else{
				// For a URL containing "history.back(" after its first character, the view steps
				// back; b stays false in this case.
				if(url.indexOf("history.back(") > 0){
					view.goBack();
				}
			}
			return b;
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			//页面无法连接时重新返回登陆界面
			if(errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT){			
				showErrorTip("页面无法连接，请检查登录信息是否正确");
				goLoginActivty();
			}
		}
		
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}
		
		
		
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Opened at each page start and closed by onProgressChanged when progress reaches 100.
			showRequestDialog();
			super.onPageStarted(view, url, favicon);
		}
		
		//https证书错误时取消加载
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Cancelling stops loading any page whose certificate fails validation.
			handler.cancel();
		}
		
	}
	
	//展示错误提示
		protected void showErrorTip(final String errorInfo) {
			// Posted to the UI thread so bridge methods, which WebView calls off the UI thread,
			// can use it; the -100 y offset lifts the centered toast.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(PortalActivity.this, errorInfo,
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, -100);
					toast.show();
				}
			});
		}
}

/*
 * Full-screen page that shows web content chosen by intent extras, with a title bar and a progress
 * bar. The title comes from a non-empty "title" extra, otherwise a default. Content is loaded from
 * "url", then "link", then HTML built from "data", taking the first extra that exists. Links open
 * in the same WebView, and the progress bar tracks loading.
 */
package com.bradelix.out.demo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradelix.out.util.ResourceIdByName;
import com.bradelix.utils.StringUtil;
import com.bradelix.utils.SystemOut;

public class WebViewActivity extends Activity implements OnClickListener {
	ProgressBar progressBar;
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// contentView() requests FEATURE_NO_TITLE, so it must run before setContentView; Android
		// rejects window features requested after content is set.
		setContentView(contentView());
		SystemOut.print("---web---setContentView");
		findViewsById();
		SystemOut.print("---web---findViewsById");
		initValue();
		SystemOut.print("---web---initValue");
		initListener();
		SystemOut.print("---web---initListener");
	}

	int backId;

	public int contentView() {
		SystemOut.print("---web---contentView");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		SystemOut.print("---web---requestWindowFeature");
		int mainId = ResourceIdByName.getResourseIdByName(getPackageName(), "layout", "cysavan_activity_webview");
		SystemOut.print("---web---mainId");
		return mainId;
	}

	/**
	 * Each view and the back button ID are looked up by resource name in the app's package, not
	 * through generated R fields.
	 */
	public void findViewsById() {
		progressBar = (ProgressBar) findViewById(ResourceIdByName.getResourseIdByName(getPackageName(), "id",
				"progressBar"));
		SystemOut.print("---web---progressBar");
		webView = (WebView) findViewById(ResourceIdByName.getResourseIdByName(getPackageName(), "id", "webview"));
		SystemOut.print("---web---webView");
		titleBar = (TextView) findViewById(ResourceIdByName.getResourseIdByName(getPackageName(), "id", "bar_txt"));
		backId=ResourceIdByName.getResourseIdByName(getPackageName(), "id", "back");
		SystemOut.print("---web---titleBar");
	}
	
	public void initListener(){
		findViewById(backId).setOnClickListener(this);
	}

	/**
	 * 标题处理
	 */
	private TextView titleBar;

	public void initValue() {
		// 隐藏电池信息
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Intent intent = getIntent();
		// Lets this WebView load file URLs as well as network ones.
		webView.getSettings().setAllowFileAccess(true);
		if (intent.hasExtra("title")) {
			
			String t=intent.getStringExtra("title");
			
			try {
				// A null or empty title falls back to the same default label as a missing extra.
				if(t==null||"".equals(t)){
					titleBar.setText("浏览器");
				}else {
					titleBar.setText(t);
				}
				
			} catch (Exception e) {
			}
			
			
		}else{
			titleBar.setText("浏览器");
		}

		// Only the first extra found is used; if there is no url, link or data, the WebView stays
		// empty.
		if (intent.hasExtra("url")) {
			String u = intent.getStringExtra("url");
			webView.loadUrl(u);

		} else if (intent.hasExtra("link")) {
			String l = intent.getStringExtra("link");
			webView.loadUrl(l);

		} else if (intent.hasExtra("data")) {
			String d = intent.getStringExtra("data");
			webView.loadDataWithBaseURL(null, StringUtil.getHtmlData(d),
					"text/html", "utf-8", null);
		}

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true after loading the URL ourselves keeps every clicked link inside
				// this WebView.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}

		});

		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// The bar is hidden both here at 100% and in onPageFinished, whichever comes
				// first.
				if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The back button in the layout acts like the system Back key and closes the activity.
		if(v.getId()==backId){
			onBackPressed();
		}
	}
}

/*
 * Shows a web page, typically one with video, whose URL and title come from start(). onCreate sets
 * up a toolbar whose back arrow goes back in the page history, then initWebView reads the extras,
 * places a thin progress bar inside the WebView, sets its options and installs the page and Chrome
 * clients before the URL loads. VideoChromeClient moves full-screen HTML5 video into the container
 * layout and hides the WebView until the video leaves full screen. The lifecycle methods pause and
 * resume WebView timers, reload the page on stop and destroy the WebView on destroy. Last,
 * onCreate applies the language saved in preferences.
 */
package com.zenvavia.aiwriter.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.smssdk.gui.R;

import com.zenvavia.aiwriter.AIWriteApplication;
import com.zenvavia.aiwriter.BaseToolbarActivity;
import com.zenvavia.aiwriter.widget.WebProgressView;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Locale;

public class VideoWebViewActivity extends BaseToolbarActivity {

	/**
	 * Application context, set in readIntentExtras and used to build the progress bar.
	 */
	private Context appContext;
	private WebView webView;
	private WebProgressView progressBar;
	private String url;
	private String title;
	private RelativeLayout container;
	/**
	 * Held so the same client that receives progress also tracks the full-screen video view.
	 */
	private VideoChromeClient chromeClient;

	/**
	 * Adds 0.5 before truncating to round to the nearest pixel: 4 dp at density 2.75 gives 11.5,
	 * which truncates to 11.
	 */
	private int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Puts url and title under the keys that readIntentExtras reads back.
	 */
	public static void start(Context context, String url, String title) {
		Intent intent = new Intent(context, VideoWebViewActivity.class);
		intent.putExtra("url_key", url);
		intent.putExtra("title_key", title);
		context.startActivity(intent);
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		url = intent.getStringExtra("url_key");
		title = intent.getStringExtra("title_key");
		appContext = getApplicationContext();
	}

	private void initWebView() {
		// Must run first: title, url and appContext are all set here.
		readIntentExtras();
		((TextView) findViewById(R.id.tv_title)).setText(title);

		// With no URL, the progress bar and both clients are not created; only the title is set.
		if (TextUtils.isEmpty(url)) {
			return;
		}

		progressBar = new WebProgressView(appContext);
		// The progress bar is a 4 dp tall child of the WebView, drawn across the top of the page.
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(appContext, 4)));
		int progressColor = getResources().getColor(com.zenvavia.aiwriter.R.color.color_00bad2);
		progressBar.setColor(progressColor);
		// Starts at 10 so the bar shows before the first progress callback.
		progressBar.setProgress(10);
		webView.addView(progressBar);

		WebSettings webSetting = webView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setAllowFileAccess(true);
		webSetting.setLoadWithOverviewMode(true);
		webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSetting.setUseWideViewPort(true);
		webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// The later call wins, so the cache mode in effect is LOAD_DEFAULT.
		webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);

		chromeClient = new VideoChromeClient();
		webView.setWebChromeClient(chromeClient);
		// Handles certificate errors, logs requests and keeps every link inside this WebView.
		webView.setWebViewClient(new WebViewClient() {

			// 此处是对https网站证书异常时能正常访问网页的处理
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				Log.e("TTT", "onReceivedSslError");
				// Only these four error kinds can be accepted; any other SSL error is never passed
				// to proceed().
				if (error.getPrimaryError() == SslError.SSL_UNTRUSTED //证书不受信任
						|| error.getPrimaryError() == SslError.SSL_DATE_INVALID //证书日期无效
						|| error.getPrimaryError() == SslError.SSL_INVALID //SSL证书无效
						|| error.getPrimaryError() == SslError.SSL_EXPIRED) { //SSL证书已过期
					// The page continues only when the server certificate matches the fingerprint
					// below; otherwise this method neither proceeds nor cancels.
					if (verifyCertificate(error.getCertificate())) {
						handler.proceed();
					}
				}
			}

			// 比对证书的SHA-256指纹
			private boolean verifyCertificate(SslCertificate certificate) {
				byte[] myCert = new byte[] {(byte) 0x8c, (byte) 0xb9, (byte) 0x4f, (byte) 0x02, (byte) 0xdd, (byte) 0xae, (byte) 0x4a, (byte) 0x4d, (byte) 0x5f,
						(byte) 0x02, (byte) 0x80, (byte) 0x79, (byte) 0x0f, (byte) 0xe6, (byte) 0xa9, (byte) 0xa7, (byte) 0xda, (byte) 0x96, (byte) 0x47, (byte) 0xd6,
						(byte) 0x4c, (byte) 0x7d, (byte) 0xe6, (byte) 0x46, (byte) 0xf5, (byte) 0x5f, (byte) 0x42, (byte) 0x0e, (byte) 0x6b, (byte) 0x09, (byte) 0x54,
						(byte) 0xb5};

				// The certificate's encoded bytes are read back from its saved-state Bundle under
				// the "x509-certificate" key; a missing entry means no match.
				Bundle bundle = SslCertificate.saveState(certificate);
				byte[] bytes = bundle.getByteArray("x509-certificate");
				if (bytes == null) {
					return false;
				}

				try {
					boolean isEqual;
					Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
					// The SHA-256 digest of the DER-encoded certificate is 32 bytes, the same
					// length as myCert, and Arrays.equals compares it byte by byte.
					byte[] aaa = MessageDigest.getInstance("SHA-256").digest(ca.getEncoded());
					isEqual = Arrays.equals(aaa, myCert);
					return isEqual;
				} catch (Exception e) {
					// Any parsing or digest failure counts as no match.
					return false;
				}
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				// Both overloads only log the URL and hand the request to the default behaviour.
				Log.e("TTT", "shouldInterceptRequest 1 request url is " + request.getUrl().toString());
				return super.shouldInterceptRequest(view, request);
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				Log.e("TTT", "shouldInterceptRequest 0 url is " + url);
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning true after loadUrl opens each clicked link in this WebView instead of
				// an external browser.
				view.loadUrl(url);

				return true;
			}

		});
	}

	@Override
	public void onBackPressed() {
		// Back first walks the page history and leaves the screen only when no earlier page is
		// left.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Landscape switches the window to full screen, portrait switches it back; other
		// orientation values change nothing.
		switch (newConfig.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE://Configuration.ORIENTATION_LANDSCAPE值为2,是横屏
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				break;
			case Configuration.ORIENTATION_PORTRAIT://Configuration.ORIENTATION_PORTRAIT值为1,是竖屏
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
				break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//必须写在 setContentView上面
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(com.zenvavia.aiwriter.R.layout.activity_video_webview);

		// The toolbar back arrow goes through onBackPressed, so it also steps back through page
		// history first.
		Toolbar toolbar = findViewById(com.zenvavia.aiwriter.R.id.toolbar1);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle("");
			toolbar.setNavigationIcon(com.zenvavia.aiwriter.R.drawable.toolbar_back);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}

		container = findViewById(com.zenvavia.aiwriter.R.id.mRelativeLayout);
		webView = findViewById(com.zenvavia.aiwriter.R.id.h5_video_webview);
		// initWebView must finish before loadUrl so the clients and settings apply to the first
		// load.
		initWebView();
		webView.loadUrl(url);
		//设置语言
		SharedPreferences preferences = getSharedPreferences("app_language", MODE_PRIVATE);
		String currentLanguageType = preferences.getString("lauType", Locale.getDefault().getLanguage());
		Resources res = getResources();
		Configuration conf = res.getConfiguration();
		// Applies the saved language, or the system language when none is saved, to this
		// activity's resources.
		conf.locale = new Locale(currentLanguageType, "");
		res.updateConfiguration(conf, res.getDisplayMetrics());
		AIWriteApplication.Companion.getInstance().applyLanguage();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Each time the screen stops, the page reloads, so on return the page starts over.
		webView.reload();
	}

	@Override
	public void onDestroy() {
		// The WebView is destroyed before super.onDestroy, and the field is cleared.
		webView.destroy();
		webView = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		// pauseTimers pauses JavaScript timers for all WebViews in the process; onResume resumes
		// them.
		webView.onPause();
		webView.pauseTimers();
		super.onPause();
	}

	@Override
	public void onResume() {
		webView.onResume();
		webView.resumeTimers();
		super.onResume();
	}

	/**
	 * Keeps at most one full-screen view: customView is non-null while a video is shown in
	 * container.
	 */
	private class VideoChromeClient extends WebChromeClient {
		private View customView;
		private CustomViewCallback customViewCallback;

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// At 100 the bar is hidden; nothing makes it visible again, so later page loads show
			// no progress.
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setProgress(newProgress);
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);

			// A second full-screen request while one is shown is refused by telling its callback
			// the view is already hidden.
			if (customView != null) {
				callback.onCustomViewHidden();
				return;
			}
			customView = view;
			container.addView(customView);
			container.setVisibility(View.VISIBLE);
			customViewCallback = callback;
			VideoWebViewActivity.this.webView.setVisibility(View.INVISIBLE);
			container.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		}

		@Override
		public void onHideCustomView() {
			// The WebView is shown again even when no custom view is held.
			VideoWebViewActivity.this.webView.setVisibility(View.VISIBLE);
			if (customView == null) {
				return;
			}
			customView.setVisibility(View.GONE);
			container.removeAllViews();
			container.setVisibility(View.GONE);
			customViewCallback.onCustomViewHidden();
			customView = null;
			container.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			super.onHideCustomView();
		}
	}

}

package com.pridatra.ibus.view.webview;

import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.pridatra.ibus.BaseActivity;
import com.pridatra.ibus.R;

/**
 * 网页显示：加载 extra "webViewPath"，标题取 extra "title"（可无）
 */
public class WebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		String title = getIntent().getStringExtra("title");
		if (title != null)
			setMyTitle(title);
		WebView webView = (WebView) findViewById(R.id.webview_activity_song);
		// BaseActivity adds the content with wrap_content height; the page takes the whole area.
		webView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this screen rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		String path = getIntent().getStringExtra("webViewPath");
		if (path != null)
			webView.loadUrl(path);
	}
}

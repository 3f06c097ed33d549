package com.mirito.xiangtian.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirito.xiangtian.R;
import com.mirito.xiangtian.ui.base.BaseActivity;

/**
 * Shows the page of the intent's data URL, titled with the page's own title. A subclass that
 * returns an edit intent gets an edit button; the edit screen's result goes straight back to
 * whoever opened this page.
 */
public class WebViewActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		WebView webView = (WebView) findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link clicks inside this WebView instead of handing them to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Goes to BaseActivity.setTitle, which writes the title bar.
				setTitle(title);
			}
		});
		// The intent must carry data; without it getData() is null and this throws.
		webView.loadUrl(getIntent().getData().toString());
		final Intent editIntent = getEditIntent();
		if (editIntent != null) {
			View btnEdit = findViewById(R.id.web_view_btn_edit);
			btnEdit.setVisibility(View.VISIBLE);
			btnEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// FORWARD_RESULT passes this page's result request on to the edit screen, so
					// the edit result reaches the opener. finish removes this page from the back
					// stack.
					startActivity(editIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
					finish();
				}
			});
		}
	}

	/**
	 * Return a non-null intent to show the edit button; null keeps it hidden.
	 */
	protected Intent getEditIntent() {
		return null;
	}
}

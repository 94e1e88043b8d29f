package com.talrevex.common;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * A dialog holding a WebView on the url, with a loading text until the page has loaded and a
 * close button. A non-modal one lets touches outside its window through to the game.
 */
public class WebViewDialog extends Dialog {
	public String mLoadingText;
	public Drawable mCloseDrawable;
	private String mUrl;
	private boolean mModal;

	public WebViewDialog(Activity act, String url, boolean modal) {
		super(act, android.R.style.Theme_Translucent_NoTitleBar);
		mUrl = url;
		mModal = modal;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The content is built on the first show, after the proxy has set the text and image.
		FrameLayout frame = new FrameLayout(getContext());
		final TextView loadingView = new TextView(getContext());
		loadingView.setText(mLoadingText);
		WebView webView = new WebView(getContext());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				loadingView.setVisibility(View.GONE);
			}
		});
		ImageButton closeButton = new ImageButton(getContext());
		closeButton.setImageDrawable(mCloseDrawable);
		closeButton.setBackgroundColor(Color.TRANSPARENT);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		frame.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frame.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		frame.addView(closeButton, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		setContentView(frame);

		if (!mModal) {
			getWindow().setFlags(LayoutParams.FLAG_NOT_TOUCH_MODAL, LayoutParams.FLAG_NOT_TOUCH_MODAL);
		}
		webView.loadUrl(mUrl);
	}

	public void setBounds(int left, int top, int width, int height) {
		// A width or height of 0 (the game has set no bounds yet) means the whole screen.
		LayoutParams params = getWindow().getAttributes();
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = left;
		params.y = top;
		params.width = width > 0 ? width : LayoutParams.MATCH_PARENT;
		params.height = height > 0 ? height : LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
	}
}

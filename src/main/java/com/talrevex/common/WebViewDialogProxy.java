/*
 * Lets native code show, hide and position a web page dialog, and open a URL in the system
 * browser. Bounds are stored in the proxy so each new dialog starts with the last values, and all
 * dialog work is posted to the Handler's thread.
 */
package com.talrevex.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;

public class WebViewDialogProxy {
	private Activity mActivity; 
	private String mLoadingText;
	private Drawable mCloseImage;
	private Handler mHandler = new Handler();
	private WebViewDialog mWebDialog;
	private int frameLeft = 0;
	private int frameTop = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	
	public WebViewDialogProxy(Activity act, String loadingText, Drawable closeImage)
	{
		mActivity = act;
		mLoadingText = loadingText;
		mCloseImage = closeImage;
		
		JNIInit();
	}
	
	public void show(final String url, final boolean isModal)
	{
		mHandler.post(new Runnable() {
		    @Override
		    public void run() {
		    	// Only one dialog exists at a time; an earlier one is dismissed before its
		    	// replacement.
		    	if (mWebDialog != null) {
		    		mWebDialog.dismiss();
		    	}
		    	mWebDialog = new WebViewDialog(mActivity, url, isModal);
		    	mWebDialog.mLoadingText = mLoadingText;
		    	mWebDialog.mCloseDrawable = mCloseImage;
		    	mWebDialog.setBounds(frameLeft, frameTop, frameWidth, frameHeight);
		    	mWebDialog.show();
		    }
		});
	}
	
	public void hide()
	{
		mHandler.post(new Runnable() {
		    @Override
		    public void run() {
		    	if (mWebDialog != null) {
			    	mWebDialog.dismiss();
			    	mWebDialog = null;
		    	}
		    }
		});
	}
	
	public void setBounds(int x, int y, int width, int height)
	{
		frameLeft = x;
		frameTop = y;
		frameWidth = width;
		frameHeight = height;
		if (mWebDialog != null) {
			mHandler.post(new Runnable() {
			    @Override
			    public void run() {
			    	// Checked again because a hide posted before this runnable may already have
			    	// cleared the dialog.
			    	if (mWebDialog != null) {
			    		mWebDialog.setBounds(frameLeft, frameTop, frameWidth, frameHeight);
			    	}
			    }
			});
		}
	}
	
	public void openInBrowser(String url)
	{
		// Runs on the caller's thread, not posted, and hands the URL to whatever activity handles
		// ACTION_VIEW.
		Uri uri = Uri.parse( url );
		Intent intent = new Intent( Intent.ACTION_VIEW, uri );
		mActivity.startActivity( intent );
	}
	
	private native void JNIInit();
}

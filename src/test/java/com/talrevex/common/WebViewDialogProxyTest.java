/*
 * Tests the web view dialog proxy. show opens a WebViewDialog whose content frame holds the
 * WebView, a loading label and a close button, in that order, and keeps that frame for the checks.
 * A non-modal dialog lets outside touches pass through and can be placed with setBounds. A modal
 * one fills the screen. Each proxy call is followed by idling the main looper so its queued work
 * has run before anything is checked.
 */
package com.talrevex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import com.talrevex.spacecc.GameActivity;
import com.talrevex.spacecc.R;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebViewDialogProxyTest {
	/**
	 * JUnit creates one test-class instance per test, so each test gets its own activity.
	 */
	GameActivity act = Robolectric.buildActivity(GameActivity.class).setup().get();
	WebViewDialogProxy proxy;
	ViewGroup frame;

	WebViewDialog show(String url, boolean modal) throws Exception {
		Field f = GameActivity.class.getDeclaredField("mWebViewDialogProxy");
		f.setAccessible(true);
		proxy = (WebViewDialogProxy) f.get(act);
		proxy.show(url, modal);
		shadowOf(Looper.getMainLooper()).idle();
		WebViewDialog d = (WebViewDialog) ShadowDialog.getLatestDialog();
		// Child 0 of android.R.id.content is the dialog's frame. The checks below rely on the
		// order of its children.
		frame = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		return d;
	}

	@Test
	public void showMoveHideAndBrowse() throws Exception {
		WebViewDialog d = show("http://localhost/news", false);
		assertTrue(d.isShowing());
		assertEquals("http://localhost/news", shadowOf((WebView) frame.getChildAt(0)).getLastLoadedUrl());
		TextView loading = (TextView) frame.getChildAt(1);
		assertEquals(act.getString(R.string.webview_loading), loading.getText().toString());
		assertEquals(View.VISIBLE, loading.getVisibility());
		assertNotNull(d.mCloseDrawable);
		assertSame(d.mCloseDrawable, ((ImageButton) frame.getChildAt(2)).getDrawable());
		assertTrue((d.getWindow().getAttributes().flags & LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);

		// setBounds(x, y, width, height) goes into the window layout params with TOP|LEFT gravity,
		// so x and y count from the top-left corner.
		proxy.setBounds(10, 20, 300, 400);
		shadowOf(Looper.getMainLooper()).idle();
		LayoutParams p = d.getWindow().getAttributes();
		assertArrayEquals(new int[] {10, 20, 300, 400, Gravity.TOP | Gravity.LEFT}, new int[] {p.x, p.y, p.width, p.height, p.gravity});

		proxy.hide();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());

		// Opening in the browser starts an ACTION_VIEW intent for the URL, after the dialog is
		// already hidden.
		proxy.openInBrowser("http://localhost/shop");
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://localhost/shop", i.getDataString());
	}

	@Test
	public void modalWholeScreenLoadedAndClosed() throws Exception {
		WebViewDialog d = show("http://localhost/help", true);
		LayoutParams p = d.getWindow().getAttributes();
		assertEquals(0, p.flags & LayoutParams.FLAG_NOT_TOUCH_MODAL);
		assertEquals(LayoutParams.MATCH_PARENT, p.width);
		assertEquals(LayoutParams.MATCH_PARENT, p.height);
		WebView web = (WebView) frame.getChildAt(0);
		// Finishing the page load sets the loading label to GONE, and clicking the close button
		// dismisses the dialog.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://localhost/help");
		assertEquals(View.GONE, frame.getChildAt(1).getVisibility());
		frame.getChildAt(2).performClick();
		assertFalse(d.isShowing());
	}
}

/*
 * Tests the in-app purchase proxy against an IabHelper whose store each test fills through static
 * helpers, with native callbacks recorded as strings by a shadow. A purchase opens a screen for
 * result. The test answers it through the activity's shadow with an Intent shaped like the store's
 * reply. The receipts passed to complete and restore are built by receipt(), which fixes their
 * exact text.
 */
package com.talrevex.common;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.vending.billing.IabHelper;
import com.talrevex.spacecc.GameActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = IAPManagerProxyTest.ShadowIAP.class)
public class IAPManagerProxyTest {
	@Implements(IAPManagerProxy.class)
	public static class ShadowIAP {
		static List<String> calls = new ArrayList<>();
		@Implementation protected void JNIonProductDataUpdate(String s, String t, String p, String d) { calls.add("product " + s + " " + t + " " + p + " " + d); }
		@Implementation protected void JNIonTransactionBegin(String s) { calls.add("begin " + s); }
		@Implementation protected void JNIonTransactionCancel(String s) { calls.add("cancel " + s); }
		@Implementation protected void JNIonTransactionComplete(String s, String r) { calls.add("complete " + s + " " + r); }
		@Implementation protected void JNIonTransactionFail(String s) { calls.add("fail " + s); }
		@Implementation protected void JNIonTransactionRestore(String s, String r) { calls.add("restore " + s + " " + r); }
	}

	GameActivity act;
	IAPManagerProxy iap;
	List<String> calls = ShadowIAP.calls;

	@Before
	public void setUp() throws Exception {
		calls.clear();
		IabHelper.clearStore();
		IabHelper.addProduct("gem", "Gems", "$1", "Shiny");
		IabHelper.addProduct("pro", "Pro", "$5", "All");
		act = Robolectric.buildActivity(GameActivity.class).setup().get();
		Field f = GameActivity.class.getDeclaredField("mIAPManager");
		f.setAccessible(true);
		iap = (IAPManagerProxy) f.get(act);
	}

	/**
	 * This is the minimal purchase data, holding only productId.
	 */
	static String json(String sku) { return "{\"productId\":\"" + sku + "\"}"; }

	/**
	 * For "gem" and signature "sig gem", data is the base64 of {"productId":"gem"} and signature
	 * is the base64 of "sig gem", laid out on separate lines. Receipts are compared as whole
	 * strings, so the layout must match byte for byte.
	 */
	static String receipt(String sku, String sig) {
		Base64.Encoder b = Base64.getEncoder();
		return "{\n\"data\":\"" + b.encodeToString(json(sku).getBytes()) + "\",\n\"signature\":\"" + b.encodeToString(sig.getBytes()) + "\"\n}";
	}

	static Intent store(int response, String sku) {
		Intent i = new Intent().putExtra("RESPONSE_CODE", response);
		// A null sku leaves out the purchase data and the signature, as a store reply without a
		// purchase would.
		return sku == null ? i : i.putExtra("INAPP_PURCHASE_DATA", json(sku)).putExtra("INAPP_DATA_SIGNATURE", "sig " + sku);
	}

	// the purchase screen answers through GameActivity.onActivityResult
	void answer(int resultCode, Intent data) {
		Intent screen = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(IabHelper.ACTION_PURCHASE, screen.getAction());
		shadowOf(act).receiveResult(screen, resultCode, data);
	}

	/**
	 * Before init, updateProductData, purchase and queryInventory start no screen and record no
	 * call. After init, only products the store lists are reported, so "coin" is skipped.
	 */
	@Test
	public void productDataAfterInitOnly() throws Exception {
		IabHelper.addPurchase(json("pro"), "sig pro");
		iap.updateProductData(new String[] { "gem" });
		iap.purchase("gem", true);
		iap.queryInventory();
		assertNull(shadowOf(act).getNextStartedActivityForResult());
		assertEquals(List.of(), calls);
		iap.init();
		iap.updateProductData(new String[] { "gem", "coin" });
		assertEquals(List.of("product gem Gems $1 Shiny"), calls);
	}

	/**
	 * Trace: the non-consumable "pro" and the consumable "gem" both begin and complete.
	 * queryInventory then restores only "pro", because "gem" was consumed. Each receipt's
	 * signature comes from the INAPP_DATA_SIGNATURE extra.
	 */
	@Test
	public void purchaseCompletesConsumesAndRestores() {
		iap.init();
		iap.purchase("pro", false);
		answer(RESULT_OK, store(0, "pro"));
		iap.purchase("gem", true);
		answer(RESULT_OK, store(0, "gem"));
		iap.queryInventory();
		assertEquals(List.of("begin pro", "complete pro " + receipt("pro", "sig pro"), "begin gem",
				"complete gem " + receipt("gem", "sig gem"), "restore pro " + receipt("pro", "sig pro")), calls);
	}

	/**
	 * A cancel records "cancel gem". Response code 6 records "fail gem", and so does code 0
	 * without purchase data.
	 */
	@Test
	public void cancelAndFailedAnswers() {
		iap.init();
		iap.purchase("gem", true);
		answer(RESULT_CANCELED, null);
		iap.purchase("gem", true);
		answer(RESULT_OK, store(6, null));
		iap.purchase("gem", true);
		answer(RESULT_OK, store(0, null));
		// Request code 5 is not the helper's, so it returns false and records nothing. The later
		// queryInventory finds nothing owned and adds nothing.
		assertFalse(iap.mHelper.handleActivityResult(5, RESULT_OK, store(0, "gem")));
		iap.queryInventory();
		// a product the store doesn't list: no screen, no begin
		iap.purchase("no_such_sku", false);
		assertNull(shadowOf(act).getNextStartedActivityForResult());
		assertEquals(List.of("begin gem", "cancel gem", "begin gem", "fail gem", "begin gem", "fail gem",
				"fail no_such_sku"), calls);
	}

	/**
	 * Both products are already owned, so response 7 fails each purchase. queryInventory then
	 * restores only "pro" with its old signature "old", because the earlier "gem" has been
	 * consumed.
	 */
	@Test
	public void alreadyOwnedFailsAndConsumesTheEarlierConsumable() throws Exception {
		IabHelper.addPurchase(json("gem"), "old");
		IabHelper.addPurchase(json("pro"), "old");
		iap.init();
		iap.purchase("gem", true);
		answer(RESULT_OK, store(7, null));
		iap.purchase("pro", false);
		answer(RESULT_OK, store(7, null));
		iap.queryInventory();
		assertEquals(List.of("begin gem", "fail gem", "begin pro", "fail pro", "restore pro " + receipt("pro", "old")), calls);
	}

	/**
	 * After deinit, the pending purchase's answer records nothing, and the old helper returns
	 * false even for request code 10001.
	 */
	@Test
	public void deinitDisposes() {
		iap.init();
		iap.purchase("gem", true);
		IabHelper helper = iap.mHelper;
		iap.deinit();
		answer(RESULT_OK, store(0, "gem"));
		assertFalse(helper.handleActivityResult(10001, RESULT_OK, store(0, "gem")));
		assertEquals(List.of("begin gem"), calls);
	}
}

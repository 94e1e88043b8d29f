package com.talrevex.common;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.AccessToken;
import com.talrevex.spacecc.GameActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FBFriendFetcherProxyTest.ShadowFB.class)
public class FBFriendFetcherProxyTest {
	@Implements(FBFriendFetcherProxy.class)
	public static class ShadowFB {
		/**
		 * The list is static so the test and the shadow share it, and it outlives each test, which
		 * is why setUp clears it.
		 */
		static List<String> calls = new ArrayList<>();
		@Implementation protected void JNIonLogin(String t) { calls.add("login " + t); }
		@Implementation protected void JNIonLogout() { calls.add("logout"); }
		@Implementation protected void JNIonMeUpdate(String i, String n, String p, String b) { calls.add("me " + i + " " + n + " " + p + " " + b); }
		/**
		 * Arrays.toString prints a null array as "null", so a failed friends fetch is recorded as
		 * "friends nullnullnullnull".
		 */
		@Implementation protected void JNIonFriendsUpdate(String[] i, String[] n, String[] p, String[] b) {
			calls.add("friends " + Arrays.toString(i) + Arrays.toString(n) + Arrays.toString(p) + Arrays.toString(b)); }
		@Implementation protected void JNIonStoryPosted(boolean ok) { calls.add("story " + ok); }
		@Implementation protected void JNIonRequestSent(String[] ids) { calls.add("request " + Arrays.toString(ids)); }
	}

	/**
	 * The graph is keyed by request path: "me" and "me/friends" answer the profile queries, "12"
	 * and "34" are request objects, and "12_100" and "34_100" are the entries the incoming-request
	 * test expects to be deleted. Friend 8 has no picture or birthday, so the friends update
	 * reports null in those places.
	 */
	static final String GRAPH = "{\"me\":{\"id\":\"100\",\"name\":\"Ann\",\"picture\":{\"data\":{\"url\":\"p/a\"}},\"birthday\":\"01/02\"},"
			+ "\"me/friends\":{\"data\":[{\"id\":\"7\",\"name\":\"Bo\",\"picture\":{\"data\":{\"url\":\"p/b\"}},\"birthday\":\"03/04\"},{\"id\":\"8\",\"name\":\"Cy\"}]},"
			+ "\"12\":{\"id\":\"12\",\"message\":\"hi\"},\"34\":{\"id\":\"34\",\"message\":\"yo\"},\"12_100\":{},\"34_100\":{}}";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	StandInServer server;
	GameActivity act;
	FBFriendFetcherProxy fb;
	/**
	 * This aliases the shadow's static list so the tests can read it by a short name.
	 */
	List<String> calls = ShadowFB.calls;

	@Before
	public void setUp() throws Exception {
		File graph = tmp.newFile("graph.json");
		Files.writeString(graph.toPath(), GRAPH);
		// The server answers from graph.json, and its other argument is a fresh temporary folder.
		server = StandInServer.start(tmp.newFolder("ftp"), graph);
		System.setProperty("facebook.graph.url", server.url());
		// The list is cleared before the activity is built, so any callback made during start-up
		// counts toward this test's list.
		calls.clear();
		act = Robolectric.buildActivity(GameActivity.class).setup().get();
		fb = act.mFBFriendFetcher;
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("facebook.graph.url");
	}

	// a screen started for result answers through GameActivity.onActivityResult
	void answer(String action, int resultCode, Intent data) {
		// Idling the main looper first runs any posted work, so the start-for-result has happened
		// by now. Checking the action confirms the proxy opened the expected screen before the
		// result is fed back.
		shadowOf(Looper.getMainLooper()).idle();
		Intent screen = shadowOf(act).getNextStartedActivityForResult().intent;
		assertEquals(action, screen.getAction());
		shadowOf(act).receiveResult(screen, resultCode, data);
	}

	void login() {
		fb.login();
		// A successful login result carries the token under "access_token", which the shadow
		// records as "login tok".
		answer("com.facebook.LOGIN", RESULT_OK, new Intent().putExtra("access_token", "tok"));
	}

	/**
	 * This returns the HTTP status for a graph path: 200 while the server still holds the entry,
	 * 404 once it has been deleted.
	 */
	int status(String path) throws Exception {
		return ((HttpURLConnection) new URL(server.url() + "/" + path).openConnection()).getResponseCode();
	}

	/**
	 * Trace: login records "login tok". A second login while a token is held starts no screen. A
	 * fresh activity's cached login records "login tok" again. Of the two logouts only the first
	 * is recorded, and after it the cached login records nothing.
	 */
	@Test
	public void loginIsKeptAcrossStartsUntilLogout() {
		login();
		fb.login();
		assertNull(shadowOf(act).getNextStartedActivityForResult());
		// Building a new activity models a restart; its proxy picks up the token kept from the
		// first login.
		fb = Robolectric.buildActivity(GameActivity.class).setup().get().mFBFriendFetcher;
		fb.loginWithCachedToken();
		fb.logout();
		fb.logout();
		fb.loginWithCachedToken();
		assertNull(AccessToken.getCurrentAccessToken());
		assertEquals(List.of("login tok", "login tok", "logout"), calls);
	}

	/**
	 * Of three login results, the cancel records "login " with an empty token while no access
	 * token is set. A result carrying "error" and one carrying no token each record a logout.
	 */
	@Test
	public void loginCancelAndErrors() {
		fb.login();
		answer("com.facebook.LOGIN", RESULT_CANCELED, null);
		assertNull(AccessToken.getCurrentAccessToken());
		fb.login();
		answer("com.facebook.LOGIN", RESULT_OK, new Intent().putExtra("error", "denied"));
		fb.login();
		answer("com.facebook.LOGIN", RESULT_OK, new Intent());
		assertNull(AccessToken.getCurrentAccessToken());
		assertEquals(List.of("login ", "logout", "logout"), calls);
	}

	/**
	 * Before login, updateMe records nothing. Once the graph URL points at the missing "/gone"
	 * path, both updates report all-null values.
	 */
	@Test
	public void updateMeAndFriendsFromTheServer() {
		fb.updateMe();
		login();
		fb.updateMe();
		fb.updateFriendList();
		System.setProperty("facebook.graph.url", server.url() + "/gone");
		fb.updateMe();
		fb.updateFriendList();
		// The friends arrays are parallel by index, so friend 8's missing picture and birthday
		// show up as null in the second slot.
		assertEquals(List.of("login tok", "me 100 Ann p/a 01/02", "friends [7, 8][Bo, Cy][p/b, null][03/04, null]",
				"me null null null null", "friends nullnullnullnull"), calls);
	}

	/**
	 * An invite answered OK with no ids records "request null". A share answered OK records "story
	 * true", and a share whose result carries "error" records "story false".
	 */
	@Test
	public void sendRequestAndPublishStory() {
		login();
		fb.sendRequest("hi", "d", null, false);
		answer("com.facebook.APP_INVITE", RESULT_OK, new Intent());
		fb.publishStory("http://l", "http://p", "n", "c", "d", null, true);
		answer("com.facebook.SHARE", RESULT_OK, new Intent());
		fb.publishStory("http://l", "http://p", "n", "c", "d", null, true);
		answer("com.facebook.SHARE", RESULT_OK, new Intent().putExtra("error", "failed"));
		assertEquals(List.of("login tok", "request null", "story true", "story false"), calls);
	}

	@Test
	public void incomingRequestsAreDeletedOnceMeIsKnown() throws Exception {
		login();
		// In the link, "%2034" decodes to " 34", so the id must be trimmed before use, and "a.b"
		// must never be requested.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("app://r?request_ids=12,%2034,a.b"));
		fb = Robolectric.buildActivity(GameActivity.class, link).setup().get().mFBFriendFetcher;
		// Start-up alone has not deleted the entry yet, because the user's id is not known until
		// updateMe runs.
		assertEquals(200, status("12_100"));
		fb.updateMe();
		fb.handleIncomingURL();
		// Each delete path joins the request id and the user's id with "_", so 12 and 100 give
		// "12_100". The request object "12" itself stays in place.
		assertEquals(404, status("12_100"));
		assertEquals(404, status("34_100"));
		assertEquals(200, status("12"));
		assertTrue(server.log.contains("GET /34 {access_token=tok} 200"));
		assertFalse(server.log.toString().contains("/a.b"));
	}
}

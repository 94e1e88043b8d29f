/*
 * Tests the HTTP request proxy against a JDK HttpServer bound to a loopback port, with the native
 * callbacks recorded as strings. The server takes the content type from the path. It answers
 * "image" paths with a 3x2 PNG and echoes method, query, request Content-Type and body for any
 * other path. Each assertion therefore shows both how the proxy encoded the request and how it
 * classified the answer. send clears the list, issues request "r", and polls until that request's
 * state callback arrives.
 */
package com.talrevex.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import com.talrevex.spacecc.GameActivity;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.*;
import java.util.*;
import javax.imageio.ImageIO;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HTTPRequestProxyTest.Natives.class)
public class HTTPRequestProxyTest {
	@Implements(HTTPRequestProxy.class)
	public static class Natives {
		/**
		 * The list is static so the shadow and the test share it; send clears it before each
		 * request.
		 */
		static List<String> calls = new ArrayList<>();
		@Implementation protected void JNIonFileDownloadedPercentage(String id, int p) { calls.add("pct " + p); }
		@Implementation protected void JNIonReceiveImageData(String id, Bitmap b) { calls.add("image " + b.getWidth() + "x" + b.getHeight()); }
		@Implementation protected void JNIonReceiveTextData(String id, String s) { calls.add("text " + s); }
		/**
		 * Only the first n bytes of the array are valid, so only that prefix is decoded.
		 */
		@Implementation protected void JNIonReceiveBinaryData(String id, byte[] b, int n) { calls.add("bytes " + new String(b, 0, n)); }
		/**
		 * The state callback carries the HTTP status, or 0 when no status was obtained. send
		 * treats this "r " entry as the end of a request.
		 */
		@Implementation protected void JNIonRequestStateChange(String id, int s) { calls.add(id + " " + s); }
	}

	HttpServer server;
	HTTPRequestProxy proxy;
	String base;

	@Before
	public void setUp() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		// Port 0 lets the system pick a free port, which base reads back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Underscores become slashes, so "/text_plain" gives the type "text/plain".
			String type = ex.getRequestURI().getPath().substring(1).replace('_', '/');
			byte[] out = type.startsWith("image") ? png.toByteArray() : (ex.getRequestMethod() + " " + ex.getRequestURI().getQuery()
					+ " " + ex.getRequestHeaders().getFirst("Content-Type") + " " + new String(ex.getRequestBody().readAllBytes())).getBytes();
			ex.getResponseHeaders().add("Content-Type", type);
			// "text/missing" is answered with 404. A type ending in "cut" announces one byte more
			// than is written, so the body breaks off short.
			ex.sendResponseHeaders(type.equals("text/missing") ? 404 : 200, out.length + (type.endsWith("cut") ? 1 : 0));
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The proxy lives in a non-public field of the activity, so it is read by reflection.
		java.lang.reflect.Field f = GameActivity.class.getDeclaredField("mHttpRequestProxy");
		f.setAccessible(true);
		proxy = (HTTPRequestProxy) f.get(Robolectric.buildActivity(GameActivity.class).setup().get());
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	List<String> send(String url, String method, String body) throws Exception {
		Natives.calls.clear();
		proxy.sendRequest("r", url, method, body.getBytes());
		// This polls up to 1000 times at 10 ms each, about ten seconds, idling the main looper
		// every round so work posted to the main thread runs. It stops as soon as the last entry
		// is the "r " state change.
		for (int i = 0; i < 1000 && (Natives.calls.isEmpty() || !Natives.calls.get(Natives.calls.size() - 1).startsWith("r ")); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return Natives.calls;
	}

	@Test
	public void eachMethodAndAnswerType() throws Exception {
		// Trace: GET moves the body into the query and sends no Content-Type, and a text answer
		// comes back with a trailing newline. POST sends the body form-encoded, and POSTFORM sends
		// it as multipart with a fixed boundary. An image answer becomes a 3x2 bitmap. POSTRAW
		// answers and non-text types come back as bytes, and GETRAW also reports 100 percent
		// first.
		assertEquals(Arrays.asList("text GET a=1&b=2 null \n", "r 200"), send(base + "text_plain", "GET", "a=1&b=2"));
		assertEquals(Arrays.asList("text POST null application/x-www-form-urlencoded a=1\n", "r 200"), send(base + "text_html", "POST", "a=1"));
		assertEquals(Arrays.asList("text POST null multipart/form-data; boundary=------------0x0x0x0x0x0x0x0x --p\n", "r 200"),
				send(base + "text_plain", "POSTFORM", "--p"));
		assertEquals(Arrays.asList("image 3x2", "r 200"), send(base + "image_png", "GET", ""));
		assertEquals(Arrays.asList("bytes POST null application/x-www-form-urlencoded x", "r 200"), send(base + "text_plain", "POSTRAW", "x"));
		assertEquals(Arrays.asList("bytes GET null null ", "r 200"), send(base + "application_json", "GET", ""));
		assertEquals(Arrays.asList("pct 100", "bytes GET q=1 null ", "r 200"), send(base + "text_plain", "GETRAW", "q=1"));
	}

	@Test
	public void failuresEndWithTheirStatus() throws Exception {
		// A 404 on text GET still delivers the body and then reports "r 404". GETRAW on the same
		// 404 reports only "r 0". A body cut short reports "r 200" with no data.
		assertEquals(Arrays.asList("text GET null null \n", "r 404"), send(base + "text_missing", "GET", ""));
		assertEquals(Arrays.asList("r 0"), send(base + "text_missing", "GETRAW", ""));
		assertEquals(Arrays.asList("r 200"), send(base + "application_cut", "GET", "")); // the body breaks off
		// This binds a free loopback port and then closes it, so nothing listens at that address
		// and both requests end with status 0.
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String closed = "http://127.0.0.1:" + s.getLocalPort() + "/";
		s.close();
		assertEquals(Arrays.asList("r 0"), send(closed, "POST", "a=1"));
		assertEquals(Arrays.asList("r 0"), send(closed, "GETRAW", ""));
	}
}

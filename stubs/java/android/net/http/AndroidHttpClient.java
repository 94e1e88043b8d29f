/*
 * Stand-in for android.net.http.AndroidHttpClient, the platform's wrapper of the Apache HTTP client:
 * newInstance, execute and close, handing on to the served Apache httpclient 4.5. It follows no
 * redirect; the caller handles a 302 itself.
 */
package android.net.http;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient {
	private final CloseableHttpClient mClient;

	private AndroidHttpClient(CloseableHttpClient client) {
		mClient = client;
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		// httpclient's own TLS factory (SSLConnectionSocketFactory) fails to load beside the older
		// org.apache.http.conn.ssl classes that the Android jar holds, so https opens the JDK's TLS
		// socket, checking the host name.
		Registry<ConnectionSocketFactory> schemes = RegistryBuilder.<ConnectionSocketFactory>create()
				.register("http", PlainConnectionSocketFactory.getSocketFactory())
				.register("https", new PlainConnectionSocketFactory() {
					@Override
					public Socket createSocket(HttpContext context) throws IOException {
						SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
						SSLParameters params = socket.getSSLParameters();
						params.setEndpointIdentificationAlgorithm("HTTPS");
						socket.setSSLParameters(params);
						return socket;
					}
				}).build();
		// the platform's client gives up after 60 s to connect and 60 s without data
		RequestConfig timeouts = RequestConfig.custom().setConnectTimeout(60 * 1000).setSocketTimeout(60 * 1000).build();
		return new AndroidHttpClient(HttpClientBuilder.create().setUserAgent(userAgent)
				.setConnectionManager(new BasicHttpClientConnectionManager(schemes)).setDefaultRequestConfig(timeouts)
				.disableRedirectHandling().build());
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return mClient.execute(request);
	}

	public void close() {
		try {
			mClient.close();
		} catch (IOException e) {
		}
	}
}

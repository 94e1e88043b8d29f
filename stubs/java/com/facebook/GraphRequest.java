// Stand-in for the Facebook SDK's GraphRequest: sends a request over HTTP to <graph address>/<path> with its
// params and access_token (GET and DELETE in the query, POST as a form). The graph address is the system
// property "facebook.graph.url" (default https://graph.facebook.com).
package com.facebook;

import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GraphRequest {
	private AccessToken mAccessToken;
	private String mGraphPath;
	private Bundle mParameters;
	private HttpMethod mHttpMethod;
	private Callback mCallback;

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		mAccessToken = accessToken;
		mGraphPath = graphPath;
		mParameters = parameters != null ? parameters : new Bundle();
		mHttpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		mCallback = callback;
	}

	/**
	 * Each request goes out as its own HTTP call, in order, where the real SDK sends them together
	 * as one batch request.
	 */
	public static List<GraphResponse> executeBatchAndWait(GraphRequest... requests) {
		List<GraphResponse> responses = new ArrayList<GraphResponse>();
		for (GraphRequest request : requests) {
			GraphResponse response = request.execute();
			responses.add(response);
			if (request.mCallback != null)
				request.mCallback.onCompleted(response);
		}
		return responses;
	}

	private GraphResponse execute() {
		Uri.Builder query = new Uri.Builder();
		for (String key : mParameters.keySet())
			query.appendQueryParameter(key, String.valueOf(mParameters.get(key)));
		if (mAccessToken != null)
			query.appendQueryParameter("access_token", mAccessToken.getToken());
		String params = query.build().getEncodedQuery();
		// The path is appended with no API version segment, which the real SDK puts in front of
		// it.
		String url = System.getProperty("facebook.graph.url", "https://graph.facebook.com") + "/" + mGraphPath;
		HttpURLConnection conn = null;
		try {
			boolean post = mHttpMethod == HttpMethod.POST;
			conn = (HttpURLConnection) new URL(post || params == null ? url : url + "?" + params).openConnection();
			conn.setRequestMethod(mHttpMethod.name());
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write((params == null ? "" : params).getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; in != null && (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
			if (in != null)
				in.close();
			JSONObject json = new JSONObject(body.toString("UTF-8"));
			JSONObject error = json.optJSONObject("error");
			if (code >= 400 || error != null)
				return new GraphResponse(null, new FacebookRequestError(
						error != null ? error.optString("message") : "HTTP " + code));
			return new GraphResponse(json, null);
		} catch (Exception e) {
			return new GraphResponse(null, new FacebookRequestError(e.toString()));
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}

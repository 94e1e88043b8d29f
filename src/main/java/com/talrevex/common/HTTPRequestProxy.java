/*
 * Gives native code HTTP access and passes each response back through JNI callbacks, all keyed by
 * the caller's request id. sendRequest sends "GETRAW" to DownloadTask and every other method
 * string to NetworkTask. Each AsyncTask makes its own AndroidHttpClient in doInBackground and
 * closes it in onPostExecute, so every request uses a fresh client. The network call runs on a
 * background thread, and results are delivered from onPostExecute on the UI thread. The result is
 * a text, image or binary callback, followed by a JNIonRequestStateChange with the HTTP status, or
 * 0 if no response arrived.
 */
package com.talrevex.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class HTTPRequestProxy {
	/**
	 * Runs one GET or POST and decides from the response's MIME type which native callback gets
	 * the body.
	 */
	private class NetworkTask extends AsyncTask<String, Void, HttpResponse> {
		AndroidHttpClient httpclient;
		String mRequestId;
		String mURL;
		String mMethod;
		byte[] mBody;
		boolean mIsRawData;
		boolean mIsMultipart;

		NetworkTask(String requestId, String url, String method, byte[] body) {
			super();
			mRequestId = requestId;
			mURL = url;
			mMethod = method;
			mBody = body;
			// Raw methods skip the text and image branches, so the body always reaches native code
			// as bytes.
			mIsRawData = method.equals("POSTRAW") || method.equals("GETRAW");
			mIsMultipart = method.equals("POSTFORM");
		}

		@Override
		protected HttpResponse doInBackground(String... params) {
			HttpResponse response = null;
			httpclient = AndroidHttpClient.newInstance("Android");
			try {
				HttpParams httpParameters = new BasicHttpParams();
				// "POST", "POSTRAW" and "POSTFORM" all contain "POST"; any other method string is
				// sent as a GET.
				if (mMethod.contains("POST")) {
					HttpPost httppost = new HttpPost(mURL);
					if (mBody.length != 0) {
						// A POSTFORM body goes out byte for byte and must already be encoded with
						// the boundary named in the Content-Type header below.
						if (mIsMultipart) {
							HttpEntity paramEntity = new ByteArrayEntity(mBody);
							httppost.setEntity(paramEntity);
							httppost.setHeader("Content-Type",
									"multipart/form-data; boundary=------------0x0x0x0x0x0x0x0x");
						} else {
							String content = new String(mBody, Charset.forName("UTF-8"));
							StringEntity paramEntity = new StringEntity(content, "UTF-8");
							paramEntity.setChunked(false);
							paramEntity.setContentType("application/x-www-form-urlencoded");
							httppost.setEntity(paramEntity);
						}
					}
					httppost.setParams(httpParameters);
					response = httpclient.execute(httppost);
				} else {
					String url = mURL;
					if (mBody.length != 0) {
						url += "?";
						url += new String(mBody, Charset.forName("UTF-8"));
					}
					HttpGet httpget = new HttpGet(url);
					httpget.setParams(httpParameters);
					response = httpclient.execute(httpget);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return response;
		}

		protected void onPostExecute(HttpResponse result) {
			int statusCode = 0;
			if (result != null) {
				HttpEntity entity = result.getEntity();
				Header contentType = entity.getContentType();
				StatusLine status = result.getStatusLine();
				if (status != null) {
					statusCode = status.getStatusCode();
				}
				if (contentType != null) {
					// Keeps only the media type, so "text/html; charset=UTF-8" becomes "text/html"
					// before the contains checks below.
					String mimeType = contentType.getValue().split(";")[0].trim();
					try {
						InputStream stream = entity.getContent();
						if (!mIsRawData && mimeType.contains("text")) {
							String text = convertStreamToString(stream);
							JNIonReceiveTextData(mRequestId, text);
						} else if (!mIsRawData && mimeType.contains("image")) {
							try {
								Bitmap bitmap;
								// On a 302 the image is fetched again from the original URL
								// through URLConnection, and the redirect response's own body is
								// not decoded.
								if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY) {
									URL aURL = new URL(mURL);
									URLConnection conn = aURL.openConnection();
									conn.connect();
									InputStream bis = conn.getInputStream();
									bitmap = BitmapFactory.decodeStream(new FlushedInputStream(bis));
									bis.close();
								} else {
									bitmap = BitmapFactory.decodeStream(new FlushedInputStream(stream));
								}
								JNIonReceiveImageData(mRequestId, bitmap);
								bitmap.recycle();
							} catch (Exception e) {
							}
						} else {
							byte[] inData = getBytesFromStream(stream);
							if (inData != null) { // null when the body breaks off
								JNIonReceiveBinaryData(mRequestId, inData, inData.length);
							}
						}
						stream.close();
						entity.consumeContent();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// This is called even when the Content-Type header is missing and no body callback
				// was made.
				JNIonRequestStateChange(mRequestId, statusCode);
			} else {
				JNIonRequestStateChange(mRequestId, 0);
			}
			if(httpclient != null)
			{
				httpclient.close();
			}
		}

	}

	/**
	 * Downloads one GETRAW request into memory and reports percentage progress as the bytes
	 * arrive. The status and Content-Length checks in requestInputStream decide whether any data
	 * is read at all.
	 */
	private class DownloadTask extends AsyncTask<String, Integer, Boolean> {
		AndroidHttpClient httpclient;
		/**
		 * Holds the downloaded bytes; onPostExecute reads it only when doInBackground returned
		 * true.
		 */
		ByteArrayOutputStream mByteArrayObj = new ByteArrayOutputStream();
		int size;
		/**
		 * Written only when a response arrives; on failure onPostExecute sends 0 instead.
		 */
		int httpStatusCode;
		String mRequestId;
		String mURL;
		byte[] mBody;

		DownloadTask(String requestId, String url, byte[] body) {
			super();
			mRequestId = requestId;
			mURL = url;
			mBody = body;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				InputStream source = requestInputStream();

				if (source == null) {
					return false;
				}

				fileWrite(source);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}

		/**
		 * Reads in 1024-byte chunks into mByteArrayObj and publishes the running total after each
		 * chunk. The total is a byte count, not a percentage.
		 */
		private void fileWrite(InputStream input) throws IOException {
			int progress = 0;

			mByteArrayObj.reset();

			int bufferSize = 1024;
			byte[] buffer = new byte[bufferSize];
			while (true) {
				int readBytes = input.read(buffer);
				if (readBytes == -1)
					break;

				progress += readBytes;

				mByteArrayObj.write(buffer, 0, readBytes);
				publishProgress(progress);
			}
			input.close();
		}

		private InputStream requestInputStream() throws ClientProtocolException, IOException {
			InputStream result = null;
			// 다운받을 파일의 경로
			String url = mURL;

			size = 0;
			httpclient = AndroidHttpClient.newInstance("Android");
			HttpParams httpParameters = new BasicHttpParams();

			// The body is appended as a query string in the same way as the GET branch of
			// NetworkTask.
			if (mBody.length != 0) {
				url += "?";
				url += new String(mBody, Charset.forName("UTF-8"));
			}
			HttpGet httpGet = new HttpGet(url);
			httpGet.setParams(httpParameters);

			HttpResponse httpResponse = httpclient.execute(httpGet);
			httpStatusCode = httpResponse.getStatusLine().getStatusCode();
			if (httpStatusCode == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				size = (int) httpEntity.getContentLength();
				result = httpEntity.getContent();
			}
			// A non-200 status, or a length that is unknown (-1) or zero, yields null, and
			// doInBackground then returns false without reading. This also keeps size positive for
			// the division in onProgressUpdate.
			if (size <= 0) {
				result = null;
			}
			return result;
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			int progress = values[0];
			// The long multiply avoids int overflow for downloads above about 21 MB: 512 bytes of
			// a 2048-byte file gives 512*100/2048 = 25.
			int percentage = (int) (progress * 100L / size);

			JNIonFileDownloadedPercentage(mRequestId, percentage);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result) {
				// The binary callback comes before the state change, so native code has the data
				// when it sees the status.
				byte[] inData = mByteArrayObj.toByteArray();
				JNIonReceiveBinaryData(mRequestId, inData, inData.length);
				JNIonRequestStateChange(mRequestId, httpStatusCode);
			}
			else
			{
				JNIonRequestStateChange(mRequestId, 0);
			}
			if(httpclient != null)
			{
				httpclient.close();
			}
		}
	}

	public HTTPRequestProxy() {
		new AsyncTask<Void, Void, Void>() {
			// void Void 잘 구분해서 쓸 것
			// 리턴 타입이 없다고 void로 하지 말 것
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute();

		JNIInit();
	}

	public void sendRequest(String requestID, String url, String method, byte[] body) {
		try {
			if (method.equals("GETRAW")) {
				new DownloadTask(requestID, url, body).execute();
			} else {
				new NetworkTask(requestID, url, method, body).execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads line by line and adds "\n" after each line, so "\r\n" endings become "\n" and a final
	 * line gains a newline. On an IOException it returns the text read so far. It closes the
	 * stream itself.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Collects the whole stream in 64 KB reads. It returns null if a read throws, and it always
	 * closes the stream.
	 */
	private static byte[] getBytesFromStream(InputStream stream) {
		byte[] bytes = null;
		try {
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			int bufferSize = 65535;
			byte[] buffer = new byte[bufferSize];

			int len = 0;
			while ((len = stream.read(buffer)) != -1) {
				byteBuffer.write(buffer, 0, len);
			}
			byteBuffer.flush();
			bytes = byteBuffer.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bytes;
	}

	/**
	 * Works around InputStream.skip() skipping no bytes before the end of the
	 * stream; used with BitmapFactory.decodeStream.
	 */
	static class FlushedInputStream extends FilterInputStream {

		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		/**
		 * Loops until n bytes are skipped. When the wrapped skip returns 0, one byte is read
		 * instead: for n = 10, a 0 from skip followed by a successful read counts 1 and the loop
		 * asks for 9 more. At end of stream the loop stops early and returns the count skipped so
		 * far.
		 */
		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);

				if (bytesSkipped == 0L) {
					int nextByte = read();

					if (nextByte < 0) {
						break; // we reached EOF
					} else {
						bytesSkipped = 1; // we read one byte
					}
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	private native void JNIInit();

	private native void JNIonFileDownloadedPercentage(String requestId, int percentage);

	private native void JNIonReceiveImageData(String requestId, Bitmap bitmap);

	private native void JNIonReceiveTextData(String requestId, String data);

	private native void JNIonReceiveBinaryData(String requestId, byte[] data, int length);

	private native void JNIonRequestStateChange(String requestId, int statusCode);
}

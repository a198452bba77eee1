/*
 * Sends a version request on a new thread and lets the caller poll for its end.
 * sendRequestNewVersion first clears the previous answer and the done flag. It then posts the key
 * with the device's user agent and the shared timeouts. The body goes to str_response and the
 * status to the static error code, or -1 on any failure. Only after that is the done flag raised.
 */
package com.solsatra.android.GAND.GloftStsq.ML.installer.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the update server for the newest version on a worker thread.
 */
public class XPlayer {

	public String str_response = null;

	private static int mLastErrorCode = 0;
	private Device mDevice;
	/**
	 * Volatile and written after str_response, so a poller that reads true also sees the stored
	 * response.
	 */
	private volatile boolean mRequestDone = false;

	public XPlayer(Device device) {
		mDevice = device;
	}

	/**
	 * Posts key to url; handleRequestNewVersion answers true once the answer, or the failure,
	 * is in.
	 */
	public void sendRequestNewVersion(final String url, final String key) {
		mRequestDone = false;
		str_response = null;
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(HttpClient.CONNECTION_TIME_OUT);
					conn.setReadTimeout(HttpClient.READING_TIME_OUT);
					conn.setRequestProperty("User-Agent", mDevice.getUserAgent());
					conn.setDoOutput(true);
					conn.getOutputStream().write(key.getBytes());
					// The status is stored before the body is read; an error status makes
					// getInputStream throw, and the catch then replaces the status with -1.
					mLastErrorCode = conn.getResponseCode();
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					int read;
					while ((read = in.read()) != -1)
						body.write(read);
					in.close();
					str_response = body.toString();
				} catch (Exception e) {
					e.printStackTrace();
					mLastErrorCode = -1;
				}
				mRequestDone = true;
			}
		}).start();
	}

	public boolean handleRequestNewVersion() {
		return mRequestDone;
	}

	public static int getLastErrorCode() {
		return mLastErrorCode;
	}
}

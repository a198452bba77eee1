/*
 * Opens HTTP connections and returns their input streams, either for the whole resource or for a
 * byte range, and can also report the resource's length. Each call stores its connection in the
 * one conn field and replaces any earlier one, so disconnect and close act only on the latest
 * connection. A plain request waits 30000 ms to connect and 7000 ms between reads, with each phase
 * timed and logged.
 */
package com.solsatra.android.GAND.GloftStsq.ML.installer.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpClient   implements Defs {

	public static final int CONNECTION_TIME_OUT = 30000 ;
	public static final int READING_TIME_OUT = 7000 ;
	HttpURLConnection conn;
	
	public InputStream getInputStream (String strURL) throws IOException, SocketTimeoutException {
		InputStream in ;
		URL aURL = new URL(strURL);
		Utils.initTimer("Open Connection");
		Log.e("getInputStream" , "conn = (HttpURLConnection) aURL.openConnection();" );
		conn = (HttpURLConnection)aURL.openConnection();
		Log.e("getInputStream" , "DONE !!! conn = (HttpURLConnection) aURL.openConnection();" );
		Utils.endTimer("Open Connection");
		
		conn.setConnectTimeout (CONNECTION_TIME_OUT);
		conn.setReadTimeout(READING_TIME_OUT);
		Utils.initTimer("connected time");
		Log.e("getInputStream" , "conn.connect();" );
		conn.connect();
		Log.e("getInputStream" , "DONE !!! conn.connect();" );    
		Utils.endTimer("connected time");
		
		Utils.initTimer("Load time");
		Log.e("getInputStream" , "InputStream is = conn.getInputStream();" );   
		in = conn.getInputStream();
		Log.e("getInputStream" , "DONE !!! InputStream is = conn.getInputStream();" );    
		Utils.endTimer("Load time");
		return in;
	}
	
	public InputStream getInputStream (String strURL, long skipBytes, long lBytesToRead) throws IOException, SocketTimeoutException {
		InputStream in ;
		URL aURL = new URL(strURL);
		conn = (HttpURLConnection)aURL.openConnection();
		conn.setConnectTimeout (CONNECTION_TIME_OUT);
		// HTTP ranges include both ends, so skipBytes 1000 and lBytesToRead 500 give
		// "bytes=1000-1500", which covers up to 501 bytes.
		conn.setRequestProperty("Range","bytes="+skipBytes+"-"+(skipBytes+lBytesToRead));
		// A ranged read waits up to SECTION_TIMEOUT (15000 ms) between packets, longer than the
		// 7000 ms READING_TIME_OUT used for a plain request.
		conn.setReadTimeout(SECTION_TIMEOUT);
		conn.connect();
		in = conn.getInputStream();
		return in;
	}
	
	public long getFileSize (String strURL) throws IOException, SocketTimeoutException {	
		URL aURL = new URL(strURL);
		conn = (HttpURLConnection)aURL.openConnection();

		// No timeouts are set here, and getContentLength yields -1 when the length is unknown.
		long size = conn.getContentLength();
		return size;
	}
	
	public void close(){
		disconnect();
		// Clearing conn makes a later disconnect call do nothing.
		conn=null;
		
	}
	
	public void disconnect(){
		if(conn!=null)
			conn.disconnect();
	}
	

}

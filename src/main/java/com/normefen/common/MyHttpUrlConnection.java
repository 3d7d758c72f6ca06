/*
 * Opens an HttpURLConnection for the given URL without connecting yet, with a ten-second connect
 * timeout (SOCKET_TIMEOUT) and read timeout (HTTP_TIMEOUT); method and headers are left to the
 * caller.
 */
package com.normefen.common;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyHttpUrlConnection {

	private static final int HTTP_TIMEOUT = 10000;	//10sec
	private static final int SOCKET_TIMEOUT = 10000;	//10sec

	public static HttpURLConnection createMyHttpUrlConnection(URL url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setConnectTimeout(SOCKET_TIMEOUT);
		con.setReadTimeout(HTTP_TIMEOUT);
		return con;
	}
}

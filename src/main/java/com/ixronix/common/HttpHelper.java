package com.ixronix.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpHelper {
	/**
	 * POSTs params as application/x-www-form-urlencoded (UTF-8) and returns the reply body. timeout
	 * is the connect and read timeout in ms, 0 meaning none. A reply that is not 2xx ends in
	 * IOException.
	 */
	public static String sendHttpPostFormData(String url, Map<String, String> params, int timeout) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (body.length() > 0)
				body.append('&');
			body.append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
				.append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8));
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			return readReply(conn);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Reads the reply body of a sent request as UTF-8; a status that is not 2xx ends in IOException.
	 */
	public static String readReply(HttpURLConnection conn) throws IOException {
		int status = conn.getResponseCode();
		if (status / 100 != 2)
			throw new IOException("Server returned status " + status + " for " + conn.getURL());
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

/*
 * Builds one multipart/form-data POST on a live connection. The constructor opens the connection
 * and its output stream. addFormField and addFilePart each write one part, marked by the boundary,
 * straight to that stream. finish writes the closing boundary, closes the stream and reads the
 * reply through HttpHelper.readReply. Calls go in this order: constructor, any number of add
 * calls, then finish once, since finish closes the stream.
 */
package com.ixronix.fileuploader;

import com.ixronix.common.HttpHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Sends one multipart/form-data POST: fields and files are written as they are added, and finish
 * ends the body and returns the reply.
 */
public class MultipartUtility {
	private static final String LINE_FEED = "\r\n";
	/**
	 * One boundary per instance; it must match the one declared in the Content-Type header. Each
	 * part starts with -- plus the boundary, and the body ends with the boundary plus --.
	 */
	private final String boundary = "----SyncBoundary" + System.currentTimeMillis();
	private final String charset;
	private final HttpURLConnection httpConn;
	private final OutputStream outputStream;

	public MultipartUtility(String requestUrl, String charset) throws IOException {
		this.charset = charset;
		httpConn = (HttpURLConnection) new URL(requestUrl).openConnection();
		httpConn.setUseCaches(false);
		httpConn.setDoOutput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		outputStream = httpConn.getOutputStream();
	}

	public void addFormField(String name, String value) throws IOException {
		write("--" + boundary + LINE_FEED
				+ "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_FEED
				+ "Content-Type: text/plain; charset=" + charset + LINE_FEED + LINE_FEED
				+ value + LINE_FEED);
	}

	public void addFilePart(String fieldName, File uploadFile) throws IOException {
		byte[] content = Files.readAllBytes(uploadFile.toPath());
		write("--" + boundary + LINE_FEED
				+ "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + uploadFile.getName() + "\"" + LINE_FEED
				+ "Content-Type: application/octet-stream" + LINE_FEED + LINE_FEED);
		// The file bytes go out raw rather than through write, so binary content is never
		// re-encoded with charset.
		outputStream.write(content);
		write(LINE_FEED);
	}

	/**
	 * Ends the body and returns the reply; a reply that is not 2xx ends in IOException.
	 */
	public String finish() throws IOException {
		write("--" + boundary + "--" + LINE_FEED);
		outputStream.close();
		try {
			return HttpHelper.readReply(httpConn);
		} finally {
			httpConn.disconnect();
		}
	}

	private void write(String text) throws IOException {
		outputStream.write(text.getBytes(charset));
	}
}

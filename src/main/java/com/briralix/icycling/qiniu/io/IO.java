/*
 * putFile starts a background thread that calls post, then hands the reply bytes or the thrown
 * exception to the JSONObjectRet through a Handler on the main looper. Each call therefore ends in
 * exactly one callback on the UI thread. post writes the multipart body by hand, in order: the
 * text fields through writeField, the file part's headers, the file bytes streamed by copy, then
 * the closing boundary. It then reads the whole reply and turns any non-2xx status into an
 * IOException.
 */
package com.briralix.icycling.qiniu.io;

import android.os.Handler;
import android.os.Looper;

import com.briralix.icycling.qiniu.auth.JSONObjectRet;
import com.briralix.icycling.qiniu.conf.Conf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Uploads a file to Conf.UP_HOST as a multipart/form-data POST with the fields token, key (left
 * out when undefined), the extra's params and file. The request runs on its own thread; the
 * callbacks come back on the main thread.
 */
public class IO {

	/** The key to pass when the upload service is to name the stored file. */
	public static final String UNDEFINED_KEY = null;

	/**
	 * Multipart lines must end in CRLF whatever the platform's line separator is.
	 */
	private static final String LINE_END = "\r\n";

	public static void putFile(final String token, final String key, final File file,
			final PutExtra extra, final JSONObjectRet ret) {
		// Created on the calling thread but bound to the main looper, so posted callbacks run on
		// the UI thread wherever putFile is called from.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				try {
					final byte[] response = post(token, key, file, extra);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							ret.onSuccess(response);
						}
					});
				} catch (final Exception e) {
					// Every exception reaches onFailure, including the IOException thrown for a
					// non-2xx reply, so onSuccess runs only after post returns normally.
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							ret.onFailure(e);
						}
					});
				}
			}
		}.start();
	}

	private static byte[] post(String token, String key, File file, PutExtra extra) throws IOException {
		// The boundary only has to be absent from the body; appending the current millisecond
		// count gives each request its own.
		String boundary = "----icycling" + System.currentTimeMillis();
		// The form is posted to the host's root.
		HttpURLConnection connection = (HttpURLConnection) new URL(Conf.UP_HOST + "/").openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", Conf.USER_AGENT);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Opening the output stream commits the request headers, so every request property
			// must be set before this line.
			OutputStream out = connection.getOutputStream();
			writeField(out, boundary, "token", token);
			// The key is compared by reference with the null constant, so any non-null key is sent
			// as a field.
			if (key != UNDEFINED_KEY) {
				writeField(out, boundary, "key", key);
			}
			if (extra != null && extra.params != null) {
				for (Map.Entry<String, String> param : extra.params.entrySet()) {
					writeField(out, boundary, param.getKey(), param.getValue());
				}
			}
			// Falls back to the generic binary type when there is no extra or it gives no MIME
			// type.
			String mimeType = extra != null && extra.mimeType != null ? extra.mimeType
					: "application/octet-stream";
			write(out, "--" + boundary + LINE_END
					+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\""
					+ LINE_END + "Content-Type: " + mimeType + LINE_END + LINE_END);
			// Closed in its own finally, so a failed copy does not leave the file open; the outer
			// finally still disconnects.
			InputStream in = new FileInputStream(file);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			// The CRLF ends the file data, and the boundary with two trailing dashes closes the
			// whole form.
			write(out, LINE_END + "--" + boundary + "--" + LINE_END);
			out.close();

			int code = connection.getResponseCode();
			// HttpURLConnection throws from getInputStream on status 400 and up, so the error
			// stream is read there instead; it can be null when the server sent no body.
			InputStream body = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			if (body != null) {
				copy(body, response);
				body.close();
			}
			// Only 200 to 299 succeed. A 302 is below 400, so its body comes from the input
			// stream, but 302 / 100 = 3, so it still throws with the code and the body in the
			// message.
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + response.toString("UTF-8"));
			}
			return response.toByteArray();
		} finally {
			// Runs on success and on failure alike.
			connection.disconnect();
		}
	}

	private static void writeField(OutputStream out, String boundary, String name, String value)
			throws IOException {
		write(out, "--" + boundary + LINE_END + "Content-Disposition: form-data; name=\"" + name + "\""
				+ LINE_END + LINE_END + value + LINE_END);
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("UTF-8"));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// read returns -1 only at end of stream, so the loop copies everything, and an empty input
		// writes nothing.
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}

/*
 * Uploads one image file to the server as a multipart/form-data POST and returns the server's JSON
 * reply. uploadAvatar looks up the avatar endpoint through URLRouter and hands it to uploadImage.
 * uploadImage opens the connection, sets the headers and boundary, and has
 * composeMultipartRequestBody stream the file part before it reads and parses the response. It
 * returns null on a bad URL or unparsable reply; after an IOException it returns whatever
 * ConnectionUtils.handleError builds from the connection.
 */
package cn.com.obrafen.modernlady.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploader {

	private static final String TAG = ImageUploader.class.getSimpleName();

	private static final String ENCODING = "UTF-8";

	public static JSONObject uploadAvatar(File file) {
		return uploadImage(file, URLRouter.getInstance().getUploadAvatarUrl());
	}

	public static JSONObject uploadImage(File file, String urlString) {
		HttpURLConnection connection = null;
		JSONObject responseJson = null;
		try {
			// The relative urlString is resolved against Config.BASE_URL; an absolute urlString
			// replaces the base entirely, while a path such as "/upload" replaces only the base's
			// path.
			URL url = new URL(new URL(Config.BASE_URL), urlString);
			connection = (HttpURLConnection) url.openConnection();

			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", ConnectionUtils.USER_AGENT);
			connection.setDoOutput(true);

			// The boundary is the current time in hex, e.g. 1700000000000 ms gives "18bcfe56800";
			// the same value must appear in this header and in the body.
			String boundary = Long.toHexString(System.currentTimeMillis());
			connection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundary);

			// The body must be fully written before getInputStream is called, because reading the
			// response sends the request.
			composeMultipartRequestBody(connection, file, boundary);

			String responseString = ConnectionUtils.getResponseContentString(connection.getInputStream());
			responseJson = new JSONObject(responseString);

			connection.getInputStream().close();
			connection.disconnect();

		} catch (MalformedURLException e) {
			Log.e(TAG, "failed compose url. message=" + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "error occurred: " + e.getMessage());
			if (connection != null) {
				try {
					// HttpURLConnection throws IOException from getInputStream on an HTTP error
					// status, so the server's error body is turned into JSON here and callers
					// still get a message.
					responseJson = ConnectionUtils.handleError(connection);
				} catch (JSONException je) {
					Log.e(TAG, "error occurred while parsing " + "the error message from server...");
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "can't parse response string.");
		}
		// Stays null unless a response or error body was parsed into JSON.
		return responseJson;
	}

	/**
	 * Writes a single part named "image" carrying the file's name, an octet-stream content type,
	 * the raw bytes and the closing delimiter; header lines end in CRLF, and an empty line
	 * separates the headers from the data.
	 */
	private static void composeMultipartRequestBody(HttpURLConnection connection, File file, String boundary)
			throws IOException {

		final String LINE_END = "\r\n";
		final String TWO_HYPHENS = "--";

		BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());

		outputStream.write((TWO_HYPHENS + boundary + LINE_END).getBytes(ENCODING));
		outputStream.write(("Content-Disposition: form-data; name=\"image\"; " + "filename=" + file.getName() + LINE_END)
				.getBytes(ENCODING));
		outputStream.write("Content-Type: application/octet-stream".getBytes(ENCODING));
		outputStream.write(LINE_END.getBytes(ENCODING));
		outputStream.write(LINE_END.getBytes(ENCODING));

		BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
		byte[] data = new byte[1024];
		int readBytes;
		// Copies in 1024-byte chunks; read returns -1 at end of file, and only readBytes bytes of
		// the final partial chunk are written.
		while ((readBytes = inputStream.read(data, 0, data.length)) != -1) {
			outputStream.write(data, 0, readBytes);
		}
		inputStream.close();

		outputStream.write(LINE_END.getBytes(ENCODING));
		// The closing delimiter is the boundary followed by two extra hyphens, which ends the
		// multipart body.
		outputStream.write((TWO_HYPHENS + boundary + TWO_HYPHENS).getBytes(ENCODING));

		outputStream.flush();
		outputStream.close();
	}
}

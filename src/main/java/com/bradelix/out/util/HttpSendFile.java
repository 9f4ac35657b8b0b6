/*
 * Sends files to a recognition server as multipart POST requests and downloads files to local
 * storage. Each signed upload carries the session id, a fixed app key, and the timestamp,
 * signature, nonce and debug values from CysavanApi.getPublicParams. Most upload methods return
 * the response body as text, "200" when the body is missing or unreadable, or "" on other
 * statuses. Download methods report through the two callback types. The static downFile keeps its
 * progress in static fields that getPercentage reads and init resets, so its percentages only make
 * sense for one download at a time. Local target files go through resolveInside, and checked
 * exceptions leave through rethrow.
 */
package com.bradelix.out.util;

import android.os.Environment;
import android.util.Log;

import com.bradelix.net.CysavanApi;
import com.bradelix.out.HSRecoStaticValue;
import com.bradelix.out.OnDistinguish;
import com.bradelix.out.SnappPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpSendFile {

	/**
	 * Connection and socket timeouts of 10 000 ms each, used only by the client that getHttpClient
	 * builds.
	 */
	private static final int REQUEST_TIMEOUT = 10 * 1000;
	private static final int SO_TIMEOUT = 10 * 1000;

	/**
	 * Result callback for sendAndGetTargetData, where both methods are only ever called with null.
	 */
	public static abstract class HttpSuccessCallback {
		public abstract void onSuccess(String response);

		public abstract void onFail(String response);
	}

	/**
	 * Download callback: onSuccess gets the last-modified time in downFile or 0 in sendAndGetData,
	 * and onFail always gets 0.
	 */
	public static abstract class DownloadSuccessCallback {
		public abstract void onSuccess(long response);

		public abstract void onFail(long response);
	}

	public HttpSendFile() {
	}

	/**
	 * Reads the stream to its end in 1 KB chunks and decodes the bytes with the given charset;
	 * returns "" when the stream is null or a read fails.
	 */
	private static String changeInputStream(InputStream inputStream, String encode) {
		String result = "";
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] data = new byte[1024];
		int len = 0;
		if (inputStream != null) {
			try {
				while ((len = inputStream.read(data)) != -1) {
					outputStream.write(data, 0, len);
				}
				result = new String(outputStream.toByteArray(), encode);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Bytes written so far by the static downFile; only init sets it back to 0, so it keeps adding
	 * up across downloads.
	 */
	private static int prossDone;
	/**
	 * Length the server reports for the current download; it is -1 until the first download or
	 * init, and getPercentage treats -1 and 0 as unknown.
	 */
	private static int fileLegth = -1;
	/**
	 * File name of the last static download, shared by all callers.
	 */
	private static String FileName;

	/**
	 * Downloads urlPath into savePath on the calling thread, adding to the shared progress
	 * counters, then reports the last-modified time through the callback.
	 */
	public static void downFile(String urlPath, String savePath, String fielName,
			DownloadSuccessCallback downloadSuccessCallback) throws IOException {
		InputStream is = null;
		// 获取文件名
		if (fielName != null && !fielName.equals("")) {
			FileName = fielName;
		} else {
			// With no name given, the text after the last slash of the URL is used; for example
			// ".../pkg/b.zip" gives "b.zip".
			FileName = urlPath.substring(urlPath.lastIndexOf("/") + 1);
		}
		// The folder is created if needed. savePath is joined directly to FileName below, so it
		// must end with a separator.
		File file = new File(savePath);
		if (!file.exists()) {
			try {
				file.mkdirs();
			} catch (Exception e) {
			}
		}
		URL url = new URL(urlPath);
		// 打开连接并连接
		URLConnection conn = url.openConnection();
		conn.connect();
		// 输入流
		is = conn.getInputStream();
		// Last-Modified header in milliseconds, or 0 when the server sends none; this value is
		// passed to onSuccess.
		long time = conn.getLastModified();
		// 获取总大小
		fileLegth = conn.getContentLength();

		// When the length is unknown (-1) or 0, or there is no stream, the method returns without
		// calling either callback.
		if (fileLegth <= 0 || is == null) {
			return;
		}
		// A name that resolves outside savePath, such as "../x", throws IOException out of this
		// method, and no callback is called.
		FileOutputStream fos = new FileOutputStream(resolveInside(savePath, savePath + FileName));
		int len = 0;
		byte[] buffer = new byte[1024];

		try {
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				prossDone += len;
			}
			fos.flush();
			fos.close();
		} catch (Exception e) {
			// A copy that breaks off leaves a partial file, so it is reported as a failure.
			downloadSuccessCallback.onFail(0);
			return;
		}
		// 下载完成
		downloadSuccessCallback.onSuccess(time);
	}

	/**
	 * Clears the counters before a new download; getPercentage then returns -1 until a length is
	 * known.
	 */
	public static void init() {
		fileLegth = 0;
		prossDone = 0;
	}

	/**
	 * Returns -1 while the length is unknown or once the bytes done equal the length; otherwise
	 * integer percent, e.g. 250 of 1000 bytes gives 25.
	 */
	public static int getPercentage() {
		int n = 100;
		if (fileLegth == 0 || fileLegth == -1 || prossDone == fileLegth) {
			n = -1;
		} else {
			n = prossDone * 100 / fileLegth;
		}
		return n;
	}

	/**
	 * Fetches url with a GET on a new thread and writes it to yaopai.zip in the external storage
	 * root. Errors are only printed, and no callback tells the caller when it is done.
	 */
	void downFile(final String url) {
		new Thread() {

			@Override
			public void run() {
				HttpClient mHttpClient = new DefaultHttpClient();
				HttpGet mHttpGet = new HttpGet(url);
				try {
					HttpResponse response = mHttpClient.execute(mHttpGet);
					HttpEntity httpEntity = response.getEntity();
					long length = httpEntity.getContentLength();
					InputStream is = httpEntity.getContent();
					FileOutputStream fos = null;
					if (is != null) {
						File file = new File(Environment.getExternalStorageDirectory(), "yaopai.zip");
						fos = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int ch = -1;
						while ((ch = is.read(buffer)) != -1) {
							fos.write(buffer, 0, ch);
						}
					}
					if (fos != null) {
						fos.flush();
						fos.close();
						fos = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Uploads one file as the "imgFile" part and returns the "path" field of the JSON reply.
	 * Returns "" when there is no body or the field cannot be read.
	 */
	public static String post(String urlPath, String filePath) {

		HttpClient httpclient = new DefaultHttpClient();
		try {
			// The session id is set as a client parameter only when it is non-empty, not as a form
			// part as in the other methods.
			if (SnappPlugin.SID_VALUE != null && !SnappPlugin.SID_VALUE.equals("")) {
				httpclient.getParams().setParameter("sid", SnappPlugin.SID_VALUE);
			}
			httpclient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
			HttpPost httppost = new HttpPost(urlPath);
			File file = new File(filePath);
			MultipartEntity entity = new MultipartEntity();
			entity.addPart("imgFile", new FileBody(file));
			httppost.setEntity(entity);
			System.out.println("executing request " + httppost.getRequestLine());
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity resEntity = response.getEntity();
			System.out.println(response.getStatusLine());
			String path = "";
			if (resEntity != null) {
				String result = EntityUtils.toString(resEntity, "utf-8");
				try {
					path = (String) new JSONObject(result).get("path");
				} catch (Exception e) {
					e.printStackTrace();
					path = "";
				}
				resEntity.consumeContent();
			}
			httpclient.getConnectionManager().shutdown();
			return path;
		} catch (Exception e) {
			// rethrow throws e itself, so callers receive the original checked exception even
			// though this method does not declare it.
			throw HttpSendFile.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Uploads an optional file and recognition parameters, writes the response body to
	 * localPath/localFileName, and reports the outcome through the callback and OnDistinguish.
	 */
	public static void sendAndGetData(String urlPath, String targetPath, String localFileName, String localPath,
			JSONObject recoParams, final DownloadSuccessCallback downloadSuccessCallback) {

		HashMap<String, String> ps = CysavanApi.getPublicParams();
		// Only this method uses the client with timeouts.
		HttpClient httpclient = getHttpClient();
		HttpPost httppost = new HttpPost(urlPath);
		MultipartEntity entity = new MultipartEntity();
		// An empty targetPath skips the file part. targetPath must not be null, since it is
		// dereferenced before the try block.
		if (!targetPath.equals("")) {
			File file = new File(targetPath);
			entity.addPart("file", new FileBody(file));
		}
		try {
			entity.addPart("sid", new StringBody(SnappPlugin.SID_VALUE));
			entity.addPart("appKey", new StringBody("oppoar"));
			entity.addPart("timestamp", new StringBody(ps.get("timestamp")));
			entity.addPart("signature", new StringBody(ps.get("signature")));
			entity.addPart("nonce", new StringBody(ps.get("nonce")));
			entity.addPart("debug", new StringBody(ps.get("debug")));
			entity.addPart("retType", new StringBody("package"));
			entity.addPart("number", new StringBody("2"));
			// Each recoParams entry becomes its own text part; a key equal to a fixed field adds a
			// second part rather than replacing it.
			Iterator it = recoParams.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = recoParams.getString(key);
				entity.addPart(key, new StringBody(value));
			}

			httppost.setEntity(entity);

			HttpResponse response = httpclient.execute(httppost);

			// A 404 is reported as no matching image and any other non-200 status as a server
			// error. Both paths call onFail(0) and return before any file is created.
			if (200 != response.getStatusLine().getStatusCode()) {
				if (404 == response.getStatusLine().getStatusCode()) {
					// 获取文件出错
					OnDistinguish.getInstance().onCloudRecoFail(HSRecoStaticValue.HSRecoNoMatchImageErrorType);
					System.out.println("error");
					if (downloadSuccessCallback != null) {
						downloadSuccessCallback.onFail(0);
					}
					return;
				} else {
					OnDistinguish.getInstance().onCloudRecoFail(HSRecoStaticValue.HSRecoServerStatusErrorType);
					System.out.println("error");
					if (downloadSuccessCallback != null) {
						downloadSuccessCallback.onFail(0);
					}
					return;
				}

			}
			System.out.println(response.getEntity().getContentType());
			System.out.println(response.getEntity().isStreaming());
			// If the name resolves outside localPath, resolveInside throws, and the catch below
			// turns that into onFail(0).
			File targetFile = resolveInside(localPath, localPath + File.separator + localFileName);
			FileOutputStream fos = null;
			fos = new FileOutputStream(targetFile);
			InputStream inputStream = response.getEntity().getContent();
			// 获取文件大小
			int fileSize = (int) response.getEntity().getContentLength();
			// An unknown length, a body of 8 bytes or fewer, or a missing callback counts as
			// failure; the file already created is closed empty.
			if (fileSize <= 8 || downloadSuccessCallback == null) {
				if (downloadSuccessCallback != null) {
					downloadSuccessCallback.onFail(0);
				}
				fos.flush();
				fos.close();
				return;
			}
			int count = 0; // 已经下载的大小
			byte[] buffer = new byte[1024];
			// The loop stops once the declared length is reached or the stream ends. For 2500
			// bytes, full reads give 1024, 1024, then 452.
			while (count < fileSize) {
				int len = inputStream.read(buffer); // 返回的是读到的byte的个数
				if (len < 0) {
					break;
				}
				fos.write(buffer, 0, len);
				count += len;
			}

			// If the stream ends early, the partly written file stays on disk while failure is
			// reported.
			if (count < fileSize) {
				// 云端文件下载出错
				if (downloadSuccessCallback != null) {
					downloadSuccessCallback.onFail(0);
				}
				fos.flush();
				fos.close();
				return;
			}

			fos.flush();
			fos.close();

		} catch (Exception e) {
			// Any exception, including a rejected path or a failed request, ends in onFail(0) and
			// is not thrown.
			e.printStackTrace();
			if (downloadSuccessCallback != null) {
				downloadSuccessCallback.onFail(0);
			}
			return;
		}
		// Reached only after the whole declared body has been written.
		if (downloadSuccessCallback != null) {
			downloadSuccessCallback.onSuccess(0);
		}
	}

	/**
	 * Like sendAndGetData, but the body is saved to FilePath.oppoar_reco_ plus targetFileName and
	 * the size limit is 1024 bytes. Results go to an HttpSuccessCallback, and exceptions are
	 * rethrown instead of reported.
	 */
	public static void sendAndGetTargetData(String urlPath, String targetPath, String targetFileName,
			JSONObject recoParams, HttpSuccessCallback httpSuccessCallback) {

		HashMap<String, String> ps = CysavanApi.getPublicParams();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(urlPath);
		try {
			MultipartEntity entity = new MultipartEntity();
			// Only null skips the file part here; an empty string still adds a part for an empty
			// path.
			if (targetPath != null) {
				File file = new File(targetPath);
				entity.addPart("file", new FileBody(file));
			}

			entity.addPart("sid", new StringBody(SnappPlugin.SID_VALUE));
			entity.addPart("appKey", new StringBody("oppoar"));
			entity.addPart("timestamp", new StringBody(ps.get("timestamp")));
			entity.addPart("signature", new StringBody(ps.get("signature")));
			entity.addPart("nonce", new StringBody(ps.get("nonce")));
			entity.addPart("debug", new StringBody(ps.get("debug")));
			entity.addPart("retType", new StringBody("package"));

			Iterator it = recoParams.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = recoParams.getString(key);
				entity.addPart(key, new StringBody(value));
			}

			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);

			if (200 == response.getStatusLine().getStatusCode()) {
				System.out.println(response.getEntity().getContentType());
				System.out.println(response.getEntity().isStreaming());

				String targetFilePath = FilePath.oppoar_reco_;
				File targetFile = resolveInside(targetFilePath, targetFilePath + targetFileName);
				FileOutputStream fos = new FileOutputStream(targetFile);
				InputStream inputStream = response.getEntity().getContent();
				// 获取文件大小
				int fileSize = (int) response.getEntity().getContentLength();
				// A body of exactly 1024 bytes or less counts as failure and leaves an empty file.
				if (fileSize <= 1024 || httpSuccessCallback == null) {
					if (httpSuccessCallback != null) {
						httpSuccessCallback.onFail(null);
					}
					fos.flush();
					fos.close();
					return;
				}
				int count = 0; // 已经下载的大小
				byte[] buffer = new byte[1024];
				while (count < fileSize) {
					int len = inputStream.read(buffer); // 返回的是读到的byte的个数
					if (len < 0) {
						break;
					}
					fos.write(buffer, 0, len);
					count += len;
				}

				// The callback is non-null here, because the size check above already returned
				// when it was null.
				if (count < fileSize) {
					// 云端文件下载出错
					httpSuccessCallback.onFail(null);
					fos.flush();
					fos.close();
					return;
				}

				fos.flush();
				fos.close();
			} else {
				// error
				System.out.println("error");
				if (httpSuccessCallback != null) {
					httpSuccessCallback.onFail(null);
				}
				return;
			}

		} catch (Exception e) {
			throw HttpSendFile.<RuntimeException>rethrow(e);
		}
		if (httpSuccessCallback != null) {
			httpSuccessCallback.onSuccess(null);
		}

	}

	// 上传mark文件
	public static String sendFile(String urlPath, String targetPath, JSONObject recoParams) {

		// Unlike the other uploads, the parameters go as a single "items" part holding recoParams
		// as JSON text.
		HashMap<String, String> ps = CysavanApi.getPublicParams();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(urlPath);
		try {
			MultipartEntity entity = new MultipartEntity();
			if (targetPath != null && !"".equals(targetPath)) {
				File file = new File(targetPath);
				entity.addPart("file", new FileBody(file));
			}

			entity.addPart("sid", new StringBody(SnappPlugin.SID_VALUE));
			entity.addPart("items", new StringBody(recoParams.toString()));
			entity.addPart("appKey", new StringBody("oppoar"));
			entity.addPart("timestamp", new StringBody(ps.get("timestamp")));
			entity.addPart("signature", new StringBody(ps.get("signature")));
			entity.addPart("nonce", new StringBody(ps.get("nonce")));
			entity.addPart("debug", new StringBody(ps.get("debug")));

			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);
			// Returns the body text, "200" when there is no entity or it cannot be read, and ""
			// for any other status.
			if (200 == response.getStatusLine().getStatusCode()) {
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					try {
						String result = EntityUtils.toString(resEntity, "utf-8");
						return result;

					} catch (Exception e) {
						e.printStackTrace();
					}
					return "200";
				}
				return "200";
			} else {
				// error
				return "";
			}

		} catch (Exception e) {
			throw HttpSendFile.<RuntimeException>rethrow(e);
		}
	}

	// 上传识别图
	public static String sendTargetFile(String urlPath, String targetPath, String imagePath, JSONObject recoParams) {

		// Sends up to two files, "displayImage" and "image"; each is added only when its path is
		// non-empty.
		HashMap<String, String> ps = CysavanApi.getPublicParams();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(urlPath);
		try {
			MultipartEntity entity = new MultipartEntity();
			if (targetPath != null && !"".equals(targetPath)) {
				File file = new File(targetPath);
				entity.addPart("displayImage", new FileBody(file));
			}

			if (imagePath != null && !"".equals(imagePath)) {
				File file = new File(imagePath);
				entity.addPart("image", new FileBody(file));
			}

			entity.addPart("sid", new StringBody(SnappPlugin.SID_VALUE));
			entity.addPart("appKey", new StringBody("oppoar"));
			entity.addPart("timestamp", new StringBody(ps.get("timestamp")));
			entity.addPart("signature", new StringBody(ps.get("signature")));
			entity.addPart("nonce", new StringBody(ps.get("nonce")));
			entity.addPart("debug", new StringBody(ps.get("debug")));

			Iterator it = recoParams.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = recoParams.getString(key);
				// Parameter values are encoded explicitly as UTF-8, unlike the other methods,
				// which use StringBody's default charset.
				Charset c = Charset.forName("UTF-8");
				entity.addPart(key, new StringBody(value, c));
			}

			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);
			if (200 == response.getStatusLine().getStatusCode()) {
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					try {
						String result = EntityUtils.toString(resEntity, "utf-8");
						return result;

					} catch (Exception e) {
						e.printStackTrace();
					}
					return "200";
				}
				return "200";
			} else {
				// error
				return "";
			}

		} catch (Exception e) {
			throw HttpSendFile.<RuntimeException>rethrow(e);
		}
	}

	// 上传识别图
	public static String sendTargetFile(String urlPath, String targetPath, JSONObject recoParams) {

		// Uploads one file as the "file" part. A non-200 status is reported to OnDistinguish (404
		// as no match) and the method returns "".
		HashMap<String, String> ps = CysavanApi.getPublicParams();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(urlPath);
		try {
			MultipartEntity entity = new MultipartEntity();
			if (targetPath != null && !"".equals(targetPath)) {
				File file = new File(targetPath);
				entity.addPart("file", new FileBody(file));
			}

			entity.addPart("sid", new StringBody(SnappPlugin.SID_VALUE));
			entity.addPart("appKey", new StringBody("oppoar"));
			entity.addPart("timestamp", new StringBody(ps.get("timestamp")));
			entity.addPart("signature", new StringBody(ps.get("signature")));
			entity.addPart("nonce", new StringBody(ps.get("nonce")));
			entity.addPart("debug", new StringBody(ps.get("debug")));

			Iterator it = recoParams.keys();
			while (it.hasNext()) {
				String key = (String) it.next();
				String value = recoParams.getString(key);
				entity.addPart(key, new StringBody(value));
			}

			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);
			if (200 == response.getStatusLine().getStatusCode()) {
				HttpEntity resEntity = response.getEntity();
				if (resEntity != null) {
					try {
						String result = EntityUtils.toString(resEntity, "utf-8");
						return result;

					} catch (Exception e) {
						e.printStackTrace();
					}
					return "200";
				}
				return "200";
			} else if (response.getStatusLine().getStatusCode() == 404) {

				OnDistinguish.getInstance().onCloudRecoFail(HSRecoStaticValue.HSRecoNoMatchImageErrorType);

			} else {
				OnDistinguish.getInstance().onCloudRecoFail(HSRecoStaticValue.HSRecoServerStatusErrorType);
			}

		} catch (Exception e) {
			throw HttpSendFile.<RuntimeException>rethrow(e);
		}
		// Reached only after a non-200 status has been reported.
		return "";
	}

	/**
	 * 上传视频
	 * 
	 * @param urlPath
	 * @param targetPath
	 * @param type
	 * @return
	 */
	public static String sendVideo(String urlPath, String targetPath, String type) {

		// Uploads a video file with its "type" part and returns the whole body decoded as UTF-8,
		// or "" on a non-200 status.
		HashMap<String, String> ps = CysavanApi.getPublicParams();
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(urlPath);
		try {
			MultipartEntity entity = new MultipartEntity();
			if (targetPath != null && !"".equals(targetPath)) {
				File file = new File(targetPath);
				entity.addPart("file", new FileBody(file));
			}

			entity.addPart("sid", new StringBody(SnappPlugin.SID_VALUE));
			entity.addPart("appKey", new StringBody("oppoar"));
			entity.addPart("timestamp", new StringBody(ps.get("timestamp")));
			entity.addPart("signature", new StringBody(ps.get("signature")));
			entity.addPart("nonce", new StringBody(ps.get("nonce")));
			entity.addPart("debug", new StringBody(ps.get("debug")));
			entity.addPart("type", new StringBody(type));

			// Logs whether the multipart entity is chunked; the request is not affected.
			Log.v("chuncked", String.valueOf(entity.isChunked()));

			httppost.setEntity(entity);
			HttpResponse response = httpclient.execute(httppost);

			if (200 == response.getStatusLine().getStatusCode()) {
				InputStream is = response.getEntity().getContent();
				String mInput = changeInputStream(is, "UTF-8");
				return mInput;
			} else {
				// error
				return "";
			}

		} catch (Exception e) {
			throw HttpSendFile.<RuntimeException>rethrow(e);
		}
	}

	/**
	 * Builds a client whose connect and read operations time out after 10 seconds each.
	 */
	public static HttpClient getHttpClient() {
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, REQUEST_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);

		DefaultHttpClient client = new DefaultHttpClient(params);
		return client;
	}

	// Returns the file for the given path, provided it lies inside the given base folder
	private static File resolveInside(String basePath, String fullPath) throws IOException {
		// Both paths are compared in canonical form. For example, base /sdcard/a and full path
		// /sdcard/a/../b.zip give /sdcard/b.zip, which fails the check. The trailing separator
		// keeps /sdcard/ab from passing as inside /sdcard/a. The returned File keeps the path as
		// given.
		File target = new File(fullPath);
		String base = new File(basePath).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!target.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("File name outside of folder: " + fullPath);
		}
		return target;
	}

	// Rethrows the given exception unchanged, without having to declare checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original throwable is thrown unchanged. The
		// RuntimeException return type lets callers write "throw rethrow(e)".
		throw (T) thrown;
	}
}

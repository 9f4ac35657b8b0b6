/*
 * Sends multipart HTTP uploads and downloads files for the surrounding app, using Apache
 * HttpClient for POSTs and URLConnection for the static download. Each upload method starts from
 * the entity returned by CysavanApi.getPublicEntity(), adds file and text parts, then either
 * returns the response body as text or streams it to a local file and reports through a callback.
 * The static downFile and getPercentage share the progress counters, so callers should run init()
 * before a download and poll getPercentage() while it runs. Checked exceptions from the Apache
 * methods escape unchecked through rethrow.
 */
package com.bradelix.utils;

import android.os.Environment;
import android.util.Log;

import com.bradelix.net.CysavanApi;
import com.bradelix.out.SnappPlugin;
import com.bradelix.out.OnDistinguish;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpSendFile {

    /**
     * Target file name for the static downFile; it is rewritten at the start of every call and
     * read when the output file is opened.
     */
    private static String FileName;
    /**
     * Bytes written so far by the static downFile; it only grows, so init() must reset it before
     * each new download or the percentage carries over.
     */
    private static int prossDone = 0;
    /**
     * Declared content length of the current download, used as the divisor in getPercentage; -1
     * means no download has started and 0 is the value left by init().
     */
    private static int fileLegth = -1;

    // 设置请求超时10秒钟
    private static final int REQUEST_TIMEOUT = 10 * 1000;
    // 设置等待数据超时时间10秒钟
    private static final int SO_TIMEOUT = 10 * 1000;

    /**
     * 转换返回值
     */
    private static String changeInputStream(InputStream in, String encode) {
        // Stays empty when the stream is null or reading fails; an unknown encoding name raises
        // UnsupportedEncodingException, an IOException, so that case also yields "".
        String result="";
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int count = -1;
        if (null != in) {
            try {
                // Copies the stream in 1024-byte chunks into memory before decoding, so a
                // multi-byte character split across chunks is still decoded whole.
                while ((count = in.read(data)) != -1) {
                    outStream.write(data, 0, count);
                }
                result = new String(outStream.toByteArray(), encode);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Receives the server's last-modified time from downFile and the value 0 from sendAndGetData.
     */
    public static abstract class DownloadSuccessCallback {
    	public abstract void onSuccess(long localUpdateTime);
    	public abstract void onFail(long localUpdateTime);
    }

    /**
     * Blocking download; connection and file-creation errors propagate as IOException, while only
     * errors inside the copy loop reach callback.onFail.
     */
    public static void downFile(String urlFlilePath, String localPath,
                                String fileName, DownloadSuccessCallback callback) throws IOException {
        if (null != fileName && !"".equals(fileName)) {
            FileName = fileName;
        } else {
            FileName = urlFlilePath.substring(urlFlilePath.lastIndexOf("/") + 1);
        }
        FileOutputStream fos = null;

        InputStream is = null;
        URLConnection urlConnection = null;
        URL url = null;
        File dir = new File(localPath);
        // A failed mkdirs is ignored here; the missing directory then surfaces as an exception
        // when the output stream is opened.
        if (!dir.exists()) {
            try {
                dir.mkdirs();
            } catch (Exception e) {
            }
        }

        url = new URL(urlFlilePath);
        urlConnection = url.openConnection();
        urlConnection.connect();
        is = urlConnection.getInputStream();
        // URLConnection reports 0 when the server sends no Last-Modified header, and that 0 is
        // what the callback then receives.
        long lastModifyTime = urlConnection.getLastModified();

        fileLegth = urlConnection.getContentLength();
        // When the server sends no length (-1) or an empty body, nothing is written and neither
        // callback method is called.
        if (fileLegth > 0) {
            if (is != null) {

                // The directory and name are joined without a separator, so localPath must already
                // end with one, as in "/sdcard/app/".
                fos = new FileOutputStream(localPath + FileName);

                byte[] buff = new byte[1024];
                try {
                    while (true) {
                        int read = is.read(buff);
                        if (read == -1) {
                            break;
                        }
                        fos.write(buff, 0, read);
                        // Each chunk advances the shared counter that getPercentage divides by
                        // fileLegth.
                        prossDone += read;
                    }
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    callback.onFail(lastModifyTime);
                    return;
                }
                callback.onSuccess(lastModifyTime);
            }
        }
    }

    /**
     * Gives 10-second connect and read timeouts; among the methods here only sendAndGetData uses
     * it, and the others build DefaultHttpClient without these limits.
     */
    public static HttpClient getHttpClient() {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, REQUEST_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
        return new DefaultHttpClient(httpParams);
    }

    /**
     * Returns -1 when nothing is known or the download is complete; for example 512 of 2048 bytes
     * gives 512 * 100 / 2048 = 25.
     */
    public static int getPercentage() {
        int percent = -1;
        if (fileLegth != 0 && fileLegth != -1 && prossDone != fileLegth) {
            percent = prossDone * 100 / fileLegth;
        }
        return percent;
    }

    /**
     * Sets the length to 0 rather than -1, so getPercentage keeps returning -1 until downFile
     * stores the real length.
     */
    public static void init() {
        fileLegth = 0;
        prossDone = 0;
    }

    /**
     * Uploads one file as the "imgFile" part and returns the "path" field of the JSON reply, or ""
     * when there is no body, the body is not JSON, or the field is missing or not a string.
     */
    public static String post(String url, String filePath) {

        String path = "";
        HttpClient httpclient = new DefaultHttpClient();

        // The session id goes into the client's HttpParams, not into a form part, and only when it
        // is non-empty.
        if (SnappPlugin.SID_VALUE != null && !SnappPlugin.SID_VALUE.equals("")) {
                httpclient.getParams().setParameter("sid", SnappPlugin.SID_VALUE);
        }
        httpclient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
        HttpPost httppost = new HttpPost(url);
        File file = new File(filePath);
        MultipartEntity mpEntity = new MultipartEntity();
        ContentBody cbFile = new FileBody(file);
        mpEntity.addPart("imgFile", cbFile);

        httppost.setEntity(mpEntity);
        System.out.println("executing request " + httppost.getRequestLine());
        try {
            HttpResponse response = httpclient.execute(httppost);
            HttpEntity resEntity = response.getEntity();
            System.out.println(response.getStatusLine());
            if (resEntity != null) {
                String jsonString = EntityUtils.toString(resEntity, "utf-8");
                try {
                    JSONObject jsonObject = new JSONObject(jsonString);
                    Object data = jsonObject.get("path");
                    path = (String) data;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (resEntity != null) {
                // Releases the response content so the connection can be freed before the manager
                // is shut down.
                resEntity.consumeContent();
            }
        } catch (Throwable t) {
            // Network and I/O failures leave as unchecked exceptions through rethrow, skipping the
            // shutdown below.
            throw rethrow(t);
        }
        httpclient.getConnectionManager().shutdown();
        return path;
    }

    /**
     * Posts the form and, on HTTP 200, saves the body as path/fileName; success is reported as
     * onSuccess(0) and every failure as onFail(0).
     */
    public static void sendAndGetData(String url, String filePath, String fileName, String path, 
            JSONObject items ,DownloadSuccessCallback callback) {
        MultipartEntity multipartEntity = CysavanApi.getPublicEntity();
        HttpClient client =getHttpClient();
        HttpPost httpPost = new HttpPost(url);
        // An empty filePath means a text-only request with no "file" part.
        if (!filePath.equals("")) {
            FileBody fileBody = new FileBody(new File(filePath));
            multipartEntity.addPart("file", fileBody);
        }
        String key= "";
        String value = "";
        try {
            multipartEntity.addPart("retType", new StringBody("package"));
            multipartEntity.addPart("number", new StringBody("2"));
            // Every key in items becomes its own text part, after the fixed retType and number
            // parts.
            Iterator<String> s_keys = items.keys();
            while (s_keys.hasNext()) {
                key = s_keys.next();// 获取key
                value = items.getString(key);  // 获取key对应的值
                multipartEntity.addPart(key, new StringBody(value));
            }
            
            httpPost.setEntity(multipartEntity);
            HttpResponse httpResponse = client.execute(httpPost);

            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                System.out.println(httpResponse.getEntity().getContentType());
                System.out.println(httpResponse.getEntity().isStreaming());
                File file = new File(path + File.separator + fileName);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                InputStream inputStream = httpResponse.getEntity().getContent();
                byte[] buffer = new byte[1024];
                int int_tmp=0;

                // A missing length comes back as -1 from getContentLength, which fails the test
                // below and is handled as a failure.
                int real_length = (int)httpResponse.getEntity().getContentLength();
                // The copy loop runs only when the declared length exceeds 8 bytes and a callback
                // exists; otherwise the file is closed and onFail is called when there is a
                // callback.
                if(real_length>8 && null != callback){
                    // 最多读取声明的内容长度
                    int total = 0;
                    // Stops once the declared length is reached even if the stream has more; with
                    // 5000 bytes and 1024-byte reads that is five reads.
                    while (total < real_length) {
                        int_tmp = inputStream.read(buffer);
                        if(int_tmp<0){
                            break;
                        }
                        fileOutputStream.write(buffer, 0, int_tmp);
                        total += int_tmp;
                    }
                    
                    // A stream that ends early, such as 3000 of 5000 bytes, is reported as a
                    // failure and the partial file is left on disk.
                    if (total < real_length && null != callback) {
                        callback.onFail(0);
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        return;
                    }
                }else {
                    if (null != callback) {
                        callback.onFail(0);
                    }
                    
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    return;
                }
                
                fileOutputStream.flush();
                fileOutputStream.close();
            } else if (404 == httpResponse.getStatusLine().getStatusCode()) {
                // A 404 is passed to OnDistinguish as -6, any other non-200 status as -5, before
                // the callback is told of the failure.
                OnDistinguish.getInstance().onCloudRecoFail(-6);
                System.out.println("error");
                if (null != callback) {
                    callback.onFail(0);
                }
                return;
            } else {
                OnDistinguish.getInstance().onCloudRecoFail(-5);
                System.out.println("error");
                if (null != callback) {
                    callback.onFail(0);
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (null != callback) {
                callback.onFail(0);
            }
            return;
        }
        if (null != callback) {
            callback.onSuccess(0);
        }
    }

    /**
     * The shown caller, sendAndGetTargetData, passes null to both methods.
     */
    public static abstract class HttpSuccessCallback {
    	public abstract void onSuccess(String fileName);
    	public abstract void onFail(String fileName);
    }
    /**
     * Saves a 200 reply under FilePath.oppoar_reco_ and then calls onSuccess(null); a non-200
     * status gives onFail(null), while exceptions are rethrown without any callback.
     */
    public static void sendAndGetTargetData(String url, String filePath, String fileName,
            JSONObject items , HttpSuccessCallback callback) {
        long start=System.currentTimeMillis();
        MultipartEntity multipartEntity = CysavanApi.getPublicEntity();
        HttpClient client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        // Only null skips the file part here; an empty string still builds a FileBody.
        if (null != filePath) {
            FileBody fileBody = new FileBody(new File(filePath));
            multipartEntity.addPart("file", fileBody);
        }
        String key= "";
        String value = "";
        try {
            multipartEntity.addPart("retType", new StringBody("package"));
            Iterator<String> s_keys = items.keys();
            while (s_keys.hasNext()) {
                key = s_keys.next();// 获取key
                value = items.getString(key);  // 获取key对应的值
                multipartEntity.addPart(key, new StringBody(value));
            }

            httpPost.setEntity(multipartEntity);
            HttpResponse httpResponse = client.execute(httpPost);

            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                System.out.println(httpResponse.getEntity().getContentType());
                System.out.println(httpResponse.getEntity().isStreaming());
                String path =FilePath.oppoar_reco_;
                // The directory constant and fileName are joined directly, so the constant must
                // end with a separator.
                File file = new File(path + fileName);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                InputStream inputStream = httpResponse.getEntity().getContent();
                byte[] buffer = new byte[1024];
                int int_tmp=0;
                // Reads to the end of the stream with no check against the declared length, unlike
                // sendAndGetData.
                while((int_tmp=inputStream.read(buffer))!= -1){
                    fileOutputStream.write(buffer, 0, int_tmp);
                }
                
                fileOutputStream.flush();
                fileOutputStream.close();
            } else {
                System.out.println("error");
                if (null != callback) {
                    callback.onFail(null);
                }
                return;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
        if (null != callback) {
            callback.onSuccess(null);
        }
        // The elapsed time is printed only after a successful save, since the failure path returns
        // earlier.
        SystemOut.print("--down----time---->"+(System.currentTimeMillis()-start));
    }
    
    /**
     * Returns the reply text for a 200 with a readable body, "200" for a 200 whose body is missing
     * or unreadable, and "" for any other status.
     */
    public static String sendFile(String strURL, String filePath, JSONObject params) {
        HttpClient client = null;
        MultipartEntity multipartEntity = CysavanApi.getPublicEntity();
        client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(strURL);

        if ((filePath != null) && (!"".equals(filePath))) {
            FileBody fileBody = new FileBody(new File(filePath));
            multipartEntity.addPart("file", fileBody);
        }
        HttpResponse httpResponse;
        try {
            // The whole params object is sent as a single "items" part holding its JSON text,
            // rather than one part per key.
            StringBody stringBody = new StringBody(params.toString());
            multipartEntity.addPart("items", stringBody);
            httpPost.setEntity(multipartEntity);
            httpResponse = client.execute(httpPost);
            String serverResponse = "";
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                HttpEntity resEntity = httpResponse.getEntity();
                if (resEntity != null) {
                    try {
                        return EntityUtils.toString(resEntity, "utf-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                serverResponse = "200";
            }
            return serverResponse;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }


    /**
     * 上传图片数据及表单参数
     * @param items 数据JSON串
     */
    public static String sendImageData(String url, byte[] filePath, JSONObject items) {
        HttpClient client = null;
        MultipartEntity multipartEntity = CysavanApi.getPublicEntity();
        client = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);

        if ((filePath != null) && (!"".equals(filePath))) {
            ByteArrayBody  byteArrayBody = new ByteArrayBody(filePath, "temp.jpg");
            multipartEntity.addPart("image", byteArrayBody );
        }
        String key= "";
        String value = "";
        HttpResponse httpResponse;
        try {
            Iterator<String> s_keys = items.keys();
            while (s_keys.hasNext()) {
                key = s_keys.next();// 获取key
                value = items.getString(key);   // 获取key对应的值
                multipartEntity.addPart(key, new StringBody(value));
            }
            httpPost.setEntity(multipartEntity);
            httpResponse = client.execute(httpPost);
            String serverResponse = "";
            if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                HttpEntity resEntity = httpResponse.getEntity();
                if (resEntity != null) {
                    try {
                        return EntityUtils.toString(resEntity, "utf-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                serverResponse = "200";
            }
            return serverResponse;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }
    
	/**
	 * Posts one optional "file" part plus one text part per key, returning the reply text, "200"
	 * or "".
	 */
	public static String sendTargetFile(String strURL, String imagePath, JSONObject params) {
		HttpClient client = null;
		
		MultipartEntity multipartEntity = CysavanApi.getPublicEntity();			
		client = new DefaultHttpClient();
		
		HttpPost httpPost = new HttpPost(strURL);

		if ((imagePath != null) && (!"".equals(imagePath))) {
			FileBody fileBody = new FileBody(new File(imagePath)); 		
			multipartEntity.addPart("file", fileBody);
		}

		String key= "";
		String value = "";
		HttpResponse httpResponse;
		try {
			Iterator<String> s_keys = params.keys();
			while (s_keys.hasNext()) {
				key = s_keys.next();// 获取key
				value = params.getString(key);
				multipartEntity.addPart(key, new StringBody(value));
			}
			
			httpPost.setEntity(multipartEntity);

			httpResponse = client.execute(httpPost);
			
			
			String serverResponse = "";
			if (HttpStatus.SC_OK  == httpResponse.getStatusLine()
					.getStatusCode()) {
				HttpEntity resEntity = httpResponse.getEntity();
				if (resEntity != null) {
					try {		
						return EntityUtils.toString(resEntity, "utf-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return "200";
			}
			
			// Only non-200 replies reach this point; 404 is reported as -6 and every other status
			// as -5, and the caller then receives "".
			if(httpResponse.getStatusLine().getStatusCode() == 404){
				OnDistinguish.getInstance().onCloudRecoFail(-6);
			}else{
				OnDistinguish.getInstance().onCloudRecoFail(-5);
			}
			return serverResponse;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	
	/**
	 * Sends up to two images, the display one as "displayImage" and the calculated one as "image";
	 * each is skipped when its path is null or empty.
	 */
	public static String sendTargetFile(String strURL, String displayImg, String calculatedImg, JSONObject params) {
		HttpClient client = null;
		
		MultipartEntity multipartEntity = CysavanApi.getPublicEntity();			
		client = new DefaultHttpClient();
		
		HttpPost httpPost = new HttpPost(strURL);

		if ((displayImg != null) && (!"".equals(displayImg))) {
			FileBody fileBody = new FileBody(new File(displayImg)); 		
			multipartEntity.addPart("displayImage", fileBody);
		}
		
		if ((calculatedImg != null) && (!"".equals(calculatedImg))) {
			FileBody fileBody = new FileBody(new File(calculatedImg)); 		
			multipartEntity.addPart("image", fileBody);
		}

		String key= "";
		String value = "";
		HttpResponse httpResponse;
		try {
			Iterator<String> s_keys = params.keys();
			while (s_keys.hasNext()) {
				key = s_keys.next();// 获取key
				value = params.getString(key);
				// Text parts here are built with an explicit UTF-8 charset, while the other
				// methods use StringBody's default charset.
				multipartEntity.addPart(key, new StringBody(value,Charset.forName("UTF-8")));
			}
			
			httpPost.setEntity(multipartEntity);

			httpResponse = client.execute(httpPost);
			
			String serverResponse = "";
			if (HttpStatus.SC_OK  == httpResponse.getStatusLine().getStatusCode()) {
				HttpEntity resEntity = httpResponse.getEntity();
				if (resEntity != null) {
					try {		
						return EntityUtils.toString(resEntity, "utf-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				return "200";
			}
			
			// A non-200 reply returns "" here without any report to OnDistinguish, unlike the
			// three-argument overload.
			return serverResponse;
			
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Uploads a video as the "file" part with its "type" text part and returns the UTF-8 body of a
	 * 200 reply, or "" for any other status.
	 */
	public static String sendVideo(String url, String videoLocalPath, String fileType) {
		HttpClient client = null;
		
		MultipartEntity multipartEntity = CysavanApi.getPublicEntity();			
		client = new DefaultHttpClient();
		
		HttpPost httpPost = new HttpPost(url);		
		if ((videoLocalPath != null) && (!"".equals(videoLocalPath))) {
			FileBody fileBody = new FileBody(new File(videoLocalPath)); 		
			multipartEntity.addPart("file", fileBody);
		}
		
		HttpResponse httpResponse;
		try {
			multipartEntity.addPart("type", new StringBody(fileType));
			Log.v("chuncked",multipartEntity.isChunked()+"");

			httpPost.setEntity(multipartEntity);

			httpResponse = client.execute(httpPost);
			String serverResponse = "";
			if (HttpStatus.SC_OK  == httpResponse.getStatusLine().getStatusCode()) {
				// changeInputStream returns "" when the body cannot be read, so a 200 reply can
				// also produce an empty result.
				serverResponse = changeInputStream(httpResponse.getEntity().getContent(),"UTF-8");
			}
			return serverResponse;
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	

	/**
	 * Returns at once and downloads on a new thread; the result is neither reported nor tracked by
	 * the progress counters.
	 */
	void downFile(final String path) {
		new Thread() {


			public void run() {

				HttpClient client = new DefaultHttpClient();
				HttpGet request = new HttpGet(path);

				HttpResponse response;
				FileOutputStream fos = null;

				try {
					response = client.execute(request);
					HttpEntity entity = response.getEntity();

					entity.getContentLength();
					InputStream is = entity.getContent();
					
					
					if (is != null) {

						// The body is written to a fixed name in the external storage root,
						// replacing any earlier download of that name.
						File file = new File(
								Environment.getExternalStorageDirectory(),
								"yaopai.zip");

						fos = new FileOutputStream(file);

						byte[] buf = new byte[1024];
						int ch = -1;
						while ((ch = is.read(buf)) != -1) {
							fos.write(buf, 0, ch);
						}

					}
					// fos stays null when the entity has no content, so there is nothing to close.
					if (fos != null) {

						fos.flush();
						fos.close();

					}

				} catch (Exception e) {
					// Any failure, including a null entity, is only printed, and the caller is not
					// told.
					e.printStackTrace();
				}

			}
		}.start();
	}

	// 原样抛出异常,无需声明受检异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased, so the original exception is thrown unchanged; callers infer T as
		// RuntimeException, which lets checked exceptions pass without a throws clause, and the
		// declared return type lets them write "throw rethrow(t)" to end a method.
		throw (T) thrown;
	}
}

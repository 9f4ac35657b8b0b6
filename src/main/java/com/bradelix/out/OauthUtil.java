/*
 * Obtains an OAuth model from the server, caches it in shared preferences with the time it was
 * saved, and uses it to set up theme templates. doOauthRequest runs an async task whose result
 * goes to mHandler. A good result is stored and passed to dealWithOauthModel. An error or a
 * non-"0" return code falls back to the cached model through getOauthByLocal. dealWithOauthModel
 * publishes the model on SnappPlugin, then loadTemplates copies bundled assets and downloads each
 * missing remote template on a background thread. The parameters map saved by expireOauth is
 * reused later by keepAliveOauth.
 */
package com.bradelix.out;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.androidquery.AQuery;
import com.bradelix.data.OauthModel;
import com.bradelix.net.CysavanApi;
import com.bradelix.net.CysavanCallback;
import com.bradelix.out.util.ChainMap;
import com.bradelix.out.util.FilePath;
import com.bradelix.out.util.HttpSendFile;
import com.bradelix.out.util.HttpSendFile.DownloadSuccessCallback;
import com.bradelix.utils.HttpUtil;
import com.bradelix.utils.SharedPreferencesUtil;
import com.bradelix.utils.ZipUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class OauthUtil {
	HashMap<String, String> parameters;
	/**
	 * Values of Message.what that mHandler understands: a fresh model to store and apply, or a
	 * failed request.
	 */
	private final int DownloadTemplate = 1;
	private final int OauthError = 3;
	/**
	 * Set once getOauthByLocal has started a new request for a stale cache, so each instance makes
	 * at most one such extra request.
	 */
	private boolean oauthRetried;
	Handler mHandler;
	
	public OauthUtil() {
		super();
		// A Handler built with no arguments is bound to the looper of the constructing thread, so
		// the caching and template work below runs on that thread.
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case DownloadTemplate: {
					OauthModel oauthModel = (OauthModel)msg.obj;
					SharedPreferencesUtil preferencesUtil = SnappPlugin.getInstance().sharedPreferencesUtil;
					long lastOAuth = System.currentTimeMillis();
					// The model is saved as fastjson text together with the save time in
					// milliseconds, which getOauthByLocal later compares against the current time.
					preferencesUtil.saveString("http://o2o.cysavan.com/auth/oauth.1.0.oppo.get", JSON.toJSONString(oauthModel));
					preferencesUtil.saveString("lastOAuth", String.valueOf(lastOAuth));
					dealWithOauthModel(oauthModel);
					break;
				}
				case OauthError:
				{
					SharedPreferencesUtil preferencesUtil = SnappPlugin.getInstance().sharedPreferencesUtil;
	                String oauth = preferencesUtil.getString("http://o2o.cysavan.com/auth/oauth.1.0.oppo.get");
					// The fallback runs only when a non-empty model is cached; with nothing
					// cached, the error is dropped.
					if ( oauth != null && !"".equals(oauth)) {
						getOauthByLocal(oauth);
					}
				}
				default:
					break;
				}
			};
		};
	}

	/**
	 * Copies an asset directory tree to a filesystem path. An entry whose name contains a dot is
	 * treated as a file and overwritten. Any other entry is treated as a subdirectory and copied
	 * recursively. An empty AssetPath means the asset root, which is why paths are joined
	 * differently. Any IOException ends the copy at that point without being reported.
	 */
	private void CopyAssets(String AssetPath, String UsbAssetPath) {
		try {
			AssetManager am = SnappPlugin.getInstance().getContext().getResources().getAssets();
			String[] filename = am.list(AssetPath);
			File usbDirFile = new File(UsbAssetPath);
			if (!usbDirFile.exists()) {
				usbDirFile.mkdirs();
			}
			for (int i = 0; i < filename.length; i++) {
				String file = filename[i];
				if(file.contains(".")) {
					File out = new File(usbDirFile, file);
					if (out.exists()) {
						out.delete();
					}
					
					InputStream in;
					if (AssetPath.length() != 0) {
						in = SnappPlugin.getInstance().getContext().getAssets().open(AssetPath + "/" + file);
					} else {
						in = SnappPlugin.getInstance().getContext().getAssets().open(file);
					}
					OutputStream newOut = new FileOutputStream(out);
					byte[] bytes = new byte[1024];
					int len;
					// Copies in 1024-byte chunks until read returns no more bytes.
					while ((len = in.read(bytes)) > 0) {
						newOut.write(bytes, 0, len);
					}
					in.close();
					newOut.close();
				}else{
					
					if(AssetPath.length()==0){
						CopyAssets(file,new File(usbDirFile, file).getPath());
					}else{
						CopyAssets(AssetPath+"/"+file,new File(usbDirFile, file).getPath());
					}
					
				}
			}
		} catch (IOException e) {
		}
	}
	
	/**
	 * Each bundled theme folder is copied only when its target directory is missing, so themes
	 * already on disk are left untouched. Named folders go directly under oppoar_theme_, and
	 * numbered folders go under its subfolder 0.
	 */
	private void copyAssetTemplates() {
		if(!new File(FilePath.oppoar_theme_ + "default" ).exists()){
			
			CopyAssets("default", FilePath.oppoar_theme_ + "default" );
		}
		
		if(!new File(FilePath.oppoar_theme_ + "editor" ).exists()){
			
			CopyAssets("editor", FilePath.oppoar_theme_ + "editor" );
		}
		
		if(!new File(FilePath.oppoar_theme_ + "loading" ).exists()){
			
			CopyAssets("loading", FilePath.oppoar_theme_ + "loading" );
		}
		
		if(!new File(FilePath.oppoar_theme_ + "success" ).exists()){
			
			CopyAssets("success", FilePath.oppoar_theme_ + "success" );
		}
		
		// For example, i = 37 copies asset folder "37" to oppoar_theme_ + "0/37"; the range stops
		// at 41, and 43 and 44 are handled separately below.
		for (int i = 37; i <= 41; i++) {
			
			if(!new File(FilePath.oppoar_theme_ + 0 + "/" + i).exists()){
				
				CopyAssets(i + "", FilePath.oppoar_theme_ + 0 + "/" + i);
			}
		}
		
		if(!new File(FilePath.oppoar_theme_ + 0 + "/" + 43).exists()){
			CopyAssets(43 + "", FilePath.oppoar_theme_ + 0 + "/" + 43);	
		}
		
		if(!new File(FilePath.oppoar_theme_ + 0 + "/" + 44).exists()){
			CopyAssets(44 + "", FilePath.oppoar_theme_ + 0 + "/" + 44);
		}
	}

	final void dealWithOauthModel(OauthModel oauthModel) {
		if (oauthModel != null) {
			SnappPlugin.setOauthModel(oauthModel);
			loadTemplates();
		}
	}
	
	/**
	 * Downloads a zip named from type and name into oppoar_theme_ and unpacks it into a folder for
	 * that template. For example, type "0" and name "12" give "template0-12.zip", unpacked to
	 * oppoar_theme_ + "0" + separator + "12".
	 */
	final void downloadTemplate(final String url,final String type,final String name) {
		
		final String zipName = "template"+type+"-" + name + ".zip";
		
		final String unzipPath =  FilePath.oppoar_theme_+ type + File.separator + name ;
		
		File x = new File(unzipPath);
		
		try {
			File base = new File(FilePath.oppoar_theme_);
			// Both paths are canonicalised and must lie below the theme base. A type or name that
			// resolves outside it, for example through "..", stops the download, and so does a
			// canonicalisation failure.
			if (!isInside(base, x) || !isInside(base, new File(FilePath.oppoar_theme_ + zipName))) {
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		// Existence of the unpack folder is the only check, so a template already unpacked is
		// never downloaded again here.
		if(!x.exists()){
			try {
				HttpSendFile.downFile(url,
						FilePath.oppoar_theme_,zipName,new DownloadSuccessCallback(){

							@Override
							public void onSuccess(long size) {													
								try {
									
									ZipUtils.upZipFile(new File(FilePath.oppoar_theme_+zipName), unzipPath);
									
									// The downloaded size is recorded under the zip name, and only
									// when it is nonzero.
									if(size!=0){
										SnappPlugin.getInstance().getSharedPreferencesUtil().saveLong(zipName, size);
									}
									
								} catch (Exception e) {
									e.printStackTrace();
								}	
							}

							@Override
							public void onFail(long size){
								System.out.println();
							}});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Appending a separator to the base path means a sibling such as "themes2" does not pass for
	 * base "themes", and the base itself does not count as inside.
	 */
	private static boolean isInside(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}
	
	/**
	 * 复制内置模板，然后从服务器获取模板列表，下载本地尚不存在的模板。
	 */	
	private void loadTemplates() {
		// Bundled assets are copied before any network call, so default themes exist even if the
		// list request fails.
		copyAssetTemplates();
		
		OauthModel oauthModel = SnappPlugin.getOauthModel();
		// Relies on SnappPlugin already holding a model; dealWithOauthModel sets it just before
		// calling this method.
		final String get_resource_list = oauthModel.getApis().getGet_resource_list();
		ChainMap params = ChainMap.create( "id", "0" );
		String type="theme";
		params.put("type", type);
		AQuery aq=new AQuery(SnappPlugin.getInstance().getContext());
		//更新theme
	    CysavanApi.postJsonString(aq, get_resource_list, params, new CysavanCallback(){

			@Override
			protected void onSuccess(String msg, final JSONObject data) {
				// Downloads and unpacking run off the callback thread. Items are processed in
				// order, each with type "0" and its id as the name. An exception on one item skips
				// all the items after it.
				new Thread(){
						public void run(){
							try {
								JSONArray array=data.getJSONArray("items");
								for(int i=0;i<array.length();i++){
									JSONObject template=(JSONObject)array.get(i);
									downloadTemplate(template.get("packageUrl").toString(), 0+"", template.get("id").toString());
								}
							} catch (Exception e) {
								e.printStackTrace();
							};
						}
				}.start();					
		}});
	}
	
	/**
	 * onPostExecute sends a null result to the error path and any other result to doPostExecute.
	 */
	public void doOauthRequest() {
		new OauthRequestTask() {
			
			@Override
			protected void doExecuteError(String errorString) {
				mHandler.sendEmptyMessage(OauthError);
			}
			
			protected void doPostExecute(Object result) {
				OauthModel oauthModel = (OauthModel)result;
				if (!"0".equals(oauthModel.getRetCode())) {
					mHandler.sendEmptyMessage(OauthError);
				} else {
					// The model goes to mHandler only when it carries an expire URI. That URI is
					// also saved so that a later expireOauth call can end this session.
					if (oauthModel != null && oauthModel.getApis().getAuth().getExpire() != null) {
						Message msg = mHandler.obtainMessage();
						msg.obj = oauthModel;
						msg.what = DownloadTemplate;
						mHandler.sendMessage(msg);
						SnappPlugin.getInstance().sharedPreferencesUtil.saveString("expire_uri",oauthModel.getApis().getAuth().getExpire());
					}
				}
			};
			protected void onPostExecute(Object result) {
				if (result != null) {
					doPostExecute(result);
				} else {
					doExecuteError("");
				}
			};
		}.execute();
	}
	/**
	 * 退出
	 */
	public void expireOauth(HashMap<String, String> map) {
		// The map is kept in a field because keepAliveOauth posts it later.
		parameters=map;
		String oauth = SnappPlugin.getInstance().sharedPreferencesUtil.getString("expire_uri");
		// Does nothing unless an earlier successful request saved an expire URI.
		if (oauth != null && oauth.length()>0) {
			final String expireUri = oauth;
			final HashMap<String , String> params = map;
			new Thread(){
				public void run(){
					try {
						HttpUtil.postMethod(expireUri, params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
	
	/**
	 * 获取Oauth
	 */
	public void getOauthByLocal(String oauth) {
		
		SharedPreferencesUtil preferencesUtil = SnappPlugin.getInstance().sharedPreferencesUtil;
		
		String  str = preferencesUtil.getString("lastOAuth");
		
		long lastoauth = Long.parseLong(str);
		
		long currentTimeMillis = System.currentTimeMillis();//毫秒
		
		// 50 minutes is 3,000,000 ms. For example, a model cached 51 minutes ago triggers a new
		// request instead of being used, and if that retry has already happened, nothing is done.
		// A model cached 10 minutes ago is used directly.
		if (currentTimeMillis - lastoauth > 50 * 60 * 1000) {//Oauth保存超过50分钟，重新向服务器获取，只重试一次。
			if (!oauthRetried) {
				oauthRetried = true;
				doOauthRequest();
			}
		} else if (oauth != null && !"".equals(oauth)) {
			//get oauth from local
			OauthModel oauthModel = JSON.parseObject(oauth, OauthModel.class);
			// The keep-alive post sends the parameters field, so it carries whatever expireOauth
			// last stored on this instance.
			keepAliveOauth(oauthModel.getApis().getKeepalive());
			dealWithOauthModel(oauthModel);
		}
	}
	
	/**
	 * Posts on a new thread and ignores the response. A null or empty URL skips the post.
	 */
	public void keepAliveOauth(String keepaliveUrl){
		if (keepaliveUrl != null && keepaliveUrl.length()>0) {
			final String url = keepaliveUrl;
			new Thread(){
				public void run(){
					try {
						HttpUtil.postMethod(url, parameters);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}
}

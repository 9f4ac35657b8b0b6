/*
 * Finishes a RecoThread round once the server's zip is on disk: it unpacks the zip, then either
 * records an unrecognized result from 404.json or turns result.json into per-id JSON files and
 * copies each id's key file and image into the user or public folders. The recognized targets are
 * loaded into the tracker while still in the unzip folders, which are deleted afterwards. Every
 * path ends in RecoSuccess or RecoFail, and isCloudRecoing is cleared in each case.
 */
package com.bradelix.reco;

import HSAR.HSARToolkit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bradelix.out.SnappPlugin;
import com.bradelix.utils.FilePath;
import com.bradelix.utils.HttpSendFile;
import com.bradelix.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class RecoDownloadCallback extends HttpSendFile.DownloadSuccessCallback {

	final RecoThread thread;

	RecoDownloadCallback(RecoThread thread) {
		this.thread = thread;
	}

	@Override
	public void onFail(long respCode) {
		// recognition failed
		thread.reco.mHandler.sendEmptyMessage(AutoReco.RecoFail);
		thread.reco.isCloudRecoing = false;
	}

	@Override
	public void onSuccess(long respCode) {

		try {
			// unzip the downloaded package
			ZipUtils.upZipFile(new File(FilePath.oppoar_reco_ + "oppoar.zip"),
					FilePath.getPrivateUnzipPath());
			// The presence of 404.json, not a response code, signals that nothing was recognized.
			File jsonFile = new File(FilePath.oppoar_reco_privateunzip_ + "404.json");
			if(jsonFile.exists()) {
				// nothing was recognized
				FileInputStream fin = new FileInputStream(new File(FilePath.oppoar_reco_privateunzip_ + "404.json"));
				int length = fin.available();
				byte[] buffer = new byte[length];
				fin.read(buffer);
				String res = new String(buffer, "UTF-8");
				fin.close();
				JSONArray jsonArray = new JSONArray();
				jsonArray = JSON.parseArray(res);
				String jsonStr2 = new String();
				// Wraps the array in the same {"isLocal": false,"items":[...]} form as recognized
				// results; an empty array adds nothing, so an empty string is written.
				for (int i = 0; i < jsonArray.size(); i++) {
					if (i == 0) {
						jsonStr2 += "{\"isLocal\": false,\"items\":[";
						jsonStr2 += jsonArray.getJSONObject(i).toString();
					} else {
						jsonStr2 += "," + jsonArray.getJSONObject(i).toString();
					}
				}
				if (jsonArray.size() > 0) {
					jsonStr2 += "]}";
				}
				thread.reco.writeFileSdcardFile(FilePath.oppoar_reco_404_ + "404.json", jsonStr2);
				thread.reco.deleteDirectory(FilePath.oppoar_reco_privateunzip);
				thread.reco.mHandler.sendEmptyMessage(AutoReco.RecoFail);
				thread.reco.isCloudRecoing = false;
				return;
			} else{
				FileInputStream fin = new FileInputStream(new File(FilePath.oppoar_reco_privateunzip_ + "result.json"));
				int length = fin.available();
				byte[] buffer = new byte[length];
				fin.read(buffer);
				String res = new String(buffer, "UTF-8");
				fin.close();
				JSONArray jsonArray = new JSONArray();
				jsonArray = JSON.parseArray(res);
				// Items are grouped as in Reco2Thread: each id maps to an unclosed items document
				// that gets "]}" when written, with public and private items kept apart.
				Map<String, String> privateJsonMap = new HashMap<String, String>();
				Map<String, String> publicJsonMap = new HashMap<String, String>();
				for (int i = 0; i < jsonArray.size(); i++) {
					String imageID = jsonArray.getJSONObject(i).getString("imageID");
					if (!isPlainName(imageID)) {
						continue;
					}
					// A missing access_type throws, and the outer catch reports RecoFail.
					if (jsonArray.getJSONObject(i).getString("access_type").equals("public")) {
						if (publicJsonMap.containsKey(imageID)) {
							String tmpString= publicJsonMap.get(imageID);
							publicJsonMap.put(imageID, tmpString + "," + jsonArray.getJSONObject(i).toString());
						} else {
							String jsonStr2 = new String();
							jsonStr2 += "{\"isLocal\": false,\"items\":[";
							publicJsonMap.put(imageID, jsonStr2
									+ jsonArray.getJSONObject(i).toString());
						}

					} else if (privateJsonMap.containsKey(imageID)) {
						String tmpString=privateJsonMap.get(imageID);
						privateJsonMap.put(imageID, tmpString + ","
								+ jsonArray.getJSONObject(i).toString());
					} else {
						String jsonStr2 = new String();
						jsonStr2 += "{\"isLocal\": false,\"items\":[";
						privateJsonMap.put(imageID, jsonStr2
								+ jsonArray.getJSONObject(i).toString());
					}
				}
				Set<String> privateJsonMapKey = privateJsonMap.keySet();
				for (String key : privateJsonMapKey) {
					String tmpString= privateJsonMap.get(key);
					tmpString += "]}";
					thread.reco.writeFileSdcardFile(FilePath.getUserJsonFilePath(SnappPlugin.USERID_VALUE, key), tmpString);
					// Copy results are not checked; a missing key or image file just makes
					// CopySdcardFile return -1.
					thread.reco.CopySdcardFile(FilePath.getPrivateUnzipKeyFilePath(key),
							FilePath.getUserKeyFilePath(SnappPlugin.USERID_VALUE, key));
					thread.reco.CopySdcardFile(FilePath.getPrivateUnzipKeyImageFilePath(key),
							FilePath.getUserKeyImageFilePath(SnappPlugin.USERID_VALUE, key));
				}
				
				File file=new File(FilePath.getPublicUnzipPath());
				if (!file.exists()) {
					file.mkdir();
				}

				Set<String> publicJsonMapKey = publicJsonMap.keySet();
				for (String key : publicJsonMapKey) {
					String tmpString= publicJsonMap.get(key);
					tmpString += "]}";
					
					// Public key files are moved out of the private unzip folder into the public
					// one, so they are loaded below with mode 2 rather than with the private
					// targets in mode 1.
					thread.reco.CopySdcardFile(FilePath.getPrivateUnzipKeyFilePath(key), 
							FilePath.getPublicUnzipKeyFilePath(key));
					thread.reco.CopySdcardFile(FilePath.getPrivateUnzipKeyImageFilePath(key), 
							FilePath.getPublicUnzipKeyImageFilePath(key));
					thread.reco.deleteFile(FilePath.getPrivateUnzipKeyFilePath(key));
					thread.reco.deleteFile(FilePath.getPrivateUnzipKeyImageFilePath(key));
					
					thread.reco.writeFileSdcardFile(FilePath.getPublicJsonFilePath(key), tmpString);
					// These copies keep the public keys once the unzip folders are deleted below.
					thread.reco.CopySdcardFile(FilePath.getPublicUnzipKeyFilePath(key),
							FilePath.getPublicKeyFilePath(key));
					thread.reco.CopySdcardFile(FilePath.getPublicUnzipKeyImageFilePath(key),
							FilePath.getPublicKeyImageFilePath(key));
				}
				// When the tracker is not running, the targets are only stored on disk.
				if(HSARToolkit.isHSARToolkitRunning){
					// load the unpacked targets into the tracker
					HSARToolkit.instance().mImageTracker.loadTargetsFromDir(FilePath.oppoar_reco_ + "privateunzip", 1);
					HSARToolkit.instance().mImageTracker.loadTargetsFromDir(FilePath.oppoar_reco_ + "publicunzip", 2);
				}
				// Deletion follows loading because the tracker reads the targets from these
				// folders.
				thread.reco.deleteDirectory(FilePath.oppoar_reco_privateunzip);
				thread.reco.deleteDirectory(FilePath.oppoar_reco_publicunzip);

				// preTime was set by RecoThread just before the upload, so recoTime spans upload,
				// download and unpacking.
				thread.reco.nowTime = System.currentTimeMillis();
				System.out.println("recoTime " + (thread.reco.nowTime - thread.reco.preTime));
				// recognition succeeded
				thread.reco.mHandler.sendEmptyMessage(AutoReco.RecoSuccess);
				thread.reco.isCloudRecoing = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			thread.reco.mHandler.sendEmptyMessage(AutoReco.RecoFail);
			thread.reco.isCloudRecoing = false;
		}
	}

	/**
	 * Same check as in Reco2Thread: the id must be a bare file name, not "." or "..".
	 */
	private static boolean isPlainName(String name) {
		return name != null && name.length() > 0 && !name.equals(".")
				&& !name.equals("..") && name.equals(new File(name).getName());
	}

}

/*
 * Finishes the key request Reco2Thread makes for ids with missing keys: it unpacks
 * syncInstance.zip, copies each private id's key and image into the current user's folder, and
 * moves each public id's files into a second folder before copying them to the public key folder.
 * Both folders are loaded into the tracker if it is running and then deleted, and the outcome is
 * reported as LoadingEnd or LoadingFail without touching isCloudRecoing.
 */
package com.bradelix.reco;

import HSAR.HSARToolkit;

import android.util.Log;

import com.bradelix.out.SnappPlugin;
import com.bradelix.out.HSRecoStaticValue;
import com.bradelix.utils.FilePath;
import com.bradelix.utils.HttpSendFile;
import com.bradelix.utils.ZipUtils;

import java.io.File;
import java.util.Map;
import java.util.Set;

class SyncDownloadCallback extends HttpSendFile.HttpSuccessCallback {

	/**
	 * Only the key sets are used; they hold every id from the recognition result, not just those
	 * whose keys were missing.
	 */
	private final Map privateJsonMap;
	private final Map publicJsonMap;
	final Reco2Thread thread;

	SyncDownloadCallback(Reco2Thread thread,Map privateJsonMap,Map publicJsonMap) {
		this.thread = thread;
		this.privateJsonMap=privateJsonMap;
		this.publicJsonMap=publicJsonMap;
	}

	
	@Override
	public void onFail(String result) {
		// loading of packages failed
		thread.reco.mHandler.sendEmptyMessage(AutoReco.LoadingFail);
	}


	@Override
	public void onSuccess(String result) {
		try {
			// unzip the synced key package
			ZipUtils.upZipFile(new File(FilePath.oppoar_reco_ + "syncInstance.zip"),
					FilePath.oppoar_reco_ + "syncInstance");
			Set<String> privateJsonMapKey = privateJsonMap.keySet();
			// Files are expected as <id>.jpg.key and <id>.jpg; ids without files in the package
			// are skipped because CopySdcardFile returns -1 for a missing source.
			for (String key : privateJsonMapKey) {
				thread.reco.CopySdcardFile(FilePath.oppoar_reco_ + "syncInstance" + File.separator + key + ".jpg.key", 
						FilePath.getUserKeyFilePath(SnappPlugin.USERID_VALUE, key));
				thread.reco.CopySdcardFile(FilePath.oppoar_reco_ + "syncInstance" + File.separator + key + ".jpg",  
						FilePath.getUserKeyImageFilePath(SnappPlugin.USERID_VALUE, key));
			}

			File file = new File(FilePath.oppoar_reco_ + "syncInstance2");
			if (!file.exists()) {
				file.mkdir();
			}
			
			// public keys are moved to a separate folder
			Set<String> publicJsonMapKey = publicJsonMap.keySet();
			// Moving public files out of syncInstance leaves that folder for the mode 1 load of
			// private targets, while syncInstance2 is loaded with mode 2.
			for (String key : publicJsonMapKey) {
				thread.reco.CopySdcardFile(FilePath.oppoar_reco_ + "syncInstance" + File.separator + key + ".jpg.key", 
						FilePath.oppoar_reco_ + "syncInstance2" + File.separator + key + ".jpg.key");
				thread.reco.CopySdcardFile(FilePath.oppoar_reco_ + "syncInstance" + File.separator + key + ".jpg",  
						FilePath.oppoar_reco_ + "syncInstance2" + File.separator + key + ".jpg");
				
				thread.reco.deleteFile(FilePath.oppoar_reco_ + "syncInstance" + File.separator + key + ".jpg.key");
				thread.reco.deleteFile(FilePath.oppoar_reco_ + "syncInstance" + File.separator + key + ".jpg");
				
				thread.reco.CopySdcardFile(FilePath.oppoar_reco_ + "syncInstance2" + File.separator + key + ".jpg.key", FilePath.getPublicKeyFilePath(key));
				thread.reco.CopySdcardFile(FilePath.oppoar_reco_ + "syncInstance2" + File.separator + key + ".jpg",  FilePath.getPublicKeyImageFilePath(key));
			}
			if(HSARToolkit.isHSARToolkitRunning){
				// load the synced targets into the tracker
				HSARToolkit.instance().mImageTracker.loadTargetsFromDir(FilePath.oppoar_reco_ + "syncInstance", 1);
				HSARToolkit.instance().mImageTracker.loadTargetsFromDir(FilePath.oppoar_reco_ + "syncInstance2", 2);
			}
			thread.reco.deleteDirectory(FilePath.oppoar_reco_ + "syncInstance");
			thread.reco.deleteDirectory(FilePath.oppoar_reco_ + "syncInstance2");
			// pTime was restarted by Reco2Thread right after RecoSuccess, so loadingTime covers
			// the key request, unpacking and loading.
			thread.reco.nTime = System.currentTimeMillis();
			HSRecoStaticValue.RECOTIME.put("loadingTime", ""+(thread.reco.nTime - thread.reco.pTime));
			if(SnappPlugin.isDebug){
				Log.v(HSRecoStaticValue.TAG, "loadingTime" +(thread.reco.nTime - thread.reco.pTime));
			}
			// loading of packages finished
			thread.reco.mHandler.sendEmptyMessage(AutoReco.LoadingEnd);
		} catch (Exception ex) {
			ex.printStackTrace();
			thread.reco.mHandler.sendEmptyMessage(AutoReco.LoadingFail);
		}
	}
}

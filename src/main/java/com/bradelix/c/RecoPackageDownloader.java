/*
 * A lazily made singleton whose download starts a worker thread. That thread posts the ids to the
 * keys URL from SnappPlugin's auth model, saves the zip in the reco folder, unpacks it into the
 * public key path, deletes it and asks the tracker to load that folder. Any exception counts as
 * failure, and the outcome is posted to the main looper for whichever listener is set at that
 * moment.
 */
package com.bradelix.c;

import HSAR.HSARToolkit;

import android.os.Handler;
import android.os.Looper;

import com.bradelix.out.SnappPlugin;
import com.bradelix.utils.FilePath;
import com.bradelix.utils.HttpSendFile;
import com.bradelix.utils.ZipUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * Downloads the target packages (key and image files) of recognized images from the keys API,
 * unpacks them into the public key folder and loads them into the tracker. The listener hears
 * the outcome on the main thread.
 */
public class RecoPackageDownloader {
	private static final String ZIP_NAME = "recoPackage.zip";
	private static RecoPackageDownloader sInstance;
	private RecoPackageDownloadListener listener;

	public static synchronized RecoPackageDownloader getInstance() {
		if (sInstance == null) {
			sInstance = new RecoPackageDownloader();
		}
		return sInstance;
	}

	public void setListener(RecoPackageDownloadListener listener) {
		this.listener = listener;
	}

	/** Fetches the packages of the comma-separated image ids on a worker thread. */
	public void download(final String imageIds) {
		new Thread() {
			public void run() {
				boolean ok;
				try {
					JSONObject param = new JSONObject();
					param.put("type", "files");
					param.put("files", imageIds);
					// A one-element array lets the callback set a flag; it is read right after
					// sendAndGetTargetData returns, so a callback made later does not count.
					final boolean[] got = new boolean[1];
					new File(FilePath.oppoar_reco_).mkdirs();
					HttpSendFile.sendAndGetTargetData(SnappPlugin.getOauthModel().getApis().getKeys(), null, ZIP_NAME, param,
							new HttpSendFile.HttpSuccessCallback() {
								@Override
								public void onSuccess(String fileName) {
									got[0] = true;
								}

								@Override
								public void onFail(String fileName) {
								}
							});
					ok = got[0];
					if (ok) {
						File zip = new File(FilePath.oppoar_reco_ + ZIP_NAME);
						ZipUtils.upZipFile(zip, FilePath.getPublicKeyPath());
						zip.delete();
						HSARToolkit.instance().mImageTracker.loadTargetsFromDir(FilePath.getPublicKeyPath(), 2);
					}
				} catch (Exception e) {
					e.printStackTrace();
					ok = false;
				}
				final boolean success = ok;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// The listener is read when the result runs, not when download started;
						// with none set the result is dropped.
						if (listener == null) {
							return;
						}
						if (success) {
							listener.onRecoPackageDownloadSuccess();
						} else {
							listener.onRecoPackageDownloadFail();
						}
					}
				});
			}
		}.start();
	}
}

/*
 * Drives cloud image recognition for an AR tracker: reco() and reco2() each start a worker thread
 * that grabs the current camera frame, uploads a scaled JPEG and stores the returned target data
 * and keys on disk. The workers and their download callbacks report back only through mHandler,
 * whose RecoHandler turns the message codes into calls on the registered listener. The image Mats
 * and timing fields are state shared by the workers, and the file helpers here are what they use
 * to write, copy and delete target files.
 */
package com.bradelix.reco;

import HSAR.HSARToolkit;

import android.content.Context;
import android.os.Handler;

import com.bradelix.out.SnappPlugin;
import com.bradelix.utils.FilePath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.opencv.core.Mat;

public class AutoReco {
	/**
	 * Set true when a worker starts; the worker or its callback clears it once a success or
	 * failure message has been sent.
	 */
	public boolean isCloudRecoing = false;
	final String path = FilePath.oppoar_reco;

	/**
	 * NV21 frame buffer, allocated once by the first worker run with H + H/2 rows (a 640x480 frame
	 * gives 720 rows of 640 bytes) and reused by every later run of either worker.
	 */
	Mat mYuv = null;
	Mat mGraySubmat = null;
	Mat mRgba = null;
	Mat mRgbaC = null;
	long preTime = -1;
	long nowTime = -1;
	/**
	 * pTime is set by reco2() and restarted at each timed stage of Reco2Thread and
	 * SyncDownloadCallback; nTime marks the end of a stage.
	 */
	long pTime = 0,nTime =0;
	HSARToolkit hsarToolkit;
	public OnRecoSuccessListener mOnRecoSuccessListener;
	/**
	 * The message codes that the worker and callback classes send to RecoHandler.
	 */
	static final int RecoSuccess = 1;
	static final int RecoFail = 2;
	static final int LoadingStart = 4;
	static final int LoadingEnd = 8;
	static final int LoadingFail = 16;

	/**
	 * Created with no Looper argument, so the handler binds to the thread that constructs
	 * AutoReco, which must have a Looper; listener callbacks then run on that thread.
	 */
	Handler mHandler = new RecoHandler(this);

	/**
	 * Creates any missing public key and json folders, the current user's key and json folders and
	 * the folder for unrecognized results, parents included; existing folders are left as they
	 * are.
	 */
	public AutoReco(Context context, HSARToolkit hsarToolkit) {
		this.hsarToolkit = hsarToolkit;
		// make sure the public key and json folders exist
		File privateKeyPath = new File(FilePath.getPublicKeyPath());
		if (!privateKeyPath.exists()) {
			privateKeyPath.mkdirs();
		}
		File privateJsonPath = new File(FilePath.getPublicJsonPath());
		if (!privateJsonPath.exists()) {
			privateJsonPath.mkdirs();
		}

		// make sure the key and json folders of the current user exist
		File publicKeyPath = new File(FilePath.getUserKeyPath(SnappPlugin.USERID_VALUE));
		if (!publicKeyPath.exists()) {
			publicKeyPath.mkdirs();
		}
		File publicJsonPath = new File(FilePath.getUserJsonPath(SnappPlugin.USERID_VALUE));
		if (!publicJsonPath.exists()) {
			publicJsonPath.mkdirs();
		}

		// folder for results that were not recognized
		File noJsonPath = new File(FilePath.oppoar_reco_404);
		if (!noJsonPath.exists()) {
			noJsonPath.mkdirs();
		}

	}

	public void setOnCreatePreviewListener(OnRecoSuccessListener preview) {
		mOnRecoSuccessListener = preview;
	}

	/**
	 * Removes a folder tree depth first and returns false at the first file or subfolder that
	 * cannot be removed; a path that does not exist or is not a folder also gives false.
	 */
	public boolean deleteDirectory(String filePath) {
		boolean flag = false;
		// add a trailing separator if it is missing
		if (!filePath.endsWith(File.separator)) {
			filePath = filePath + File.separator;
		}
		File dirFile = new File(filePath);
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		flag = true;
		File[] files = dirFile.listFiles();
		// delete all files and subfolders first
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				flag = deleteFile(files[i].getAbsolutePath());
				if (!flag)
					break;
			} else {
				flag = deleteDirectory(files[i].getAbsolutePath());
				if (!flag)
					break;
			}
		}
		if (!flag)
			return false;
		// then the folder itself
		if (dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True means the path was an existing regular file when checked and delete() was called on it.
	 */
	public boolean deleteFile(String filePath) {
		boolean flag = false;
		File file = new File(filePath);
		if (file.isFile() && file.exists()) {
			file.delete();
			flag = true;
		}
		return flag;
	}

	/**
	 * Overwrites the file with the string in the platform default charset; errors are printed and
	 * not reported to the caller.
	 */
	public void writeFileSdcardFile(String fileName, String write_str) {
		try {

			File file = new File(fileName);
			FileOutputStream fout = new FileOutputStream(file);
			byte[] bytes = write_str.getBytes();
			fout.write(bytes);
			fout.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies in 4 KB chunks, replacing any existing destination; returns 0 after a copy and -1
	 * when the source is missing or any I/O error occurs.
	 */
	public int CopySdcardFile(String fileFromPath, String fileToPath) {
		try {
			File mfileFrom = new File(fileFromPath);
			File mfileTo = new File(fileToPath);
			if (mfileFrom.exists()) {
				InputStream fosfrom = new FileInputStream(mfileFrom);
				OutputStream fosto = new FileOutputStream(mfileTo);
				byte bt[] = new byte[1024 * 4];
				int c;
				while ((c = fosfrom.read(bt)) > 0) {
					fosto.write(bt, 0, c);
				}
				fosfrom.close();
				fosto.close();
				return 0;
			} else {
				return -1;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			return -1;
		}

	}

	public void autoRecoOnResume() {
	}

	public void autoRecoOnPause() {
	}

	public void onStable() {

		if (!hsarToolkit.mState.bIsRecod && isCloudRecoing) {
		}

	}

	public void onPreStable() {
	}

	public void onNotStable() {
	}

	public void reco() {
		isCloudRecoing = true;
		new RecoThread(this).start();
	}

	/**
	 * pTime starts here, so the first stage, prepareTime, includes starting the thread and
	 * preparing the frame.
	 */
	public void reco2() {
		pTime = System.currentTimeMillis();
		isCloudRecoing = true;
		new Reco2Thread(AutoReco.this).start();
	}

	public interface OnRecoSuccessListener {
		void onRecoSuccess(boolean success);
		void onLoadingPackagesStart();
		void onLoadingPackagesEnd();
		void onLoadingPackagesFail();
	}

}

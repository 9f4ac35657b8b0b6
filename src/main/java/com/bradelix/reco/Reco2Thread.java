/*
 * Runs one recognition round in which the server answers with JSON: the worker converts the
 * current frame, writes a scaled JPEG, uploads it, and groups the returned items by image id into
 * per-id JSON files under the user or public folder. Ids whose key files are in neither key folder
 * are collected and requested in one call, whose zip SyncDownloadCallback unpacks. Stage durations
 * go into HSRecoStaticValue.RECOTIME, and the outcome reaches the listener as RecoSuccess or
 * RecoFail, with LoadingStart following a success.
 */
package com.bradelix.reco;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bradelix.out.SnappPlugin;
import com.bradelix.out.HSRecoStaticValue;
import com.bradelix.utils.FilePath;
import com.bradelix.utils.HttpSendFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

class Reco2Thread extends Thread {

	final AutoReco reco;

	Reco2Thread(AutoReco reco) {
		this.reco = reco;
	}

	@Override
	public void run() {
		try {
			int mFrameWidth = reco.hsarToolkit.mState.frameWidth;
			int mFrameHeight = reco.hsarToolkit.mState.frameHeight;
			ByteBuffer mImg = reco.hsarToolkit.getVideoFrameBufferCopy();
			// The Mats are created only on the first run and shared with RecoThread, so every
			// later frame is taken to have the first frame's size.
			if (reco.mYuv == null) {
				reco.mYuv = new Mat(mFrameHeight + (mFrameHeight / 2),
						mFrameWidth, CvType.CV_8UC1);
			}
			if (reco.mGraySubmat == null) {
				reco.mGraySubmat = reco.mYuv.submat(0, mFrameHeight, 0,
						mFrameWidth);
			}

			if (reco.mRgba == null) {
				reco.mRgba = new Mat();
			}

			reco.mYuv.put(0, 0, mImg.array());
			// convert the NV21 frame to a four-channel image
			Imgproc.cvtColor(reco.mYuv, reco.mRgba,
					97, 4);

			reco.mRgbaC = new Mat();
			int dataSize = Math.min(reco.mRgba.cols(), reco.mRgba.rows());
			Point center = new Point(dataSize * 0.5f, dataSize * 0.5f); // x, y
			// The output Size is (frame height, frame width), so a 640x480 frame becomes an image
			// 480 wide and 640 tall.
			Mat rotationMatrix = Imgproc.getRotationMatrix2D(center, -90, 1);
			Imgproc.warpAffine(reco.mRgba, reco.mRgbaC, rotationMatrix, new Size(
					mFrameHeight, mFrameWidth));

			reco.preTime = System.currentTimeMillis();
			// save a jpg
			YuvImage image = new YuvImage(mImg.array(), ImageFormat.NV21,
					reco.hsarToolkit.frameWidth, reco.hsarToolkit.frameHeight, null);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			image.compressToJpeg(new Rect(0, 0, mFrameWidth, mFrameHeight),
					100, stream);
			byte[] imageByte = stream.toByteArray();

			Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0,
					imageByte.length);

			// Scales to a height of 240 with the aspect ratio kept: a 640x480 frame gives 640 *
			// 240 / 480 = 320, so out.jpg is 320x240.
			int destBitmapHeight = 480 / 2;
			int destBitmapWidth = (int) (mFrameWidth * (float) destBitmapHeight / mFrameHeight);
			Bitmap destBitmap = Bitmap.createScaledBitmap(bitmap,
					destBitmapWidth, destBitmapHeight, false);

			File destFile = new File(reco.path + "/out.jpg");
			
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(destFile);
				destBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.flush();
				out.close();
				bitmap.recycle();
				destBitmap.recycle();
			} catch (Exception e) {

			}
			reco.nowTime = System.currentTimeMillis();
			System.out.println("change size time: " + (reco.nowTime - reco.preTime));
			// save end

			String recoInfo=reco.hsarToolkit.mImageTracker.loadTargetFromImageWrapper(0L, 0L,
					reco.mRgbaC.getNativeObjAddr(), mFrameWidth, mFrameHeight, 0);
			recoInfo.substring(0, recoInfo.length() - 4);
			// preTime restarts here, so the recoTime printed on success covers the upload, parsing
			// and file writes.
			reco.preTime = System.currentTimeMillis();
			String url=SnappPlugin.getOauthModel().getApis().getRecognizeUrl();
			reco.nTime = System.currentTimeMillis();
			// Cleared at the start of each round, so RECOTIME holds only this round's prepareTime,
			// sendFileTime, recoSuccess and, later, loadingTime.
			HSRecoStaticValue.RECOTIME.clear();
			HSRecoStaticValue.RECOTIME.put( "prepareTime", ""+(reco.nTime - reco.pTime));
			if(SnappPlugin.isDebug){
				Log.v(HSRecoStaticValue.TAG, "prepareTime" +(reco.nTime - reco.pTime));
			}
			reco.pTime = System.currentTimeMillis();
			String result = HttpSendFile.sendTargetFile(url,
					reco.path + File.separator + "out.jpg", new JSONObject());
			reco.nTime = System.currentTimeMillis();
			HSRecoStaticValue.RECOTIME.put("sendFileTime", ""+(reco.nTime - reco.pTime));
			if(SnappPlugin.isDebug){
				Log.v(HSRecoStaticValue.TAG, "sendFileTime" +(reco.nTime - reco.pTime));
			}
			reco.pTime = System.currentTimeMillis();
			com.alibaba.fastjson.JSONObject jsonObj = JSON.parseObject(result);
			String retCode = jsonObj.getString("retCode");
			// A missing retCode throws here, and the outer catch reports it as RecoFail like any
			// code other than "0".
			if (retCode.equals("0")) {
				JSONArray jsonArray = new JSONArray();
				jsonArray = jsonObj.getJSONArray("items");
				// Both maps are keyed by image id; each value is an unclosed document, {"isLocal":
				// false,"items":[ followed by that id's items joined by commas, and "]}" is
				// appended only when it is written, so two public items for id a end up in one
				// file holding both.
				Map<String, String> privateJsonMap = new HashMap<String, String>();
				Map<String, String> publicJsonMap = new HashMap<String, String>();
				// ids whose keys are not stored locally yet
				String needSyncKeyString=new String("");
				boolean isFirstKey=true;
				for (int i = 0; i < jsonArray.size(); i++) {
					String imageID = jsonArray.getJSONObject(i).getString(
							"imageID");
					// The id is used directly as a file name, so ids that are empty, "." or "..",
					// or contain a path separator are skipped.
					if (!isPlainName(imageID)) {
						continue;
					}
					// Any access_type other than "public" files the item under the current user; a
					// missing access_type throws and ends the round as RecoFail.
					if (jsonArray.getJSONObject(i).getString("access_type")
							.equals("public")) {
						if (publicJsonMap.containsKey(imageID)) {
							String tmpString = publicJsonMap.get(imageID);
							publicJsonMap.put(imageID, tmpString + ","
									+ jsonArray.getJSONObject(i).toString());
						} else {
							String jsonStr2 = new String();
							jsonStr2 += "{\"isLocal\": false,\"items\":[";
							publicJsonMap.put(imageID, jsonStr2
									+ jsonArray.getJSONObject(i).toString());
						}

					} else if (privateJsonMap.containsKey(imageID)) {
						String tmpString = privateJsonMap.get(imageID);
						privateJsonMap.put(imageID, tmpString + ","
								+ jsonArray.getJSONObject(i).toString());
					} else {
						String jsonStr2 = new String();
						jsonStr2 += "{\"isLocal\": false,\"items\":[";
						privateJsonMap.put(imageID, jsonStr2
								+ jsonArray.getJSONObject(i).toString());
					}
					// This check runs once per item, so an id with a missing key is appended again
					// for each of its items, for example "a,b,a".
					File findKeyUser = new File(FilePath.getUserKeyFilePath(SnappPlugin.USERID_VALUE, imageID));
					File findKeyPublic = new File(FilePath.getPublicKeyFilePath(imageID));
					if (!findKeyUser.exists() && !findKeyPublic.exists()){
						if (isFirstKey) {
							isFirstKey = false;
							needSyncKeyString += imageID;
						} else {
							needSyncKeyString += "," + imageID;
						}
					}
				}
				Set<String> privateJsonMapKey = privateJsonMap.keySet();
				for (String key : privateJsonMapKey) {
					String tmpString = privateJsonMap.get(key);
					tmpString += "]}";
					reco.writeFileSdcardFile(FilePath.getUserJsonFilePath(SnappPlugin.USERID_VALUE, key),
							tmpString);
				}

				File file = new File(FilePath.getPublicUnzipPath());
				if (!file.exists()) {
					file.mkdir();
				}

				Set<String> publicJsonMapKey = publicJsonMap.keySet();
				for (String key : publicJsonMapKey) {
					String tmpString = publicJsonMap.get(key);
					tmpString += "]}";
					reco.writeFileSdcardFile(
							FilePath.getPublicJsonFilePath(key), tmpString);
				}
				reco.nTime = System.currentTimeMillis();
				HSRecoStaticValue.RECOTIME.put("recoSuccess", ""+(reco.nTime - reco.pTime));
				if(SnappPlugin.isDebug){
					Log.v(HSRecoStaticValue.TAG, "recoSuccess" +(reco.nTime - reco.pTime));
				}
				reco.nowTime = System.currentTimeMillis();
				System.out.println("recoTime " + (reco.nowTime - reco.preTime));
				// recognition succeeded
				reco.mHandler.sendEmptyMessage(AutoReco.RecoSuccess);
				reco.isCloudRecoing = false;
				// pTime restarts so that SyncDownloadCallback's loadingTime measures the key
				// request and unpacking.
				reco.pTime = System.currentTimeMillis();
				// loading of packages started
				reco.mHandler.sendEmptyMessage(AutoReco.LoadingStart);
				// When every key is already stored, no key request is made.
				if (needSyncKeyString.equals("")) {
					return;
				}
				// The ids go as one comma-separated "files" value; the reply is saved as
				// syncInstance.zip and handled by SyncDownloadCallback, which gets the maps only
				// for their id sets.
				url = SnappPlugin.getOauthModel().getApis().getKeys();
				JSONObject param = new JSONObject();
				param.put("type", "files");
				param.put("files", needSyncKeyString);
				HttpSendFile.sendAndGetTargetData(url, null, "syncInstance.zip",
						param, new SyncDownloadCallback(this,privateJsonMap,publicJsonMap));

			} else {
				// recognition failed
				reco.mHandler.sendEmptyMessage(AutoReco.RecoFail);
				reco.isCloudRecoing = false;
			}
			System.out.println(result);
		} catch (Exception ex) {
			reco.mHandler.sendEmptyMessage(AutoReco.RecoFail);
			reco.isCloudRecoing = false;
			ex.printStackTrace();

		}
	}

	/**
	 * True only for a non-empty name other than "." or ".." that equals its own last path element,
	 * so it contains no separator.
	 */
	private static boolean isPlainName(String name) {
		return name != null && name.length() > 0 && !name.equals(".")
				&& !name.equals("..") && name.equals(new File(name).getName());
	}
}

/*
 * Runs one recognition round in which the server answers with a zip: the worker converts the
 * current frame into the shared Mats, writes out.jpg scaled to a height of 240, hands the rotated
 * frame to the tracker and uploads the JPEG. The reply is saved as oppoar.zip in the reco folder
 * and processed by RecoDownloadCallback, which sends the result message and clears isCloudRecoing.
 */
package com.bradelix.reco;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.bradelix.out.SnappPlugin;
import com.bradelix.utils.FilePath;
import com.bradelix.utils.HttpSendFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

class RecoThread extends Thread {

	final AutoReco reco;

	RecoThread(AutoReco reco) {
		this.reco = reco;
	}

	@Override
	public void run() {
		try {

			int mFrameWidth = reco.hsarToolkit.mState.frameWidth;
			int mFrameHeight = reco.hsarToolkit.mState.frameHeight;
			ByteBuffer mImg = reco.hsarToolkit.getVideoFrameBufferCopy();
			// These Mats are shared with Reco2Thread and created only once, so later frames are
			// taken to match the first frame's size.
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
			Mat rotationMatrix = Imgproc.getRotationMatrix2D(center, -90, 1);
			// The output is sized (frame height, frame width), so a 640x480 frame becomes 480 wide
			// and 640 tall.
			Imgproc.warpAffine(reco.mRgba, reco.mRgbaC, rotationMatrix, new Size(
					mFrameHeight, mFrameWidth));

			// save a jpg
			YuvImage image = new YuvImage(mImg.array(), ImageFormat.NV21,
					reco.hsarToolkit.frameWidth, reco.hsarToolkit.frameHeight, null);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			image.compressToJpeg(new Rect(0, 0, mFrameWidth, mFrameHeight),
					100, stream);
			byte[] imageByte = stream.toByteArray();

			Bitmap bitmap = BitmapFactory.decodeByteArray(imageByte, 0,
					imageByte.length);

			int destBitmapHeight = 480 / 2;
			// For a 640x480 frame the scaled width is 640 * 240 / 480 = 320.
			int destBitmapWidth = (int) (mFrameWidth * (float) destBitmapHeight / mFrameHeight);
			Bitmap destBitmap = Bitmap.createScaledBitmap(bitmap,
					destBitmapWidth, destBitmapHeight, false);

			File destFile = new File(reco.path + "/out.jpg");
			try {
				FileOutputStream out = new FileOutputStream(destFile);
				destBitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.flush();
				out.close();
				bitmap.recycle();
				destBitmap.recycle();
			} catch (Exception e) {

			}

			reco.hsarToolkit.mImageTracker.loadTargetFromImageWrapper(0L, 0L,
					reco.mRgbaC.getNativeObjAddr(), mFrameWidth, mFrameHeight, 0);

			// preTime marks the start of the upload; RecoDownloadCallback prints recoTime against
			// it.
			reco.preTime = System.currentTimeMillis();
			HttpSendFile.sendAndGetData(SnappPlugin.getOauthModel().getApis().getRecognizeUrl(),
					reco.path + File.separator + "out.jpg", "oppoar.zip", FilePath.oppoar_reco,
					new JSONObject(), new RecoDownloadCallback(this));

		} catch (Exception ex) {
			// recognition failed
			reco.mHandler.sendEmptyMessage(AutoReco.RecoFail);
			// Errors thrown before or by the upload call end the round here as RecoFail.
			reco.isCloudRecoing = false;
			ex.printStackTrace();
		}
	}

}

/*
 * Sends the current camera frame to a recognition URL on a background thread and reports the
 * parsed result to one listener. startCloudReco copies and shrinks the frame with
 * getRecoImageData, posts it, and parses the reply into cloudRecoResult; the worker writes that
 * field and the Handler reads it after a message. Between stages the request checks that its
 * lastrequestTime still equals RecoARFragment.cloudRecoNtime, and it stops without a message when
 * it does not. Stage timings are recorded in HSRecoStaticValue.RECOTIME.
 */
package com.bradelix.reco;

import HSAR.HSARToolkit;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.bradelix.data.CloudRecoResult;
import com.bradelix.out.SnappPlugin;
import com.bradelix.out.HSRecoStaticValue;
import com.bradelix.texture.RecoARFragment;
import com.bradelix.utils.HttpSendFile;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class CloudReco {
	private HSARToolkit hsarToolkit;
	CloudRecoResult cloudRecoResult;
	public interface OnRecoSuccessListener{
		public void onRecoSuccess(CloudRecoResult cloudRecoResult);
	}
	public OnRecoSuccessListener mOnRecoSuccessListener;
	long pTime;
	long nTime;
	/**
	 * Message codes for mHandler; both end in onRecoSuccess, and on failure the result passed is
	 * null.
	 */
	private final int RecoSuccess=1;
	private final int RecoFail=2;
	public CloudReco(HSARToolkit hsarToolkit) {
		this.hsarToolkit = hsarToolkit;
	}

	/**
	 * getRecoImageData: 自动将camera取的图片转换成jpg格式，并将数据流返回。
	 * @param height 实际像素高度
	 * @return jpg格式的图片数据
	 */
	final byte[] getRecoImageData(final int height){
		// The frame goes from NV21 to a quality-100 JPEG, is decoded to a Bitmap, is scaled to the
		// requested height with its aspect ratio kept, and is then re-encoded at quality 80.
		int preW = hsarToolkit.frameWidth;
		int preH = hsarToolkit.frameHeight;
		ByteBuffer buffer = hsarToolkit.getVideoFrameBufferCopy();
		YuvImage yuvimage = new YuvImage(buffer.array(),
				ImageFormat.NV21,
				preW,
				preH,
				null);
		ByteArrayOutputStream jpgstream = new ByteArrayOutputStream();
		yuvimage.compressToJpeg(
				new Rect(0, 0, preW, preH),
				100,
				jpgstream);
		byte[] bytesjpg = jpgstream.toByteArray();
		Bitmap bitmap = BitmapFactory.decodeByteArray(
				bytesjpg, 
				0, 
				bytesjpg.length);
		// Width is preW*height/preH in integer math, multiplied first; a 640x480 frame at height
		// 240 gives 320x240.
		Bitmap dstBitmap = Bitmap.createScaledBitmap(
				bitmap, 
				preW * height / preH, 
				height, 
				false);//缩放图片
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		dstBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		return baos.toByteArray();
	}


	public void setOnRecoSuccessListener(OnRecoSuccessListener l) {
		this.mOnRecoSuccessListener = l;
	}
	public void startCloudReco(final long lastrequestTime) {
		new Thread(){
			@Override
			public void run(){
				try {
					// Checked again before each stage, so a request whose timestamp has been
					// replaced does no further work and sends no message.
					if(lastrequestTime==RecoARFragment.cloudRecoNtime){
						pTime = System.currentTimeMillis();
						byte[] data = getRecoImageData(240);
						nTime = System.currentTimeMillis();
						// Cleared at the start of each request, so timings from earlier requests
						// are dropped.
						HSRecoStaticValue.RECOTIME.clear();
						HSRecoStaticValue.RECOTIME.put("prepareTime", String.valueOf(nTime-pTime));
						if(SnappPlugin.isDebug)
							Log.v(HSRecoStaticValue.TAG, "prepareTime:"+(nTime-pTime));

						if(lastrequestTime==RecoARFragment.cloudRecoNtime){
							pTime = System.currentTimeMillis();
							String rst = HttpSendFile.sendImageData(
									SnappPlugin.getOauthModel().getApis().getRecognizeUrl(), 
									data,
									new JSONObject());
							nTime = System.currentTimeMillis();
							HSRecoStaticValue.RECOTIME.put("sendFileTime", String.valueOf(nTime-pTime));
							if(SnappPlugin.isDebug)
								Log.v(HSRecoStaticValue.TAG, "sendFileTime:"+(nTime-pTime));

							if(lastrequestTime==RecoARFragment.cloudRecoNtime){
								pTime = System.currentTimeMillis();
								com.alibaba.fastjson.JSONObject jo=JSON.parseObject(rst);
								// A nonzero retCode counts as failure; a successful reply is
								// parsed a second time, into CloudRecoResult.
								if(rst.equals("")||jo.getInteger("retCode").intValue()!=0){
									cloudRecoResult = null;
									mHandler.sendEmptyMessage(RecoFail);
								}
								else{
									cloudRecoResult = JSON.parseObject(rst, CloudRecoResult.class);
									mHandler.sendEmptyMessage(RecoSuccess);
								}
								nTime = System.currentTimeMillis();
								HSRecoStaticValue.RECOTIME.put("recoSuccess", String.valueOf(nTime-pTime));
								if(SnappPlugin.isDebug)
									Log.v(HSRecoStaticValue.TAG, "recoSuccess:"+(nTime-pTime));
							}
						}
					}
				} catch (Exception e) {
					// Any exception ends the request as a failure, unless a newer request replaced it.
					e.printStackTrace();
					if(lastrequestTime==RecoARFragment.cloudRecoNtime){
						cloudRecoResult = null;
						mHandler.sendEmptyMessage(RecoFail);
					}
				}

			}
		}.start();

	}


	/**
	 * Built with the Looper of the thread that constructs CloudReco, so the listener runs on that
	 * thread rather than on the worker.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
			case RecoSuccess:
				if (mOnRecoSuccessListener!=null) {
					mOnRecoSuccessListener.onRecoSuccess(cloudRecoResult);
				}
				break;
			// Failure also calls onRecoSuccess, passing the null result.
			case RecoFail:
				if (mOnRecoSuccessListener !=null) {
					mOnRecoSuccessListener.onRecoSuccess(cloudRecoResult);
				}
			default:
				break;
			}
		}

	};
}

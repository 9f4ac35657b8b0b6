/*
 * Loads a bitmap off the UI thread at a requested size and stores it in a shared in-memory cache.
 * doInBackground builds a key from the path, size, cache path and cut flag, checks the cache, and
 * only on a miss asks the ImageHelper singleton to load the image; onPostExecute then stores a
 * non-null, uncancelled result under the same key.
 */
package com.bradelix.utils.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

public class BitmapDownloadTask extends LibAsyncTask<Void, Void, Bitmap>{

	private String mFilePathOrUrl;
	private Context mContext;
	protected Resources mResources;
	private ImageMemCache mImageMemCache;
	
	  static final int Nomal=0,InSample=1,InSampleAndCut=2;
	
	private int mWidth;
	private int mHeight;
	
	private String mCachePath;
	private boolean mIsNeedCut;
	

	public BitmapDownloadTask(String filePathOrUrl,Context applicationContext,Bitmap loadingBitmap,ImageMemCache imageMemCache,int width,int height,String cachePath,boolean isNeedCut){
		mFilePathOrUrl = filePathOrUrl;
		mContext = applicationContext;
		mResources = mContext.getResources();
		mImageMemCache = imageMemCache;
		mWidth = width;
		mHeight = height;
		mCachePath = cachePath;
		mIsNeedCut = isNeedCut;
	}
	
	@Override
	protected Bitmap doInBackground(Void... params){
		Bitmap bitmap = null;
		
        if (isCancelled()) {
            return bitmap;
        }

    	// All five inputs go into the key, so the same path at another size or cut setting is a
    	// separate entry.
    	String MemCacheKey = ImageLoader.generateMemCacheKey(mFilePathOrUrl,
    			mWidth,
    			mHeight, mCachePath, mIsNeedCut);
    	
        bitmap = mImageMemCache.get(MemCacheKey);
        if(bitmap == null){
        	ImageHelper helper = ImageHelper.getInstance(mContext);
        	bitmap = helper.loadImage(mFilePathOrUrl, mWidth, mHeight,mCachePath,mIsNeedCut);
        }
        
		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap result){
        if (isCancelled()) {
            // A task cancelled after its load finished adds nothing to the cache.
            result = null;
        }
        
        if(result != null){
        	// Built from the same fields as in doInBackground, so later lookups find this entry; a
        	// cache hit is simply put again under its own key.
        	String MemCacheKey = ImageLoader.generateMemCacheKey(mFilePathOrUrl,
        			mWidth,
        			mHeight, mCachePath, mIsNeedCut);
        	
            
        	mImageMemCache.put(MemCacheKey, result);
        }
	}

}

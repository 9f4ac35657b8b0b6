/*
 * Keeps one native texture per key, shared by every caller. loadTexture keys by file path and
 * loadTextureByData by image name, both in the same map, so equal keys share a texture. A cached
 * key gains one in iCount, and a new key is loaded through the toolkit's image tracker with iCount
 * 1. removeTexture counts down and unloads at zero, except for keys in mPreloadSet. The three
 * methods synchronize on the class, so the preload thread and other callers take turns.
 */
package com.bradelix.texture;

import HSAR.HSARToolkit;

import android.content.res.AssetManager;

import com.bradelix.data.ImageTexture;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public class NativeTextureManager {
	private static HashMap<String, NativeTexture> mHashMap = new HashMap<String, NativeTexture>();
	private static ReentrantLock mTextureLock = new ReentrantLock();
	/**
	 * A synchronized set because Preloader adds to it outside the class lock.
	 */
	static Set<String> mPreloadSet = Collections.synchronizedSet(new HashSet<String>());
	private static int cnt = 0;
	
	public static void preloadTexture(){
		new Thread(new Preloader()).start();
	}
	
	public static synchronized Vector<NativeTexture> loadTexture(Vector<String>imgpaths)
	{
		Vector<NativeTexture> textureList = new Vector<NativeTexture>();
		for(String path: imgpaths){
			// A repeat key returns the cached object with one more user; the same path listed
			// twice in one call counts twice.
			if(mHashMap.containsKey(path)){
				NativeTexture texture = mHashMap.get(path);
				texture.iCount++;
				
				textureList.add(texture);
			}else{
				NativeTexture texture = new NativeTexture();
				System.out.println("11011 texture native start");
				HSARToolkit.instance().mImageTracker.loadTextureByFilePath(path, texture);
				System.out.println("11011 texture native end");
				System.out.println("texture add once "+texture.mTextureID+" ");
				
				texture.iCount=1;
				
				mHashMap.put(path, texture);
				
				textureList.add(texture);
			}	
		}
		
		return textureList;
	}
	
	public static synchronized Vector<NativeTexture> loadTextureByData(Vector<ImageTexture>imgDatas)
	{
		Vector<NativeTexture> textureList = new Vector<NativeTexture>();
		for(ImageTexture data: imgDatas){
			
			if(mHashMap.containsKey(data.getImgName())){
				NativeTexture texture = mHashMap.get(data.getImgName());
				texture.iCount++;
					
				textureList.add(texture);
			}else{
				NativeTexture texture = new NativeTexture();
				System.out.println("11011 texture native start");
				HSARToolkit.instance().mImageTracker.loadTextureByImageData(data.getImageData(), 0, data.getWidth(),data.getHeight(), texture);
				System.out.println("11011 texture native end");
				System.out.println("texture add once "+texture.mTextureID+" ");
				
				texture.iCount=1;
					
				mHashMap.put(data.getImgName(), texture);
					
				textureList.add(texture);
			}	
		}
		
		return textureList;
	}
	public static synchronized void removeTexture(Vector<String>imgpaths)
	{
		for(int i=imgpaths.size()-1;i>=0;i--){
			String path =  imgpaths.get(i);
			try
			{
				// Preloaded textures are never released
				if(!mPreloadSet.contains(path)){
				// A key that was never loaded gives a null texture, so the decrement throws; the
				// catch prints it and the loop continues with the next key.
				NativeTexture texture = mHashMap.get(path);
				System.out.println("texture no delete count " + texture.mTextureID + " " + texture.iCount);
		        texture.iCount--;
				// Only the last user's removal unloads: a texture loaded twice needs two removals.
				if(texture.iCount==0){
					
			
					HSARToolkit.instance().mImageTracker.unloadTextureByNativeTextureID(texture.mTextureID);
					mHashMap.remove(path);
					
					System.out.println("texture delete once "+texture.mTextureID+" ");
					
					}
				}	
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
		
		
		
	}

	public static void setAssetManager(AssetManager asset)
	{
	}
}

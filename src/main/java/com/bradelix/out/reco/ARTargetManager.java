/*
 * Keeps a saved list of recognition targets. Each entry holds a target ID and the paths of its
 * image, key and json files. The list is loaded from ARTargetList.json under the root folder when
 * instance() first runs, held in a static JSONArray, and rewritten in full by saveTargetList after
 * changes. addTarget and removeTarget hold the lock for their whole scan-and-modify step;
 * removeOldTarget trims from the front, so the earliest-added entries are dropped together with
 * their files.
 */
package com.bradelix.out.reco;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.bradelix.data.ARTarget;
import com.bradelix.out.SnappPlugin;
import com.bradelix.out.util.FilePath;
import com.bradelix.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.locks.ReentrantLock;

public class ARTargetManager {

    private static ARTargetManager	sHolder				= null;
	/**
	 * 本地支持最多存储的数据
	 */
	private static int				MAX_TARGET_NUM		= 10;
    /**
     * Entries are JSON objects in insertion order, so index 0 is the oldest; each method turns an
     * entry back into ARTarget to read its fields.
     */
    private static JSONArray        arTargetList        = new JSONArray();
    /**
     * AR存储的锁
     */
    private ReentrantLock           arTargetLock        = new ReentrantLock();
    
    public static synchronized ARTargetManager instance() {
        if (sHolder == null) {
            sHolder = new ARTargetManager();
            try {
				File jsonfile = new File(FilePath.oppoar_ + "ARTargetList.json");
				if(jsonfile.exists()) {
					FileInputStream jsonreader = new FileInputStream(jsonfile);
					// The file is read in one call sized by available(); any exception is printed,
					// and the list stays as it was, which is empty on a fresh start.
					byte data[] = new byte[jsonreader.available()];
					jsonreader.read(data);
					String json = new String(data, "UTF-8");
					jsonreader.close();
					arTargetList = JSON.parseArray(json);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        return sHolder;
    }
    
    /**
     * addTarget
     * @param targetId
     * @param type 临时：0 私有：1 其他：公共
     */
    public void addTarget(String targetId,int type) {
    	arTargetLock.lock();
    	try {
    		int index = -1;
    		// The scan runs over the whole list; a matching ID anywhere makes the add do nothing,
    		// so duplicates are not stored and nothing is saved.
    		for (int i = 0;i < arTargetList.size();i++){
    			ARTarget itarget = JSON.parseObject(arTargetList.getJSONObject(i).toJSONString(), ARTarget.class);
    			if(targetId.equals(itarget.getTargetID())){
    				index = i;
    			}
    		}
    		if (index != -1) {
    			return;
    		} else {
    			// type picks the folder set: 0 builds temp paths, 1 builds paths under the current
    			// user ID from SnappPlugin, and any other value builds public paths.
    			if(type == 0) {
    				ARTarget target = new ARTarget();
    				target.setTargetID(targetId);
    				target.setImagePath(FilePath.getTempKeyImageFilePath(targetId));	
    				target.setKeyPath(FilePath.getTempKeyFilePath(targetId));
    				target.setJsonPath(FilePath.getTempJsonFilePath(targetId));
    				arTargetList.add(JSON.toJSON(target));
    			} else if(type == 1) {
    				ARTarget target = new ARTarget();
    				target.setTargetID(targetId);
    				target.setImagePath(FilePath.getUserKeyImageFilePath(SnappPlugin.USERID_VALUE, targetId));	
    				target.setKeyPath(FilePath.getUserKeyFilePath(SnappPlugin.USERID_VALUE, targetId));
    				target.setJsonPath(FilePath.getUserJsonFilePath(SnappPlugin.USERID_VALUE, targetId));
    				arTargetList.add(JSON.toJSON(target));
    			} else {
    				ARTarget target = new ARTarget();
    				target.setTargetID(targetId);
    				target.setImagePath(FilePath.getPublicKeyImageFilePath(targetId));	
    				target.setKeyPath(FilePath.getPublicKeyFilePath(targetId));
    				target.setJsonPath(FilePath.getPublicJsonFilePath(targetId));
    				arTargetList.add(JSON.toJSON(target));
    			}
    			saveTargetList();  
    		}
    	} finally {
    		arTargetLock.unlock();
    	}
    }
    
    /**
     * 根据路径删除指定的文件
     * @param filePath
     * @return
     */
    public boolean deleteFile(String filePath){
        // True means a regular file existed at the path and a delete was issued; the result of
        // delete itself is not checked.
        boolean flag = false;
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            file.delete();
            flag = true;
        }
        return flag;
    }
    
    public void removeOldTarget() {
    	arTargetLock.lock();
    	if(arTargetList != null && arTargetList.size() > MAX_TARGET_NUM) {
    		// Example: with 13 entries and a cap of 10, the files of entries 0, 1 and 2 are
    		// deleted, and entries 3 to 12 are copied into the new array.
    		for(int i = 0; i < arTargetList.size() - MAX_TARGET_NUM; i++) {
				ARTarget itarget = JSON.parseObject(arTargetList.getJSONObject(i).toJSONString(), ARTarget.class);
				deleteFile(itarget.getImagePath());
				deleteFile(itarget.getJsonPath());
				deleteFile(itarget.getKeyPath());
    		}
    		JSONArray tmp = new JSONArray();
    		for(int i = arTargetList.size() - MAX_TARGET_NUM; i < arTargetList.size(); i++) {
    			tmp.add(arTargetList.get(i));
    		}
    		arTargetList = tmp;
    		saveTargetList();
    	}
    	arTargetLock.unlock();
    }
    
    public void removeTarget(String targetId){
    	arTargetLock.lock();
    	try {
    		int index = -1;
    		for (int i = 0;i < arTargetList.size();i++){
    			ARTarget itarget = JSON.parseObject(arTargetList.getJSONObject(i).toJSONString(), ARTarget.class);
    			// index ends at the last match, so only that one entry is removed; the list is
    			// saved even when nothing matched.
    			if(targetId.equals(itarget.getTargetID()))
    				index = i;
    		}
    		if (index != -1) {
    			ARTarget itarget = (JSON.parseObject(arTargetList.getJSONObject(index).toJSONString(), ARTarget.class));
    			deleteFile(itarget.getImagePath());
    			deleteFile(itarget.getJsonPath());
    			deleteFile(itarget.getKeyPath());
    			arTargetList.remove(index);
    		}
    		saveTargetList();
    	} finally {
    		arTargetLock.unlock();
    	}
    }
  
    public void saveTargetList() {
    	// Serializes the whole list and overwrites the file, so the saved copy matches memory at
    	// the time of the call.
    	FileUtils.writeFileSdcardFile(FilePath.oppoar_ + "ARTargetList.json", JSON.toJSONString(arTargetList));
    }

}

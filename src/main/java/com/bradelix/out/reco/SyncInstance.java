/*
 * Keeps local AR recognition data in step with a server. It fetches instance records for image
 * IDs, groups them into one JSON file per image under a user or public folder, and downloads the
 * matching key and image files as a zip. Each of the three sync methods starts its own thread and
 * returns at once, so results show up only as files on storage and as targets added to
 * ARTargetManager. Two server calls are made: the instance list, then a key download whose
 * callback unzips the archive, splits user and public files into two temporary folders, registers
 * targets and loads them into a running tracker before removing those folders.
 */
package com.bradelix.out.reco;

import android.content.Context;

import HSAR.HSARToolkit;

import com.bradelix.out.SnappPlugin;
import com.bradelix.out.util.FilePath;
import com.bradelix.out.util.HttpSendFile;
import com.bradelix.out.util.HttpSendFile.HttpSuccessCallback;
import com.bradelix.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncInstance {
	/**
	 * Root folder used by the constructor and getInstanceByImageIDs; the download callbacks build
	 * their temporary paths from FilePath.oppoar_reco_ instead.
	 */
	final String path = FilePath.oppoar_reco;
	/**
	 * Creates the public and per-user IndexImages and json folders; mkdirs also creates any
	 * missing parents, and existing folders are left alone.
	 */
	public SyncInstance(Context context){
		
		File file=new File(path+File.separator+"public"+File.separator+"MobileAR"+File.separator+"IndexImages");  
	       if (!file.exists()) {  
	    	   file.mkdirs();
	       }
	       
	       File file1=new File(path+File.separator+"public"+File.separator+"json");  
	       if (!file1.exists()) {  
	    	   file1.mkdirs();
	       }
	       
	       // The user folders are named from SnappPlugin.USERID_VALUE as it is when the object is
	       // built; a later change of that value gets no folders from this constructor.
	       File file2=new File(path+File.separator+"user_"+SnappPlugin.USERID_VALUE+File.separator+"MobileAR"+File.separator+"IndexImages");  
	       if (!file2.exists()) {  
	    	   file2.mkdirs();
	       }
	       
	       File file3=new File(path+File.separator+"user_"+SnappPlugin.USERID_VALUE+File.separator+"json");  
	       if (!file3.exists()) {  
	    	   file3.mkdirs();
	       }
	}
	/**
	 * Returns 0 after copying the whole source over the destination, which is truncated first. It
	 * returns -1 both when the source does not exist and when any exception occurs, so callers
	 * cannot tell the two apart.
	 */
	public int CopySdcardFile(String fromFile, String toFile)
    {
 
        try
        {
            File file = new File(fromFile);
            File file2=new File(toFile);
            if(file.exists()){
            InputStream fosfrom = new FileInputStream(file);
            OutputStream fosto = new FileOutputStream(file2);
            byte bt[] = new byte[1024*4];
            int c;
            // Copies in 4 KiB chunks until read reports no more bytes; each write uses the count c
            // so a short last chunk is not padded.
            while ((c = fosfrom.read(bt)) > 0)
            {
                fosto.write(bt, 0, c);
            }
            fosfrom.close();
            fosto.close();
 
            return 0;
            }
 
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return -1;
    }
	/**
	 * Deletes a folder bottom-up: files first, then subfolders by recursion, then the folder
	 * itself. It returns false if the path is missing or is not a folder.
	 */
	public boolean deleteDirectory(String filePath) {  
        boolean flag = false;  
        //如果filePath不以文件分隔符结尾，自动添加文件分隔符  
        if (!filePath.endsWith(File.separator)) {  
            filePath = filePath + File.separator;  
        }  
        File dirFile = new File(filePath);  
        if (!dirFile.exists() || !dirFile.isDirectory()) {  
            return false;  
        }  
        flag = true;  
        File[] files = dirFile.listFiles();  
        //遍历删除文件夹下的所有文件(包括子目录)  
        for (int i = 0; i < files.length; i++) {  
            if (files[i].isFile()) {  
                //删除子文件  
                flag = deleteFile(files[i].getAbsolutePath());  
                // The first failed deletion stops the loop, leaving the remaining entries and the
                // folder in place.
                if (!flag) break;  
            } else {  
                //删除子目录  
                flag = deleteDirectory(files[i].getAbsolutePath());  
                if (!flag) break;  
            }  
        }  
        if (!flag) return false;  
        //删除当前空目录  
        if (dirFile.delete()) {  
            return true;  
        } else {  
            return false;  
        }   
    }
	/**
	 * Accepts only a single name that names one entry inside a folder. Null, "", ".", "..", and
	 * anything containing '/' or '\' are rejected, so "abc" passes while "a/b" and "../x" do not.
	 */
	private static boolean isPlainFileName(String name){
		return name != null && name.length() > 0 && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& new File(name).getName().equals(name);
	}
	//删除单个文件
    public  boolean deleteFile(String filePath){
    	// The result only says that a regular file was found; the return value of delete is not
    	// checked.
    	boolean flag = false;
    	File file = new File(filePath);
    	if(file.isFile()&&file.exists()){

    		file.delete();
    		flag = true;
    	}
    	return flag;
    }
	
	/**
	 * Asks the server for fresh instance records for every image that already has a public JSON
	 * file, then rewrites those JSON files. It downloads no keys.
	 */
	public void getInstanceByImageIDs(){
		new Thread(){
			@Override
			public void run(){
				try{
					File file = new File(path+File.separator+"public"+File.separator+"json");
					File[] files = file.listFiles();
					String ids = "";
					for(int i = 0 ; i<files.length ; i++){
						String fileName = files[i].getName();
						// The ID is the file name up to the first dot, so "abc.json" gives "abc";
						// the IDs are joined with commas, for example "abc,def".
						String id = fileName.split("\\.")[0];
						if(i!=0){
							ids = ids+","+id;
						}else{
							ids = ids+id;
						}
						
					}
					// An empty json folder means no request is sent. If listFiles returns null,
					// the loop throws and the outer catch ends the thread.
					if(ids.length() == 0){
						return;
					}
					String url = SnappPlugin.getOauthModel().getApis().getInstanceList();
					JSONObject iparams = new JSONObject();
					iparams.put("type", "images");
					iparams.put("ids", ids);
					
					String requestJsonStr = HttpSendFile.sendTargetFile(url,null,iparams);
					JSONObject json = new JSONObject(requestJsonStr);
					String imageIDList[];
					// Only a retCode of "0" is processed; any other reply leaves the files
					// unchanged.
					if(json.getString("retCode").equals("0")){
						JSONArray itemsArray = json.getJSONArray("items");
						imageIDList = new String[itemsArray.length()];
						String filesName = new String("");
						Map<String,String> userJsons = new  HashMap<String,String>();
						Map<String,String> publicJsons = new  HashMap<String,String>();
						
						for(int i = 0; i < itemsArray.length(); i++){
							imageIDList[i] = itemsArray.getJSONObject(i).getString("imageID");
							// Items whose imageID would not be a single file name are dropped
							// before they can be used to build any path.
							if(!isPlainFileName(imageIDList[i])){
								continue;
							}
							// Only "1" counts as public; any other isPublic value files the item
							// under the current user.
							if(itemsArray.getJSONObject(i).getString("isPublic").equals("1")){
								if(publicJsons.containsKey(imageIDList[i])){
									String tmp = publicJsons.get(imageIDList[i]);
									
									tmp += ","+itemsArray.getJSONObject(i).toString();
									publicJsons.put(imageIDList[i], tmp);
								}else{
									String tmp = new String();
									// Each map value is an unclosed JSON text. The first item for
									// an ID opens the wrapper, and later items with the same ID
									// are appended after a comma. Two items for "x" give
									// {"isLocal": false,"items":[A,B before "]}" is added.
									tmp+="{\"isLocal\": false,\"items\":[";
									tmp +=itemsArray.getJSONObject(i).toString();
									publicJsons.put(imageIDList[i], tmp);
								}
							}else{
								if(userJsons.containsKey(imageIDList[i])){
									String tmp = userJsons.get(imageIDList[i]);
									
									tmp += ","+itemsArray.getJSONObject(i).toString();
									userJsons.put(imageIDList[i], tmp);
								}else{
									String tmp = new String();
									tmp+="{\"isLocal\": false,\"items\":[";
									tmp +=itemsArray.getJSONObject(i).toString();
									userJsons.put(imageIDList[i], tmp);
								}
							}
						}
						// "]}" is added to a local copy only, so the map keeps the open form.
						for(String key : userJsons.keySet()){
							String json_tmp = userJsons.get(key);
							json_tmp += "]}";
							
							writeFileSdcardFile(FilePath.getUserJsonFilePath(SnappPlugin.USERID_VALUE, key), json_tmp);
						}
						for(String key : publicJsons.keySet()){
							String json_tmp = publicJsons.get(key);
							json_tmp += "]}";
							
							writeFileSdcardFile(FilePath.getPublicJsonFilePath(key), json_tmp);
						}
					}
				}catch(Exception e){
					
				}
			}
		}.start();
	};
	
	/**
	 * Fetches instance records for one imageID, writes their JSON files plus a temp copy, then
	 * downloads and installs the matching keys and images.
	 */
	public void loadInstanceByImageID(final String imageID){
		new Thread(){
			@Override
			public void run(){
				try{
					String url = SnappPlugin.getOauthModel().getApis().getInstanceList();
					JSONObject iparams = new JSONObject();
					iparams.put("type", "images");
					iparams.put("ids", imageID);
					String requestJsonStr = HttpSendFile.sendTargetFile(url,null,iparams);
					JSONObject json = new JSONObject(requestJsonStr);
					String imageIDList[];
					if(json.getString("retCode").equals("0")){
						JSONArray itemsArray = json.getJSONArray("items");
						imageIDList = new String[itemsArray.length()];
						
						String filesName = new String("");
						Map<String,String> userJsons = new  HashMap<String,String>();
						Map<String,String> publicJsons = new  HashMap<String,String>();
						boolean isFirst = true;
						for(int i = 0; i < itemsArray.length(); i++){
							imageIDList[i] = itemsArray.getJSONObject(i).getString("imageID");
							if(!isPlainFileName(imageIDList[i])){
								continue;
							}
							if(itemsArray.getJSONObject(i).getString("isPublic").equals("1")){
								if(publicJsons.containsKey(imageIDList[i])){
									String tmp = publicJsons.get(imageIDList[i]);
									
									tmp += ","+itemsArray.getJSONObject(i).toString();
									publicJsons.put(imageIDList[i], tmp);
								}else{
									String tmp = new String();
									tmp+="{\"isLocal\": false,\"items\":[";
									tmp +=itemsArray.getJSONObject(i).toString();
									publicJsons.put(imageIDList[i], tmp);
								}
							}else{
								if(userJsons.containsKey(imageIDList[i])){
									String tmp = userJsons.get(imageIDList[i]);
									
									tmp += ","+itemsArray.getJSONObject(i).toString();
									userJsons.put(imageIDList[i], tmp);
								}else{
									String tmp = new String();
									tmp+="{\"isLocal\": false,\"items\":[";
									tmp +=itemsArray.getJSONObject(i).toString();
									userJsons.put(imageIDList[i], tmp);
								}
							}
							// Builds the comma list of IDs for the key request; an ID that comes
							// back in several items is listed once per item.
							if(isFirst){
								filesName+=imageIDList[i];
								isFirst = false;
							}else{
								filesName +=",";
								filesName += imageIDList[i];
							}
						}
						for(String key : userJsons.keySet()){
							String json_tmp = userJsons.get(key);
							json_tmp += "]}";
							
							writeFileSdcardFile(FilePath.getUserJsonFilePath(SnappPlugin.USERID_VALUE, key), json_tmp);
							// The same JSON is also written to the temp path for that ID.
							writeFileSdcardFile(FilePath.getTempJsonFilePath(key), json_tmp);
						}
						for(String key : publicJsons.keySet()){
							String json_tmp = publicJsons.get(key);
							json_tmp += "]}";
							
							writeFileSdcardFile(FilePath.getPublicJsonFilePath(key), json_tmp);
							writeFileSdcardFile(FilePath.getTempJsonFilePath(key), json_tmp);
						}
						
						// The key request is skipped when every item was filtered out.
						if(!filesName.equals("")){
							
							url = SnappPlugin.getOauthModel().getApis().getKeys();
							
							iparams = new JSONObject();
							iparams.put("type", "files");						
							iparams.put("files", filesName);
							
							// The callback runs after the zip named imageKey.zip has been saved.
							// It reads the two maps captured above, which still hold unclosed
							// text, so closing them again here gives the same JSON.
							HttpSendFile.sendAndGetTargetData(url,null,"imageKey.zip",iparams,new HttpSuccessCallback(){
								//Using key to get User key and corresponding key image 
								public void onSuccess(String response){ 	
									try{
										ZipUtils.upZipFile(new File(FilePath.oppoar_reco_+"imageKey.zip"), FilePath.oppoar_reco_+"imageKey");	
									  
										 
										// User entries go straight from the unzipped imageKey
										// folder to the user key paths; the user JSON is written
										// again before the copy.
										for(String key : userJsons.keySet()){
											String json_tmp = userJsons.get(key);
											json_tmp += "]}";
											
											writeFileSdcardFile(FilePath.getUserJsonFilePath(SnappPlugin.USERID_VALUE, key), json_tmp);
									    	CopySdcardFile(FilePath.oppoar_reco_+"imageKey"+File.separator+key+".jpg.key",FilePath.getUserKeyFilePath(SnappPlugin.USERID_VALUE, key));			 
									    	CopySdcardFile(FilePath.oppoar_reco_+"imageKey"+File.separator+key+".jpg",FilePath.getUserKeyImageFilePath(SnappPlugin.USERID_VALUE, key));
									    
											// The second argument is 1 for user targets and 2 for
											// public ones, the same numbers given to
											// loadTargetsFromDir below.
											ARTargetManager.instance().addTarget(key,1);
										}
										File file = null;
										file= new File(FilePath.oppoar_reco_+"imageKey2");  
										if (!file.exists()) {  
											file.mkdir();  
										}
										for(String key : publicJsons.keySet()){
					
											String json_tmp = publicJsons.get(key);
											json_tmp += "]}";
							
											// Public files are moved, by copy then delete, into
											// imageKey2, so imageKey ends up holding only user
											// files and each folder can be loaded with its own
											// type.
											CopySdcardFile(FilePath.oppoar_reco_+"imageKey"+File.separator+key+".jpg.key",FilePath.oppoar_reco_+"imageKey2"+File.separator+key+".jpg.key");			 
											CopySdcardFile(FilePath.oppoar_reco_+"imageKey"+File.separator+key+".jpg",FilePath.oppoar_reco_+"imageKey2"+File.separator+key+".jpg");
											deleteFile(FilePath.oppoar_reco_+"imageKey"+File.separator+key+".jpg.key");												
											deleteFile(FilePath.oppoar_reco_+"imageKey"+File.separator+key+".jpg");

											writeFileSdcardFile(FilePath.getPublicJsonFilePath(key), json_tmp);
											CopySdcardFile(FilePath.oppoar_reco_+"imageKey2"+File.separator+key+".jpg.key",FilePath.getPublicKeyFilePath(key));			 
					    					CopySdcardFile(FilePath.oppoar_reco_+"imageKey2"+File.separator+key+".jpg",FilePath.getPublicKeyImageFilePath(key));
											    					
					    				
											ARTargetManager.instance().addTarget(key,2);
					    			
										}
									
										// When the toolkit is not running, the files stay on disk
										// and the targets are only registered; the tracker does
										// not load them here.
										if(HSARToolkit.isHSARToolkitRunning){
											HSARToolkit.instance().mImageTracker.loadTargetsFromDir(FilePath.oppoar_reco_+"imageKey",1);
											HSARToolkit.instance().mImageTracker.loadTargetsFromDir(FilePath.oppoar_reco_+"imageKey2",2);
										}
									
										
										// Both temporary folders are removed after loading. A run
										// that reaches an exception first skips this step and
										// leaves them behind.
										deleteDirectory(FilePath.oppoar_reco_+"imageKey");
										deleteDirectory(FilePath.oppoar_reco_+"imageKey2");
									}catch(Exception e){
										e.printStackTrace();
									}
								}
								@Override
								public void onFail(String json) {
									
								}
								
							});
						}
					}
				}catch(Exception e){
					
				}
			}
		}.start();
	}
	
	/**
	 * Full sync driven by the server timeline. It requests keys only for images that have no key
	 * file yet in either the user or the public location.
	 */
	public void syncInstance(){
		new Thread(){
			@Override
			public void run(){
				try{
					String url = SnappPlugin.getOauthModel().getApis().getInstanceList();
					JSONObject iparams = new JSONObject();
					iparams.put("type", "timeline");
					String requestJsonStr = HttpSendFile.sendTargetFile(url,null,iparams);
					JSONObject json = new JSONObject(requestJsonStr);
					String imageIDList[];
					if(json.getString("retCode").equals("0")){
						JSONArray itemsArray = json.getJSONArray("items");
						imageIDList = new String[itemsArray.length()];
						String filesName = new String("");
						Map<String,String> userJsons = new  HashMap<String,String>();
						Map<String,String> publicJsons = new  HashMap<String,String>();
						boolean isFirst = true;
						for(int i = 0; i < itemsArray.length(); i++){
							imageIDList[i] = itemsArray.getJSONObject(i).getString("imageID");
							if(!isPlainFileName(imageIDList[i])){
								continue;
							}
							if(itemsArray.getJSONObject(i).getString("isPublic").equals("1")){
								if(publicJsons.containsKey(imageIDList[i])){
									String tmp = publicJsons.get(imageIDList[i]);
									
									tmp += ","+itemsArray.getJSONObject(i).toString();
									publicJsons.put(imageIDList[i], tmp);
								}else{
									String tmp = new String();
									tmp+="{\"isLocal\": false,\"items\":[";
									tmp +=itemsArray.getJSONObject(i).toString();
									publicJsons.put(imageIDList[i], tmp);
								}
							}else{
								if(userJsons.containsKey(imageIDList[i])){
									String tmp = userJsons.get(imageIDList[i]);
									
									tmp += ","+itemsArray.getJSONObject(i).toString();
									userJsons.put(imageIDList[i], tmp);
								}else{
									String tmp = new String();
									tmp+="{\"isLocal\": false,\"items\":[";
									tmp +=itemsArray.getJSONObject(i).toString();
									userJsons.put(imageIDList[i], tmp);
								}
							}
							
							// The user key path is checked first, then the public one; the ID is
							// added to the request list only when both are missing.
							File keyFile = new File(FilePath.getUserKeyFilePath(SnappPlugin.USERID_VALUE, imageIDList[i]));
							if(!keyFile.exists()){
								keyFile = new File(FilePath.getPublicKeyFilePath(imageIDList[i]));
								if(!keyFile.exists()){
									if(isFirst){
										filesName+=imageIDList[i];
										isFirst = false;
									}else{
										filesName +=",";
										filesName += imageIDList[i];
									}
								}
							}
							
						}
						
						// When every key already exists, no second request is made, so this run
						// writes no JSON files at all.
						if(!filesName.equals("")){
							
							
							url = SnappPlugin.getOauthModel().getApis().getKeys();
						
							
							iparams = new JSONObject();
							iparams.put("type", "files");						
							iparams.put("files", filesName);
						
							HttpSendFile.sendAndGetTargetData(url,null,"syncInstance.zip",iparams,new HttpSuccessCallback(){
								//Using key to get User key and corresponding key image 
								public void onSuccess(String response){ 	
									try{
										ZipUtils.upZipFile(new File(FilePath.oppoar_reco_+"syncInstance.zip"), FilePath.oppoar_reco_+"syncInstance");	
									  
										 
										// This loop covers every user entry from the timeline,
										// including those whose keys were already present. For
										// those, the source is missing from the zip, so
										// CopySdcardFile returns -1 and leaves the existing key
										// alone, but addTarget is still called.
										for(String key : userJsons.keySet()){
											String json_tmp = userJsons.get(key);
											json_tmp += "]}";
											writeFileSdcardFile(FilePath.getUserJsonFilePath(SnappPlugin.USERID_VALUE, key), json_tmp);			
											
									    	CopySdcardFile(FilePath.oppoar_reco_+"syncInstance"+File.separator+key+".jpg.key",FilePath.getUserKeyFilePath(SnappPlugin.USERID_VALUE, key));			 
									    	CopySdcardFile(FilePath.oppoar_reco_+"syncInstance"+File.separator+key+".jpg",FilePath.getUserKeyImageFilePath(SnappPlugin.USERID_VALUE, key));
									    
											ARTargetManager.instance().addTarget(key,1);
										}
										File file = null;
										file= new File(FilePath.oppoar_reco_+"syncInstance2");  
										if (!file.exists()) {  
											file.mkdir();  
										}
										for(String key : publicJsons.keySet()){

											String json_tmp = publicJsons.get(key);
											json_tmp += "]}";
											
											CopySdcardFile(FilePath.oppoar_reco_+"syncInstance"+File.separator+key+".jpg.key",FilePath.oppoar_reco_+"syncInstance2"+File.separator+key+".jpg.key");			 
											CopySdcardFile(FilePath.oppoar_reco_+"syncInstance"+File.separator+key+".jpg",FilePath.oppoar_reco_+"syncInstance2"+File.separator+key+".jpg");
											deleteFile(FilePath.oppoar_reco_+"syncInstance"+File.separator+key+".jpg.key");	
											deleteFile(FilePath.oppoar_reco_+"syncInstance"+File.separator+key+".jpg");	
										
											writeFileSdcardFile(FilePath.getPublicJsonFilePath(key), json_tmp);
											CopySdcardFile(FilePath.oppoar_reco_+"syncInstance2"+File.separator+key+".jpg.key",FilePath.getPublicKeyFilePath(key));			 
					    					CopySdcardFile(FilePath.oppoar_reco_+"syncInstance2"+File.separator+key+".jpg",FilePath.getPublicKeyImageFilePath(key));
					    					
											ARTargetManager.instance().addTarget(key,2);
										}
								
										if(HSARToolkit.isHSARToolkitRunning){
											HSARToolkit.instance().mImageTracker.loadTargetsFromDir(FilePath.oppoar_reco_+"syncInstance",1);
											HSARToolkit.instance().mImageTracker.loadTargetsFromDir(FilePath.oppoar_reco_+"syncInstance2",2);
										}
										deleteDirectory(FilePath.oppoar_reco_+"syncInstance");
										deleteDirectory(FilePath.oppoar_reco_+"syncInstance2");
									}catch(Exception e){
										e.printStackTrace();
									}
								}
								@Override
								public void onFail(String json) {
										// A failed key download only prints an empty line; nothing
										// is written and no target is added.
										System.out.println("");
								}
								
							});
						}
				       
					}
				}catch(Exception e){
					
				}
			}
		}.start();
	};
	
	/**
	 * Replaces the whole file with the string's bytes in the platform default charset. The parent
	 * folder must already exist, or the exception is printed and nothing is written.
	 */
	public void writeFileSdcardFile(String fileName,String write_str) { 
        try{ 

            File file = new File(fileName); 

            FileOutputStream fout = new FileOutputStream(file); 

            fout.write(write_str.getBytes()); 

            fout.close(); 
         }
         catch(Exception e){ 
              e.printStackTrace(); 
         }    
    } 
}

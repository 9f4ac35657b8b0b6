/*
 * Builds the storage paths for recognition data, rooted at a hidden folder under the SD card path
 * that SnappPlugin reports. Each target has three files sharing its ID: an image ending .jpg, a
 * key ending .jpg.key and a json file ending .jpg.json. These are kept in parallel sets for
 * temporary, per-user, public, public-unzip and private-unzip targets. Constants ending in an
 * underscore are the same path with a separator appended, ready for a name to be joined on.
 */
package com.bradelix.out.util;

import com.bradelix.out.SnappPlugin;

import java.io.File;

public class FilePath
{

	/**
	 * Evaluated once when the class loads, so SnappPlugin.getInstance() must already return a
	 * plugin with its SD card path by the first use of any member here; later changes to that path
	 * are not seen.
	 */
	public static final String oppoar = SnappPlugin.getInstance().getSdcardPath() + File.separator + (".oppoar");
	public static final String oppoar_ = oppoar + File.separator;
	public static final String oppoar_theme =  oppoar_  + "theme";
	public static final String oppoar_theme_ =  oppoar_theme + File.separator;
	public static final String oppoar_video = oppoar_ + "video";
	public static final String oppoar_video_ = oppoar_video + File.separator;
	public static final String oppoar_video_temp = oppoar_video_ + "temp";
	public static final String oppoar_video_temp_ = oppoar_video_temp + File.separator;
	public static final String oppoar_reco = oppoar_ + "reco";
	public static final String oppoar_reco_ = oppoar_reco + File.separator;
	public static final String oppoar_videoimg = oppoar_ + "videoimg";
	public static final String oppoar_videoimg_ = oppoar_videoimg + File.separator;
	public static final String oppoar_reco_targetImages = oppoar_reco_ + "targetImages";
	public static final String oppoar_reco_targetImages_ = oppoar_reco_targetImages + File.separator;
	public static final String oppoar_reco_public = oppoar_reco_ + "public";
	public static final String oppoar_reco_public_ = oppoar_reco_public + File.separator;
	public static final String oppoar_reco_temp = oppoar_reco_ + "temp";
	public static final String oppoar_reco_temp_ = oppoar_reco_temp + File.separator;
	public static final String oppoar_reco_privateunzip = oppoar_reco_ + "privateunzip";
	public static final String oppoar_reco_privateunzip_ = oppoar_reco_privateunzip + File.separator;
	public static final String oppoar_reco_publicunzip = oppoar_reco_ + "publicunzip";
	public static final String oppoar_reco_publicunzip_ = oppoar_reco_publicunzip + File.separator;
	public static final String oppoar_reco_404 = oppoar_reco_ + "404";
	public static final String oppoar_reco_404_ = oppoar_reco_404 + File.separator;

	/**
	 * The json and key suffixes extend the image suffix, so for ID abc the three files are
	 * abc.jpg, abc.jpg.key and abc.jpg.json.
	 */
	public static final String jsonFileExtensionName = ".jpg.json";
	public static final String keyImageFileExtensionName = ".jpg";
	public static final String keyFileExtensionName = ".jpg.key";
	/**
	 * Lists the three suffixes in the order json, image, key.
	 */
	public static final String[] fileTypes = new String[] { jsonFileExtensionName, keyImageFileExtensionName, keyFileExtensionName };

	// 公有
	public static String getPublicKeyPath() {
		return oppoar_reco_public_ + "MobileAR" + File.separator + "IndexImages";
	}

	/**
	 * A public target's key and image files sit in the same IndexImages folder, while its json
	 * file goes under a sibling json folder.
	 */
	public static String getPublicKeyFilePath(String targetID) {
		return oppoar_reco_public_ + "MobileAR" + File.separator + "IndexImages" + File.separator + targetID + keyFileExtensionName;
	}

	public static String getPublicKeyImageFilePath(String targetID) {
		return oppoar_reco_public_ + "MobileAR" + File.separator + "IndexImages" + File.separator + targetID + keyImageFileExtensionName;
	}

	public static String getPublicJsonFilePath(String targetID) {
		return oppoar_reco_public_ + "json" + File.separator + targetID + jsonFileExtensionName;
	}

	public static String getPublicJsonPath() {
		return oppoar_reco_public_ + "json";
	}

	public static String getUserKeyPath(String userid) {
		return oppoar_reco_ + "user_" + userid + File.separator + "MobileAR" + File.separator + "IndexImages";
	}

	/**
	 * User folders are named user_ followed by the ID as given; for user 7 and target abc this
	 * ends in reco/user_7/, then the IndexImages subtree, then abc.jpg.key.
	 */
	public static String getUserKeyFilePath(String userid,String targetID) {
		return oppoar_reco_ + "user_" + userid + File.separator + "MobileAR" + File.separator + "IndexImages" + File.separator + targetID + keyFileExtensionName;
	}

	public static String getUserKeyImageFilePath(String userid,String targetID) {
		return oppoar_reco_ + "user_" + userid + File.separator + "MobileAR" + File.separator + "IndexImages" + File.separator + targetID + keyImageFileExtensionName;
	}

	public static String getUserJsonFilePath(String userid,String targetID) {
		return oppoar_reco_ + "user_" + userid + File.separator + "json" + File.separator + targetID + jsonFileExtensionName;
	}


	public static String getUserJsonPath(String userid) {
		return oppoar_reco_ + "user_" + userid + File.separator + "json";
	}

	public static String getTempKeyPath() {
		return oppoar_reco_temp_  + "MobileAR" + File.separator + "IndexImages";
	}

	public static String getTempKeyFilePath(String targetID) {
		return oppoar_reco_temp_ + "MobileAR" + File.separator + "IndexImages" + File.separator + targetID + keyFileExtensionName;
	}

	/**
	 * Same layout as getTempKeyFilePath; the argument fills the target ID part of the name.
	 */
	public static String getTempKeyImageFilePath(String filename) {
		return oppoar_reco_temp_ + "MobileAR" + File.separator + "IndexImages" + File.separator + filename + keyImageFileExtensionName;
	}

	public static String getTempJsonPath() {
		return oppoar_reco_temp_ + "json";
	}

	public static String getTempJsonFilePath(String targetID) {
		return oppoar_reco_temp_ + "json" + File.separator + targetID + jsonFileExtensionName;
	}

	public static String getVideoImagePath() {
		return oppoar_videoimg;
	}

	public static String getVideoImageFilePath(String videosrc) {
		// Video preview images live in one flat folder and are named after the video source with
		// the .jpg suffix.
		return oppoar_videoimg_ + videosrc + keyImageFileExtensionName;
	}

	public static String getPublicUnzipPath() {
		return oppoar_reco_publicunzip;
	}

	public static String getPublicUnzipKeyFilePath(String targetID) {
		// Unzip folders are flat: key, image and json files sit side by side, with no IndexImages
		// or json subfolders.
		return oppoar_reco_publicunzip_ + targetID + keyFileExtensionName;
	}

	public static String getPublicUnzipKeyImageFilePath(String targetID) {
		return oppoar_reco_publicunzip_ + targetID + keyImageFileExtensionName;
	}

	public static String getPublicUnzipJsonFilePath(String targetID) {
		return oppoar_reco_publicunzip_ + targetID + jsonFileExtensionName;
	}

	public static String getPrivateUnzipPath() {
		return oppoar_reco_privateunzip;
	}

	public static String getPrivateUnzipKeyFilePath(String targetID) {
		return oppoar_reco_privateunzip_ + targetID + keyFileExtensionName;
	}

	public static String getPrivateUnzipKeyImageFilePath(String targetID) {
		return oppoar_reco_privateunzip_ + targetID + keyImageFileExtensionName;
	}

	public static String getPrivateUnzipJsonFilePath(String targetID) {
		return oppoar_reco_privateunzip_ + targetID + jsonFileExtensionName;
	}

	public static String getTargetImagePath() {
		return oppoar_reco_targetImages;
	}

	public static String getTargetImageFilePath(String imageName) {
		return oppoar_reco_targetImages_ + imageName + keyImageFileExtensionName;
	}

	/**
	 * Unlike getPublicJsonFilePath, this helper and the user json helpers below end in plain .json
	 * rather than .jpg.json, so they name a different file for the same ID.
	 */
	public static String _PublicJsonFilePath(String targetID) {
		return oppoar_reco_public_ + "json" + File.separator + targetID + ".json";
	}

	private static String _UserPath_(String userid) {
		// The reco constant plus a separator equals its underscore-ended twin, so this and
		// UserPath_ return the same string, such as the reco folder followed by user_7/ for user
		// 7.
		return oppoar_reco + File.separator + "user_" + userid + File.separator;
	}

	public static String _UserJsonFilePath(String userid,String targetId) {
		return _UserPath_(userid) + "json" + File.separator + (targetId) + ".json";
	}

	private static String UserPath_(String userid) {
		return oppoar_reco_ + "user_" + userid + File.separator;
	}

	public static String UserJsonFilePath(String userid,String targetId) {
		return UserPath_(userid) + "json" + File.separator + (targetId) + ".json";
	}

	public static String UserMobileARFilePath(String userid,String targetId) {
		// Returns the folder-and-ID stem without a suffix, so callers append .jpg, .jpg.key or
		// .jpg.json themselves.
		return UserPath_(userid) + "MobileAR" + File.separator + "IndexImages" + File.separator + targetId;
	}

	public static String _UserMobileARFilePath(String userid,String targetId) {
		return _UserPath_(userid) + "MobileAR" + File.separator + "IndexImages" + File.separator + targetId;
	}

}

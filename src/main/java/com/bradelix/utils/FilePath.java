/*
 * Builds the storage paths for recognition data, videos and themes from one hidden root folder
 * under the SnappPlugin sdcard path. Static fields fix the directory tree once, and the methods
 * join those directories with a file name and one of the fixed extensions. Each directory comes in
 * two forms, without and with a trailing separator. The methods append to the second form, so no
 * separator is doubled.
 */
package com.bradelix.utils;

import com.bradelix.out.SnappPlugin;

import java.io.File;

public class FilePath {
	/**
	 * Evaluated once, when the class is first loaded, from SnappPlugin.getInstance(). Every path
	 * below keeps that value even if the sdcard path changes later.
	 */
	public static final String oppoar = SnappPlugin.getInstance().getSdcardPath() + File.separator + ".oppoar";
	public static final String oppoar_ = oppoar + File.separator;

	public static final String oppoar_theme = oppoar_ + "theme";
	public static final String oppoar_theme_ = oppoar_theme + File.separator;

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
	 * The extensions are doubled, so a name such as "abc" becomes "abc.jpg.json" for its data and
	 * "abc.jpg.key" for its key, beside the "abc.jpg" image.
	 */
	public static final String jsonFileExtensionName = ".jpg.json";
	public static final String keyFileExtensionName = ".jpg.key";
	public static final String keyImageFileExtensionName = ".jpg";

	/**
	 * Holds the three extensions in the order json, image, key.
	 */
	public static final String[] fileTypes = { jsonFileExtensionName, keyImageFileExtensionName, keyFileExtensionName };

//	-------------------------- 以上为静态路径 -------------------------------------------
	public static String getTempJsonPath() {
		return oppoar_reco_temp_ + "json";
	}

	public static String getPublicJsonPath() {
		return oppoar_reco_public_ + "json";
	}

	/**
	 * Per-user directory with a trailing separator. For id "42" it gives the reco directory
	 * followed by "user_42/". The id is inserted unchanged, so null gives "user_null".
	 */
	private static String UserPath_(String shownUserId) {
		return oppoar_reco_ + "user_" + shownUserId + File.separator;
	}

	public static String getUserJsonPath(String shownUserId) {
		return UserPath_(shownUserId) + "json";
	}

	/**
	 * Key files and their images share one IndexImages folder nested two levels below the temp
	 * directory. The public and user variants repeat this layout.
	 */
	public static String getTempKeyPath() {
		return oppoar_reco_temp_ + "MobileAR" + File.separator + "IndexImages";
	}

	public static String getPublicKeyPath() {
		return oppoar_reco_public_ + "MobileAR" + File.separator + "IndexImages";
	}

	public static String getUserKeyPath(String shownUserId) {
		return UserPath_(shownUserId) + "MobileAR" + File.separator + "IndexImages";
	}

	public static String getTargetImagePath() {
		return oppoar_reco_targetImages;
	}

	public static String getPrivateUnzipPath() {
		return oppoar_reco_privateunzip;
	}

	public static String getPublicUnzipPath() {
		return oppoar_reco_publicunzip;
	}

	public static String getVideoImagePath() {
		return oppoar_videoimg;
	}

	/**
	 * Example: "abc" gives the temp directory followed by json/abc.jpg.json.
	 */
	public static String getTempJsonFilePath(String fileName) {
		return oppoar_reco_temp_ + "json" + File.separator + fileName + jsonFileExtensionName;
	}

	public static String getTempKeyImageFilePath(String fileName) {
		return oppoar_reco_temp_ + "MobileAR" + File.separator + "IndexImages" + File.separator + fileName + keyImageFileExtensionName;
	}

	public static String getTempKeyFilePath(String fileName) {
		return oppoar_reco_temp_ + "MobileAR" + File.separator + "IndexImages" + File.separator + fileName + keyFileExtensionName;
	}

	public static String getPublicJsonFilePath(String fileName) {
		return oppoar_reco_public_ + "json" + File.separator + fileName + jsonFileExtensionName;
	}

	public static String getPublicKeyImageFilePath(String fileName) {
		return oppoar_reco_public_ + "MobileAR" + File.separator + "IndexImages" + File.separator + fileName + keyImageFileExtensionName;

	}

	public static String getPublicKeyFilePath(String fileName) {
		return oppoar_reco_public_ + "MobileAR" + File.separator + "IndexImages" + File.separator + fileName + keyFileExtensionName;
	}

	public static String getUserJsonFilePath(String shownUserId, String fileName) {
		return UserPath_(shownUserId) + "json" + File.separator + fileName + jsonFileExtensionName;
	}

	public static String getUserKeyImageFilePath(String shownUserId, String fileName) {
		return UserPath_(shownUserId) + "MobileAR" + File.separator + "IndexImages" + File.separator + fileName + keyImageFileExtensionName;
	}

	public static String getUserKeyFilePath(String shownUserId, String fileName) {
		return UserPath_(shownUserId) + "MobileAR" + File.separator + "IndexImages" + File.separator + fileName + keyFileExtensionName;
	}

	/**
	 * The unzip directories are flat: file names go straight into them, with no json or
	 * IndexImages subfolders.
	 */
	public static String getPrivateUnzipJsonFilePath(String fileName) {
		return oppoar_reco_privateunzip_ + fileName + jsonFileExtensionName;
	}

	public static String getPrivateUnzipKeyImageFilePath(String fileName) {
		return oppoar_reco_privateunzip_ + fileName + keyImageFileExtensionName;
	}

	public static String getPrivateUnzipKeyFilePath(String fileName) {
		return oppoar_reco_privateunzip_ + fileName + keyFileExtensionName;
	}

	public static String getPublicUnzipJsonFilePath(String fileName) {
		return oppoar_reco_publicunzip_ + fileName + jsonFileExtensionName;
	}

	public static String getPublicUnzipKeyImageFilePath(String fileName) {
		return oppoar_reco_publicunzip_ + fileName + keyImageFileExtensionName;
	}

	public static String getPublicUnzipKeyFilePath(String fileName) {
		return oppoar_reco_publicunzip_ + fileName + keyFileExtensionName;
	}

	/**
	 * Target images and video images take only the plain image extension.
	 */
	public static String getTargetImageFilePath(String fileName) {
		return oppoar_reco_targetImages_ + fileName + keyImageFileExtensionName;
	}

	public static String getVideoImageFilePath(String fileName) {
		return oppoar_videoimg_ + fileName + keyImageFileExtensionName;
	}
	
	/**
	 * Yields the same string as UserPath_, because the reco directory with a separator appended
	 * equals its trailing-separator form.
	 */
	private static String _UserPath_(String shownUserId) {
		return oppoar_reco + File.separator + "user_" + shownUserId + File.separator;
	}

	/**
	 * Adds a bare ".json" rather than ".jpg.json", so it names a different file from
	 * getUserJsonFilePath for the same arguments.
	 */
	public static String _UserJsonFilePath(String shownUserId, String fileName) {
		return _UserPath_(shownUserId) + "json" + File.separator + fileName + ".json";
	}

	/**
	 * key1Name is appended as given, with no extension added.
	 */
	public static String _UserMobileARFilePath(String shownUserId, String key1Name) {
		return _UserPath_(shownUserId) + "MobileAR" + File.separator + "IndexImages" + File.separator + key1Name;
	}
	
	/**
	 * Also uses a bare ".json", unlike getPublicJsonFilePath.
	 */
	public static String _PublicJsonFilePath(String jsonFileName) {
		return oppoar_reco_public_ + "json" + File.separator + jsonFileName + ".json";
	}

	/**
	 * Gives the same result as _UserJsonFilePath, built from UserPath_ instead.
	 */
	public static String UserJsonFilePath(String shownUserId, String fileName) {
		return UserPath_(shownUserId) + "json" + File.separator + fileName + ".json";
	}

	/**
	 * Gives the same path as _UserMobileARFilePath.
	 */
	public static String UserMobileARFilePath(String shownUserId, String key1Name) {
		return UserPath_(shownUserId) + "MobileAR" + File.separator + "IndexImages" + File.separator + key1Name;
	}
	
}

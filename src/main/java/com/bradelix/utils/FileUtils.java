package com.bradelix.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.util.EncodingUtils;

public class FileUtils {

	/**
	 * 删除文件，若为目录则递归删除其中的内容
	 * 
	 * @param path
	 */
	public static void deleteAllFile(String path) {
		File file = new File(path);
		deleteFile(file);
	}

	/**
	 * Deletes depth first, then removes each emptied child; a directory passed in is emptied but
	 * kept. A path that does not exist is not a directory, so only file.delete() is tried.
	 */
	public static void deleteFile(File file) {
		if (file.isDirectory()) {
			File[] childs = file.listFiles();
			for (File child : childs) {
				deleteFile(child);
				// A subdirectory can only be removed once it is empty, so this comes after the
				// recursive call.
				child.delete();
			}
		} else {
			file.delete();
		}
	}

	/**
	 * copy the file from the res folder of the APK to the SDcard
	 * only if the file didn't exist yet in the sdcard
	 * ---------------------------------------------
	 * @param context
	 * @param id file located in res folder
	 * @param destDir the output directory
	 * @param targetFile the file to copy to
	 * @return true on success or if the file already exists, false on error
	 */
	public static boolean CopyRaw4SDcard(Context context, int id, String destDir, String targetFile) {
		try {
			File file = new File(destDir);
			// mkdir creates only the last level, so the parent of destDir must already exist.
			if (!file.exists())
				file.mkdir();

			file = new File(targetFile);
			// An existing target counts as success and is not rewritten, even if it differs from
			// the resource.
			if (file.exists())
				return true;

			InputStream inputStream = context.getResources().openRawResource(id);
			FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
			byte[] buffer = new byte[8192];
			int count = 0;

			// read returns -1 at the end of the stream, which ends the copy.
			while ((count = inputStream.read(buffer)) > 0) {
				fileOutputStream.write(buffer, 0, count);
			}
			fileOutputStream.close();
			inputStream.close();

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * @param srcFileName to be copied file. <br/> For example:
	 *            "sdcard/oppoAR/hello.txt"
	 * @param destFileName the file to be written to. <br/>
	 *            For example: "sdcard/oppoAR/hello2.txt"
	 * @return
	 *         -1 failed because of one of the two files is wrong ( not
	 *         exist or wrong name)
	 * @return 0 succeed
	 * 
	 */
	public static int CopySdcardFile(String srcFileName, String destFileName) {
		// An existing destination is overwritten; any failure to open, read or write returns -1.
		try {
			File srcFile = new File(srcFileName);
			File destFile = new File(destFileName);

			InputStream fis = new FileInputStream(srcFile);
			OutputStream fos = new FileOutputStream(destFile);

			byte[] buffer = new byte[4096];
			int count = 0;

			while ((count = fis.read(buffer)) > 0) {
				fos.write(buffer, 0, count);
			}

			fis.close();
			fos.close();
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * 更改文件名称
	 * 
	 * @param src : 需要修改的文件名
	 * @param dest : 要更换的文件名
	 * @return 出现异常时返回false，否则返回true
	 */
	public static boolean fileRename(String src, String dest) {
		try {
			File srcFile = new File(src);
			File destFile = new File(dest);
			srcFile.renameTo(destFile);
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	/** Check if the external storage is available 检验外部存储是否可用*/
	public static boolean isHasSDcard() {
		boolean ret = false;
		// Only MEDIA_MOUNTED counts, so storage mounted read-only returns false.
		String sdcard = Environment.MEDIA_MOUNTED;
		String state = Environment.getExternalStorageState();

		if (sdcard.equals(state)) {
			ret = true;
		}

		return ret;

	}

	/**
	 * read the whole data from the file 读取sd卡中的文本
	 * 
	 * @param path 文件路径
	 * @return 返回读取数据
	 */
	public static String readDataFromSD(String path) {
		// Returns "" on any error after printing the stack trace; readSdcardFile and
		// readSdcardFileByName return "" without printing anything.
		String res = "";
		try {
			FileInputStream fis = new FileInputStream(path);
			int length = fis.available();

			byte[] buffer = new byte[length];
			fis.read(buffer);

			res = EncodingUtils.getString(buffer, "UTF-8");

			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**Obtain the free space of the sdcard in MB 获取sd卡剩余空间*/
	public static long getAvailaleSize() {
		File root = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(root.getPath());
		long block_size = stat.getBlockSize();  //	每个block 所占 的字节数
		// The result is in whole MB, truncated: 1000 blocks of 4096 bytes is 4,096,000 bytes and
		// returns 3.
		long available_size = stat.getAvailableBlocks() * block_size; //SD卡的可用空间大小 AVailable 空闲的
		// MB

		return available_size / 1024 / 1024;
	}

	/** Obtain the total size of the sdcard in bytes 获取sd卡的总空间*/
	public static long getAllSize() {
		File root = Environment.getExternalStorageDirectory();
		StatFs stat = new StatFs(root.getPath());
		int block_size = stat.getBlockSize();
		long counts = stat.getBlockCount();  //	Total块的数量

		// Returns bytes, not MB. Multiplying by the long count is done in long arithmetic: 4096 *
		// 1,000,000 = 4,096,000,000 does not overflow.
		return block_size * counts;
	}
	
	public static String readSDFile(String fileName){
		File file = new File(fileName);
		String res = "";
		try {
			FileInputStream inputSream = new FileInputStream(file);
			int length = inputSream.available();

			byte[] buffer = new byte[length];
			inputSream.read(buffer);

			res = EncodingUtils.getString(buffer, "UTF-8");

			inputSream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public static void writeSDFile(String fileName, String write_str){
		File file = new File(fileName);
		try {
			// Opening the stream truncates an existing file, so its content is replaced, not
			// appended.
			FileOutputStream outputStream = new FileOutputStream(file);
			outputStream.write(write_str.getBytes());
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String readAsset(Context context, String fileName) {
		String res = "";
		try {
			InputStream inputStream = context.getResources().getAssets().open(fileName);
			int length = inputStream.available();

			byte[] buffer = new byte[length];
			inputStream.read(buffer);

			res = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	public static String readRaw(Context context, int resID) {
		String res = "";
		try {
			InputStream inputStream = context.getResources().openRawResource(resID);
			int length = inputStream.available();

			byte[] buffer = new byte[length];
			inputStream.read(buffer);

			// Decodes as BIG5, while the other read methods here decode UTF-8.
			res = EncodingUtils.getString(buffer, "BIG5");

			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 通过context读取应用私有目录下的文件
	 * 
	 * @param context
	 * @param fileName
	 * @return 文件内容，出错时为空字符串
	 */
	public static String readFile(Context context, String fileName) {
		String res = "";
		try {
			FileInputStream inputStream = context.openFileInput(fileName);
			int length = inputStream.available();
			byte[] buffer = new byte[length];
			inputStream.read(buffer);
			res = EncodingUtils.getString(buffer, "UTF-8");

			inputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * 写入应用私有目录下的文件
	 * 
	 * @param context
	 * @param fileName
	 * @param content
	 */
	public static void writeFile(Context context, String fileName, String content) {
		try {
			// MODE_PRIVATE replaces any existing content of the file.
			FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			outputStream.write(content.getBytes());
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void writeSdcardFile(String path, String content) {
		try {
			FileOutputStream outputStream = new FileOutputStream(path);
			outputStream.write(content.getBytes());
			outputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void writeFileSdcardFile(String fileName, String write_str) {
		try {
			File file = new File(fileName);
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(write_str.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String readSdcardFile(String path) {
		String res = "";
		try {
			File file = new File(path);
			FileInputStream inputStream = new FileInputStream(file);
			int length = inputStream.available();
			byte[] buffer = new byte[length];
			inputStream.read(buffer);
			inputStream.close();
			res = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
		}
		return res;
	}

	public static String readSdcardFileByName(String path) {
		String res = "";
		try {
			// path is resolved under the external storage root, not the working directory.
			File file = new File(Environment.getExternalStorageDirectory(), path);
			FileInputStream inputStream = new FileInputStream(file);
			int length = inputStream.available();
			byte[] buffer = new byte[length];
			inputStream.read(buffer);
			inputStream.close();
			res = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
		}
		return res;
	}

}

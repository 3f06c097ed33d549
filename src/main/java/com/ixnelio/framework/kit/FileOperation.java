/*
 * Static helpers that read, write, size and delete files, mostly on external storage. Each save
 * overload rejects empty input, splits a full path into a directory and a name when needed, and
 * passes the bytes to write. write creates the directory, then stores text and bitmap bytes
 * Base64-encoded and raw byte arrays as given. getString reads back through read with Base64
 * decoding, and getByteArray reads without it. Directory sizing, single-file deletion, write and
 * read return 0, false or null when external storage is not mounted.
 */
package com.ixnelio.framework.kit;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;

import com.ixnelio.framework.LibConfig;
import com.ixnelio.framework.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

public class FileOperation {

	private final static String TAG = "BaseFileOperation";

	/**
	 * True only when the storage state equals MEDIA_MOUNTED, so read-only or removed media count
	 * as unavailable.
	 */
	public static final boolean isExternalStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A null or empty path gives 0 without touching the file system.
	 */
	public static final long getDirSize(String dir) {
		return StringKit.isEmpty(dir) ? 0 : getDirSize(new File(dir));
	}
	
	/**
	 * Sums the lengths of regular files, recursing into subdirectories; directory entries
	 * themselves add nothing. Gives 0 when storage is unmounted or when dir is null, missing or a
	 * plain file.
	 */
	public static final long getDirSize(File dir) {
		long dirSize = 0;

		if (isExternalStorageAvailable() && (dir != null) && dir.exists() && dir.isDirectory())
			for ( final File file :dir.listFiles()){
				if (file.isFile())
					dirSize += file.length();
				else if (file.isDirectory()){
					dirSize += getDirSize(file); // 递归调用继续统计
				}
			}
		return dirSize;
	}

	/**
	 * 转换byte
	 * 
	 * @param size
	 * @return
	 */
	public static final String formatSize(long size) {
		// The "##.##" pattern keeps at most two decimals and drops trailing zeros, so 1536 becomes
		// "1.5KB".
		final DecimalFormat df = new DecimalFormat("##.##");
		String fileSizeString;

		// The thresholds are powers of 1024: 1048576 is 1024² and 1073741824 is 1024³. Every size
		// from 1 GB up stays in GB, so 5368709120 gives "5GB".
		if (size < 1024) // B
			fileSizeString = df.format((double) size) + "B";
		else if (size < 1048576) // KB
			fileSizeString = df.format((double) size / 1024) + "KB";
		else if (size < 1073741824) // MB
			fileSizeString = df.format((double) size / 1048576) + "MB";
		else
			//GB
			fileSizeString = df.format((double) size / 1073741824) + "GB";
		return fileSizeString;
	}

	/**
	 * 删除文件
	 * 
	 * @param filename
	 *            要删除的文件路径名
	 * @return 是否删除成功(true/false)
	 */
	public static boolean deleteFile(String filename) {
		// Returns false for unmounted storage, an empty name, a missing path or a directory;
		// directories go through deleteDirectory instead.
		boolean status = false;

		if (isExternalStorageAvailable() && !StringKit.isEmpty(filename)){
		    try {
				final File file = new File(filename);
			    // 如果文件存在
			    if (file.exists() && file.isFile())
			        status = file.delete();
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			}
		}
		return status;
	}

	/**
	 * Deletes the contents depth-first and then the directory itself. The result reflects only the
	 * final delete of filepath, which fails if any child could not be removed. This method has no
	 * storage-state check.
	 */
	public static boolean deleteDirectory(String filepath) {
		boolean status = false;

		if (!StringKit.isEmpty(filepath)){
			final File newPath = new File(filepath);
			if (newPath.isDirectory()) {
				final File[] listfile = newPath.listFiles();
				try {
					// 删除文件夹下面的文件
					for (int i = 0; i < listfile.length; i++) {
						final File file = listfile[i];
						if (file.isFile()) {
							file.delete();
						} else if (file.isDirectory()) {
							deleteDirectory(file.getAbsolutePath());
						}
					}
					// 删除当前目录
					status = newPath.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return status;
	}
	
	public static boolean save(String content, String fullpath) {
		// Splits the path before delegating, e.g. "/sdcard/app/a.txt" becomes "/sdcard/app" and
		// "a.txt".
		return StringKit.isEmpty(fullpath) ? false : save(content,  getFilePath(fullpath), getFileName(fullpath));
	}

	/**
	 * 生成文件
	 * 1.创建文件路径
	 * 2.写文件入内存(byte[])
	 * 
	 * @param content 文字内容
	 * @param path 文件保存目录
	 * @param filename 要保存的文件名
	 * @return 是否创建成功
	 */
	public static boolean save(String content, String path, String filename) {
		// Text is written Base64-encoded, so the file holds the encoded form and getString decodes
		// it back. Empty content returns false.
		return StringKit.isEmpty(content) ? false : write(content.getBytes(), path, filename, true);
	}

	public static boolean save(Bitmap bitmap, String fullpath) {
		return StringKit.isEmpty(fullpath) || (bitmap == null) ? false : save(bitmap,  getFilePath(fullpath), getFileName(fullpath));
	}

	public static boolean save(Bitmap bitmap, String path, String filename) {
		// Bitmap bytes from ImageKit.bitmapToBytes are also written Base64-encoded.
		return bitmap == null ? false : write(ImageKit.bitmapToBytes(bitmap), path, filename,  true);
	}

	public static boolean save(final byte[] bytes, String fullpath) {
		return StringKit.isEmpty(fullpath) ? false : save(bytes, getFilePath(fullpath), getFileName(fullpath));
	}
	
	public static boolean save(final byte[] bytes, String path, String filename) {
		// Raw bytes are written unencoded and are read back with getByteArray; a null or empty
		// array returns false.
		return ( bytes == null) || (bytes.length==0) ? false : write(bytes, path, filename, false);
	}

	/**
	 * 生成文件
	 * 
	 * @param bytes 文件内容
	 * @param path 文件保存目录
	 * @param filename 要保存的文件名
	 * @param encrypt 是否以 Base64 编码写入
	 * @return 是否创建成功
	 */
	public static boolean write(final byte[] bytes, String path, String filename, boolean encrypt) {

		boolean status = false;

		if (isExternalStorageAvailable() 
			&& !StringKit.isEmpty(path) && !StringKit.isEmpty(filename)){

			FileOutputStream out = null;
			try {

				// The trailing slash lets path + filename form a full path, e.g. "/sdcard/app" +
				// "a.txt" gives "/sdcard/app/a.txt".
				if (!path.endsWith("/"))
					path += "/";

				// 生成文件且/目录路径
				final File pathfile = new File(path);

				// 路径不存在，则创建
				if (!pathfile.exists())
					pathfile.mkdirs();

				// 文件不存在，则创建
				final File file = new File(path + filename);

				// Opening the stream truncates any existing file, so saving replaces earlier
				// content rather than appending. If mkdirs failed, this throws and status stays
				// false.
				out = new FileOutputStream(file);
				out.write( encrypt ? Base64.encode( bytes, Base64.DEFAULT) : bytes );
				out.flush();

				// status becomes true only after both write and flush succeed; any exception is
				// logged and leaves false.
				status = true;
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);	
			} finally {
				// A failure while closing is ignored and does not change status.
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {}
				}
			}
		}
		return status;
	}
	
	/**
	 * @param path
	 * @param filename
	 * @return The content of the  file
	 */
	public static String getString(String path, String filename) {
		// path is joined directly to filename, so it must already end with a separator; write adds
		// one itself, but this method does not.
		File file = new File(path + filename);
		return getString(file);
	}
	
	public static String getString(File file) {
		byte[] bytes = read(file, true);
		// new String uses the platform default charset, the same one content.getBytes() uses in
		// save.
		return ( bytes != null ) ? new String(bytes) : null;
	}
	
	public static byte[] getByteArray(File file) {
		return read(file, false);
	}
	
	public static byte[] getByteArray(String path, String filename) {
		return read( new File(path + filename), false);
	}
	/**
	 * @param file
	 * @param encrypt 是否以 Base64 解码
	 * @return
	 */
	public static byte[] read( File file, boolean encrypt) {
		
		byte[] bytes = null;
		
		// Returns null when storage is unmounted, file is null or missing, or file is a directory.
		if (isExternalStorageAvailable() && (file != null ) && file.exists()) {
			try {
				if (file.isFile() && file.exists()) {
					final InputStream in = new FileInputStream(file);
					bytes = StringKit.stream2Bytes(in);
					// If decoding throws, the catch logs it and the method returns the raw
					// undecoded bytes already held in bytes.
					return encrypt ? Base64.decode(bytes, Base64.DEFAULT) : bytes;
				}
			} catch (Exception e) {
				Logger.e(TAG, e.getMessage(), e);
			} 
		}
		return bytes;
	}

	/**
	 * @param fullPath
	 * @return
	 */
	protected static String getFilePath(String fullPath) {
		// Falls back to LibConfig.getCacheRootFolder() when there is no slash or only a leading
		// one, e.g. "a.txt" or "/a.txt"; "/sdcard/a.txt" gives "/sdcard".
		String filePath;
		if (StringKit.isEmpty(fullPath)) {
			filePath = null;
		} else {
			final int index = fullPath.lastIndexOf("/");
			filePath = LibConfig.getCacheRootFolder();

			if ((index != -1) && (index != 0))
				filePath = fullPath.substring(0, index);
		}
		return filePath;
	}

	/**
	 * Returns the text after the last slash, or the whole string if there is none; "dir/" gives
	 * "".
	 */
	protected static String getFileName(String fullPath) {
		String filename;
		if (StringKit.isEmpty(fullPath)) {
			filename = null;
		} else {
			filename = fullPath;
			final int index = filename.lastIndexOf("/");
			if (index != -1)
				filename = filename.substring(index + 1);
		}
		return filename;
	}

}

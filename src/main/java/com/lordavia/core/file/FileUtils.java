/*
 * Two file helpers: one replaces a file with an empty one and opens a buffered stream to it, the
 * other renames a file onto a path after deleting whatever was there.
 */
package com.lordavia.core.file;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class FileUtils {
	
	private static final String TAG = "FileUtils";
	
	/**
	 * 根据条件建立文件流
	 */
	public static BufferedOutputStream createOutputStream(String path) {
		// Any existing file is deleted and recreated empty, so writing always starts from zero
		// bytes; on any exception this returns null, so callers must check it and close the
		// stream.
		BufferedOutputStream outputSteam = null;
        try {
            File f = new File(path);
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            outputSteam = new BufferedOutputStream(new FileOutputStream(f));
        } catch (Exception e) {
            Log.w(TAG, "GetBufferedOutputStreamFromFile异常", e);
        }
		return outputSteam;
	}
	
	/**
	 * 删除目标文件,将源文件重命名为目标文件
	 */
	public static void renameFile(String srcPath, String dstPath) {
		// Null or empty paths on either side make this a no-op.
		if (!TextUtils.isEmpty(srcPath) && !TextUtils.isEmpty(dstPath)) {
			File dstFile = new File(dstPath);
	        // The destination is removed even when the source is missing, so a missing source
	        // leaves neither file behind.
	        if (dstFile.exists()) {
	            dstFile.delete();
	        }
	        File srcFile =  new File(srcPath);
            if (srcFile.exists()) {
            	try {
            		srcFile.renameTo(new File(dstPath));
            	} catch (Exception e) {
                    Log.w(TAG, "删除本地文件失败", e);
    			}
            }
		}
	}

}

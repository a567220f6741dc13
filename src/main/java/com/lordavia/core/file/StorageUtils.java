/*
 * Maps file extensions to MIME types, picks a directory for app files, and changes permissions by
 * running the shell chmod command. getStorageDir prefers the app's directory on external storage
 * and falls back to a private internal directory. chmod judges success by whether the command
 * printed anything to its error stream.
 */
package com.lordavia.core.file;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class StorageUtils {

    /**
     * Keys are lowercase extensions without the dot; several keys share a type, e.g. mov and qt,
     * mp3 and mpga. The map is filled once when the class loads and stays mutable.
     */
    public final static HashMap<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        MIME_TYPES.put("avi", "video/x-msvideo");
        MIME_TYPES.put("bmp", "image/bmp");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("mov", "video/quicktime");
        MIME_TYPES.put("mp3", "audio/mpeg");
        MIME_TYPES.put("mp4", "video/mp4");
        MIME_TYPES.put("mpeg", "video/mpeg");
        MIME_TYPES.put("mpga", "audio/mpeg");
        MIME_TYPES.put("pbm", "image/x-portable-bitmap");
        MIME_TYPES.put("pcm", "audio/x-pcm");
        MIME_TYPES.put("pgm", "image/x-portable-graymap");
        MIME_TYPES.put("pict", "image/pict");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("pnm", "image/x-portable-anymap");
        MIME_TYPES.put("pntg", "image/x-macpaint");
        MIME_TYPES.put("ppm", "image/x-portable-pixmap");
        MIME_TYPES.put("qt", "video/quicktime");
        MIME_TYPES.put("ra", "audio/x-pn-realaudio");
        MIME_TYPES.put("ras", "image/x-cmu-raster");
        MIME_TYPES.put("snd", "audio/basic");
        MIME_TYPES.put("txt", "text/plain");
        MIME_TYPES.put("tiff", "image/tiff");
        MIME_TYPES.put("wav", "audio/x-wav");
        MIME_TYPES.put("wbmp", "image/vnd.wap.wbmp");
        MIME_TYPES.put("pdf", "application/pdf");
        MIME_TYPES.put("3gp", "video/3gpp");
        MIME_TYPES.put("docx",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        MIME_TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        MIME_TYPES.put("pptx",
                "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        MIME_TYPES.put("doc", "application/msword");
        MIME_TYPES.put("xls", "application/vnd.ms-excel");
        MIME_TYPES.put("ppt", "application/vnd.ms-powerpoint");
        MIME_TYPES.put("zip", "application/zip");
    }

    /**
     * Both branches can end in context.getDir, which creates the directory if needed, so a
     * directory is returned even when external storage is absent.
     */
    public static File getStorageDir(Context context, String dirName) {
        File file = null;
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equalsIgnoreCase(status)) {
            // Check if sdcard exists
            file = context.getExternalFilesDir(dirName);
            // getExternalFilesDir returns null when the storage cannot be used, so each of these
            // cases falls back to internal storage.
            if (file == null || !file.exists() || !file.isDirectory()) {
                // if create external storage dir error
                file = context.getDir(dirName, Context.MODE_PRIVATE);
            }
        } else {
            // if sdcard unmounted
            file = context.getDir(dirName, Context.MODE_PRIVATE);
        }

        return file;
    }

    /**
     * 执行linux命令，修改目录权限
     */
    public static boolean chmod(String permission, File file) {
        // A missing file yields false without running any command.
        if (!file.exists()) {
            return false;
        }
        // Runtime.exec splits this string on whitespace, so the permission and the path must not
        // contain spaces.
        String command = "chmod -R " + permission + " " + file.getAbsolutePath();
        Runtime runtime = Runtime.getRuntime();
        InputStream errorIn = null;
        Process proc = null;
        try {
            proc = runtime.exec(command);

            errorIn = proc.getErrorStream();
            // read blocks until chmod writes to stderr or closes it; -1 means no error output,
            // which counts as success. The exit code is not consulted. For example, a successful
            // chmod -R 755 prints nothing and returns true, while any error message makes the
            // first byte readable and the method ends in false.
            int result = errorIn.read();
            if (result == -1) {
                return true;
            }
        } catch (IOException e) {
            // An exception from exec or from the read counts as failure.
            return false;
        } finally {
            if (errorIn != null) {
                try {
                    errorIn.close();
                } catch (IOException e) {
                    // do nothing
                }
            }
            // Closes the process's streams and ends it, so no descriptor is left open.
            if (proc != null) {
                proc.destroy();
            }
        }

        // Reached only when chmod wrote something to its error stream.
        return false;
    }

}
